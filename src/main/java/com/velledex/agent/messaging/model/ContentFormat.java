/*
 * Two content format constants; XSTREAM has ordinal 0, JSON 1.
 */
package com.velledex.agent.messaging.model;

public enum ContentFormat {

    XSTREAM,
    JSON
}
