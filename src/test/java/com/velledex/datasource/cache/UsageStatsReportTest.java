package com.velledex.datasource.cache;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheStatsReporter;
import com.velledex.cacheengine.SharedPreferencesStore;
import com.velledex.common.cache.impl.DataUsageDatabase;
import com.velledex.common.cache3.SqlDatabaseProvider;
import com.velledex.common.cache3.StoreFactoryImpl;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.cachestats.CacheUsageBase;
import com.velledex.common.config.TestConfigs;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.OptimizationGuard;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.PreferencesImpl;
import com.velledex.core.SettingDefaults;
import com.velledex.core.TrafficStats2;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The savings figures read back from the daily usage rows through the collector the screens use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class UsageStatsReportTest {
    private TrafficDao daily;
    private Preferences prefs;
    private CacheStatsReporter reporter;

    @Before
    public void setUp() throws Exception {
        TestConfigs.prepare(Files.createTempDirectory("usr").toFile(), "global:\n  managementConsoleOwnerGuid: owner-1\n");
        NetworkProbe probe = (NetworkProbe) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NetworkProbe.class}, (p, method, args) -> null);
        // A fresh database per test, so rows never carry over between tests.
        StoreFactoryImpl stores = new StoreFactoryImpl(System::currentTimeMillis,
                new SqlDatabaseProvider(RuntimeEnvironment.getApplication(), new DataUsageDatabase(), probe),
                null, null);
        SettingDefaults defaults = new SettingDefaults();
        prefs = new PreferencesImpl(new SharedPreferencesStore(RuntimeEnvironment.getApplication()
                .getSharedPreferences("usr-test", Context.MODE_PRIVATE)), defaults, new OptimizationGuard(defaults));
        daily = stores.getTrafficDao();
        daily.open();
        // The reporter reads the same daily DAO instance the test inserts into.
        reporter = new CacheStatsReporter(daily, stores.getMonthlyTrafficDao(), stores.getFileDao(),
                stores.getAccountDao(), stores.getResponseHashStore(), null, null, null, null, prefs,
                RuntimeEnvironment.getApplication(), null, true);
    }

    private void usage(String source, String site, long daysAgo, long bytes, long fromCache) throws Exception {
        CacheUsageBase u = new CacheUsageBase();
        u.setSsid(source);
        u.setLookupKey(site);
        u.setConnectionType(ConnectionType.CELLULAR);
        u.setActiveNetwork(ConnectionType.CELLULAR);
        u.setServerRegionHost("");
        // Days are counted back from the start of today at 86400000 ms each.
        u.setCreateDate(DomainUtils.startOfDay(System.currentTimeMillis()) - daysAgo * 86400000L);
        u.setBytesTotal(bytes);
        u.setBytesFromCacheTotal(fromCache);
        daily.insert(u);
    }

    @Test
    public void lastWeekSumsEachAppAndRanksByAmountSaved() throws Exception {
        usage("com.a", "a.example", 0, 1000L, 100L);
        usage("com.a", "a.example", 2, 500L, 50L);
        usage("com.b", "b.example", 1, 300L, 250L);
        // outside the week
        usage("com.b", "b.example", 9, 9000L, 9000L);

        List<TrafficStats2> week = reporter.getLastWeekStats();

        // The row from nine days ago is excluded; otherwise its 9000 saved bytes would outrank
        // everything.
        assertEquals(2, week.size());
        // Ranked by bytes from cache: com.b saved 250, com.a saved 150.
        assertEquals("com.b", week.get(0).appVersion);
        assertEquals(250L, week.get(0).uploadedBytes);
        assertEquals(300L, week.get(0).downloadedBytes);
        assertEquals("com.a", week.get(1).appVersion);
        // uploadedBytes carries the bytes from cache (100+50) and downloadedBytes the total
        // (1000+500).
        assertEquals(150L, week.get(1).uploadedBytes);
        assertEquals(1500L, week.get(1).downloadedBytes);
    }

    @Test
    public void weeklySlotsKeepDaysApartUnlessShownPerSite() throws Exception {
        usage("com.a", "a.example", 0, 1000L, 100L);
        usage("com.a", "b.example", 0, 200L, 20L);
        usage("com.a", "a.example", 3, 500L, 50L);

        // one row per app and day
        assertEquals(2, reporter.getWeeklyStats().size());

        // Per site, com.a's day-0 rows for a.example and b.example stay separate, giving three
        // rows.
        prefs.setBoolean(PreferenceKey.GUI_PER_SITE_SHOWING, true);
        List<TrafficStats2> perSite = reporter.getWeeklyStats();
        assertEquals(3, perSite.size());
    }
}
