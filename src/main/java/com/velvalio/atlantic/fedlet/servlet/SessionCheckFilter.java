package com.velvalio.atlantic.fedlet.servlet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decides per request whether to send a session check to the IdP for the required authentication
 * context.
 */
public class SessionCheckFilter extends AbstractSingleSignOnFilter {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());

    @Override
    protected boolean performSsoRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        if (sessionCheckShallBePerformed(req)) {
            performSessionCheck(req, resp);
            // True means a session check was sent on this response.
            return true;
        }
        return false;
    }

    /**
     * Perform required Session check with the required authentication context.
     */
    protected void performSessionCheck(HttpServletRequest req, HttpServletResponse resp) throws ServletException {
        // The marker is set before sending. A user who returns from the IdP still without the
        // required context is then not sent back again, which would loop.
        markSessionCheckAsDone(req);
        samlSender.sendSessionCheckForAuthenticationContext(req, resp, requiredAuthenticationContext);
    }

    /**
     * Determine whether a session check should be performed. This is the case when it is
     * enforced by request parameter, or when the required authentication context is missing,
     * the check is not suppressed and no session check marker attribute is present in the session.
     */
    protected boolean sessionCheckShallBePerformed(HttpServletRequest req) {
        // doSessionCheck overrides everything else, including an existing required context and the
        // done marker.
        if (doEnforceSessionCheck(req)) {
            logger.info("Detected '{}' request parameter. Will perform a session check.",
                "doSessionCheck");
            return true;
        }

        if (sessionHasRequiredAuthContext(req)) {
            logger.debug("user is already authenticated with the required or one of its" +
                " supported authentication contexts, no need to perform a session check.");
            return false;
        } else if (doNoSessionCheck(req)) {
            logger.info("Detected request parameter '{}', will suppress session check.",
                "noSessionCheck");
            return false;
        }

        // Without either parameter, at most one session check is sent per session.
        return !sessionCheckAlreadyDone(req);
    }

    /**
     * Special request parameter has been given to enforce a session check (even if a session might exist)
     *
     */
    private boolean doEnforceSessionCheck(HttpServletRequest req) {
        return req.getParameter("doSessionCheck") != null;
    }

    /**
     * Special request parameter has been given to explicitly omit a session check (a session with a different context might
     * exists, but the required context DOES NOT have to be used)
     */
    protected boolean doNoSessionCheck(HttpServletRequest req) {
        return req.getParameter("noSessionCheck") != null;
    }

    /**
     * Remember that a Session check has been performed in this session.
     */
    protected void markSessionCheckAsDone(HttpServletRequest request) {
        // Only the presence of the attribute is checked, never its value.
        sessionStoreAdapter.setAttribute(request, getSessionCheckDoneMarkerAttributeName(), "true");
    }

    /**
     * Subclasses can override this to keep their own marker apart from this one.
     */
    protected String getSessionCheckDoneMarkerAttributeName() {
        return "FEDLET_SESSION_CHECK_DONE";
    }

    /**
     * Determines whether a Session-Check has already been performed in this session
     */
    protected boolean sessionCheckAlreadyDone(HttpServletRequest request) {
        boolean sessionCheckDone = sessionStoreAdapter.getAttribute(request, getSessionCheckDoneMarkerAttributeName()) != null;
        if (sessionCheckDone) {
            logger.debug("Do not perform session check because it has already been performed in this session. Marker attribute {} is set in session.",
                getSessionCheckDoneMarkerAttributeName());
        }
        return sessionCheckDone;
    }
}
