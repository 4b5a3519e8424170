/*
 * Contract for messages: a type string, a settable server time value and a real-time flag.
 */
package com.velledex.agent.messaging.model;

public interface Message {
  public String getMessageType();

  public Long getServerDateTimeMillis();

  public void setServerDateTimeMillis(Long time);

  public boolean isRealTime();
}
