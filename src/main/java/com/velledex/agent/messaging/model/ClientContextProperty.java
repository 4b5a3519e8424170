package com.velledex.agent.messaging.model;

/**
 * These enumerations describe the properties of the ClientContext object that can be
 * sent by the server to the client.
 */
public enum ClientContextProperty {
    /**
     * Trailing semicolon lets fields or methods follow the constants.
     */
    PARENT_NAME,
    ;
}
