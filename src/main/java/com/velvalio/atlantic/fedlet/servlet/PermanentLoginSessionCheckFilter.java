package com.velvalio.atlantic.fedlet.servlet;

import com.velvalio.atlantic.fedlet.util.URLUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for a valid session in the local webapp and does a SessionCheck request if no session
 * exists.
 * <p>
 * Sends a first request to the IDP's login endpoint for evaluating
 * the permanent login cookie and authenticate the user if such a
 * cookie exists and is valid.<br>
 * The name of the IDP auth chain which evaluates the permanent cookie must be configured as the value of
 * the init parameter {@code permanentCookieEvaluationAuthChain}.
 * If this init parameter is missing, then the default name 'hmgPermanentLogin' is used. If the auth chain does
 * not exist, then the call to the IDP will fail!
 * <p>
 * Then it does a SAML SessionCheck request in order to transfer the IDP session to the webapp.
 */
public class PermanentLoginSessionCheckFilter extends SessionCheckFilter {

	private static final Logger logger = LoggerFactory.getLogger(PermanentLoginSessionCheckFilter.class);

	/**
	 * The default name of the IDP auth chain which evaluates the permanent cookie. It is used if the
	 * filter init parameter 'permanentCookieEvaluationAuthChain' is not configured.
	 */
	private final String DEFAULT_PERMLOGIN_AUTHCHAIN = "hmgPermanentLogin";
	
    /**
     * The URL of the IDP's login endpoint with the auth chain which evaluates the permanent cookie.
    */
    private String permanentCookieBaseLoginUrl;
  

	@Override
	public void init(FilterConfig config) throws ServletException {
		super.init(config);
		
		// create redirect urls
		String permanentCookieAuthChainName = config.getInitParameter("permanentCookieEvaluationAuthChain");
		if (permanentCookieAuthChainName == null) {
			permanentCookieAuthChainName = DEFAULT_PERMLOGIN_AUTHCHAIN;
			logger.info("Configuring the filter '{}' with the default auth chain '{}'. "
					+ "If you want to change this, then set the desired auth chain as the value of its init parameter '{}'.",
					config.getFilterName(), DEFAULT_PERMLOGIN_AUTHCHAIN, "permanentCookieEvaluationAuthChain");
		}
		
		// Built once at init from the selected IdP, e.g. '<idp
		// base>/UI/Login?service=hmgPermanentLogin' with the default chain. The goto parameters
		// are appended per request.
		this.permanentCookieBaseLoginUrl = fedletConfiguration.getSamlMetadata().getSelectedIdpBaseUrl() + "/UI/Login?service=" + permanentCookieAuthChainName;
	}
    
    @Override
   	protected void performSessionCheck(HttpServletRequest req, HttpServletResponse res) throws ServletException {
    	
    	// evaluate the permanent login cookie once before doing the SAML session check
    	if (! permanentLoginCookieHasAlreadyBeenEvaluated(req)) {
    		
    		// The user returns to the same page after both success and failure of the cookie
    		// evaluation. The URL is encoded because it is passed as a query parameter, e.g.
    		// '/app/page?x=1' becomes '%2Fapp%2Fpage%3Fx%3D1'.
    		String returnToUrl = getCurrentRequestURL(req);
    		String encodedReturnToUrl = null;
			try {
				encodedReturnToUrl = URLEncoder.encode(returnToUrl, "UTF-8");
			} catch (UnsupportedEncodingException e1) {
				// ignore, it will be always UTF-8
			}
    		
    		String redirectUrl = permanentCookieBaseLoginUrl + 
    				"&goto=" + encodedReturnToUrl + 
					"&gotoOnFail=" + encodedReturnToUrl;
            logger.debug("Perform this redirect for trying to establish a session based on a permanent cookie: " + redirectUrl);
            
            try {
				// Marked before redirecting, so the request that comes back from the login
				// endpoint goes to the SAML session check instead of redirecting to the login
				// endpoint again. The mark stays even if the redirect fails.
				markPermanentLoginEvaluationAsDone(req);
				res.sendRedirect(URLUtils.validateURL(redirectUrl));
    		} catch (IOException e) {
    			throw new ServletException("Error performing redirect to " + redirectUrl, e);
    		}
    		
    	} 
    	else {
    		logger.debug("Permanent cookie has already been evaluated, perform a SAML session check in order to transfer the session.");
    		// Second step: the IdP session, possibly created from the permanent cookie, is
    		// transferred by the regular SAML session check.
    		super.performSessionCheck(req, res);
    	}
	}
    
    @Override
	protected String getSessionCheckDoneMarkerAttributeName() {
		// Overrides the marker attribute name, so this filter records its session transfer under
		// its own name.
		return "PERMANENT_SESSION_WAS_TRANSFERRED";
	}

    
	/**
	 * Set a flag to local session that the permanent Cookie was evaluated before.
	 * @param req The current request.
	 */
	private void markPermanentLoginEvaluationAsDone(HttpServletRequest req) {
		// Any non-null value counts as evaluated, since only presence is checked.
		sessionStoreAdapter.setAttribute(req, "PERM_LOGIN_COOKIE_EVALUATED", "true");
	}


	/**
     * Whether the permanent cookie has already been evaluated during this session.
     */
    private boolean permanentLoginCookieHasAlreadyBeenEvaluated(HttpServletRequest request) {
    	// the idp's login endpoint evaluates the cookie only once
    	boolean alreadyEvaluated = sessionStoreAdapter.getAttribute(request, "PERM_LOGIN_COOKIE_EVALUATED") != null;
    	if ( alreadyEvaluated ) {
        	logger.debug("permanent cookie has already been evaluted once during this session. Do nothing.");
        }
    	
    	return alreadyEvaluated;
    }


	@Override
	public void destroy() {
	}
}
