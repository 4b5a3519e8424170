package com.velledex.common.cache.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;



import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.CacheStoreProvider;
import com.velledex.common.cache3.LazyStoreProvider;
import com.velledex.common.cache3.SqlDatabaseProvider;
import com.velledex.common.cache3.SqlStore;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.n.sql.FileKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/**
 * The SQLite stores as CacheEngineModule builds them: a schema, a SqlDatabaseProvider and the
 * store provider over it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class SqliteStoresTest {
    private final List<Exception> probeFailures = new ArrayList<Exception>();

    private SqlDatabaseProvider provider(DatabaseSchema schema) {
        NetworkProbe probe = (NetworkProbe) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{NetworkProbe.class}, (p, method, args) -> {
                    if (method.getName().equals("fail")) {
                        probeFailures.add((Exception) args[0]);
                    }
                    return null;
                });
        return new SqlDatabaseProvider(RuntimeEnvironment.getApplication(), schema, probe);
    }

    @Test
    public void blacklistStoreMatchesDomainsByCategoryAndKeepsSettings() throws Exception {
        CacheStore store = new CacheStoreProvider(provider(new DomainBlacklistDatabase())).getStore();
        store.open();

        store.insertAll(new HashSet<String>(Arrays.asList("Ads.Example", "track.example")), "ads");
        // a duplicate is skipped, not an error for the caller
        store.insertAll(Collections.singleton("ads.example"), "ads");

        assertTrue(store.containsAny("ads.example", Collections.singleton("ads")));
        assertFalse(store.containsAny("ads.example", Collections.singleton("malware")));
        assertFalse(store.containsAny("other.example", Collections.singleton("ads")));
        assertEquals("ads", store.getValue("track.example"));
        assertEquals("ads", store.getValue("Track.Example"));

        store.updateAll(Collections.singleton("ADS.example"), "ads");
        assertFalse(store.containsAny("ads.example", Collections.singleton("ads")));

        // settings rows exist from creation on
        assertEquals("", store.getStatus());
        store.deleteDomain("v7");
        assertEquals("v7", store.getStatus());
        assertEquals(0L, store.count());
        store.setLastCheckTime(1234L);
        assertEquals(1234L, store.count());
        assertEquals(1, probeFailures.size());
    }

    @Test
    public void blockedItemsAreCountedPerDay() throws Exception {
        CacheStore store = new CacheStoreProvider(provider(new DomainBlacklistDatabase())).getStore();
        store.open();
        store.getAccountUsage(2);
        store.getAccountUsage(3);
        long now = System.currentTimeMillis();
        assertEquals(5L, store.getUsageBetween(now - 86400000L * 2, now + 86400000L));
        store.deleteBefore(now + 86400000L);
        assertEquals(0L, store.getUsageBetween(now - 86400000L * 2, now + 86400000L));
    }

    @Test
    public void cacheUsageStoreTracksFilesOfEachAccount() throws Exception {
        SqlStore store = new LazyStoreProvider(provider(new CacheUsageDatabase())).getStore();
        store.upsertFile(7, new FileKey("a", 100L, 1L));
        store.upsertFile(7, new FileKey("b", 50L, 2L));
        store.upsertFile(7, new FileKey("a", 120L, 3L));
        store.upsertFile(8, new FileKey("c", 9L, 4L));

        assertEquals(2, store.countFiles(7));
        assertEquals(170L, store.getTotalUsage(7));
        assertEquals(Long.valueOf(120L), store.getFile(7, "a").size);
        assertNull(store.getFile(8, "a"));

        store.deleteFiles(7, Arrays.asList("a"));
        assertEquals(1, store.countFiles(7));
        store.deleteAccountFiles(8);
        assertEquals(0L, store.getTotalUsage(8));

        assertEquals(0L, store.getLastConsistencyCheckTime());
        store.setLastConsistencyCheckTime(99L);
        assertEquals(99L, store.getLastConsistencyCheckTime());
        assertNull(store.getCurrentAccountAnalyze());
        store.setCurrentAccountAnalyze(7);
        assertEquals(Integer.valueOf(7), store.getCurrentAccountAnalyze());
        store.setCurrentAccountAnalyze(null);
        assertNull(store.getCurrentAccountAnalyze());
    }
}
