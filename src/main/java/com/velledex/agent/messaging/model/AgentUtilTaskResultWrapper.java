/*
 * Batches several task results into one Message of the agent-util type, reported as not real time.
 */
package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.MoboPostLogType;

import java.util.Collections;
import java.util.List;

public class AgentUtilTaskResultWrapper implements Message{
    
    /**
     * The field is public, so code that reads it directly skips the getter's null handling.
     */
    public List<AgentUtilTaskResult> agentUtilTaskResultList = null;
    public Long serverDateTimeMillis;

    
    public List<AgentUtilTaskResult> getAgentUtilTaskResultList() {
        // A null list, which is the field's default, comes back as an immutable empty list, so
        // callers can always iterate but adding to it throws UnsupportedOperationException; a list
        // that was set is returned as it is.
        if (agentUtilTaskResultList == null){
            return Collections.emptyList();
        }
        else{
            return agentUtilTaskResultList;
        }
    }

    public void setAgentUtilTaskResultList(List<AgentUtilTaskResult> agentUtilTaskResultList) {
        this.agentUtilTaskResultList = agentUtilTaskResultList;
    }

    
    @Override
    public String getMessageType() {
        return MoboPostLogType.AGENT_UTIL.getMessageTypeString();
    }

    @Override
    public boolean isRealTime() {
        return false;
    }

    @Override
    public Long getServerDateTimeMillis() {
        return serverDateTimeMillis;
    }

    @Override
    public void setServerDateTimeMillis(Long serverDateTimeMillis) {
        this.serverDateTimeMillis = serverDateTimeMillis;
    }

}
