/*
 * Mutable outcome: success starts false and message starts "Unknown" until succeed or fail
 * overwrites both and returns this.
 */
package com.velledex.androidproxylib;

public final class ProxyResult {
    public boolean success = false;
    public String message = "Unknown";

    public ProxyResult() {
        super();
    }

    public final ProxyResult succeed(String message) {
        this.success = true;
        this.message = message;
        return this;
    }
    public final ProxyResult fail(String message) {
        this.success = false;
        this.message = message;
        return this;
    }
}
