/*
 * Final checked exception that can be built with or without a message.
 */
package com.velledex.q.error;

public final class LoadException extends Exception {
    public LoadException() {}
    public LoadException(String message) {
        super(message);
    }
}
