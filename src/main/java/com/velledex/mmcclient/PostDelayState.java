package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.ConnectionType;

final class PostDelayState {
    boolean useStoredTime;
    long storedTime;
    ConnectionType connectionType;
    boolean unlimited;
    long lastSyncTime, lastEventTime;

    private long applyMinimum(LogPostScheduler timer, long delay) {
        // When unlimited the delay is used as is; otherwise it is raised to at least the backoff
        // limit.
        return unlimited ? delay : Math.max(timer.getDefaultInterval(), delay);
    }

    /**
     * Uses all state set on this instance to compute the next post time based on the passed-in timer.
     */
    final long nextPostTime(LogPostScheduler timer) {
        // A stored time bypasses the scheduler but still passes through the minimum.
        return applyMinimum(timer, useStoredTime
                ? storedTime
                : timer.getSleepTime(connectionType));
    }
}
