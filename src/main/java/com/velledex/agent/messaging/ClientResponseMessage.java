/*
 * Holds the fields of a reply to the client and turns the optional ones into a header map keyed by
 * AgentResponseHeader tokens. The setters only store values. getHeaders reads the fields at call
 * time and builds the map from them. responseCode and body stay outside that map, for the caller
 * to handle on its own.
 */
package com.velledex.agent.messaging;

import com.velledex.agent.messaging.model.ClientMessage;

import java.util.HashMap;
import java.util.Map;

public class ClientResponseMessage
{
    
    private static final int CURRENT_MESSAGING_VERSION = 2;
    
    private int responseCode;
    private String agentGuid;
    private String bokuKey;
    private String sprintClientId;
    private String sprintClientSecret;
    /**
     * A Boolean rather than a boolean, so that null can mean leaving the UPDATED header out while
     * false is still sent.
     */
    private Boolean isUpdated;
    private ClientMessage<?> body;
    

    public int getResponseCode()
    {
        return responseCode;
    }

    public void setResponseCode(int responseCode)
    {
        this.responseCode = responseCode;
    }

    public String getAgentGuid()
    {
        return agentGuid;
    }
    
    public void setAgentGuid(String agentGuid)
    {
        this.agentGuid = agentGuid;
    }
    
    public String getBokuKey() 
    {
        return bokuKey;
    }

    public void setBokuKey(String bokuKey)
    {
        this.bokuKey = bokuKey;
    }

    public String getSprintClientId()
    {
        return sprintClientId;
    }

    public void setSprintClientId(String sprintClientId)
    {
        this.sprintClientId = sprintClientId;
    }

    public String getSprintClientSecret()
    {
        return sprintClientSecret;
    }

    public void setSprintClientSecret(String sprintClientSecret)
    {
        this.sprintClientSecret = sprintClientSecret;
    }

    public Boolean getIsUpdated()
    {
        return isUpdated;
    }

    public void setIsUpdated(Boolean isUpdated)
    {
        this.isUpdated = isUpdated;
    }

    public ClientMessage<?> getBody()
    {
        return body;
    }

    public void setBody(ClientMessage<?> body)
    {
        this.body = body;
    }

    /**
     * Each non-null field adds one entry and each null field is skipped, so with only agentGuid
     * set the map has one entry. A new HashMap is built on every call, so changes to it do not
     * reach this object. isUpdated goes in as a Boolean and the other fields as strings.
     */
    public Map<String, Object> getHeaders()
    {
        Map<String, Object> headers = new HashMap<String, Object>();
        
        if (isUpdated != null)
        {
            headers.put(AgentResponseHeader.UPDATED.getToken(), isUpdated);
        }
        if (agentGuid != null)
        {
            headers.put(AgentResponseHeader.AGENT_GUID.getToken(), agentGuid);
        }
        if (bokuKey != null)
        {
            headers.put(AgentResponseHeader.BOKU_KEY.getToken(), bokuKey);
        }
        if (sprintClientId != null)
        {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_ID.getToken(), sprintClientId);
        }
        if (sprintClientSecret != null)
        {
            headers.put(AgentResponseHeader.SPRINT_CLIENT_SECRET.getToken(), sprintClientSecret);
        }
        
        return headers;
    }

}
