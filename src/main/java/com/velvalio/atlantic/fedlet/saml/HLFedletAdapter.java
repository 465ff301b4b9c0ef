package com.velvalio.atlantic.fedlet.saml;

import com.velvalio.atlantic.fedlet.adapter.UserSessionAdapter;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.velvalio.atlantic.fedlet.util.URLUtils;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.plugins.FedletAdapter;
import com.sun.identity.saml2.profile.CacheObject;
import com.sun.identity.saml2.profile.SPCache;
import com.sun.identity.saml2.protocol.LogoutRequest;
import com.sun.identity.saml2.protocol.LogoutResponse;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hooks into the single logout processing of the fedlet library and delegates the handling of the
 * local session to the configured {@link UserSessionAdapter}, redirecting afterwards if necessary.
 */
public class HLFedletAdapter extends FedletAdapter {

  private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

  /**
   * Both fields are filled lazily from the configuration of the first request that needs them,
   * then reused.
   */
  private UserSessionAdapter userSessionAdapter;
  private String defaultRelayState;

  /**
   * The map is ignored. Configuration is read from the request when first needed instead.
   */
  @Override
  public void initialize(Map map) {
    // do nothing
  }

  /**
   * Gets called when a "Logout Request" is received from a third party. Delegates the logic to the {@link UserSessionAdapter}.
   * 
   * @param request HttpServletRequest.
   * @param response HttpServletResponse.
   * @param logoutReq the LogoutRequest
   * @param hostedEntityID hosted service provider entity identifier.
   * @param idpEntityID the identity provider entity identifier who initiated the request.
   * @param siList the list of session indices.
   * @param nameIDValue NameID.
   * @param binding Metadata Binding
   * @return the result of the {@link UserSessionAdapter}
   */
  @Override
  public boolean doFedletSLO(HttpServletRequest request, HttpServletResponse response, LogoutRequest logoutReq, 
                             String hostedEntityID, String idpEntityID, List siList, String nameIDValue, String binding) throws SAML2Exception {
    logger.info("fedlet library requests a logout, pass along to configured UserSessionAdpater.");
    try {
      // The boolean goes back to the fedlet library. ServletException is wrapped because this
      // override may only throw SAML2Exception.
      return getUserSessionAdapter(request).handleThirdPartySingleLogoutNotification(request);
    } catch (ServletException e) {
      throw new SAML2Exception(e);
    }
  }

  /**
   * Gets called after receiving a SingleLogoutResponse from the identity provider that indicates failure.
   * Terminates the local session anyway and redirects.
   *
   * @param request  HttpServletRequest.
   * @param response HttpServletResponse.
   * @param logoutReq The logout request.
   * @param logoutRes The logout response.
   * @param hostedEntityID hosted service provider entity identifier.
   * @param idpEntityID    the identity provider entity identifier.
   * @param binding        Metadata Binding
   */
  @Override
  public void onFedletSLOFailure(HttpServletRequest request, HttpServletResponse response, LogoutRequest logoutReq, LogoutResponse logoutRes, String hostedEntityID, String idpEntityID, String binding) throws SAML2Exception {
    // The response, status and status code are each checked because a failure response may lack
    // any of them.
    if(logoutRes != null && logoutRes.getStatus() != null && logoutRes.getStatus().getStatusCode() != null) {
      final String statusCode = logoutRes.getStatus().getStatusCode().getValue();
      String statusMessage = logoutRes.getStatus().getStatusMessage();
      logger.warn("Received Single Logout response indicating logout failure. StatusCode: '{}', statusMessage: {}. Terminating local session anyway.", statusCode, statusMessage);
    } else {
      logger.warn("Received Single Logout response indicating logout failure without status code. Please investigate.");
    }
    // A failed logout still ends the local session and redirects; only the flag passed on differs
    // from the success path.
    handleSingleLogoutAndRedirect(request, response, false);
  }

  /**
   * Gets called after receiving a SingleLogoutResponse from the identity provider that indicates success.
   * Terminates the local session and redirects.
   *
   * @param request  HttpServletRequest.
   * @param response HttpServletResponse.
   * @param logoutReq The logout request.
   * @param logoutRes The logout response.
   * @param hostedEntityID hosted service provider entity identifier.
   * @param idpEntityID    the identity provider entity identifier.
   * @param binding        Metadata Binding
   */
  @Override
  public void onFedletSLOSuccess(HttpServletRequest request, HttpServletResponse response, LogoutRequest logoutReq, LogoutResponse logoutRes, String hostedEntityID, String idpEntityID, String binding) throws SAML2Exception {
      logger.info("Received successful Single Logout response, terminate local SSO session and redirect.");
      handleSingleLogoutAndRedirect(request, response, true);
  }

  /**
   * Lets the {@link UserSessionAdapter} handle the performed single logout and then redirects to the return URL,
   * unless the response has already been committed.
   */
  private void handleSingleLogoutAndRedirect(HttpServletRequest request, HttpServletResponse response, boolean singleLogoutSuccess) throws SAML2Exception {
    try {
      // The adapter runs before any redirect and may write or redirect the response itself.
      getUserSessionAdapter(request).handlePerformedSingleLogout(request, response, singleLogoutSuccess);
    } catch(ServletException e) {
      throw new SAML2Exception(e);
    }
    // A redirect on a committed response would throw IllegalStateException, so the adapter's own
    // redirect wins.
    if (response.isCommitted()) {
      logger.debug("UserSessionAdapter already has performed a redirect, nothing to do.");
    }
    else {
      try {
        final String returnToURLAfterLogout = determineReturnToUrlAfterLogout(request);
        // Relay-state and default URLs both pass this validation before the redirect.
        response.sendRedirect(URLUtils.validateURLAgainstCrossSiteScriptingAttacks(returnToURLAfterLogout));
      } catch(IOException ioe) {
        logger.error("Exception when redirecting after receiving the single logout response, please investigate this shouldn't happen.", ioe);
        throw new SAML2Exception(ioe);
      }

    }
  }

    /**
     * Computes an URL for redirection after SLO, either by using the value of the RelayState parameter that has been given
     * by the SLO response, or by fetching the default relay state.
     *
     * @param request The HttpServletRequest, from which the RelayState parameter is determined.
     * @return The URL that should be redirected after logout.
     */
  private String determineReturnToUrlAfterLogout(HttpServletRequest request) {
      String returnToUrl = getAndRemoveCachedRelayState(request);
      // A missing, unresolvable or empty relay state all fall back to the default.
      if (returnToUrl == null || returnToUrl.length() == 0) {
          returnToUrl = getDefaultRelayState(request);
          logger.info("Returning to the default RelayState after logout: '{}'.", returnToUrl);
      } else {
          logger.info("Returning to the URL given as RelayState in the SLO response: " + returnToUrl);
      }
      // Applied after the source is chosen, so both the relay-state URL and the default get the
      // parameter when needed.
      returnToUrl = URLUtils.appendNoSessionCheckParamToUrlIfNecessary(request, returnToUrl);
      return returnToUrl;
  }

  /**
   * The RelayState parameter only holds the ID of an element in the relay state cache. Therefore, the actual value
   * must be fetched from this cache (and removed).
   * 
   * @param request The HttpServletRequest containing the RelayState query parameter.
   * @return The actual value that the RelayState query had in the beginning, providing a URL to where to redirect.
   */
  private String getAndRemoveCachedRelayState(HttpServletRequest request) {
    // The parameter holds a cache key, not a URL.
    String relayState = request.getParameter("RelayState");
    if (relayState == null) {
      // we have no relay state value at all, so no need to look up anything in the cache
      return null;
    }
    // remove makes each key single-use. A second response carrying the same RelayState finds
    // nothing and falls back to the default URL.
    CacheObject cachedRelayState = (CacheObject)SPCache.relayStateHash.remove(relayState);

    String relayStateURL = null;
    if(cachedRelayState == null) {
      logger.error("RelayState '{}' could not be resolved to URL, please investigate.", relayState);
      // Returns null so the caller falls back to the default relay state.
      return relayStateURL;
    } else {
      // The cached value must be a String, or this cast fails.
      relayStateURL  = (String) cachedRelayState.getObject();
      logger.debug("Dereferenced the RelayState parameter value of the SLO response to the cached value: '{}'.", relayStateURL);
    }

    return relayStateURL;
  }

  private UserSessionAdapter getUserSessionAdapter(HttpServletRequest request) {
    if (userSessionAdapter == null) {
      userSessionAdapter = FedletConfiguration.getInstance(request).getUserSessionAdapter();
    }
    return userSessionAdapter;
  }

  private String getDefaultRelayState(HttpServletRequest request) {
    // A null default from the configuration is not cached, so the lookup repeats on the next call.
    if (defaultRelayState == null) {
      defaultRelayState = FedletConfiguration.getInstance(request).getSamlMetadata().getDefaultRelayState();
    }
    return defaultRelayState;
  }


}
