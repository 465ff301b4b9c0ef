package com.velvalio.atlantic.fedlet.saml;

import com.velvalio.atlantic.fedlet.util.FedletConfiguration;
import com.sun.identity.saml2.common.SAML2Exception;
import com.sun.identity.saml2.common.SAML2Utils;
import com.sun.identity.saml2.profile.SPSSOFederate;

import java.util.Arrays;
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
 * Sends an Authentication request to the identity provider, using the configured and
 * the provided additional parameters.
 */
public class AuthenticationRequestSender {

    private Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    private HashMap<String, List<String>> configuredParamsMap;
    private SAMLMetaData samlMetadata;

    /**
     * Creates a new AuthenticationRequestSender. 
     */
    public AuthenticationRequestSender(FedletConfiguration fedletConfiguration) {
        this.samlMetadata = fedletConfiguration.getSamlMetadata();
        this.configuredParamsMap = new HashMap<>();
        // Every instance starts with the transient NameID format. The other constructors write
        // after this line, so a caller-supplied NameIDFormat replaces it.
        this.configuredParamsMap.put("NameIDFormat", Collections.singletonList("urn:oasis:names:tc:SAML:2.0:nameid-format:transient"));
    }

    /**
     * Creates a new AuthenticationRequestSender. 
     * 
     * @param additionalParametersForAuthnRequest Optional parameters that are to be sent along with the authentication request. 
     */
    public AuthenticationRequestSender(FedletConfiguration fedletConfiguration, Map<String,List<String>> additionalParametersForAuthnRequest) {
        this(fedletConfiguration);
        // A null map throws NullPointerException here.
        this.configuredParamsMap.putAll(additionalParametersForAuthnRequest);
    }

    /**
     * Creates a new AuthenticationRequestSender with one additional parameter to be passed to the IDP.
     *
     * @param param The name of the parameter.
     * @param value The single value of the parameter.
     */
    public AuthenticationRequestSender(FedletConfiguration fedletConfiguration, String param, String value) {
        this(fedletConfiguration);
        // Arrays.asList yields a fixed-size list holding exactly one value.
        this.configuredParamsMap.put(param, Arrays.asList(value));
    }

    /**
     * Sends an Authentication request without additional request parameters.
     *
     * @param request servlet request.
     * @param response servlet response.
     * @exception ServletException if the application cannot perform
     *                    authentication process.
     */
    public void send(HttpServletRequest request, HttpServletResponse response)
      throws ServletException {
        send(request, response, Collections.emptyMap());
    }


    /**
     * Sends an Authentication request with the given additional request parameters.
     *
     * @param request servlet request.
     * @param response servlet response.
     * @param authnRequestParams parameters to be added to the authentication request.
     * @exception ServletException if the application cannot perform
     *                    authentication process.
     */
    public void send(HttpServletRequest request, HttpServletResponse response, Map<String, List<String>> authnRequestParams)
      throws ServletException {

        // The order of the three putAll calls sets precedence: request parameters, then configured
        // ones, then per-call ones. For example, a request NameIDFormat is replaced by the
        // transient default, and a per-call value replaces both.
        Map<String, List<String>> requestParamsMap = SAML2Utils.getParamsMap(request);
        requestParamsMap.putAll(configuredParamsMap);
        requestParamsMap.putAll(authnRequestParams);

        String idpEntityIDReqParam = request.getParameter("idpEntityID");
        // An idpEntityID request parameter overrides the IdP selected in the metadata.
        String idpEntityId = (idpEntityIDReqParam!=null) ? idpEntityIDReqParam : samlMetadata.getSelectedIdpEntityId();

        // make sure a session exists when the browser sent no cookies
        if (request.getCookies()==null) {
            request.getSession();
        }

        logger.info("Sending Authentication request to IDP {} with the parameters: {}.", idpEntityId, requestParamsMap);
        try {
            SPSSOFederate.initiateAuthnRequest(request, response,
              samlMetadata.getSpMetaAlias(), idpEntityId, requestParamsMap, null);
        } catch (SAML2Exception e) {
            String errorMsg = "Error sending SAML request: " + e.getMessage();
            logger.error(errorMsg, e);
            throw new ServletException(errorMsg, e);
        }
    }
}
