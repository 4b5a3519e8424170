/*
 * Wraps a batch of client-reported network access points, tagged with the agent GUID and a server
 * timestamp, as a Message. Jackson always deserializes it into this class. The message type comes
 * from the NETWORK_ACCESS_POINT constant of MoboPostLogType, and the result is never real-time.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.MoboPostLogType;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

@JsonTypeName("NetworkAccessPointResult")
@JsonDeserialize(as = NetworkAccessPointResult.class)
public class NetworkAccessPointResult implements Message, Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * These fields are public as well as having accessors, so they can be read or written without
	 * the getters and setters.
	 */
	public String agentGuid;
	public Long serverDateTimeMillis;
	
	public List<NetworkAccessPointFromClient> networkAccessPointsList = null;
	
	public NetworkAccessPointResult() {
    }
    
	/**
	 * A null list comes back as the immutable Collections.emptyList(), so callers can iterate
	 * without a null check. Adding to that list throws, so use setNetworkAccessPointList to supply
	 * entries.
	 */
	public List<NetworkAccessPointFromClient> getNetworkAccessPointList() {
        if(networkAccessPointsList == null) {
            return Collections.emptyList();
        } else {
            return networkAccessPointsList;
        }
    }

	public void setNetworkAccessPointList(List<NetworkAccessPointFromClient> networkAccessPointsList) {
		this.networkAccessPointsList = networkAccessPointsList;
	}

	public String getAgentGuid() {
		return agentGuid;
	}

	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}

	@Override
	public String getMessageType() {
		// The type string is taken from the shared enum instead of a literal, so it changes
		// together with MoboPostLogType.
		return MoboPostLogType.NETWORK_ACCESS_POINT.getMessageTypeString();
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
