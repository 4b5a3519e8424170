/*
 * Final checked exception with Exception's four constructors, so a cause can be wrapped with or
 * without a message; EntryReader declares it.
 */
package com.velledex.q.error;

public final class WrappedException extends Exception {
    public WrappedException() {}
    public WrappedException(String message) {
        super(message);
    }
    public WrappedException(Throwable cause) {
        super(cause);
    }
    public WrappedException(String message, Throwable cause) {
        super(message, cause);
    }
}
