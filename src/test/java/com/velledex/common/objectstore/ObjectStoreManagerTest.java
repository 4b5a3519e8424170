package com.velledex.common.objectstore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.common.account.Account2;
import com.velledex.common.cache.AccountManagerLookup;
import com.velledex.common.cache.IdNameMap;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.TestConfigs;
import com.velledex.common.identity.Preferences;
import com.velledex.common.storage.base.StorageException;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.neodatis.odb.ODB;
import org.neodatis.odb.ODBRuntimeException;

/**
 * The object store as CacheEngineModule builds it: NeoDatis under the user dir, holding the
 * preferences record and the accounts that requests are matched against.
 */
public class ObjectStoreManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ObjectStoreManager store;

    @Before
    public void setUp() throws Exception {
        TestConfigs.prepare(tmp.getRoot(), "global:\n  managementConsoleOwnerGuid: owner-1\n");
        store = new ObjectStoreManager();
        store.initialize(true, true, MoboConfigInstance.get().getGlobal());
    }

    @After
    public void tearDown() {
        store.deinitialize();
        MoboConfigInstance.reset();
    }

    @Test
    public void preferencesAreCreatedOnceAndSurviveRestart() throws Exception {
        PreferencesStore prefsStore = store.getPreferencesManager();
        Preferences prefs = prefsStore.getActualPreferences();
        assertFalse(prefs.pendingSetup);
        assertTrue(prefs.isEnabled());

        prefs.ownerGuid = "owner-1";
        prefs.cacheMode = Preferences.CacheMode.ALWAYS_FRESH;
        prefsStore.savePreferences(prefs);
        // the store hands out copies: changing one without saving changes nothing
        prefsStore.getActualPreferences().agentGuid = "not-saved";

        store.deinitialize();
        store.initialize(true, true, MoboConfigInstance.get().getGlobal());

        Preferences reloaded = store.getPreferencesManager().getActualPreferences();
        assertEquals("owner-1", reloaded.ownerGuid);
        assertEquals(Preferences.CacheMode.ALWAYS_FRESH, reloaded.cacheMode);
        assertEquals("", reloaded.agentGuid);
    }

    @Test
    public void requestUrlsResolveToTheNearestAccount() throws Exception {
        AccountManager accounts = store.getAccountManager();
        Account2 site = newAccount("http://intranet.example/");
        Account2 docs = newAccount("http://intranet.example/docs/");
        accounts.createObject(site);
        accounts.createObject(docs);

        AccountManagerLookup lookup = new AccountManagerLookup(accounts, new IdNameMap());
        Preferences prefs = store.getPreferencesManager().getActualPreferences();

        assertEquals(docs.accountId, lookup.lookupAccount(null, "http://intranet.example/docs/a/b.html", prefs).accountId);
        assertEquals(site.accountId, lookup.lookupAccount(null, "http://intranet.example/news/today", prefs).accountId);
        Account2 other = lookup.lookupAccount(null, "http://elsewhere.example/", prefs);
        assertEquals(accounts.getNonMobolizedAccount().accountId, other.accountId);
        assertNotEquals(site.accountId, other.accountId);

        assertTrue(lookup.markDetected(docs, true));
        assertFalse(lookup.markDetected(docs, true));
    }

    @Test
    public void theAccountListLeavesOutTemplates() throws Exception {
        AccountManager accounts = store.getAccountManager();
        Account2 site = newAccount("http://intranet.example/");
        Account2 template = newAccount("http://template.example/");
        template.isTemplate = true;
        accounts.createObject(site);
        accounts.createObject(template);

        Account2[] all = accounts.getAll();
        assertEquals(1, all.length);
        assertEquals(site.accountId, all[0].accountId);
        assertEquals(2, accounts.getAllIncludingTemplates().size());
    }

    @Test
    public void anAccountIsFoundByItsUid() throws Exception {
        AccountManager accounts = store.getAccountManager();
        Account2 first = newAccount("http://first.example/");
        Account2 second = newAccount("http://second.example/");
        accounts.createObject(first);
        accounts.createObject(second);

        assertEquals(second.accountId, accounts.getByUid(second.accountId).accountId);
    }

    @Test(timeout = 60000)
    public void aQueryTheFullStoreCannotRunFailsInsteadOfReturningNothing() throws Exception {
        ODBManager odbMgr = new ODBManager(new File(tmp.getRoot(), "full.odb").getPath(), -1, "user", null, null);
        // the store's handle as a full disk leaves it: every read fails with the quota error
        ODB full = (ODB) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ODB.class},
                (p, m, a) -> {
                    if (m.getName().equals("getObjects")) {
                        throw new ODBRuntimeException(new IOException("Not enough quota"), "Not enough quota");
                    }
                    return null;
                });
        Field odb = ODBManager.class.getDeclaredField("_odb");
        odb.setAccessible(true);
        odb.set(odbMgr, full);
        Field opens = ODBManager.class.getDeclaredField("_opens");
        opens.setAccessible(true);
        ((AtomicInteger) opens.get(odbMgr)).set(1);

        LocalAccountManager accounts = new LocalAccountManager(odbMgr);
        accounts.start();
        try {
            accounts.getAll();
            fail("the failed query came back as a result");
        } catch (StorageException expected) {
        } finally {
            accounts.stop();
        }
    }

    private static Account2 newAccount(String url) throws Exception {
        Account2 account = new Account2();
        account.setUrl(false, false, url);
        account.label = url;
        return account;
    }
}
