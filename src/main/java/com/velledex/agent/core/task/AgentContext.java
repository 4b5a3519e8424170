package com.velledex.agent.core.task;

import com.velledex.accountstore.PreferencesStore;
import com.velledex.agent.messaging.model.AgentUtilTaskResult;
import com.velledex.cache4.ReportFileSource;
import com.velledex.common.storage.base.StorageManager;

/**
 * What the agent's tasks see of the management-console session that runs them.
 */
public interface AgentContext {

    PreferencesStore getPreferenceStore();

    ReportFileSource getProblemReportHelper();

    StorageManager getObjectStore();

    /**
     * Copied into every task result that TaskProcessor records.
     */
    String getAgentGuid();

    /**
     * TaskProcessor calls this once per task, after all its settings have run.
     */
    void recordResult(AgentUtilTaskResult result);

    void setBusy(boolean busy);

    void setOnline(boolean online);
}
