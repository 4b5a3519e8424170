/*
 * Final checked exception that can be built empty or with a message.
 */
package com.velledex.q.error;

public final class StoreException extends Exception {
    public StoreException(String s) {
        super(s);
    }
    public StoreException() {}
}
