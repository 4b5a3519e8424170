/*
 * Checked exception that carries only a message.
 */
package com.velledex.cacheengine.vpn;

/**
 * Vpn exception
 */
public final class VpnException extends Exception {

    public VpnException(String message) {
        super(message);
    }
}
