package com.velledex.agent.messaging.model;

/**
 * Message types used with FCM.
 */
public enum FcmMessageType {
  SEND_YAML,

  GET_AGENT_MESSAGES,

  FORWARD_MESSAGE_TO_CLIENT
}
