package com.velledex.androidproxylib;

/**
 * Checked exception carrying a readable message for each reflective step; the cause is kept where
 * one exists.
 */
public final class ProxyException extends Exception {

    /**
     * Create an exception.
     */
    public ProxyException() {
        super();
    }

    /**
     * Create an exception with a cause.
     *
     * @param message the exception message.
     * @param cause the exception that caused this exception.
     */
    public ProxyException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Create an exception.
     *
     * @param message the exception message.
     */
    public ProxyException(String message) {
        super(message);
    }
}
