package com.velledex.agent.core.task;

import com.velledex.core.Preferences;

import java.util.Map;

/**
 * One task the management console sends to the agent: configured from the properties of its
 * plugin setting, then executed. The processor hands in the session and the account cache.
 */
public abstract class BaseTask {

    /**
     * TaskProcessor does not set these on a BlacklistSyncTask, so there they stay null.
     */
    protected AgentContext context;

    protected AccountCache accountCache;

    /**
     * Called once, just before execute.
     */
    public abstract void configure(Map<String, Object> params);

    /** Runs the task; returns the result data to report, or null. */
    public abstract String execute(Preferences settingStore);
}
