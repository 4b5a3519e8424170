/*
 * Checked exception that carries an integer code along with its message.
 */
package com.velledex.q.error;

public class CodedException extends Exception {
    private final int code;

    public CodedException(String message, int code) {
        super(message);
        this.code = code;
    }
}
