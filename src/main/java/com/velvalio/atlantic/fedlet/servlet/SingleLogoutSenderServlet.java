/*
 * Starts a single logout from this service provider. GET and POST both check the session store for
 * the "fedlet.ssoSessionInfo" attribute. When it is present, the SAMLRequestSender sends a logout
 * request to the IdP. When it is absent, only the local session is invalidated and the browser is
 * redirected to the default relay state. init has to run before any request, because it pulls the
 * relay state, the session store adapter and the sender from the shared FedletConfiguration.
 */
package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.saml.SAMLRequestSender;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;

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
 * Do a single logout that starts with our IDP
 *
 */
@WebServlet(name = "fedletSloSender", urlPatterns = {"/fedletSloSender"})
public class SingleLogoutSenderServlet extends HttpServlet {
    private String defaultRelayState;
    private SessionStoreAdapter sessionStoreAdapter;
    private SAMLRequestSender samlRequestSender;

    private Logger logger = LoggerFactory.getLogger(SingleLogoutSenderServlet.class);

    @Override
    public void init(ServletConfig servletConfig) throws ServletException {
        FedletConfiguration fedletConfiguration = FedletConfiguration.getInstance(servletConfig.getServletContext());
        defaultRelayState = fedletConfiguration.getSamlMetadata().getDefaultRelayState();
        sessionStoreAdapter = fedletConfiguration.getSessionStoreAdapter();
        samlRequestSender = fedletConfiguration.getSamlRequestSender();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Without SSO session info there is no IdP session to end, so no SAML message is sent.
        if (sessionStoreAdapter.getAttribute(request, "fedlet.ssoSessionInfo") == null) {
            logger.info("A single logout has been requested, but no SSO session exists, will destroy the local session" +
                " and then redirect to the home page.");
            try {
                // Invalidation comes before the redirect, so if sendRedirect throws, the local
                // session is already gone by the time the ServletException is raised.
                sessionStoreAdapter.invalidateSsoSession(request);
                response.sendRedirect(defaultRelayState);
            } catch (IOException e) {
                throw new ServletException("Redirect to homepage failed.");
            }
        } else {
            samlRequestSender.sendSingleLogoutRequest(request, response);
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        doGet(req, resp);
    }
}
