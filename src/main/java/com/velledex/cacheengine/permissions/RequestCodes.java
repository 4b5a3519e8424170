/*
 * Singleton holding a thread-safe counter, starting at zero, for request ids.
 */
package com.velledex.cacheengine.permissions;

import java.util.concurrent.atomic.AtomicInteger;

public enum RequestCodes {
    INSTANCE;

    public final AtomicInteger requestIdCounter = new AtomicInteger();
}
