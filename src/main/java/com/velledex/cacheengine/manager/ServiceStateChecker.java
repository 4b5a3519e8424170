package com.velledex.cacheengine.manager;

/**
 * Tells whether Android's background execution limits apply to the app, so services are started
 * in the foreground. Implemented by BackgroundLimitsDetector.
 */
public interface ServiceStateChecker {
    /**
     * Records that a background start was refused, then re-evaluates.
     */
    void performCheck();

    /**
     * True when services must be started in the foreground.
     */
    boolean isReady();
}
