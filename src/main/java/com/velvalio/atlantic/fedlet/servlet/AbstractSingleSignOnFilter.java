package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.adapter.SSOSessionInfo;
import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.UserSessionAdapter;
import com.velvalio.atlantic.fedlet.saml.AuthenticationContext;
import com.velvalio.atlantic.fedlet.saml.AuthenticationContextRegistry;
import com.velvalio.atlantic.fedlet.saml.SAMLRequestSender;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.velvalio.atlantic.fedlet.util.URLUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base servlet filter that decides, per request, whether SAML single sign-on must start before the
 * request reaches the application. init pulls the shared adapters, authentication context registry
 * and SAML request sender from FedletConfiguration. It also resolves the filter's required
 * authentication context from its init parameters. doFilter lets the fedlet's own endpoints pass,
 * otherwise calls the subclass's performSsoRequest and continues the chain only when that returns
 * false. Subclasses can call sessionHasRequiredAuthContext to compare the stored SSO session's
 * level with the requirement.
 */
public abstract class AbstractSingleSignOnFilter implements Filter {
	
	private final Logger logger = LoggerFactory.getLogger(getClass().getName());
	
	protected UserSessionAdapter userSessionAdapter;
	
	protected SessionStoreAdapter sessionStoreAdapter;
	
	protected FedletConfiguration fedletConfiguration;
	
	protected SAMLRequestSender samlSender;
	
	protected AuthenticationContext requiredAuthenticationContext;
	
	private AuthenticationContextRegistry configuredAuthenticationContexts;
	
	protected String filterName;

	@Override
	public void init(FilterConfig config) throws ServletException {
		
		// fedletConfiguration must be set first because getConfiguredUserSessionAdapter reads it.
		// configuredAuthenticationContexts must also be loaded before
		// getRequiredAuthenticationContext looks up the configured name.
		fedletConfiguration = FedletConfiguration.getInstance(config.getServletContext());
		
		userSessionAdapter = getConfiguredUserSessionAdapter();
		sessionStoreAdapter = fedletConfiguration.getSessionStoreAdapter();
		configuredAuthenticationContexts = fedletConfiguration.getConfiguredAuthenticationContexts();
		samlSender = fedletConfiguration.getSamlRequestSender();
		requiredAuthenticationContext = getRequiredAuthenticationContext(config);
		filterName = config.getFilterName();
		
		logger.info("The required authentication context for filter '{}' is configured to: '{}'.", filterName, requiredAuthenticationContext);
	}

	
	/**
	 * Hook for subclasses to supply a different UserSessionAdapter. It is called during init,
	 * after fedletConfiguration is set.
	 */
	protected UserSessionAdapter getConfiguredUserSessionAdapter() {
		return fedletConfiguration.getUserSessionAdapter();
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse resp,
			FilterChain chain) throws ServletException, IOException {

		// The fedlet's own SAML endpoints are reached without any SSO check.
		if ( isFedletInternalUrl((HttpServletRequest)req) ) {
			chain.doFilter(req, resp);
			return;
		}
		
		// Returning true means the subclass has already produced the response, so the chain must
		// not run as well.
		if ( performSsoRequest((HttpServletRequest)req, (HttpServletResponse)resp) ) {
			// Filter implementation indicates that no further filtering should be applied, but the filter performed a redirect.
			return;
		}
	
		chain.doFilter(req, resp);
	}

	/**
	 * Matches on the servlet path only: exactly "/assertionConsumerService" or "/saml2error", or
	 * any path starting with "/fedletSlo", such as "/fedletSloInit".
	 */
	protected boolean isFedletInternalUrl(HttpServletRequest req) {
		return req.getServletPath().equals("/assertionConsumerService")
				|| req.getServletPath().startsWith("/fedletSlo")
				|| req.getServletPath().equals("/saml2error");
	}

	@Override
	public void destroy() {
	}
	
	
	/**
	 * A missing init parameter, or a name the registry maps to INVALID, throws
	 * IllegalStateException, so init fails instead of running with no requirement.
	 */
	protected AuthenticationContext getRequiredAuthenticationContext(FilterConfig config) {
		String requiredAuthContextString = config.getInitParameter("requiredAuthContext");
		if ( requiredAuthContextString == null ) {
			throw new IllegalStateException("Missing value for filter init parameter 'requiredAuthContext'.");
		}
		AuthenticationContext configuredRequiredAuthenticationContext = configuredAuthenticationContexts.getAuthenticationContextByName(requiredAuthContextString);
		if ( configuredRequiredAuthenticationContext == AuthenticationContextRegistry.INVALID ) {
			throw new IllegalStateException("Invalid value for filter init parameter 'requiredAuthContext': " + requiredAuthContextString);
		}
		return configuredRequiredAuthenticationContext;
	}

	/**
	 * True when the session's level equals the required level or appears in its also-supported
	 * levels. With no SSO info, the level of NONE is compared instead. For example, if the
	 * required level is 2 with also-supported {3}, a session at level 3 passes and one at level 1
	 * fails.
	 */
	protected boolean sessionHasRequiredAuthContext(HttpServletRequest request) {
		
		SSOSessionInfo localSsoSessionInfo = (SSOSessionInfo) sessionStoreAdapter.getAttribute(request, "fedlet.ssoSessionInfo");
		int localAuthenticationLevel;
		if ( localSsoSessionInfo != null ) {				
			localAuthenticationLevel = localSsoSessionInfo.getAuthLevel();
		} else {
			localAuthenticationLevel = AuthenticationContextRegistry.NONE.getAuthLevel();
		}
		return requiredAuthenticationContext.getAuthLevel() == localAuthenticationLevel
				|| requiredAuthenticationContext.getAlsoSupportedAuthLevels().contains(localAuthenticationLevel);
	}
	
	/**
	 * 
	 * @return true if the filter implementation has already done a redirect, otherwise return false.
	 * @param request
	 * @param response
	 * @throws ServletException
	 */
	abstract protected boolean performSsoRequest(HttpServletRequest request, HttpServletResponse response) throws ServletException;
	

	/**
	 * Delegates to URLUtils so that subclasses can change how the current URL is built.
	 */
	protected String getCurrentRequestURL(HttpServletRequest request) {
		return URLUtils.getCurrentRequestURL(request);
	}
}
