package com.velledex.datasource.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.cache.impl.DataUsageDatabase;
import com.velledex.common.cache.impl.LastUpdateStore;
import com.velledex.common.cache3.SqlDatabaseProvider;
import com.velledex.common.cache3.StoreFactoryImpl;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.common.cachestats.CacheTally;
import com.velledex.common.cachestats.CacheUsageBase;
import com.velledex.common.cachestats.CacheUsageRecord;
import com.velledex.common.cachestats.CacheUsageView;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.TestConfigs;
import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Scheduler;
import com.velledex.n.aggregation.model.StatisticStore;
import com.velledex.proxyserver.stats.DataUsageStatistics;
import com.velledex.proxyserver.stats.RequestStatsReporter;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Requests recorded by the proxy's recorder are aggregated into the usage tables of the real
 * SQLite database, wired as BaseCacheManager2.configureStats wires the aggregator.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class DataUsageAggregatorTest {
    private static final String SOURCE = "com.example.app";
    private static final String APP = "Example";

    private StoreFactoryImpl stores;
    private DataUsageStatistics recorder;
    private long lastUpdate;

    @Before
    public void setUp() throws Exception {
        TestConfigs.prepare(Files.createTempDirectory("dua").toFile(), "global:\n  managementConsoleOwnerGuid: owner-1\n");
        NetworkProbe probe = (NetworkProbe) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NetworkProbe.class}, (p, method, args) -> null);
        LastUpdateStore updates = new LastUpdateStore() {
            public long getLastUpdateTime() { return lastUpdate; }
            public void setLastUpdateTime(long time) { lastUpdate = time; }
        };
        stores = new StoreFactoryImpl(System::currentTimeMillis,
                new SqlDatabaseProvider(RuntimeEnvironment.getApplication(), new DataUsageDatabase(), probe),
                updates, null);
        DataUsageAggregator agg = DataUsageAggregator.INSTANCE;
        agg.connectionStatStorage = stores.getMessageStore();
        agg.domainStatStorage = stores.getFileDao();
        agg.trackedResourceStorage = stores.getAccountDao();
        agg.userStatStorage = stores.getTrafficDao();
        agg.openConnectionStorage = stores.getMonthlyTrafficDao();
        agg.dataUsageIntermediateStorage = StatisticStore.INSTANCE;
        agg.globalConfig = MoboConfigInstance.get().getGlobal();
        agg.aggregatorIntermediate = AggregationManager.INSTANCE;
        AggregationManager.INSTANCE.intermediateStorage = StatisticStore.INSTANCE;
        AggregationManager.INSTANCE.database = agg;
        recorder = new DataUsageStatistics();
    }

    private void request(String url, long bytesOut, long bytesOutFromCache, long bytesIn, long bytesInFromCache,
                         long millis) {
        recorder.recordRequest(SOURCE, APP, "", "www.Example.com", url, bytesOut, bytesOutFromCache, bytesIn,
                bytesInFromCache, true, false, "proxy", true, ConnectionType.CELLULAR, "LTE", 1, "", 0, false,
                millis, 0L, 0L, 0L, 0L, bytesIn, bytesOut, false, false, 0, 0L, 0, 0, 3L,
                ConnectionType.CELLULAR, false, 0, DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED, 0,
                false, false);
    }

    /** Drains the recorder as the reporter does and waits for the scheduled aggregation. */
    private void aggregate() throws Exception {
        RequestStatsReporter reporter = new RequestStatsReporter();
        reporter.statisticsManager = recorder;
        reporter.onDestroy();
        Scheduler.INSTANCE.schedule(() -> { }, 0, 0).get(20, TimeUnit.SECONDS);
    }

    @Test
    public void requestsAreAggregatedPerDayAppAndDomain() throws Exception {
        request("http://example.com/a", 100, 0, 1000, 0, 50);
        request("http://example.com/a", 50, 10, 0, 400, 5);
        recorder.openConnection(APP, "", "", "example.com", "proxy", false, "", false, ConnectionType.CELLULAR,
                "", 1, "", 0, 3L, 0);
        recorder.closeConnection();
        aggregate();

        long today = DomainUtils.startOfDay(System.currentTimeMillis());
        List<CacheUsageView> rows = stores.getTrafficDao().findByRefererAndDate(APP, today);
        assertEquals(1, rows.size());
        assertEquals(1560L, rows.get(0).getBytesTotal());
        assertEquals(410L, rows.get(0).getBytesFromCacheTotal());
        assertEquals(2L, rows.get(0).getRequestsTotal());
        assertEquals(5L, rows.get(0).getCachedRequestTime());
        assertEquals(50L, rows.get(0).getNonCachedRequestTime());

        List<ConnectionStat> domains = stores.getFileDao().findByDomain("example.com");
        long bytesIn = 0, requests = 0, fromCache = 0, openConnections = 0;
        for (ConnectionStat d : domains) {
            bytesIn += d.bytesInTotal;
            requests += d.requestsTotal;
            fromCache += d.requestsServedFromCache;
            openConnections += d.openConnectionsCount;
        }
        assertEquals(1400L, bytesIn);
        assertEquals(2L, requests);
        assertEquals(1L, fromCache);
        assertEquals(1L, openConnections);

        List<CacheUsageRecord> daily = stores.getMessageStore().getAllDomainStatistics();
        assertEquals(1, daily.size());
        assertEquals(400L, daily.get(0).bytesFromCache);
        assertEquals(today, daily.get(0).timestamp);

        // a later batch of the same day merges into the same rows; the domain is now a top site,
        // so its cacheable requests are also counted per resource
        AggregationManager.INSTANCE.setKnownDomains(DataUsageAggregator.INSTANCE.getTopSites2());
        request("http://example.com/a", 20, 0, 200, 0, 7);
        aggregate();

        rows = stores.getTrafficDao().findByRefererAndDate(APP, today);
        assertEquals(1, rows.size());
        assertEquals(1780L, rows.get(0).getBytesTotal());
        assertEquals(3L, rows.get(0).getRequestsTotal());
        CacheTally resource = stores.getAccountDao().getStatistic("example.com", "http://example.com/a");
        assertEquals(1, resource.requests);
        assertEquals(200L, resource.bytesIn);
        assertEquals(20L, resource.bytesOut);

        // resetting the domain's stats removes its rows
        stores.getFileDao().deleteByDomain("example.com");
        assertTrue(stores.getFileDao().findByDomain("example.com").isEmpty());
    }

    @Test
    public void oldDailyRowsAreRolledUpIntoOneMonthlyRow() throws Exception {
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -3);
        month.set(Calendar.DAY_OF_MONTH, 2);
        TrafficDao daily = stores.getTrafficDao();
        daily.open();
        daily.insert(usage(month.getTimeInMillis(), 300L, 100L));
        month.add(Calendar.DAY_OF_MONTH, 1);
        daily.insert(usage(month.getTimeInMillis(), 200L, 50L));
        CacheUsageBase recent = usage(DomainUtils.startOfDay(System.currentTimeMillis()), 7L, 1L);
        daily.insert(recent);

        DataUsageAggregator.INSTANCE.aggregateStats();

        List<CacheUsageView> monthly = stores.getMonthlyTrafficDao().findAll();
        assertEquals(1, monthly.size());
        assertEquals(500L, monthly.get(0).getBytesTotal());
        assertEquals(150L, monthly.get(0).getBytesFromCacheTotal());
        assertEquals(ConnectionType.CELLULAR, monthly.get(0).getConnectionType());
        // the rolled-up daily rows are deleted, the recent one stays
        List<CacheUsageView> left = daily.findAll();
        assertEquals(1, left.size());
        assertEquals(7L, left.get(0).getBytesTotal());

        // the roll-up runs at most once a week
        daily.insert(usage(month.getTimeInMillis(), 11L, 0L));
        DataUsageAggregator.INSTANCE.aggregateStats();
        assertEquals(500L, stores.getMonthlyTrafficDao().findAll().get(0).getBytesTotal());
        assertTrue(lastUpdate > 0);
    }

    private static CacheUsageBase usage(long day, long bytes, long fromCache) {
        CacheUsageBase u = new CacheUsageBase();
        u.setSsid(SOURCE);
        u.setLookupKey(APP);
        u.setConnectionType(ConnectionType.CELLULAR);
        u.setActiveNetwork(ConnectionType.CELLULAR);
        u.setServerRegionHost("");
        u.setCreateDate(day);
        u.setBytesTotal(bytes);
        u.setBytesFromCacheTotal(fromCache);
        u.setRequestsTotal(1);
        return u;
    }
}
