/*
 * Final CodedException subclass that passes its message and code straight through.
 */
package com.velledex.q.error;

public final class SpecificCodedException extends CodedException {
    public SpecificCodedException(String message, int code) {
        super(message, code);
    }
}
