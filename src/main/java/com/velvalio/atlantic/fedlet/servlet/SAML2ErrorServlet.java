package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.sun.identity.saml2.common.SAML2Utils;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Simplified version of the error-handling servlet. It logs the SAML error, stores a display
 * message in the session and redirects the user to the configured SAML error URL, or to the
 * default relay state if none is configured.
 *
 */
@WebServlet(
    name = "saml2error",
    urlPatterns = {"/saml2error"}
)
public class SAML2ErrorServlet extends HttpServlet {
    Logger saml2errorLogger = LoggerFactory.getLogger(SAML2ErrorServlet.class);

    private FedletConfiguration fedletConfig;
    private String saml2errorUrl;
    private String defaultRelayState;

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        super.init(servletConfig);
        // Configuration is read once here, so later changes to the error URL or default relay
        // state are not seen by this servlet instance.
        this.fedletConfig = FedletConfiguration.getInstance(servletConfig.getServletContext());
        this.saml2errorUrl = this.fedletConfig.getSamlErrorUrl();
        this.defaultRelayState = this.fedletConfig.getSamlMetadata().getDefaultRelayState();
    }

    @Override
    protected void doGet(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse)
        throws ServletException, IOException {
        // Error redirects can arrive as GET or POST, and both take the same path.
        doPost(httpServletRequest, httpServletResponse);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        String fedlibErrorCode = request.getParameter("errorcode");
        String fedlibErrorMessage = request.getParameter("errormessage");
        // The library bundle is consulted only when no message came with the request but a code
        // that the bundle knows did. A non-empty message always takes precedence.
        if ((fedlibErrorMessage == null || fedlibErrorMessage.length() == 0) && fedlibErrorCode != null
                && SAML2Utils.bundle.containsKey(fedlibErrorCode)) {
            // Let's see if fedlib means something with this error code...
            fedlibErrorMessage = SAML2Utils.bundle.getString(fedlibErrorCode);
        }
        // Known codes overwrite this below. The catch-all branch embeds it, so a null message
        // appears there as 'null'.
        String errorMessage = fedlibErrorMessage;
        String infoMessage = null;

        // in case there was a SOAP Fault during Artifact resolution, it's not critical. It's a normal case, when the user uses the
        // back button to return to a page where he logged in. It makes no real problems, just redirect to the default relaystate,
        // so it is only logged as info.
        if ("soapFaultInSOAPResponse".equals(fedlibErrorCode) || "soapError".equals(fedlibErrorCode)) {
            // In this branch errorMessage keeps the library text and is logged only at info level.
            // That text may be null, and it is still stored as the display message.
            infoMessage = "Artifact resolution response contained a SOAP fault. That very likely means the user navigated back "
                + "to the point where he logged in. This is not critical. Just redirect to the startpage.";
        } else if ("notSupportedHTTPMethod".equals(fedlibErrorCode)) {
            // some Incoming SAML requests with invalid HTTP method. Likely cause is a client that used the HTTP HEAD method with the
            // Artifact binding. It's safe to just respond with "HTTP 405 - Method not allowed".
            saml2errorLogger.info("Incoming SAML request with invalid HTTP method. Likely cause is a client that used the HTTP HEAD method with "
                + "the Artifact binding. It's safe to just respond with 'HTTP 405 - Method not allowed'.");
            // Returning here skips both the session message and the redirect. sendError already
            // answers the request.
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return;
        } else if ("errorInSOAPCommunication".equals(fedlibErrorCode)) {
            errorMessage = "Failing SAML SSO due to error when retrieving the SAML assertion via SOAP. Likely reason is a failing network" +
                " connection to the Atlantic SSO server, see the fedlet debug log for details.";
        } else {
            // This branch also covers a request with no errorcode at all, in which case the text
            // reads 'null'.
            errorMessage = "fedlet SAML error-handling servlet was invoked with an otherwise unhandled SAML error condition with errorcode '"
                + fedlibErrorCode + "' and error message: '" + errorMessage + "'." +
                "Please have a look into the fedlet debug log (e.g. '<fedlet-config-dir>/debug/debug.out') for the root cause.";
        }

        if (infoMessage != null) {
            saml2errorLogger.info(infoMessage);
        } else {
            saml2errorLogger.error(errorMessage);
        }
        // This runs for every outcome except the 405 branch, so the target page can show why the
        // user landed there.
        fedletConfig.getSessionStoreAdapter().setAttribute(request, "fedletDisplayMessage", errorMessage);

        // With no SAML error URL configured, the user is sent to the metadata's default relay
        // state instead.
        if(saml2errorUrl != null) {
            saml2errorLogger.info("Redirect to the configured SAML error URL: {}.", saml2errorUrl);
            response.sendRedirect(saml2errorUrl);
        } else {
            saml2errorLogger.info("No dedicated SAML error page is configured, redirect to the default relay state instead: {}.", defaultRelayState);
            response.sendRedirect(defaultRelayState);
        }
    }
}
