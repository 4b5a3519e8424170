/*
 * Groups one agent configuration, a list of utility tasks and an optional error into a single
 * message; each part is set and read on its own, with no checks.
 */
package com.velledex.agent.messaging.model;

import java.util.List;

public class AgentMessage {
    private AgentConfig agentConfig;
    private List<AgentUtilTask> agentTaskList;
    private Throwable error;


    public AgentMessage() {
        super();
    }


    public AgentConfig getAgentConfig() {
        return this.agentConfig;
    }


    public void setAgentConfig(AgentConfig agentConfig) {
        this.agentConfig = agentConfig;
    }


    /**
     * Returns the stored list, not a copy, and returns null until a list is set.
     */
    public List<AgentUtilTask> getAgentTaskList() {
        return agentTaskList;
    }


    public void setAgentTaskList(List<AgentUtilTask> agentTaskList) {
        this.agentTaskList = agentTaskList;
    }


    public Throwable getError() {
        return error;
    }


    public void setError(Throwable error) {
        this.error = error;
    }

}
