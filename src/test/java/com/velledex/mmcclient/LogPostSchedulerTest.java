package com.velledex.mmcclient;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.identity.Preferences;
import com.velledex.core.OptimizationGuard;
import com.velledex.core.PreferencesImpl;
import com.velledex.core.SettingDefaults;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
        File root = Files.createTempDirectory("posts").toFile();
        File bin = new File(root, "bin");
        bin.mkdirs();
        new File(root, "user").mkdirs();
        AppDirectory.BIN_DIR.setDir(bin.getAbsolutePath() + File.separator);
        AppDirectory.USER_DIR.setDir(new File(root, "user").getAbsolutePath() + File.separator);
        FileWriter yaml = new FileWriter(new File(bin, "mobo_config_base.yml"));
        yaml.write("global:\n  managementConsoleOwnerGuid: owner-1\n  callMmcWhenRoaming: false\n"
                + "apps:\n  - name: Generic\n    sync: {}\n");
        yaml.close();
        MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
        MoboConfigInstance.reset();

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
        scheduler = new LogPostScheduler(() -> now, intervals, new PreferencesImpl(new SharedPreferencesStore(
                RuntimeEnvironment.getApplication().getSharedPreferences("posts", Context.MODE_PRIVATE)),
                new SettingDefaults(), new OptimizationGuard(new SettingDefaults())));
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
