/*
 * Extends Message with a timestamp in milliseconds and a resource oid.
 */
package com.velledex.agent.messaging.model;

public interface ResourceMessage extends Message {

	public Long getDateTimeMillis();

	public Long getResourceOid();

}
