package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.adapter.SSOSessionInfo;
import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.adapter.UserSessionAdapter;
import com.velvalio.atlantic.fedlet.saml.AuthenticationContextRegistry;
import com.velvalio.atlantic.fedlet.saml.SAMLAssertion;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.velvalio.atlantic.fedlet.util.URLUtils;
import com.sun.identity.plugin.session.SessionException;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.profile.SPACSUtils;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the IdP's SAML response, validates it through SPACSUtils.processResponseForFedlet and
 * turns it into an application SSO session. An existing SSO session for the same user or for an
 * anonymous user is upgraded through the UserSessionAdapter. A session for another user, or one
 * with neither ID, is invalidated and the request continues as a new login. On success the SSO
 * info is stored under "fedlet.ssoSessionInfo" and the browser goes to a return URL that must lie
 * below the SP base URL. On rejection it goes to the default relay state, unless the adapter has
 * already written the response.
 */
@WebServlet(name = "assertionConsumerService", urlPatterns = { "/assertionConsumerService" })
public class AssertionConsumerServlet extends HttpServlet {

	private static final long serialVersionUID = 8976491460048046312L;

	private final Logger logger = LoggerFactory.getLogger(getClass().getName());

	// Message text compared with SAML2Exception messages in doPost to recognise a response whose
	// InResponseTo matches no outstanding request.
	private final String INVALID_IN_RESPONSE_TO_EXCEPTION_MESSAGE = SAML2Utils.bundle.getString("invalidInResponseToInResponse");

	UserSessionAdapter userSessionAdapter;

	// Configured default relay state with "noSessionCheck" appended; used for stale responses,
	// failed logins and as the last return-URL fallback.
	private String defaultRelayStateUrl;
	
	private SessionStoreAdapter sessionStoreAdapter;
	
	private String applicationBaseUrl;
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(config);
	
		FedletConfiguration fedletConfiguration = FedletConfiguration.getInstance(config.getServletContext());
	
		userSessionAdapter = fedletConfiguration.getUserSessionAdapter();
	
		String configuredDefaultRelayState = fedletConfiguration.getSamlMetadata().getDefaultRelayState();
		// Appends "noSessionCheck" with the right separator. "/home" becomes
		// "/home?noSessionCheck", and "/home?a=1" becomes "/home?a=1&noSessionCheck".
		this.defaultRelayStateUrl = 
				  configuredDefaultRelayState
				+ (configuredDefaultRelayState.contains("?") ? "&noSessionCheck" : "?noSessionCheck");
		
		// Prefix that every post-login redirect target must start with.
		this.applicationBaseUrl = fedletConfiguration.getSamlMetadata().getSpBaseUrl();
		
		this.sessionStoreAdapter = fedletConfiguration.getSessionStoreAdapter();
	}

	@SuppressWarnings("rawtypes")
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		SAMLAssertion samlAssertion;
		try {
			// The library reads and validates the posted response and may itself write to the HTTP
			// response, which is why later branches check isCommitted.
			Map map = SPACSUtils.processResponseForFedlet(request, response, response.getWriter());
			samlAssertion = new SAMLAssertion(map);
		} catch (SAML2Exception e) {
			// The library has already redirected, so nothing more may be written.
			if (e.isRedirectionDone()) {
				logger.info("The SAML AuthnRequest failed. A redirect has already been performed by HLSPAdapter.");
				// Redirection has been performed and thus the procedure is done
				// already
				return;
			} else if (INVALID_IN_RESPONSE_TO_EXCEPTION_MESSAGE.equals(e.getMessage())) {
				// Instead of failing, the user is sent to the default relay state, where the
				// application can start a fresh flow.
				logger.info("SAML Response with invalid InResponseTo value, possibly due to use of browser back button. Just redirect to default relayState URL '{}'.", this.defaultRelayStateUrl);
				// This can be the case if the authenticated user went back in
				// authentication flow and wants to authenticate again without initially going to the application (and thus having a SAML AuthnRequest issued by the SP)
				response.sendRedirect(defaultRelayStateUrl);
				return;
			} else {
				// Any other SAML error is rethrown or swallowed depending on whether the response
				// is committed.
				handleAssertionProcessingException(response, e);
				return;
			}
		} catch (IOException e) {
			handleAssertionProcessingException(response, e);
			return;
		} catch (SessionException e) {
			handleAssertionProcessingException(response, e);
			return;
		} catch (ServletException e) {
			handleAssertionProcessingException(response, e);
			return;
		}
	
		logger.debug("SAML assertion was successfully validated, authenticationLevel={}.", samlAssertion.getAuthenticationLevel());
		
		// A level that maps to INVALID stops processing before any session state is read or
		// changed.
		if ( samlAssertion.getAuthenticationLevel() == AuthenticationContextRegistry.INVALID.getAuthLevel() ) {
			throw new ServletException("SAML response contains an unsupported Authentication Level.");
		}
		
		SSOSessionInfo incomingSsoSessionInfo = samlAssertion.createSsoSessionInfo();
		// Stays false unless an adapter call below reports success.
		boolean loginSuccess = false;
		
		SSOSessionInfo existingSsoSessionInfo = (SSOSessionInfo) sessionStoreAdapter.getAttribute(request, "fedlet.ssoSessionInfo");
		// Same HMG user or an anonymous session means an upgrade. A different user, or neither ID,
		// invalidates the whole session and nulls existingSsoSessionInfo so that the new-session
		// path below runs.
		if ( existingSsoSessionInfo != null ) {
			if ( existingSsoSessionInfo.getHmgUserId() != null ) {
				if ( existingSsoSessionInfo.getHmgUserId().equals(incomingSsoSessionInfo.getHmgUserId()) ) {
					logger.info("Newly incoming SSO assertion for existing session of same user, due to session upgrade or renewed login. "
							    + "Previous authLevel: level {}, new authLevel: {}.", existingSsoSessionInfo.getAuthLevel(), incomingSsoSessionInfo.getAuthLevel());
					loginSuccess = userSessionAdapter.handleSsoSessionUpgrade(request, response, incomingSsoSessionInfo);
				}
				else {
					logger.warn("Received a SAML assertion that references a different user than the one already logged in via SAML SSO. The previous "
							+ "session (the whole servlet session) will be invalidated before"
							+ "proceeding to handle the incoming session, just as if the existing one had not existed.");
					sessionStoreAdapter.invalidateSsoSession(request);
					existingSsoSessionInfo = null;
				}
			}
			else if ( existingSsoSessionInfo.getAnonymousUserId() != null ) {
				logger.info("Newly incoming SSO assertion for existing session of anonymous user, due to session upgrade."
					    + "Previous authLevel: level {}, new authLevel: {}.", existingSsoSessionInfo.getAuthLevel(), incomingSsoSessionInfo.getAuthLevel());
				loginSuccess = userSessionAdapter.handleSsoSessionUpgrade(request, response, incomingSsoSessionInfo);
			}
			else {
				logger.warn("Received a SAML assertion, when the existing session is neither anonymous nor user/pass. The previous "
						+ "session (the whole servlet session) will be invalidated before proceeding to handle the incoming session, just as if the existing one had not existed.");
				sessionStoreAdapter.invalidateSsoSession(request);
				existingSsoSessionInfo = null;
			}
		}
		
		// Reached both when no session existed and after an invalidation above. An adapter
		// ServletException is logged and rethrown unchanged.
		if ( existingSsoSessionInfo == null ) {
			try {
				loginSuccess = userSessionAdapter.handleNewSsoSession(request, response, incomingSsoSessionInfo);
			} catch (ServletException e) {
				logger.debug("Exception thrown by UserSessionAdapter's handleNewSsoSession is propagated to servlet container. " +
						"If you prefer to handle this kind of exception differently please handle this exception " +
						"in your UserSessionAdapter implementation and return 'false' for signalling a failed login.", e);
				throw e;
			}
		}
		
		// The incoming info replaces the stored one only after the adapter accepted it. The
		// redirect is skipped when the adapter has already committed the response.
		if ( loginSuccess ) {
			logger.info("Single Sign-On success for HMG User ID '{}'.", incomingSsoSessionInfo.getHmgUserId());
			sessionStoreAdapter.setAttribute(request, "fedlet.ssoSessionInfo", incomingSsoSessionInfo);
			if ( !response.isCommitted() ) {
				redirectToRelayStateAfterSuccessfulLogin(request, response, samlAssertion);
			}
		}
		else if ( !response.isCommitted() ) {
			logger.info("UserSessionAdapter rejected incoming SSO session but did not yet perform a redirect.");
			redirectToDefaultRelayStateAfterFailingLogin(response);
		}
		else {
			logger.info("UserSessionAdapter rejected the incoming SSO session and already did perform a redirect.");
		}
	}

	// On a committed response the exception is only logged, because nothing more can be sent.
	// Otherwise it reaches the container wrapped in a ServletException.
	private void handleAssertionProcessingException(HttpServletResponse response, Exception e) throws IOException, ServletException {
		logger.info("Handling SAML response processing exception '{}'.", e.getClass().getSimpleName());
		if (response.isCommitted()) {
			logger.debug("Error during SAML response processing and response is already committed.");
		} else {
			throw new ServletException(
					"Some not yet otherwise handled error occurred in SAML response processing: "
							+ e.getMessage(), e);
		}
	}


	// A target that does not start with applicationBaseUrl is refused with a ServletException
	// rather than redirected. With base B, "B/cart" passes, while a URL on another host fails. An
	// accepted URL passes through URLUtils.validateURL and encodeRedirectURL before the redirect.
	private void redirectToRelayStateAfterSuccessfulLogin(
			HttpServletRequest request, HttpServletResponse response, SAMLAssertion samlAssertion) 
					throws IOException, ServletException {
		
		String returnToUrl = determineReturnToUrlAfterSuccessfulLogin(request, samlAssertion);
		
		if ( !returnToUrl.startsWith(this.applicationBaseUrl) ) {
			throw new ServletException(
					  "ReturnToURL after successful authentication (" + returnToUrl + ") is not below the fedlet's base URL (" + this.applicationBaseUrl + ")."
					+ " Will not perform the redirect after successful authentication as this might otherwise lead to a "
					+ "redirect loop. Please investigate. One possible cause of this issue is that you access the application under more than one "
					+ "host/domain.");
		}
		
		if (returnToUrl != null) {
			returnToUrl = URLUtils.validateURL(returnToUrl);
			response.sendRedirect(response.encodeRedirectURL(returnToUrl));
		} else {
			logger.error("No URL to return to could be determined after successful login, if this happens, please configure a default relay state to use in this case - currently none is configured");
			throw new ServletException("Login failed, missing configuration of .");
		}
	}

	// Used when the adapter rejected the login without writing a response itself.
	private void redirectToDefaultRelayStateAfterFailingLogin(HttpServletResponse response) throws IOException,
			ServletException {
		logger.info("Redirect to the default RelayState after failed login: '{}'.", defaultRelayStateUrl);
		response.sendRedirect(defaultRelayStateUrl);
	}

	// Precedence is the RelayState from the assertion, then "fedlet.returnToUrl" from the session
	// store, then the default relay state carrying noSessionCheck.
	private String determineReturnToUrlAfterSuccessfulLogin(HttpServletRequest request, SAMLAssertion samlAssertion) throws IOException {
		String relayUrl = samlAssertion.getRelayState();
		if (relayUrl != null) {
			logger.debug("Dereferenced the following RelayState from SAML Response: " + relayUrl);
		} else {
			relayUrl = (String)sessionStoreAdapter.getAttribute(request, "fedlet.returnToUrl");
			if (relayUrl == null) {
				logger.debug("SAML response has no RelayState value and also no ReturnTo URL in the session. Using the defaultRelayState" +
						"instead, this is configured in sp-extended.xml: '{}'.", defaultRelayStateUrl);
				return defaultRelayStateUrl;
			} else {
				logger.debug("Found relayState in session, will redirect to its value: {}", relayUrl);
			}
		}
		return relayUrl;
	}
	
	// GET is handled exactly like POST. HEAD requests, which HttpServlet routes to doGet, receive
	// 405 instead.
	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		if (req.getMethod().equals("HEAD")) { // or accept other Methods which you might not want to allow at all (e.g. TRACE)
			resp.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
		} else {
			doPost(req, resp);
		}
	}
}
