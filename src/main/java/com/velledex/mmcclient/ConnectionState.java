package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.ConnectionType;

/*
 * Transport state: which connection type is active and whether it is enabled.
 * Fields are volatile so updates are visible across threads.
 */
public final class ConnectionState {
    /** The active connection type. */
    public volatile ConnectionType connectionType;
    /**
     * Starts true, so a new state counts as enabled until cleared.
     */
    public volatile boolean enabled = true;
}
