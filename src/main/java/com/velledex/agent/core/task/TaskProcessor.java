package com.velledex.agent.core.task;

import com.velledex.accountstore.PreferencesStore;
import com.velledex.agent.messaging.model.AgentConfig;
import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.agent.messaging.model.AgentUtilTask;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.cache4.CacheAllocator;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.device.Synchronizer;
import com.velledex.json.JsonParser2;
import com.velledex.mmcclient.DeferralPolicy;
import com.velledex.q.transfer.ReaderFactory;

import java.util.List;

import org.slf4j.Logger;

/**
 * Runs the tasks of an agent message one after another and records one result per task with the
 * session. A plugin setting that carries a config template (CT_JSON) is a config sync; a setting
 * no task handles marks its task MISCONFIGURED.
 */
public final class TaskProcessor {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(TaskProcessor.class.getSimpleName());

    private final AgentContext context;
    private final AccountCache accountCache;
    private final Preferences sharedPrefs;
    private final Synchronizer blacklistUpdater;

    public TaskProcessor(AgentContext context, AgentConfig agentConfig, AccountCache accountCache,
            com.velledex.common.identity.Preferences actualPreferences, PreferencesStore preferencesManager,
            Preferences sharedPrefs, ReaderFactory directoryReaderFactory, Synchronizer blacklistUpdater,
            JsonParser2 jsonParser, CacheAllocator cacheUsage) {
        this.context = context;
        this.accountCache = accountCache;
        this.sharedPrefs = sharedPrefs;
        this.blacklistUpdater = blacklistUpdater;
    }

    public final void processTaskList(List<AgentUtilTask> tasks, DeferralPolicy deferralPolicy) {
        if (tasks == null) {
            return;
        }
        // Every task gets a result, recorded even when its settings fail or have no handler.
        for (AgentUtilTask task : tasks) {
            long start = System.currentTimeMillis();
            AgentUtilTaskResult result = new AgentUtilTaskResult();
            result.setAgentGuid(context.getAgentGuid());
            if (task.getTransactionId() != null) {
                result.setTransactionId(task.getTransactionId());
            }
            String resultCode = AgentUtilTask.RESULT_CODE_OK;
            // An empty settings list reports OK and sets no task type.
            for (AgentPluginSetting setting : task.getAgentPluginSettingList()) {
                // The reported type is that of the last setting.
                result.setTaskType(setting.getTaskType());
                BaseTask baseTask = createTask(setting, deferralPolicy);
                if (baseTask == null) {
                    logger.warn("No task for plugin setting: " + setting.getTaskType());
                    // Later settings still run; a later failure may change this code to FAILED,
                    // but nothing sets it back to OK.
                    resultCode = AgentUtilTask.RESULT_CODE_MISCONFIGURED;
                    continue;
                }
                try {
                    baseTask.configure(setting.getPropertyMap());
                    String resultData = baseTask.execute(sharedPrefs);
                    // A null keeps earlier data; a later setting's data replaces it.
                    if (resultData != null) {
                        result.setResultData(resultData);
                    }
                } catch (RuntimeException e) {
                    logger.error("Task failed: " + setting.getTaskType(), e);
                    resultCode = AgentUtilTask.RESULT_CODE_FAILED;
                    // Holds the exception's class name and message.
                    result.setExceptionMessage(String.valueOf(e));
                }
            }
            result.setResultCode(resultCode);
            result.setDateTimeMillis(start);
            // Wall-clock time over all settings of the task, in milliseconds.
            result.setDuration(System.currentTimeMillis() - start);
            context.recordResult(result);
        }
    }

    private BaseTask createTask(AgentPluginSetting setting, DeferralPolicy deferralPolicy) {
        // Checked first, so a setting with both keys runs as a config sync.
        if (setting.getPropertyMap().containsKey(AgentPluginSetting.PLUGIN_SETTING_PROPERTY_TYPE_CT_JSON)) {
            ConfigSyncTask task = new ConfigSyncTask();
            task.settingsStore = sharedPrefs;
            task.iosDownloader = deferralPolicy;
            task.context = context;
            task.accountCache = accountCache;
            return task;
        }
        if (setting.getPropertyMap().containsKey(AgentPluginSetting.PLUGIN_SETTING_PROPERTY_TYPE_BLACKLIST_FILENAMES)) {
            BlacklistSyncTask task = new BlacklistSyncTask();
            task.blacklistUpdater = blacklistUpdater;
            return task;
        }
        // No handler: the caller marks the task MISCONFIGURED.
        return null;
    }
}
