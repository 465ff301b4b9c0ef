package com.velvalio.atlantic.fedlet.adapter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adapter for local user session related tasks. 
 */
public interface UserSessionAdapter {

    /**
     * Called when the fedlet consumer library receives a valid SAMLResponse containing an SSO token from an IDP,
     * after having established an SSO session at the IDP.
     *
     * @param request       The HttpServletRequest.
     * @param response      The HttpServletResponse.
     * @param ssoSessionInfo New SSO session details, contains freshly created attributes.
     */
    boolean handleNewSsoSession(HttpServletRequest request, HttpServletResponse response, SSOSessionInfo ssoSessionInfo)
    throws ServletException;
    /**
     * Called upon an upgrade of the current SSO session to a higher authentication level, this means that the
     * application must update its session information with the new values.
     *
     * @param request   The HttpServletRequest.
     * @param response  The HttpServletResponse.
     * @param ssoSessionInfo New SSO session details, contains updated attributes.
     */
    boolean handleSsoSessionUpgrade(HttpServletRequest request, HttpServletResponse response, SSOSessionInfo ssoSessionInfo)
    throws ServletException;

    /**
     * Called upon the reception of a SingleLogoutRequest from a third-party idp that
     * has been authenticated at the same idp as this fedlet, and now requests that all
     * SSO and application sessions are terminated. 
     * Note that this method is only called when the service provider is only logged out 
     * because of a third-party request; if this server-provider initiates the logout, 
     * onFedletSLOSuccess() is called instead.
     *
     * @param request The HttpServletRequest.
     * @return The result that is passed back to the fedlet library.
     */
    boolean handleThirdPartySingleLogoutNotification(HttpServletRequest request) throws ServletException;

    /**
     * Single Logout has been initiated at the server-side, by an application action; 
     * we're done here but it needs to be determined whether to send a redirect.
     * Note that if the service is only logged out because of a third-party requesting
     * logout, handleThirdPartySingleLogoutNotification() 
     * will be called instead.
     *
     * @param request The HttpServletRequest.
     * @param response The HttpServletResponse.
     * @param singleLogoutSuccess indicates whether Single Logout was successful or not.
     */
    void handlePerformedSingleLogout(HttpServletRequest request, HttpServletResponse response, boolean singleLogoutSuccess)
    throws ServletException;

}
