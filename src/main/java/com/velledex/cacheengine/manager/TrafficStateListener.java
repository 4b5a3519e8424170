package com.velledex.cacheengine.manager;

/**
 * Starts and stops the proxy service for the current connection and says whether it should be
 * paused. Implemented by PauseController / ProxyServiceController.
 */
public interface TrafficStateListener {
    /**
     * True when the service should be paused for the current connection.
     */
    boolean isActive();

    /**
     * Starts the proxy service for the current connection; stop ends it.
     */
    void start();

    void stop();

    void setAddress(String address);
}
