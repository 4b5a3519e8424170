package com.velledex.common.client.info;

/**
 * The kind of client a request came from, reported with the request statistics.
 */
public enum ClientType {
    /**
     * BROWSER is the only kind of client.
     */
    BROWSER
}
