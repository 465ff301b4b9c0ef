/*
 * Shared string keys for the fedlet: a JVM system property, servlet context and filter init
 * parameters, session attribute names, request parameter names and error codes. The values are the
 * literal names written into or read from the container, so changing one breaks any configuration
 * or stored session that uses the old name.
 */
package com.velvalio.atlantic.fedlet.util;

public class FedletConstants {

    public static final String FEDLET_HOME_DIR = "com.sun.identity.fedlet.home"; //configure dir path in JVM property

    /**
     * Context parameters that name the adapter classes handed out by the configuration source.
     */
    public static final String SERVLET_CONTEXT_PARAM_USER_SESSION_ADAPTER_CLASS = "UserSessionAdapterClass";
    public static final String SERVLET_CONTEXT_PARAM_SESSION_STORE_ADAPTER_CLASS = "SessionStoreAdapterClass";

    public static final String SERVLET_CONTEXT_PARAM_SAML_ERROR_URL = "fedlet.saml2.error.url";

    public static final String SESSION_ATTRIBUTE_FEDLET_RETURN_TO_URL = "fedlet.returnToUrl";
    public static final String SESSION_ATTRIBUTE_FEDLET_RETURN_TO_URL_AFTER_FAILED_SESSIONCHECK = "fedlet.returnToUrlOnFailingSessioncheck";
    public static final String SESSION_ATTRIBUTE_FEDLET_DISPLAY_MESSAGE = "fedletDisplayMessage";


    /**
     * Session attribute keys: renaming one means values stored under the old name in existing
     * sessions are no longer found.
     */
    public static final String SESSION_ATTRIBUTE_INTERACTIVE_LOGIN_WAS_FORCED = "INTERACTIVE_LOGIN_WAS_DONE";
    public static final String SESSION_ATTRIBUTE_SESSION_CHECK_DONE = "FEDLET_SESSION_CHECK_DONE";
    public static final String SESSION_ATTRIBUTE_PERMANENT_SESSION_CHECK_DONE = "PERMANENT_SESSION_WAS_TRANSFERRED";
    public static final String SESSION_ATTRIBUTE_PERMANENT_LOGIN_COOKIE_EVALUATED = "PERM_LOGIN_COOKIE_EVALUATED";
    public static final String SESSION_ATTRIBUTE_SSO_SESSION_INFO = "fedlet.ssoSessionInfo";
    public static final String SESSION_ATTRIBUTE_LAST_SESSIONCHECK = "LAST_SESSIONCHECK";


    public static final String FILTER_INIT_PARAM_REQUIRED_AUTH_CONTEXT = "requiredAuthContext";
    public static final String FILTER_INIT_PARAM_ASK_FOR_AUTH_CONTEXT = "askForAuthContext";
    public static final String FILTER_INIT_PARAM_FORCE_AUTHN = "forceLogin";
    public static final String FILTER_INIT_PARAM_PERMANENT_COOKIE_EVALUATION_AUTHCHAIN = "permanentCookieEvaluationAuthChain";

    /**
     * URLUtils appends noSessionCheck with no value, and strips doSessionCheck by a hard-coded
     * name that must match this value.
     */
    public static final String REQUEST_PARAM_NO_SESSIONCHECK = "noSessionCheck";
    public static final String REQUEST_PARAM_FORCE_SESSIONCHECK = "doSessionCheck";

    /**
     * Error codes for SOAP communication failures and unsupported HTTP methods.
     */
    public static final String ERROR_IN_SOAP_COMMUNICATION = "errorInSOAPCommunication";
    public static final String SOAP_FAULT_IN_SOAP_RESPONSE = "soapFaultInSOAPResponse";
    public static final String SOAP_ERROR = "soapError";
    public static final String NOT_SUPPORTED_HTTP_METHOD = "notSupportedHTTPMethod";
}
