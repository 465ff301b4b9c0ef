package com.velvalio.atlantic.fedlet.adapter;

import com.velvalio.atlantic.fedlet.util.FedletConfiguration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default adapter that logs new and upgraded SSO sessions and invalidates the local
 * session on single logout.
 */
public class DefaultUserSessionAdapter implements UserSessionAdapter {

	private static Logger logger = LoggerFactory.getLogger(DefaultUserSessionAdapter.class.getName());
	
	/**
	 * Looked up on first use from the configuration of that request, then kept for the life of
	 * this instance.
	 */
	private SessionStoreAdapter sessionStoreAdapter;

	/**
	 * Called when the fedlet consumer library receives a valid SAMLResponse containing an SSO token from an IDP,
	 * after having established an SSO session at the IDP. Only logs the SSO session's AuthLevel.
	 * @param request The HttpServletRequest.
	 * @param response The HttpServletResponse.
	 * @param ssoSessionInfo The newly established SSO session details.
	 * @return boolean if true the processing continues, if false the
	 * processing is stopped.
	 */
	@Override
	public boolean handleNewSsoSession(HttpServletRequest request, HttpServletResponse response, SSOSessionInfo ssoSessionInfo) throws ServletException {
		// ssoSessionInfo must be non-null. Only its AuthLevel is logged; the SSO token and the user
		// attributes stay out of the log.
		logger.info("established local session with data from SSO session, authLevel={}.", ssoSessionInfo.getAuthLevel());
		// Returning true lets the fedlet processing continue; false would stop it.
		return true;
	}

	/**
	 * Called upon an upgrade of the current SSO session to a higher authentication level. Only logs the
	 * new SSO session's AuthLevel.
	 * @param request The HttpServletRequest.
	 * @param response The HttpServletResponse.
	 * @param ssoSessionInfo New SSO session details.
	 * @return boolean if true the processing continues, if false the
	 * processing is stopped.
	 */
	@Override
	public boolean handleSsoSessionUpgrade(HttpServletRequest request, HttpServletResponse response, SSOSessionInfo ssoSessionInfo) throws ServletException {
		logger.info("updated local session with data from SSO session upgrade, authLevel={}.", ssoSessionInfo.getAuthLevel());
		return true;
	}


	/**
	 * Called upon the reception of a SingleLogoutRequest from a third-party idp that
	 * has been authenticated at the same idp as this fedlet, and now requests that all
	 * SSO and application sessions are terminated.
	 * Note that this method is only called when the service provider is only logged out
	 * because of a third-party request; if this server-provider initiates the logout,
	 * onFedletSLOSuccess() is called instead.
	 *
	 * @param request The HttpServletRequest.
	 * @return Always true, after the local session has been invalidated.
	 */
	@Override
	public boolean handleThirdPartySingleLogoutNotification(HttpServletRequest request) throws ServletException {
		logger.info("Deleting the local session after receiving a third-party Single Logout notification."); 
		// Invalidation goes through the configured SessionStoreAdapter, so a custom store decides
		// what ending the local session means.
		getSessionStoreAdapter(request).invalidateSsoSession(request);
		return true;
	}

	@Override
	public void handlePerformedSingleLogout(HttpServletRequest request, HttpServletResponse response, boolean singleLogoutSuccess) throws ServletException {
		logger.info("Deleting the local session after performing a Single Logout on the application's behalf.");
		// singleLogoutSuccess is not consulted: the local session is invalidated after both
		// successful and failed logouts.
		getSessionStoreAdapter(request).invalidateSsoSession(request);
	}

	private SessionStoreAdapter getSessionStoreAdapter(HttpServletRequest request) {
		// Only a non-null result is kept; if the configuration yields null, the lookup repeats on
		// every call.
		if (sessionStoreAdapter == null) {
			sessionStoreAdapter = FedletConfiguration.getInstance(request).getSessionStoreAdapter();
		}
		return sessionStoreAdapter;
	}

}
