/*
 * Base for ResourceMessage types that supplies a mutable real-time flag and a server timestamp.
 */
package com.velledex.agent.messaging.model;

public abstract class AbstractMessage implements ResourceMessage {

	protected boolean realTime;
	protected Long serverDateTimeMillis;

	/**
	 * Starts every message as not real-time with no timestamp. Subclasses inherit these defaults.
	 */
	public AbstractMessage() {
		this.realTime = false;
		this.serverDateTimeMillis = null;
	}
	
	public boolean isRealTime() {
		return realTime;
	}

	public void setRealTime(boolean realTime) {
		this.realTime = realTime;
	}

	public Long getServerDateTimeMillis() {
		return serverDateTimeMillis;
	}

	/**
	 * Whatever is passed here is what getServerDateTimeMillis returns.
	 */
	public void setServerDateTimeMillis(Long creationDateTimeMillis) {
		this.serverDateTimeMillis = creationDateTimeMillis;
	}

}
