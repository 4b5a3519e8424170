package com.velledex.agent.core.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentPluginSettingProperty;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.common.account.Account2;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.identity.Preferences;
import com.velledex.core.CacheMode2;
import com.velledex.core.PreferenceKey;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.velledex.util.TestAppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Config sync: an agent message's config template and server accounts run through the task
 * processor into the preferences record, the settings and the account store.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigSyncTaskTest {

    /**
     * The processor gets this record directly, and the store's getActualPreferences answers the
     * same object, so both paths write to one record.
     */
    private final Preferences record = new Preferences();
    /**
     * Backs the account manager below: createObject adds and deleteObject removes, so this list
     * shows what reached the store.
     */
    private final List<Account2> stored = new ArrayList<>();
    private final List<AgentUtilTaskResult> results = new ArrayList<>();
    private com.velledex.core.Preferences settings;
    private TaskProcessor processor;

    /**
     * Calls the handler does not answer return null, so an unanswered method with a primitive
     * return type throws NullPointerException.
     */
    @SuppressWarnings("unchecked")
    private static <T> T fake(Class<T> type, java.lang.reflect.InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    @Before
    public void setUp() throws Exception {
        // tearDown resets MoboConfigInstance after each test, so a test never starts with the
        // previous test's config.
        TestAppConfig.load("  skipYamlUpdate: true\n");

        settings = TestAppConfig.settings("sync-test");

        AccountManager accounts = fake(AccountManager.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getAll":
                    // Returns a new array of the current contents, so an array already returned
                    // does not change on later creates or deletes.
                    return stored.toArray((Account2[]) Array.newInstance(Account2.class, 0));
                case "createObject":
                    stored.add((Account2) args[0]);
                    return null;
                case "deleteObject":
                    // remove(Object) matches with equals and removes only the first match.
                    stored.remove(args[0]);
                    return null;
                default:
                    return null;
            }
        });
        PreferencesStore store = fake(PreferencesStore.class, (proxy, method, args) ->
                "getActualPreferences".equals(method.getName()) ? record : null);
        AgentContext context = fake(AgentContext.class, (proxy, method, args) -> {
            switch (method.getName()) {
                case "getPreferenceStore":
                    return store;
                case "getAgentGuid":
                    return "agent-1";
                // Results are collected in call order, so the tests can check them by index.
                case "recordResult":
                    results.add((AgentUtilTaskResult) args[0]);
                    return null;
                default:
                    return null;
            }
        });
        processor = new TaskProcessor(context, null, new AccountStoreSync(accounts, null, null, null), record,
                store, settings, null, null, null, null);
    }

    @After
    public void tearDown() {
        MoboConfigInstance.reset();
    }

    /**
     * Builds a task with one setting, and that setting holds one property.
     */
    private static AgentUtilTask task(String taskType, String name, Object value) {
        AgentPluginSetting setting = new AgentPluginSetting();
        setting.setTaskType(taskType);
        AgentPluginSettingProperty property = new AgentPluginSettingProperty();
        property.setName(name);
        property.setValue(value);
        setting.addAgentPluginSettingProperty(property);
        AgentUtilTask task = new AgentUtilTask();
        task.addAgentPluginSetting(setting);
        return task;
    }

    @Test
    public void templateAndServerAccountReachPreferencesAndStore() {
        String template = "{\"configTemplate\":{\"cacheMode\":\"MEASURE_ONLY\",\"encryptCache\":true},"
                + "\"serverAccounts\":[{\"serverOid\":42,\"siteConfigOid\":7,\"url\":\"http://news.example/\","
                + "\"name\":\"News\",\"cacheMax\":50,\"pwRequired\":true}]}";

        processor.processTaskList(Collections.singletonList(task("CONFIG", "CT_JSON", template)), null);

        assertEquals(1, results.size());
        assertEquals(AgentUtilTask.RESULT_CODE_OK, results.get(0).getResultCode());
        assertEquals(Preferences.CacheStrategy.MEASURE_ONLY, record.cacheStrategy);
        assertTrue(record.encryptCache);
        assertTrue(record.syncCompleted);
        // The expected value is the ordinal as a string, so reordering the CacheMode2 constants
        // changes it.
        assertEquals(Integer.toString(CacheMode2.PASSTHROUGH_ONLY.ordinal()), settings.getString(PreferenceKey.DEBUG_MODE));
        assertEquals(1, stored.size());
        // The template's serverOid of 42 is what ends up in endTime.
        assertEquals(42, stored.get(0).endTime);
    }

    @Test
    public void unhandledSettingAndBadTemplateAreReportedNotApplied() {
        List<AgentUtilTask> tasks = new ArrayList<>();
        // This task fails, and the template after it is still processed and reported.
        tasks.add(task("FLUSH_CACHE", "FLUSH_CACHE_ACCOUNT", "ALL"));
        tasks.add(task("CONFIG", "CT_JSON", "{not json"));

        processor.processTaskList(tasks, null);

        assertEquals(2, results.size());
        // Results keep task order: index 0 is the unhandled FLUSH_CACHE setting, and index 1 is
        // the malformed JSON.
        assertEquals(AgentUtilTask.RESULT_CODE_MISCONFIGURED, results.get(0).getResultCode());
        assertEquals(AgentUtilTask.RESULT_CODE_FAILED, results.get(1).getResultCode());
        // A failed template changes nothing: the record keeps STANDARD, and no account is stored.
        assertEquals(Preferences.CacheStrategy.STANDARD, record.cacheStrategy);
        assertTrue(stored.isEmpty());
    }
}
