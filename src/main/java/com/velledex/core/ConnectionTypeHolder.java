/*
 * Wraps one final ConnectionType reference set at construction; the no-argument constructor leaves
 * it null.
 */
package com.velledex.core;

import com.velledex.agent.messaging.model.ConnectionType;

public final class ConnectionTypeHolder {
    public final ConnectionType connectionType;

    public ConnectionTypeHolder() {
        this(null);
    }

    public ConnectionTypeHolder(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
}
