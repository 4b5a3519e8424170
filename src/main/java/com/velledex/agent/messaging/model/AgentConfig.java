/*
 * Plain holder for an agent's identifiers, poll time and version. It has no validation or
 * behaviour beyond getters and setters.
 */
package com.velledex.agent.messaging.model;

/**
 * Properties of the agent's identity and behaviour.
 * 
 */
public class AgentConfig {
    private String guid;

    private String baseGuid;

    /**
     * A primitive int, so it reads 0 until set. No unit or minimum is enforced here.
     */
    private int pollTime;
    
	/**
	 * Boxed Long fields can be null when unset, unlike the int fields, which default to 0.
	 */
	private Long resourceOid;
	
	private Long agentOid;

	/**
	 * Stored as given. Nothing in this class increments it.
	 */
	private int version;

	public String getBaseGuid() {
		return baseGuid;
	}

	public void setBaseGuid(String baseGuid) {
		this.baseGuid = baseGuid;
	}

	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public Long getResourceOid() {
		return resourceOid;
	}

	public void setResourceOid(Long resourceOid) {
		this.resourceOid = resourceOid;
	}

	public Long getAgentOid() {
		return agentOid;
	}

	public void setAgentOid(Long agentOid) {
		this.agentOid = agentOid;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public int getPollTime() {
		return pollTime;
	}

	public void setPollTime(int pollTime) {
		this.pollTime = pollTime;
	}

}
