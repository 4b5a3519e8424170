package com.velledex.f.blacklist;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.common.cache.impl.DomainBlacklistDatabase;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.CacheStoreProvider;
import com.velledex.common.cache3.SqlDatabaseProvider;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A list file's "- domain,category" line removes what its "+" line stored. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = android.app.Application.class)
public class ListProcessorTest {

    @Test
    public void removeLineDeletesTheStoredDomain() throws Exception {
        final NetworkProbe probe = (NetworkProbe) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NetworkProbe.class}, (p, m, a) -> null);
        // A real SQLite store under Robolectric, so add and remove go through actual rows.
        final CacheStore store = new CacheStoreProvider(new SqlDatabaseProvider(RuntimeEnvironment.getApplication(),
                new DomainBlacklistDatabase(), probe)).getStore();
        // Only getStringSet and boolean methods are answered. Any other primitive return would
        // fail on the null.
        final Preferences settings = (Preferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {Preferences.class}, (p, m, a) -> m.getName().equals("getStringSet") ? new HashSet<String>()
                        : m.getReturnType() == boolean.class ? (Object) false : null);
        final DomainBlacklistStore db = new DomainBlacklistStore(store, settings);

        new ListProcessor.AddEntryAction(db, new BlacklistParser.ParsedEntry(
                BlacklistParser.EntryType.ADD, "bad.example", "malware")).apply();
        assertTrue(db.containsAny("bad.example", Collections.singleton("malware")));

        // The remove line names the same domain and category as the add; containsAny is checked
        // only for that category.
        new ListProcessor.RemoveEntryAction(db, new BlacklistParser.ParsedEntry(
                BlacklistParser.EntryType.REMOVE, "bad.example", "malware")).apply();
        assertFalse(db.containsAny("bad.example", Collections.singleton("malware")));
    }
}
