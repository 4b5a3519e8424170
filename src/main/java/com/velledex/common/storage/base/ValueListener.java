package com.velledex.common.storage.base;

/**
 * Listener to a value
 */
public interface ValueListener<T> {
    /**
     * Called with each value delivered to the listener.
     */
    void onValue(T value);
}
