package com.velvalio.atlantic.fedlet.saml;

import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.velvalio.atlantic.fedlet.util.URLUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the parameter maps for AuthnRequests and delegates the actual sending. The map keys are
 * SAML request parameter names, each holding a single value.
 */
public class SAMLRequestSender {

    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private AuthenticationRequestSender authnRequestSender;
    private SingleLogoutRequestSender singleLogoutRequestSender;

    private final SessionStoreAdapter sessionStoreAdapter;

    public SAMLRequestSender(FedletConfiguration fedletConfiguration) {
        sessionStoreAdapter = fedletConfiguration.getSessionStoreAdapter();
        authnRequestSender = new AuthenticationRequestSender(fedletConfiguration);
        singleLogoutRequestSender = new SingleLogoutRequestSender(fedletConfiguration);
    }

    /**
     * Send a SAML authentication request (AuthnRequest) to the IDP with default values.
     * No RelayState is set in the request.
     */
    public void sendAuthnRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // Uses the PASSWORD context. No RelayState entry is added to this map.
        Map<String, List<String>> authnRequestParams = createAuthnRequestParamsForAuthenticationContext(AuthenticationContextRegistry.PASSWORD);

        logger.info("Sending AuthnRequest for AuthenticationContext '{}'.", AuthenticationContextRegistry.PASSWORD.toString());
        authnRequestSender.send(request, response, authnRequestParams);
    }

    /**
     * Send a SAML authentication request (AuthnRequest) to the IDP. After successful sign-on of
     * the user, the user will be redirected back to the original requested URI.
     *
     * @param authenticationContext the required authentication context (i.e. level of security)
     */
    public void sendAuthnRequestForAuthenticationContext(HttpServletRequest request, HttpServletResponse response,
            AuthenticationContext authenticationContext) throws ServletException {
        // The URL of the current request becomes the return target, which is then passed through
        // the same validation as an explicit returnToUrl.
        sendAuthnRequestForAuthenticationContextReturnTo(request, response, authenticationContext,
                URLUtils.getCurrentRequestURL(request));
    }

    /**
     * Send a SAML authentication request (AuthnRequest) to the IDP. After successful sign-on of
     * the user, the user will be redirected back to the given URL (returnToUrl).
     *
     * @param authenticationContext the required authentication context (i.e. level of security)
     * @param returnToUrl the URL to which the user shall be redirected after successful authentication.
     */
    public void sendAuthnRequestForAuthenticationContextReturnTo(HttpServletRequest request, HttpServletResponse response,
            AuthenticationContext authenticationContext, String returnToUrl) throws ServletException {
        Map<String, List<String>> authnRequestParams = createAuthnRequestParamsForAuthenticationContext(authenticationContext);
        // The return URL goes through URLUtils.validateURLAgainstCrossSiteScriptingAttacks before
        // it becomes the RelayState.
        authnRequestParams.put("RelayState",
                Collections.singletonList(URLUtils.validateURLAgainstCrossSiteScriptingAttacks(returnToUrl)));

        logger.info("Sending AuthnRequest for AuthenticationContext '{}' with returnTo URL set to '{}'.",
                authenticationContext, returnToUrl);
        authnRequestSender.send(request, response, authnRequestParams);
    }

    /**
     * Send a SAML authentication request (AuthnRequest) to the IDP. The IDP will force
     * a fresh authentication of the user, even when there is already an existing session.
     * After successful sign-on of the user the user will be redirected back to the original
     * requested URI.
     * @param authenticationContext the required authentication context (i.e. level of security)
     */
    public void sendForcedAuthnRequestForAuthenticationContext(HttpServletRequest request, HttpServletResponse response,
            AuthenticationContext authenticationContext) throws ServletException {
        Map<String, List<String>> authnRequestParams = createAuthnRequestParamsForAuthenticationContext(authenticationContext);
        // The current request URL passes the same validation as in the returnTo variants before it
        // becomes the RelayState.
        authnRequestParams.put("RelayState",
                Collections.singletonList(URLUtils.validateURLAgainstCrossSiteScriptingAttacks(URLUtils.getCurrentRequestURL(request))));
        // ForceAuthn is sent as the string "true", like the other single-valued entries in the
        // map.
        authnRequestParams.put("ForceAuthn", Collections.singletonList("true"));

        logger.info("Sending forced AuthnRequest for AuthenticationContext '{}'.", authenticationContext);
        authnRequestSender.send(request, response, authnRequestParams);
    }

    /**
     * Send a SAML authentication request (AuthnRequest) to the IDP. The IDP will check for
     * existing user sessions. If there is a user session for the user of the SP's browser,
     * the request is immediately redirected back to the local application.
     * The IDP will not prompt the user for any additional credential.
     *
     * <p>
     * If there is no session for the user of the SP's browser, the IDP will send a response back to the SP
     * with StatusCode PassiveNoAvail.
     * </p>
     *
     */
    public void sendPassiveAuthnRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        // The passive variant is a session check with the PASSWORD context, returning to the
        // current request URL.
        sendSessionCheckForAuthenticationContext(request, response, AuthenticationContextRegistry.PASSWORD);
    }

    /**
     * Send a SAML session check authentication request (AuthnRequest) to the IDP. The IDP will check for
     * existing user sessions. If there is a user session for the user of the SP's browser,
     * the request is immediately redirected back to the local application by the IDP.
     * The IDP will not prompt the user for any additional credential.
     *
     * <p>
     * If there is no session for the user of the SP's browser, the IDP will send a response back to the SP
     * with StatusCode PassiveNoAvail.
     * </p>
     * @param returnToUrl the URL to which the user shall be redirected after successful authentication or
     *                    after a failed session check.
     */
    public void sendPassiveAuthnRequestReturnTo(HttpServletRequest request, HttpServletResponse response, String returnToUrl) throws ServletException {
        sendSessionCheckForAuthenticationContextReturnTo(request, response, AuthenticationContextRegistry.PASSWORD, returnToUrl);
    }

    /**
     * Send a SAML session check authentication request (AuthnRequest) to the IDP. The IDP will check for
     * existing user sessions. If there is a user session for the user of the SP's browser,
     * the request is immediately redirected back to the local application by the IDP.
     * The IDP will not prompt the user for any additional credential.
     *
     * <p>
     * If there is no session for the user of the SP's browser, the IDP will send a response back to the SP
     * with StatusCode PassiveNoAvail. The originally requested URI is used as return URL.
     * </p>
     * @param authenticationContext the required authentication context (i.e. the level of security)
     */
    public void sendSessionCheckForAuthenticationContext(HttpServletRequest request, HttpServletResponse response, AuthenticationContext authenticationContext) throws ServletException {
        sendSessionCheckForAuthenticationContextReturnTo(request, response, authenticationContext, URLUtils.getCurrentRequestURL(request));
    }

    /**
     * Send a SAML session check authentication request (AuthnRequest) to the IDP. The IDP will check for
     * existing user sessions. If there is a user session for the user of the SP's browser,
     * the request is immediately redirected back to the local application by the IDP.
     * The IDP will not prompt the user for any additional credential.
     *
     * <p>
     * If there is no session for the user of the SP's browser, the IDP will send a response back to the SP
     * with StatusCode PassiveNoAvail. The returnToUrl is kept in the session store for this case.
     * </p>
     * @param authenticationContext the required authentication context (i.e. the level of security)
     * @param returnToUrl the URL to which the user shall be redirected after successful authentication or
     *                    after a failed session check.
     */
    public void sendSessionCheckForAuthenticationContextReturnTo(HttpServletRequest request, HttpServletResponse response,
            AuthenticationContext authenticationContext, String returnToUrl) throws ServletException {
        Map<String, List<String>> sessionCheckParams = createAuthnRequestParamsForAuthenticationContext(authenticationContext);
        // IsPassive makes the IDP answer without prompting. When there is no session, the reply
        // carries PassiveNoAvail.
        sessionCheckParams.put("IsPassive", Collections.singletonList("true"));

        // Validation happens before storing, so the session store and the RelayState hold the same
        // value.
        returnToUrl = URLUtils.validateURLAgainstCrossSiteScriptingAttacks(returnToUrl);
        // Stored before the request is sent, so the return URL is kept in the session store for
        // the PassiveNoAvail case.
        sessionStoreAdapter.setAttribute(request, "fedlet.returnToUrl", returnToUrl);
        sessionCheckParams.put("RelayState", Collections.singletonList(returnToUrl));

        logger.info("Sending session check for AuthenticationContext '{}' with returnTo URL '{}'.", authenticationContext, returnToUrl);
        authnRequestSender.send(request, response, sessionCheckParams);
    }

    /**
     * Send a single logout request to the IDP so that SAML signs out the user.
     */
    public void sendSingleLogoutRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException {
        logger.info("Sending single logout request.");
        singleLogoutRequestSender.send(request, response);
    }

    private Map<String, List<String>> createAuthnRequestParamsForAuthenticationContext(AuthenticationContext authenticationContext) {
        // A missing context is rejected before any parameter map is built.
        if (authenticationContext == null)
            throw new IllegalArgumentException("Missing AuthContextClass argument.");

        // A mutable map, because callers add RelayState, ForceAuthn or IsPassive afterwards. The
        // values are immutable singleton lists, so entries must be replaced with put rather than
        // appended to.
        final Map<String, List<String>> authnRequestParams = new HashMap<String, List<String>>();
        authnRequestParams.put("AuthnContextClassRef", Collections.singletonList(authenticationContext.getAuthnContextClassRef()));
        return authnRequestParams;
    }
}
