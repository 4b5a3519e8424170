package com.velledex.cacheengine.vpn;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.logging.LoggerFactory2;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

/**
 * The service's blocked-network test for the current connection type (test states: 0 initial,
 * 1 tested ok, 2 network blocked, 3 testing), and the flags that keep each connectivity notice to
 * one showing.
 */
final class NetworkTestState {
    static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(NetworkTestState.class.getSimpleName());

    /**
     * Holds one of the four states listed above; reset() puts it back to 0.
     */
    final AtomicInteger testState = new AtomicInteger(0);
    volatile ConnectionType connectionType;
    volatile long lastBlockedNotice;
    boolean noConnectivity;
    boolean noCellular;

    /** Makes the next establish test the network again. */
    void reset() {
        // Only the test state goes back to 0. The connection type, the notice time and the notice
        // flags keep their values.
        testState.set(0);
    }
}
