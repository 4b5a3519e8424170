package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.identity.Preferences;


import com.velledex.util.TestAppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** When the agent may post its logs and stats to the console, and when reporting is throttled. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LogPostSchedulerTest {

    private long now = 1_000_000L;
    private LogPostScheduler scheduler;
    private final Preferences record = new Preferences();

    @Before
    public void setUp() throws Exception {
        TestAppConfig.load("  callMmcWhenRoaming: false\n");

        TimeSource intervals = new TimeSource() {
            @Override
            public long getIdleTimeout() {
                return 60_000L;
            }

            @Override
            public long getRetryDelay() {
                return 30_000L;
            }

            @Override
            public long getBackoffLimit() {
                return 600_000L;
            }

            @Override
            public long getPollInterval() {
                return 300_000L;
            }

            @Override
            public long getSessionTimeout() {
                return 120_000L;
            }
        };
        scheduler = new LogPostScheduler(() -> now, intervals, TestAppConfig.settings("posts"));
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    @Test
    public void firstWifiPostIsImmediateThenWaitsIdleOrBackoffAfterFailure() {
        assertTrue(scheduler.shouldPostLogs(ConnectionType.WIFI, record));
        scheduler.recordPostAttempt(true);
        now += 59_000L;
        assertFalse(scheduler.shouldPostLogs(ConnectionType.WIFI, record));
        now += 1_000L;
        assertTrue(scheduler.shouldPostLogs(ConnectionType.WIFI, record));

        scheduler.recordPostAttempt(false);
        now += 120_000L;
        assertFalse(scheduler.shouldPostLogs(ConnectionType.WIFI, record));
        now += 480_000L;
        assertTrue(scheduler.shouldPostLogs(ConnectionType.WIFI, record));
    }

    @Test
    public void sleepAfterAFailedPostIsTheBackoffWhenNeverThrottled() {
        scheduler.recordPostAttempt(false);
        assertEquals(600_000L, scheduler.getSleepTime(ConnectionType.WIFI));
    }

    @Test
    public void roamingNeverPostsAndThrottleHoldsReportingForRetryDelay() {
        assertFalse(scheduler.shouldPostLogs(ConnectionType.ROAMING, record));

        assertTrue(scheduler.isReportingAllowed());
        scheduler.recordThrottle();
        now += 29_000L;
        assertFalse(scheduler.isReportingAllowed());
        now += 1_000L;
        assertTrue(scheduler.isReportingAllowed());
    }
}
