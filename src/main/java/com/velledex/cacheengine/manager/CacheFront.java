package com.velledex.cacheengine.manager;

/**
 * Turns the client on and off on behalf of the management console checks and the auto re-enable
 * alarm. Implemented by ScheduledTaskManager.
 */
public interface CacheFront {
    /**
     * Enables the client.
     */
    void activate();

    /**
     * True while the client is enabled by the user.
     */
    boolean isActive();

    /**
     * Enables the client again when the auto re-enable alarm fires, unless it already is.
     */
    void autoReenable();

    /**
     * Disables the client.
     */
    void stop();
}
