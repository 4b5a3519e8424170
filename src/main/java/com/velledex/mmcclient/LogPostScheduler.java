package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Clock;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/** Determines whether logs should be posted based on specified rules and current time. */
public class LogPostScheduler {
    public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(LogPostScheduler.class.getSimpleName());

    /** The last time logs were posted to the server. */
    public long lastPostAttempt;

    /** Whether the last attempt to post logs successfully contacted the server. */
    private boolean connectedFlag = true;

    /** The time when throttling was recorded. */
    public long throttledAt;

    /** True when posting is throttled. */
    public boolean throttled = false;

    /** Source of the current time. */
    public final Clock clock;

    /** Source of intervals. */
    public final TimeSource intervals;

    private final Preferences features;

    /**
     * Lets the caller provide the clock and intervals used to determine whether to post logs.
     */
    public LogPostScheduler(Clock clock, TimeSource intervals, Preferences features) {
        lastPostAttempt = 0;
        this.clock = clock;
        this.intervals = intervals;
        this.features = features;
    }

    /**
     * A null connection type is treated as NONE, so it falls under the non-WiFi rules below.
     */
    public final boolean shouldPostLogs(ConnectionType connectionType, com.velledex.common.identity.Preferences prefs) {
        if (connectionType == null) {
            connectionType = ConnectionType.NONE;
        }
        // On a non-WiFi connection with no attempt recorded in this instance, the stored last post
        // time is used so a restart does not post at once; on WiFi a zero still posts immediately.
        if ((connectionType != ConnectionType.WIFI) && (lastPostAttempt == 0)) {
            lastPostAttempt = prefs.lastPostLogsTime;
        }
        LOG.debug("doPostLogs - lastPostAttempt: " + lastPostAttempt + " Connection Type: " + connectionType);

        /* do not post logs if we are roaming and user is asking us not to */
        if (ConnectionType.ROAMING.equals(connectionType) &&
                !MoboConfigInstance.get().getGlobal().isCallMmcWhenRoaming()) {
            LOG.debug("doPostLogs - skipping due to ROAMING ");
            return false;
        }

        /* do not post logs if we are in any other mode than WiFi and user is asking us not to */
        if ((connectionType != ConnectionType.WIFI) && MoboConfigInstance.get().getGlobal().isCallMmcOverWiFiOnly()) {
            LOG.debug("doPostLogs - skipping isCallMmcOverWiFiOnly = true and not on WiFi ");
            return false;
        }

        /* easy - if we haven't posted logs yet then go ahead and post immediately */
        if (lastPostAttempt == 0) {
            return true;
        } else { /* determine whether we've hit our timeout */
            // A failed last attempt switches every connection type to the backoff limit instead of
            // the idle or session timeout.
            return (clock.now() - lastPostAttempt >= getIntervalFor(connectionType, connectedFlag));
        }
    }

    /**
     * The outcome is kept for the next interval choice: false makes getIntervalFor return the
     * backoff limit.
     */
    public final void recordPostAttempt(boolean success) {
        connectedFlag = success;
        lastPostAttempt = clock.now();
    }

    /**
     * The throttle flag is never cleared here, so once set the retry delay governs every later
     * getSleepTime.
     */
    public final void recordThrottle() {
        throttled = true;
        throttledAt = clock.now();
    }

    /**
     * False while a throttle recorded by recordThrottle is within its retry delay.
     */
    public final boolean isReportingAllowed() {
        return !throttled || clock.now() - throttledAt >= Math.max(0, intervals.getRetryDelay());
    }

    /**
     * Helper method to return the number of millis until logs should next be posted
     * 
     * @param  connectionType  Current connection type
     */
    public final long getSleepTime(ConnectionType connectionType) {
        LOG.debug("getSleepTime: {} lastPostAttempt: {}", connectionType, lastPostAttempt);
        long sleepTime, sleepDelta, dcaDelta;

        // The interval is taken before lastPostAttempt may be set below; both depend only on
        // connectedFlag and the connection type.
        sleepDelta = getIntervalFor(connectionType, connectedFlag);

        // zero means no post attempt has been recorded yet
        if (lastPostAttempt == 0) {
            // Treats "never posted" as "just posted", so the first sleep is a full interval rather
            // than zero or negative.
            lastPostAttempt = clock.now();
        }

        // dcaDelta is the wait allowed after the time we were throttled
        if (throttled) {
            dcaDelta = Math.max(0, intervals.getRetryDelay());
        } else {
            dcaDelta = Math.max(0, intervals.getBackoffLimit());
        }

        // The result is capped at dcaDelta and may be negative once the deadline has passed.
        // Example: lastPostAttempt 1000, interval 600000, throttledAt 0, dcaDelta 900000, now 2000
        // gives min(900000, min(601000, 900000) - 2000) = 599000.
        sleepTime = Math.min(dcaDelta, Math.min(lastPostAttempt + sleepDelta, throttled ? throttledAt + dcaDelta : Long.MAX_VALUE) - clock.now());

        if (!features.getBoolean(PreferenceKey.MMC_REQUEST_INTERVAL_OVERRIDDEN)) {
            // never sleep less than five minutes
            sleepTime = Math.max(300000L, sleepTime);
        }
        LOG.info("getSleepTime: {} postlogs={} dca={}", sleepTime, sleepDelta, dcaDelta);
        return sleepTime;
    }

    /**
     * @return The processing interval to use when we have no information about when to post.
     */
    public final long getDefaultInterval() {
        return intervals.getBackoffLimit();
    }

    /**
     * @return The interval between sending log requests for the given connection type. The connection type may be null.
     */
    private long getIntervalFor(ConnectionType connection, boolean sourceStillUsable) {
        if (sourceStillUsable) {
            if (connection != null) {
                switch (connection) {
                    case WIFI:
                        return intervals.getIdleTimeout();
                    case CELLULAR:
                    case ROAMING:
                    case ALL:
                    case NONE:
                        return intervals.getSessionTimeout();
                    default:
                        break;
                }
                return intervals.getSessionTimeout();
            } else {
                return intervals.getBackoffLimit();
            }
        } else {
            return intervals.getBackoffLimit();
        }
    }
}
