package com.velledex.core;

/**
 * Interface for callbacks.
 */
public interface Callback<T> {
    /**
     * Receives one value of type T.
     */
    void callback(T val);
}
