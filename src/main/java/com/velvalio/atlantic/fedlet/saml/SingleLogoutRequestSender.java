/*
 * Starts a SAML single logout from the service-provider side for the current browser session. The
 * logout parameters are merged from three layers: values read from the HTTP request, then the
 * parameters fixed at construction, then the per-call parameters. A later layer wins on any shared
 * key. The stored SSO session info supplies the session index and name ID, and without it the
 * browser is simply redirected to the relay state. The merged map then goes to
 * SPSingleLogout.initiateLogoutRequest, which builds and sends the request for the chosen binding.
 */
package com.velvalio.atlantic.fedlet.saml;

import com.velvalio.atlantic.fedlet.adapter.SSOSessionInfo;
import com.velvalio.atlantic.fedlet.adapter.SessionStoreAdapter;
import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.velvalio.atlantic.fedlet.util.URLUtils;
import com.sun.identity.saml2.common.SAML2Constants;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.profile.SPSingleLogout;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends logout requests.
 * 
 */
public class SingleLogoutRequestSender {
	
	private Logger logger = LoggerFactory.getLogger(getClass().getName());
	
	private SAMLMetaData samlMetadata;
	
	/**
	 * Base parameters for every send by this instance: role, HTTP-Redirect binding, metaAlias and
	 * the selected IdP entity ID. The second constructor may overwrite these, and in send they
	 * override the values taken from the request.
	 */
	private HashMap<String, String> configuredParamsMap;
	public String spEntityId;
	public String spMetaAlias;
	public String idpEntityId;
	private SessionStoreAdapter sessionStoreAdapter;
	

	/**
	 * Sets up the configured request parameters from configuration, without anything else
	 * 
	 * @param fedletConfiguration
	 */
	public SingleLogoutRequestSender(FedletConfiguration fedletConfiguration) {
		this.samlMetadata = fedletConfiguration.getSamlMetadata();
		this.sessionStoreAdapter = fedletConfiguration.getSessionStoreAdapter();
		
		spEntityId = samlMetadata.getSpEntityId();
		spMetaAlias = samlMetadata.getSpMetaAlias();
		idpEntityId = samlMetadata.getSelectedIdpEntityId();
		
		configuredParamsMap = new HashMap<String, String>();
		configuredParamsMap.put("role", "SPRole");
		configuredParamsMap.put("binding", SAML2Constants.HTTP_REDIRECT);
		configuredParamsMap.put("metaAlias", samlMetadata.getSpMetaAlias());
		configuredParamsMap.put("idpEntityID", samlMetadata.getSelectedIdpEntityId());
	}

	public SingleLogoutRequestSender(FedletConfiguration fedletConfiguration, Map<String, String> paramMap) {
		this(fedletConfiguration);
		
		// Caller entries replace the defaults with the same key, so a "binding" entry here changes
		// the binding for every later send.
		configuredParamsMap.putAll(paramMap);
	}

	public void send(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		send(request, response, Collections.<String,String>emptyMap());
	}
	
	public void send(HttpServletRequest request, HttpServletResponse response, Map<String, String> sloRequestParams) throws ServletException {
		
		// Merge order matters: request values are overwritten by configured values, which are
		// overwritten by the per-call sloRequestParams.
		Map<String, String> sloParamsMap = getSLOParamsMap(request);
		sloParamsMap.putAll(configuredParamsMap);
		sloParamsMap.putAll(sloRequestParams);
		String relayState = sloParamsMap.get("RelayState");
		
		// A missing or empty RelayState falls back to the metadata default and is written back
		// into the map, so the logout request carries the same value that is logged.
		if (relayState == null || relayState.isEmpty()) {
			relayState = samlMetadata.getDefaultRelayState();
			sloParamsMap.put("RelayState", relayState);
		}
		logger.info("Using the following RelayState for the SLO request: " + relayState);
		
		SSOSessionInfo ssoSessionInfo = (SSOSessionInfo) sessionStoreAdapter.getAttribute(request, "fedlet.ssoSessionInfo");
		// Without SSO info there is no session index or name ID to build a logout request from, so
		// the browser goes to the relay state instead. An IOException from that redirect is only
		// logged.
		if (ssoSessionInfo == null) {
			try {
				logger.error("No SSOSessionInfo found in session. Cannot send a SAML logout request if no sso session exists. Redirecting to: {}", relayState);
				response.sendRedirect(URLUtils.validateURL(relayState));
				return;
			} catch (IOException e) {
				logger.error("Redirecting to {} failed.", relayState, e);
				return;
			}
		}
		// SessionIndex tells the IdP which of its sessions to end.
		sloParamsMap.put("SessionIndex", ssoSessionInfo.getSamlSessionIndex());
		
		try {
			String binding = sloParamsMap.get("binding");
			if (binding == null) {
				throw new SAML2Exception(SAML2Utils.bundle.getString("No binding specified."));
			}

			String nameID = ssoSessionInfo.getSamlNameId();
			// infoKey joins SP entity ID, IdP entity ID and name ID with "|"; for example "sp1",
			// "idp1" and "u1" give "sp1|idp1|u1".
			sloParamsMap.put("infoKey", spEntityId + "|" + idpEntityId + "|" + nameID);

			SPSingleLogout.initiateLogoutRequest(request, response, response.getWriter(), binding, sloParamsMap, null);
			// With the SOAP binding this code redirects the browser to the relay state itself
			// after the call returns. Other bindings leave the response to initiateLogoutRequest.
			if (binding.equalsIgnoreCase(SAML2Constants.SOAP)) {
				response.sendRedirect(URLUtils.validateURL(relayState));
			}
		} catch (SAML2Exception sse) {
			// Both the SAML error and any other failure reach the container as a ServletException.
			throw new ServletException(sse);
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/**
	 * Builds the lowest-priority layer of send's merge. RelayState falls back to the "goto"
	 * parameter when it is absent or empty, and is passed through URLUtils.validateURL. Empty
	 * values are left out so that send's default relay state still applies.
	 */
	private Map<String, String> getSLOParamsMap(HttpServletRequest request) {
		Map<String, String> paramsFromRequest = new HashMap<String, String>();

		String relayState = request.getParameter("RelayState");

		if (relayState == null || relayState.length() == 0) {
			relayState = request.getParameter("goto");
		}
		
		if (relayState != null && !relayState.isEmpty()) {
			relayState = URLUtils.validateURL(relayState);
			paramsFromRequest.put("RelayState", relayState);
		}
	
		String binding = request.getParameter("binding");
		if (binding != null && binding.length() != 0) {
			paramsFromRequest.put("binding", binding);
		}
		
		return paramsFromRequest;
	}
}
