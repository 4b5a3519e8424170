/*
 * Message carrying per-network Wi-Fi session records together with the agent's GUID and a server
 * timestamp, read from JSON as type WifiSessionsResult. Its message type comes from the
 * WIFI_SESSIONS log type, and it reports itself as not real-time.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonTypeName("WifiSessionsResult")
@JsonDeserialize(as=WifiSessionsResult.class)
public class WifiSessionsResult implements Message, Serializable {

	private static final long serialVersionUID = 1L;
	public String agentGuid;
	public Long serverDateTimeMillis;
	public List<WifiSessionsFromClient> wifiSessionsList = null;

	/**
	 * Never returns null: an unset list yields Collections.emptyList(), which is immutable, so
	 * adding to the returned list fails unless a list was set.
	 */
	public List<WifiSessionsFromClient> getWifiSessionsList() {
		if (wifiSessionsList == null)
			return Collections.emptyList();
		else
			return this.wifiSessionsList;
	}

	public void setWifiSessionsList(List<WifiSessionsFromClient> list) {
		this.wifiSessionsList = list;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	@Override
	public String getMessageType() {
		return MoboPostLogType.WIFI_SESSIONS.getMessageTypeString();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	@Override
	public void setServerDateTimeMillis(Long serverDateTimeMillis) {
		this.serverDateTimeMillis = serverDateTimeMillis;	
	}

	@Override
	public boolean isRealTime() {
		return false;
	}

}
