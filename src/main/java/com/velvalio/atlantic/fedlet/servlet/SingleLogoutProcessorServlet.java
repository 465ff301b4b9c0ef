/*
 * Takes in SAML single logout messages: GET uses the HTTP-Redirect binding and POST the HTTP-POST
 * binding, and both go through one dispatcher. A SAMLResponse goes to response handling; failing
 * that, a SAMLRequest goes to request handling; a call with neither is rejected with an
 * IllegalStateException. Both paths pass the message to the library's SPSingleLogout. Request
 * processing writes its reply through the servlet response writer, while response processing first
 * swaps the RelayState for a cached value when one exists. Failures are reported as HTTP 400
 * through SAMLUtils.sendError, except a SAML2Exception on the response path, which is only logged.
 */
package com.velvalio.atlantic.fedlet.servlet;

import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.saml.common.SAMLUtils;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.profile.CacheObject;
import com.sun.identity.saml2.profile.SPCache;
import com.sun.identity.saml2.profile.SPSingleLogout;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebServlet(name = "fedletSloProcessor", urlPatterns = { "/fedletSloProcessor" })
public class SingleLogoutProcessorServlet extends HttpServlet {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processSLOMessage(req, resp, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect");
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        processSLOMessage(req, resp, "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST");
    }

    // SAMLResponse is checked before SAMLRequest, so a call that carries both parameters is
    // handled as a logout response and the request is ignored.
    private void processSLOMessage(HttpServletRequest request, HttpServletResponse response, String binding) throws IOException, ServletException {
        String samlResponse = request.getParameter("SAMLResponse");
        String samlRequest = request.getParameter("SAMLRequest");

        if (samlResponse != null) {
            processSamlSLOResponse(samlResponse, request, response, binding);
        } else if (samlRequest != null) {
            processSamlSLORequest(samlRequest, request, response);
        } else {
            throw new IllegalStateException("SAML Single Logout endpoint for POST and Redirect binding was invoked without a SAML message.");
        }
    }

    private void processSamlSLORequest(String samlRequest, HttpServletRequest request, HttpServletResponse response) {
        logger.info("Processing SLO request");
        String relayState = request.getParameter("RelayState");
        try {
            // The RelayState is passed on exactly as the parameter arrived, unlike the response
            // path, which first looks it up in the relay state cache.
            SPSingleLogout.processLogoutRequest(request, response, response.getWriter(), samlRequest, relayState);
        } catch (SAML2Exception sse) {
            SAML2Utils.debug.error("Error processing LogoutRequest :", sse);
            // A SAML2Exception and any other Exception get the same 400 reply, whose text is the
            // bundle entry followed by a space and the exception message.
            SAMLUtils.sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,
                "LogoutRequestProcessingError", SAML2Utils.bundle.getString("LogoutRequestProcessingError")
                    + " " + sse.getMessage());
        } catch (Exception e) {
            SAML2Utils.debug.error("Error processing LogoutRequest ", e);
            SAMLUtils.sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,
                "LogoutRequestProcessingError", SAML2Utils.bundle.getString("LogoutRequestProcessingError")
                    + " " + e.getMessage());
        }
    }

    private void processSamlSLOResponse(String samlResponse, HttpServletRequest request, HttpServletResponse response, String binding)
        throws IOException, ServletException {
        String relayState = getCachedRelayState(request);
        logger.info("Processing SLO response");

        try {
            SPSingleLogout.processLogoutResponse(request, response, samlResponse, relayState);
            logger.info("Successfully processed LogoutResponse.");
        } catch (SAML2Exception e) {
            // the FedletAdapter is expected to have handled the error already
            SAML2Utils.debug.message("Error processing LogoutResponse. FedletAdapter should have redirected to configured Single Logout error page.", e);
        } catch (SessionException e) {
            // Only SessionException gets an error reply here; unchecked exceptions are not caught
            // and propagate to the container.
            SAMLUtils.sendError(request, response, HttpServletResponse.SC_BAD_REQUEST,
                "LogoutResponseProcessingError", SAML2Utils.bundle.getString("LogoutResponseProcessingError") + " " + e.getMessage());
        }
    }

    private String getCachedRelayState(HttpServletRequest request) {
        String relayState = request.getParameter("RelayState");
        if (relayState != null) {
            // The parameter value is used as a key into SPCache.relayStateHash. For example, if
            // the key "abc" maps to an entry holding "/home", the method returns "/home". Without
            // an entry, the raw parameter is returned unchanged, and with no parameter it returns
            // null.
            CacheObject cachedRelayState = (CacheObject) SPCache.relayStateHash.get(relayState);
            if (cachedRelayState != null) {
                relayState = (String) cachedRelayState.getObject();
                logger.info("Dereferenced the RelayState parameter value of the SLO response to the cached value: " + relayState);
            }
        }
        return relayState;
    }
}
