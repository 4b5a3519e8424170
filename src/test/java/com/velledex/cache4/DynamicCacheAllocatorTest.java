package com.velledex.cache4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.velledex.agent.core.task.AccountCache;
import com.velledex.common.account.Account2;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.MessageStore;
import com.velledex.common.cachestats.CacheUsageRecord;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.TestConfigs;
import com.velledex.core.NetworkCallbacks;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DynamicCacheAllocatorTest {
    private static final long MB = 1024L * 1024;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    /** Interface fake: the named methods answer the given values, others answer empty/false/0. */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, Map<String, Object> answers) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
            if (answers.containsKey(m.getName())) {
                return answers.get(m.getName());
            }
            Class<?> r = m.getReturnType();
            Object none = r == List.class ? Collections.emptyList() : r == boolean.class ? (Object) false
                    : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L : null;
            return none;
        });
    }

    private static Account2 account(String url) {
        Account2 account = new Account2(url.length());
        account.url = url;
        account.maxCacheSize = 10;
        return account;
    }

    /** Over target, the account saving the fewest bytes per cached byte is shrunk to the floor first. */
    @Test
    public void shrinksLowestRankedAccountToFitTarget() throws Exception {
        TestConfigs.prepare(tmp.getRoot(), "global:\n  managementConsoleOwnerGuid: owner-1\n");
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        config.setDynamicCacheMinTargetSizeMB(10);
        Account2 low = account("http://low.example/");
        Account2 high = account("http://high.example/");
        CacheUsageRecord saved = new CacheUsageRecord();
        saved.cacheKey = "high.example";
        saved.bytesFromCache = 100 * MB;
        List<Account2> accounts = Arrays.asList(low, high);
        AccountCache store = fake(AccountCache.class, Map.of("loadAccounts", accounts, "getAllAccounts", accounts));
        MessageStore stats = fake(MessageStore.class, Map.of("getDomainStatistics", Arrays.asList(saved)));
        CacheAllocator sizes = fake(CacheAllocator.class, Map.of("sizeOf", 4 * MB));
        NetworkCallbacks network = fake(NetworkCallbacks.class, Map.of("isConnected", true));
        DynamicCacheAllocator allocator = new DynamicCacheAllocator(null, store, stats,
                fake(FileDao.class, Map.of()), config, 50, null, null, network, sizes);

        // (8 MB used + 22 MB free) * 50% = 15 MB target for 20 MB allocated.
        assertEquals(15 * MB, allocator.allocate(22 * MB));
        assertEquals(5, low.maxCacheSize);
        assertEquals(10, high.maxCacheSize);
        assertFalse(allocator.disabled);
    }

    /** Room above the optimum sizes is handed out once: the accounts grow by no more than it. */
    @Test
    public void growsAccountsOnlyByTheRoomAboveTheirOptimumSizes() throws Exception {
        TestConfigs.prepare(tmp.getRoot(), "global:\n  managementConsoleOwnerGuid: owner-1\n");
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        config.setDynamicCacheMinTargetSizeMB(10);
        Account2 big = account("http://big.example/");
        big.maxCacheSize = 100;
        Account2 first = account("http://first.example/");
        first.maxCacheSize = 2;
        Account2 second = account("http://second.example.org/");
        second.maxCacheSize = 2;
        List<Account2> accounts = Arrays.asList(big, first, second);
        AccountCache store = fake(AccountCache.class, Map.of("loadAccounts", accounts, "getAllAccounts", accounts));
        CacheAllocator sizes = fake(CacheAllocator.class, Map.of("sizeOf", 8 * MB));
        NetworkCallbacks network = fake(NetworkCallbacks.class, Map.of("isConnected", true));
        DynamicCacheAllocator allocator = new DynamicCacheAllocator(null, store, fake(MessageStore.class, Map.of()),
                fake(FileDao.class, Map.of()), config, 50, null, null, network, sizes);

        // (24 MB used + 48 MB free) * 50% = 36 MB target, 9.6 MB above the optimum sizes
        // (3 * 8.8 MB): the two small accounts grow by 9 MB in whole MB, not each to 8.8 MB.
        allocator.allocate(48 * MB);
        assertEquals(13, first.maxCacheSize + second.maxCacheSize);
    }
}
