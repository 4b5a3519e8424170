/*
 * Holds the fields of a reply to an agent and turns the header-bound ones into a token-keyed map.
 * Setters fill the fields, and getHeaders then emits each non-null value under its
 * AgentResponseHeader token. responseCode and body are held alongside but are not part of that
 * map.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.AgentMessage;

import java.util.HashMap;
import java.util.Map;

public class AgentResponseMessage {

    private static final int CURRENT_MESSAGING_VERSION = 1;
    
    /**
     * This is a primitive int, so it is 0 until set, unlike the boxed fields, which stay null and
     * are left out of the headers.
     */
    private int responseCode;
    private String agentGuid;
    private Long agentOid;
    private Boolean isUpdated;
    private AgentMessage body;
    private String sprintClientId;
    private String sprintClientSecret;
    private String bokuKey;

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getAgentGuid() {
        return agentGuid;
    }

    public void setAgentGuid(String agentGuid) {
        this.agentGuid = agentGuid;
    }

    public Long getAgentOid() {
        return agentOid;
    }

    public void setAgentOid(Long agentOid) {
        this.agentOid = agentOid;
    }

    public Boolean getIsUpdated() {
        return isUpdated;
    }

    public void setIsUpdated(Boolean updated) {
        isUpdated = updated;
    }

    public AgentMessage getBody() {
        return body;
    }

    public void setBody(AgentMessage body) {
        this.body = body;
    }

    public String getSprintClientId() {
        return sprintClientId;
    }

    public void setSprintClientId(String sprintClientId) {
        this.sprintClientId = sprintClientId;
    }

    public String getSprintClientSecret() {
        return sprintClientSecret;
    }

    public void setSprintClientSecret(String sprintClientSecret) {
        this.sprintClientSecret = sprintClientSecret;
    }

    public String getBokuKey() {
        return bokuKey;
    }

    public void setBokuKey(String bokuKey) {
        this.bokuKey = bokuKey;
    }

    public Map<String, Object> getHeaders() {

        // A new map is built on each call, so callers may modify it without affecting this message
        // or later calls.
        Map<String, Object> headers = new HashMap<String, Object>();

        if (isUpdated != null) {
            // The Boolean object itself is stored, not its string form, and the other fields are
            // likewise put as their own types.
            headers.put(AgentResponseHeader.UPDATED.getToken(), isUpdated);
        }

        if (agentGuid != null) {
            headers.put(AgentResponseHeader.AGENT_GUID.getToken(), agentGuid);
        }

        // The OID must also be positive: 42L is emitted, while 0L or -1L is dropped just as null
        // is.
        if (agentOid != null && agentOid > 0) {
            headers.put(AgentResponseHeader.AGENT_OID.getToken(), agentOid);
        }

        if(sprintClientId != null) {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_ID.getToken(), sprintClientId);
        }

        if(sprintClientSecret != null) {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken(), sprintClientSecret);
        }

        if (bokuKey != null) {
            headers.put(AgentResponseHeader.BOKU_KEY.getToken(), bokuKey);
        }

        return headers;
    }
}
