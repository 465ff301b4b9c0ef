package com.velvalio.atlantic.fedlet.servlet;

import java.util.Date;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends a SAML session check request every {@link #sessionCheckIntervalSeconds} no matter what,
 * even if the user is still logged in at the local webapp.
 */
public class PeriodicSessionCheckFilter extends SessionCheckFilter {

    private final Logger logger = 
            LoggerFactory.getLogger( getClass().getName() );

    /**
     * Name of the filter's init parameter which defines the the number of seconds to wait between
     * 2 repeated SAML session checks. After this time has elapsed since the last
     * session check, the next request to the local webapp triggers a redirect to the SAML session check URL.
     */
    private static final String FILTER_INIT_PARAM_SESSION_CHECK_INTERVAL_SECONDS = "sessionCheckIntervalSeconds";

    /**
     * The interval in which to check the local user session. This filter sends a SAML
     * SessionCheck request to the IDP if the last SessionCheck is more than this value seconds
     * ago.
     */
    private int sessionCheckIntervalSeconds = Integer.MAX_VALUE;

    /**
     * Returns the session check interval in seconds. It is configured as a filter init parameter.
     * If it is not configured, then the default value of 300 seconds is returned.
     * 
     * @param config
     *          The filter configuration.
     * @return The number of seconds after which session checks are done again.
     */
    public int getSessionCheckIntervalSeconds(FilterConfig config) {
        // A missing parameter gives 300 seconds (5 minutes), and a non-numeric one makes init
        // fail. Zero and negative values are accepted; a negative one forces a check every time.
        String sessionCheckIntervalSecondsString = config.getInitParameter(FILTER_INIT_PARAM_SESSION_CHECK_INTERVAL_SECONDS);
        if (sessionCheckIntervalSecondsString == null) {
            logger.info("No configuration of filter " + config.getFilterName() + "'s init paramter '"
                    + FILTER_INIT_PARAM_SESSION_CHECK_INTERVAL_SECONDS + "', "
                    + "using default: " + 300 / 60 + " minutes.");
            return 300;
        }
        try {
            return Integer.parseInt(sessionCheckIntervalSecondsString);
        } catch (NumberFormatException e) {
            logger.error("The value configured for the filter '" + config.getFilterName() + "'s init parameter '" + FILTER_INIT_PARAM_SESSION_CHECK_INTERVAL_SECONDS
                    + " is no number. The filter is inoperable.");
            // Rethrown so that init fails.
            throw e;
        }
    }

    @Override
    public void init(FilterConfig config) throws ServletException {
        // Until this assignment the field holds Integer.MAX_VALUE, so no check is forced by
        // elapsed time before init has run.
        super.init(config);

        this.sessionCheckIntervalSeconds = getSessionCheckIntervalSeconds(config);
    }

   
    @Override
	protected boolean performSsoRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException {

		boolean sentSsoRequest;
		// The timestamp is refreshed only when the parent actually sent a request. The assignment
		// inside the condition keeps the parent's result for the return value.
		if (sentSsoRequest = super.performSsoRequest(req, resp)) {
			updateTimeOfLastSessionCheck(req);
		}

		return sentSsoRequest;
	}

	/**
     * Checks whether a SAML single sign on request is needed according to the value of
     * the filter init parameter sessionCheckIntervalSeconds.
     */
	@Override
    protected boolean sessionCheckAlreadyDone(HttpServletRequest request) {
		long secondsSinceLastSessionCheck = getSecondsSinceLastSessionCheck(request);
		// The comparison is strictly greater: with an interval of 300, a check 300 seconds old
		// still defers to the parent, while one 301 seconds old forces a new check.
		if (secondsSinceLastSessionCheck > this.sessionCheckIntervalSeconds) {
			logger.debug("Last session check is more than {} seconds old. Do a new session check.", this.sessionCheckIntervalSeconds);
			return false;
		}

		return super.sessionCheckAlreadyDone(request);
	}

	/**
	 * @param request The current request.
	 * @return The number of seconds since the last session check. If it has never been done, a big value is returned.
	 */
	private long getSecondsSinceLastSessionCheck(HttpServletRequest request) {
		// The attribute must hold a Long, as written by updateTimeOfLastSessionCheck. Any other
		// type fails with a ClassCastException.
		Long lastSessionCheckTimeUnixSeconds = (Long) sessionStoreAdapter.getAttribute(request, "LAST_SESSIONCHECK");
		// Integer division drops the milliseconds, e.g. 12999 ms gives 12 s. The stored and
		// current values both use this unit.
		long currentTimeUnixEpochSeconds = new Date().getTime() / 1000L;
		// Without a stored time, 10000 seconds is reported. That exceeds the default interval of
		// 300 and so forces a check.
		if (lastSessionCheckTimeUnixSeconds != null) {
			return currentTimeUnixEpochSeconds - lastSessionCheckTimeUnixSeconds;
		}
		
		// never checked => request session check now!
		return 10000; 
	}

	/**
	 * Used for marking the time of the last successful session check.
	 * The method name is little misleading, because the session check is done
	 * in the calling method.
	 * @param request The current request.
	 */
	private void updateTimeOfLastSessionCheck(HttpServletRequest request) {
		Long lastSessionCheckTimeUnixSeconds = new Date().getTime() / 1000L;
    	sessionStoreAdapter.setAttribute(request, "LAST_SESSIONCHECK", lastSessionCheckTimeUnixSeconds);
	}

}
