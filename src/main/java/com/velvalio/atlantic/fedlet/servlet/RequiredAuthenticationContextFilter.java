package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.adapter.SSOSessionInfo;
import com.velvalio.atlantic.fedlet.saml.AuthenticationContext;
import com.velvalio.atlantic.fedlet.saml.AuthenticationContextRegistry;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Requests SAML authentication for the context named in the required init parameter
 * 'askForAuthContext', unless the local session already has it. When the init parameter
 * 'forceLogin' is present, one interactive login (ForceAuthn) is forced per session.
 */
public class RequiredAuthenticationContextFilter extends AbstractSingleSignOnFilter {

	Logger logger = LoggerFactory.getLogger(RequiredAuthenticationContextFilter.class);
	
	/** The authentication context which this filter asks for. Passed as init parameter 'askForAuthContext' */
	private AuthenticationContext configuredAskForAuthenticationContext;
	
	// indicates that the user should log in interactively once;
	// a session attribute marks that such a single forced SAML AuthnRequest was done
	private boolean forceInteractiveLoginOnce; 
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		// The parent is initialized first; fedletConfiguration and filterName are read below.
		super.init(config);
		
		configureAskForAuthenticationContext(config);
		configureForcedAuthentication(config);
	}

	/**
	 * Gets the authentication context which the filter asks for. Fails if it is missing or set to an invalid value.
	 */
	private void configureAskForAuthenticationContext(FilterConfig config) {
		String askForAuthenticationContextName = config.getInitParameter("askForAuthContext");
		if (askForAuthenticationContextName == null) {
			throw new IllegalStateException(
				"Filter '" + this.filterName + 
				"' misses the required configuration of" + 
				"the filter init parameter '" + 
				"askForAuthContext" + "'.");				
		}
		
		configuredAskForAuthenticationContext = fedletConfiguration.getConfiguredAuthenticationContexts().
				getAuthenticationContextByName(askForAuthenticationContextName);
		// Compared by identity with the INVALID sentinel. A name resolving to it fails init
		// instead of asking for an undefined context.
		if (configuredAskForAuthenticationContext == AuthenticationContextRegistry.INVALID) {
			throw new IllegalStateException("Invalid value for filter init parameter '" + 
					"askForAuthContext" + "': " + askForAuthenticationContextName);
		}
		logger.info("Filter '{}' is configured to ask for the authentication context: '{}'.",
				this.filterName, configuredAskForAuthenticationContext);
	}

	private void configureForcedAuthentication(FilterConfig config) {
		// Only presence counts: any value, even 'false', enables the forced login.
		this.forceInteractiveLoginOnce = config.getInitParameter("forceLogin") != null;
		if (forceInteractiveLoginOnce)
			logger.info("Filter '{}' has the init parameter '{}' set. Enforcing an interactive login at least once.", 
					config.getFilterName(), "forceLogin");
	}

	@Override
	protected boolean performSsoRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
		// A pending forced login overrides an otherwise sufficient session.
		if (sessionHasRequiredAuthContext(req) && !haveToForceRenewedLogin(req)) {
			logger.trace("user has a session with the required authentication context, no need to perform an SSO request");
			return false;
		}

		// compare the local authentication level with the asked for one
		SSOSessionInfo localSsoSessionInfo = (SSOSessionInfo)sessionStoreAdapter.getAttribute(req, "fedlet.ssoSessionInfo");
		int localAuthenticationLevel;
		if (localSsoSessionInfo != null) {
			localAuthenticationLevel = localSsoSessionInfo.getAuthLevel();
		}
		else {
			// -1 stands for no local SSO session, so it never exceeds a non-negative configured
			// level.
			localAuthenticationLevel = AuthenticationContextRegistry.NONE.getAuthLevel();
		}
		
		// A higher local level is not kept. A forced password login replaces it, and this also
		// uses up the one forced login of the session.
		if (localAuthenticationLevel > configuredAskForAuthenticationContext.getAuthLevel()) {
			logger.info("Current local authentication level is higher than the asked for one "
					+ "but it is not supported by this filter, perform an ForceAuthn SSO request for password authentication "
					+ "instead, in order to overwrite the current AuthLevel {}.", localAuthenticationLevel);
			forceInteractiveLogin(req, resp, AuthenticationContextRegistry.PASSWORD);
		}
		else if (haveToForceRenewedLogin(req)) {
			forceInteractiveLogin(req, resp, configuredAskForAuthenticationContext);
		} 
		else {
			sendSsoRequest(req, resp);
		}

		// True tells the caller that a SAML request was sent, which holds in all three branches.
		return true;
	}

	/**
	 * Whether an interactive login has to be forced because it is configured and has not been done yet.
	 * @param req The current request.
	 * @return true if a forced interactive login is needed
	 */
	private boolean haveToForceRenewedLogin(HttpServletRequest req) {
		// False whenever forceLogin is not configured, so the session marker is then never
		// consulted.
		return forceInteractiveLoginOnce && !hasAlreadyPerformedForcedInteractiveLogin(req);
	}


	/**
	 * Performs a SAML AuthnRequest for the filter's configured authentication context.
	 * @param req
	 * @param resp
	 * @throws ServletException
	 */
	private void sendSsoRequest(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException {
		logger.info("Send SSO request for configured authentication context {}.", configuredAskForAuthenticationContext.getName());
		samlSender.sendAuthnRequestForAuthenticationContext(req, resp, configuredAskForAuthenticationContext);
	}

	
	
	/**
	 * Send a SAML AuthnRequest to the IDP asking for the given authentication context, and with the
	 * ForceAuthn=true flag, i.e. an interactive login.
	 * @param request
	 * @param response
	 * @param askForAuthenticationContext
	 * @throws ServletException
	 */
	private void forceInteractiveLogin(HttpServletRequest request, HttpServletResponse response, 
			AuthenticationContext askForAuthenticationContext) throws ServletException {
		logger.info("Send SSO request that requires an interactive login (ForceAuthn=true) for the authentication context {}.", askForAuthenticationContext.getName());

		// Marked before sending, so the forced login happens at most once per session, even if the
		// user does not complete it or sending fails.
		sessionStoreAdapter.setAttribute(request, "INTERACTIVE_LOGIN_WAS_DONE", Boolean.TRUE);
		
		samlSender.sendForcedAuthnRequestForAuthenticationContext(request, response, askForAuthenticationContext);
	}
	
	/**
	 * A forced interactive login is requested only once per session.
	 * @param request The current request.
	 * @return true if an interactive login has already been done
	 */
	private boolean hasAlreadyPerformedForcedInteractiveLogin(HttpServletRequest request) {
		return sessionStoreAdapter.getAttribute(request, "INTERACTIVE_LOGIN_WAS_DONE") != null;
	}


}
