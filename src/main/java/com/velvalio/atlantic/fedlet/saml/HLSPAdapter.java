package com.velvalio.atlantic.fedlet.saml;

import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.velvalio.atlantic.fedlet.util.URLUtils;
import com.sun.identity.saml2.plugins.SAML2ServiceProviderAdapter;
import com.sun.identity.saml2.protocol.AuthnRequest;
import com.sun.identity.saml2.protocol.Response;
import com.sun.identity.saml2.protocol.Status;
import com.sun.identity.saml2.protocol.StatusCode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service-provider adapter that redirects on a failed passive session check (NoPassive) and only
 * logs every other single sign-on failure.
 */
public class HLSPAdapter extends SAML2ServiceProviderAdapter {

    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    private SessionStoreAdapter sessionStoreAdapter;

    /**
     * Default returnTo-URL used on a NoPassive response, if the
     * {@link com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter} does
     * not provide an URL where to redirect.
     */
    private String defaultReturnToURLOnNoPassiveResponse;

    private String defaultRelayState;


    /**
     * See {@link #defaultReturnToURLOnNoPassiveResponse}
     *
     * @param configParameters the adapter configuration parameters
     */
    @Override
    public void initialize(Map configParameters) {
        // An absent key leaves the field null, which the redirect logic treats as not configured.
        // A non-String value would fail this cast.
        defaultReturnToURLOnNoPassiveResponse = (String) configParameters.get("defaultReturnToURLOnNoPassiveResponse");
    }


    @Override
    public boolean postSingleSignOnFailure(String hostedEntityID, String realm, HttpServletRequest request,
                                           HttpServletResponse response, AuthnRequest authnReq,
                                           Response idpResponse, String profileName, int failureCode) {

        Status status = idpResponse.getStatus();
        StatusCode mainStatusCode = status.getStatusCode();
        // Missing status codes become "" so the equals checks below never see null.
        String mainStatusCodeValue = mainStatusCode != null ? mainStatusCode.getValue() : "";
        StatusCode childStatusCode = mainStatusCode != null ? mainStatusCode.getStatusCode() : null;
        String childStatusCodeValue = childStatusCode != null ? childStatusCode.getValue() : "";

        // Only the exact Responder/NoPassive pair redirects. NoPassive under any other top-level
        // code falls to the generic branch.
        if ((mainStatusCodeValue.equals("urn:oasis:names:tc:SAML:2.0:status:Responder")
                && childStatusCodeValue.equals("urn:oasis:names:tc:SAML:2.0:status:NoPassive"))) {

            // Negative session check: redirect so the user does not leave the site he came from.
            logger.info("Received a negative session check response (\"NoPassive\" status code), determine returnTo URL.");
            // Returning true signals that the response already carries a redirect. Both other
            // branches return false.
            return redirectForNoPassiveResponse(request, response);

        } else if ((mainStatusCodeValue.equals("urn:oasis:names:tc:SAML:2.0:status:Requester")
                && childStatusCodeValue.equals("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext"))) {

            // The request may carry no RequestedAuthnContext. A placeholder is then logged instead
            // of a class ref.
            List authnCxtClassRef = null;
            if (authnReq.getRequestedAuthnContext() != null)
                authnCxtClassRef = authnReq.getRequestedAuthnContext().getAuthnContextClassRef();
            // Only the first requested class ref is logged.
            String reqAuthnCxt = authnCxtClassRef != null ? (String) authnCxtClassRef.get(0) : "<keiner?!>";
            logger.error("The requested AuthenticationContextClassRef is not supported by the IDP (=the sso server): {}",
                    reqAuthnCxt);
            return false;

        } else {
            // The log reads "mainStatusCode/childStatusCode", or just the main status code when there
            // is no child code.
            logger.info("SAML Single Sign On request failed with with StatusCode {}{}", mainStatusCodeValue,
                    childStatusCodeValue != null && !childStatusCodeValue.isEmpty() ? "/" + childStatusCodeValue : "");
            return false;
        }
    }


    /**
     * If a negative session check response is received the user should not leave the site he is currently
     * at. This method determines the URL to return to and redirects.
     *
     * @param request  the current request
     * @param response the response used for the redirect
     * @return true, after redirect was called
     */
    private boolean redirectForNoPassiveResponse(HttpServletRequest request, HttpServletResponse response) {

        // Precedence: failing-session-check URL, then the general returnTo URL, then the
        // configured default, then the default relay state.
        String returnToURL = (String) getSessionStoreAdapter(request).getAttribute(request, "fedlet.returnToUrlOnFailingSessioncheck");

        /** The returnTo-URL for a failing session check takes precedence over the general returnTo-URL,
         *  then the configured default, then the default relay state.
         * */
        if (returnToURL != null) {
            // Stored URLs are removed once used, so a later NoPassive response cannot pick up a
            // stale target.
            getSessionStoreAdapter(request).removeAttribute(request, "fedlet.returnToUrlOnFailingSessioncheck");
            logger.debug("Found the returnToURLOnFailingSessionCheck in the session: '{}'.", returnToURL);
        } else {
            returnToURL = (String) getSessionStoreAdapter(request).getAttribute(request, "fedlet.returnToUrl");
            if (returnToURL != null) {
                getSessionStoreAdapter(request).removeAttribute(request, "fedlet.returnToUrl");
                logger.debug("Found the returnTo URL in the session: '{}'.", returnToURL);
            } else {
                // An empty configured default counts as unset and falls through to the relay
                // state.
                if (defaultReturnToURLOnNoPassiveResponse != null && !defaultReturnToURLOnNoPassiveResponse.isEmpty()) {
                    returnToURL = defaultReturnToURLOnNoPassiveResponse;
                    logger.debug("Using the configured defaultReturnToURLOnNoPassiveResponse: {}.", returnToURL);
                } else {
                    returnToURL = getDefaultRelayState(request);
                    logger.debug("Neither was a returnTo URL nor a returnedToURLOnNoPassiveResponse stored in the session, " +
                            "nor has it been globally configured in sp-extended.xml: return to the " +
                            "configured defaultRelayState instead: " + returnToURL);
                }
            }
        }

        try {
            logger.info("SSO sessioncheck did not find an active session, redirect to: '{}'.", returnToURL);
            response.sendRedirect(URLUtils.validateURL(returnToURL));
            return true;
        } catch (IOException e) {
            // sendRedirect's IOException is rethrown unchecked because the adapter methods declare
            // no checked exceptions.
            throw new IllegalStateException("Error performing the redirect after receiving a NoPassive response.", e);
        }
    }


    /**
     * The value is looked up once from the configuration of the first calling request, then cached
     * in the field. A null result is looked up again on the next call.
     */
    private String getDefaultRelayState(HttpServletRequest request) {
        if (defaultRelayState == null)
            defaultRelayState = FedletConfiguration.getInstance(request).getSamlMetadata().getDefaultRelayState();
        return defaultRelayState;
    }



    /**
     * Same lazy caching as getDefaultRelayState. The adapter is taken from the first request that
     * needs it.
     */
    private SessionStoreAdapter getSessionStoreAdapter(HttpServletRequest request) {
        if (sessionStoreAdapter == null)
            sessionStoreAdapter = FedletConfiguration.getInstance(request).getSessionStoreAdapter();
        return sessionStoreAdapter;
    }

}
