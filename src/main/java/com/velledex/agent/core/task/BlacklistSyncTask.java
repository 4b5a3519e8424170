package com.velledex.agent.core.task;

import com.velledex.agent.messaging.model.AgentPluginSetting;
import com.velledex.core.Preferences;
import com.velledex.device.Synchronizer;

import java.util.List;
import java.util.Map;

/**
 * Hands the blacklist files that the management console names (BLACKLIST_FILENAMES: a list of
 * URLs) to the blacklist updater, which downloads them; the agent's run then has them processed.
 */
public class BlacklistSyncTask extends BaseTask {

    /**
     * Set by TaskProcessor after construction; execute needs it.
     */
    public Synchronizer blacklistUpdater = null;

    private List<String> fileUrls;

    @Override
    @SuppressWarnings("unchecked")
    public final void configure(final Map<String, Object> params) {
        // The cast checks no element types; a key mapped to null leaves fileUrls null.
        fileUrls = (List<String>) params.get(AgentPluginSetting.PLUGIN_SETTING_PROPERTY_TYPE_BLACKLIST_FILENAMES);
    }

    @Override
    public final String execute(final Preferences settingStore) {
        blacklistUpdater.applyEntries(fileUrls);
        // Null leaves the task result's data unset.
        return null;
    }
}
