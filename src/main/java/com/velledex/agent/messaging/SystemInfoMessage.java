/*
 * Jackson-mapped message that wraps one MoboSystemInfo snapshot under the type name
 * "systemInfoMessage". Its message type string is taken from MoboPostLogType.SYSTEM_INFO.
 */
package com.velledex.agent.messaging;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.velledex.agent.messaging.model.Message;

import java.io.Serializable;

@JsonTypeName("systemInfoMessage")
@JsonDeserialize(as=SystemInfoMessage.class)
public class SystemInfoMessage implements Message, Serializable {

	private static final long serialVersionUID = 1L;

	private MoboSystemInfo systemInfo;
	/**
	 * A boxed Long, so it stays null until setServerDateTimeMillis is called.
	 */
	private Long serverDateTimeMillis;

	public MoboSystemInfo getSystemInfo() {
		return systemInfo;
	}

	public void setSystemInfo(MoboSystemInfo systemInfo) {
		this.systemInfo = systemInfo;
	}

	@Override
	public String getMessageType() {
        return MoboPostLogType.SYSTEM_INFO.getMessageTypeString();
	}

	@Override
	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	@Override
	public void setServerDateTimeMillis(Long dateTimeMillis) {
		serverDateTimeMillis = dateTimeMillis;
	}

	@Override
	public boolean isRealTime() {
		// Fixed to false, and there is no setter, so this message never reports itself as
		// real-time.
		return false;
	}

}
