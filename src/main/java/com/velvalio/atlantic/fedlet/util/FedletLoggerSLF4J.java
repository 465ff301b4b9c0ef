package com.velvalio.atlantic.fedlet.util;

import com.sun.identity.plugin.log.LogException;
import com.sun.identity.plugin.log.Logger;

import java.util.Arrays;
import java.util.Map;
import java.util.logging.Level;

import org.slf4j.LoggerFactory;

/**
 *
 * Simple implementation for the Sun fedlet logger that writes messages into the application log via
 * SLF4J, see <a href="http://www.slf4j.org/">http://www.slf4j.org/</a>.
 *
 * <p>
 * Two loggers are supported: access general access messages, error error/debug messages.
 * The names of the underlying SLF4J loggers start with <code>fedlet.access.</code> (e.g.
 * <code>fedlet.access.AssertionProcessor</code>) or <code>fedlet.error.</code> (e.g.
 * <code>fedlet.error.SAMLUtilsCommon</code>) correspondingly.
 * </p>
 */
public class FedletLoggerSLF4J implements Logger {

    /**
     * Both stay null until init runs, so any logging call before init throws NullPointerException.
     */
    private org.slf4j.Logger accessLogger;
    private org.slf4j.Logger errorLogger;

    /**
     * Initialize the logger
     * @param componentName the name of the component the logger is used for
     */
    @Override
    public void init(String componentName) throws LogException {
        // Component "AssertionProcessor" gives the loggers "fedlet.access.AssertionProcessor" and
        // "fedlet.error.AssertionProcessor".
        accessLogger = LoggerFactory.getLogger("fedlet.access." + componentName);
        errorLogger = LoggerFactory.getLogger("fedlet.error." + componentName);
    }

    /**
     *
     * @param level
     * @param msgID
     * @param data values logged after the message id
     * @param session
     */
    @Override
    public void access(Level level, String msgID, String[] data, Object session) throws LogException {
        logToLogger(accessLogger, level, msgID, data);
    }

    /**
     * {@inheritDoc}
     *
     * @param level
     * @param msgID
     * @param data values logged after the message id
     * @param session
     */
    @Override
    public void access(Level level, String msgID, String[] data, Object session, Map properties) throws LogException {
        // The properties map and session are ignored; only level, id and data are logged.
        access(level, msgID, data, session);
    }

    /**
     * {@inheritDoc}
     *
     * @param level
     * @param msgID
     * @param data values logged after the message id
     * @param session
     */
    @Override
    public void error(Level level, String msgID, String[] data, Object session) throws LogException {
        logToLogger(errorLogger, level, msgID, data);
    }

    /**
     * {@inheritDoc}
     *
     * @param level
     * @param msgID
     * @param data values logged after the message id
     * @param session
     */
    @Override
    public void error(Level level, String msgID, String[] data, Object session, Map properties) throws LogException {
        error(level, msgID, data, session);
    }

    private void logToLogger(org.slf4j.Logger logger, Level level, String msgID, String[] data) {
        // Levels are compared by identity: SEVERE, WARNING and INFO map to error, warn and info,
        // and every other level goes to debug.
        if (level == Level.SEVERE) {
            logger.error(formatMessage(msgID, data));
        } else if (level == Level.WARNING) {
            logger.warn(formatMessage(msgID, data));
        } else if (level == Level.INFO) {
            logger.info(formatMessage(msgID, data));
        } else {
            logger.debug(formatMessage(msgID, data));
        }
    }

    /**
     * Example: msgID "M1" with data {"a", "b"} gives "M1 [a, b]"; null data gives just "M1".
     */
    private static String formatMessage(String msgID, String[] param) {
        StringBuilder msg = new StringBuilder();
        msg.append(msgID);
        if(param != null) {
            msg.append(" ").append(Arrays.asList(param));
        }
        return msg.toString();
    }

    @Override
    public boolean isLogEnabled() {
        // Always enabled; per-level filtering is left to isAccessLoggable and isErrorLoggable.
        return true;
    }

    @Override
    public boolean isAccessLoggable(Level level) {
        return isLoggable(accessLogger, level);
    }

    @Override
    public boolean isErrorLoggable(Level level) {
        return isLoggable(errorLogger, level);
    }

    /**
     * Mirrors the mapping in logToLogger, so a level reported as loggable goes to the same SLF4J
     * level it is checked against.
     */
    private boolean isLoggable(org.slf4j.Logger logger, Level jdkLevel) {
        if (jdkLevel == Level.SEVERE)
            return logger.isErrorEnabled();
        if (jdkLevel == Level.WARNING)
            return logger.isWarnEnabled();
        if (jdkLevel == Level.INFO)
            return logger.isInfoEnabled();
        return logger.isDebugEnabled();
    }

}
