package com.velledex.m;

import com.velledex.logging.LogLevel;
import com.velledex.logging.LogManager;

import org.apache.log4j.Level;
import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/**
 * The logging backend loaded by name from core.logging.LoggerFactory2: slf4j-style loggers that
 * write through log4j 1.2, whose file appender the app configures at start.
 */
public class a implements LogManager {

    /**
     * Volatile so a level set on one thread is seen by others; starts at WARN, the LogLevel
     * default.
     */
    private volatile LogLevel level = LogLevel.WARN;

    @Override
    public Logger getLogger(String name) {
        return new Log4jLogger(name);
    }

    @Override
    public void setLevel(LogLevel logLevel) {
        // A null level keeps the current one but still reapplies it.
        if (logLevel != null) {
            level = logLevel;
        }
        applyLevels();
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }

    @Override
    public void applyLevels() {
        // Only the root logger's level is set; log4j loggers given their own level keep it.
        org.apache.log4j.Logger.getRootLogger().setLevel(toLog4j(level));
    }

    static Level toLog4j(LogLevel logLevel) {
        switch (logLevel) {
            case OFF: return Level.OFF;
            case FATAL: return Level.FATAL;
            case ERROR: return Level.ERROR;
            case WARN: return Level.WARN;
            case INFO: return Level.INFO;
            case DEBUG: return Level.DEBUG;
            case TRACE: return Level.TRACE;
            // ALL maps to Level.ALL through the default.
            default: return Level.ALL;
        }
    }

    /** An slf4j logger writing to the log4j logger of the same name. */
    static final class Log4jLogger extends LegacyAbstractLogger {

        private final transient org.apache.log4j.Logger target;

        Log4jLogger(String name) {
            this.name = name;
            this.target = org.apache.log4j.Logger.getLogger(name);
        }

        @Override
        public boolean isTraceEnabled() {
            return target.isTraceEnabled();
        }

        @Override
        public boolean isDebugEnabled() {
            return target.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return target.isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            // log4j 1.2 has no isWarnEnabled or isErrorEnabled, so these ask by level.
            return target.isEnabledFor(Level.WARN);
        }

        @Override
        public boolean isErrorEnabled() {
            return target.isEnabledFor(Level.ERROR);
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(org.slf4j.event.Level slf4jLevel, Marker marker,
                String messagePattern, Object[] arguments, Throwable throwable) {
            // The {} placeholders are filled here, since log4j 1.2 does not format; the throwable
            // goes separately.
            String message = MessageFormatter.basicArrayFormat(messagePattern, arguments);
            Level log4jLevel;
            switch (slf4jLevel) {
                case ERROR: log4jLevel = Level.ERROR; break;
                case WARN: log4jLevel = Level.WARN; break;
                case INFO: log4jLevel = Level.INFO; break;
                case DEBUG: log4jLevel = Level.DEBUG; break;
                // Only TRACE reaches the default.
                default: log4jLevel = Level.TRACE; break;
            }
            target.log(log4jLevel, message, throwable);
        }
    }
}
