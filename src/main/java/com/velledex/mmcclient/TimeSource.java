package com.velledex.mmcclient;

/*
 * Timing values used by the client.
 */
public interface TimeSource {
    /**
     * All values are longs; this interface fixes no unit.
     */
    long getIdleTimeout();
    long getRetryDelay();
    long getBackoffLimit();
    long getPollInterval();
    long getSessionTimeout();
}
