package com.velledex.mmcclient;

/*
 * Tells whether outgoing console messages should be held back instead of sent.
 */
public interface DeferralPolicy {
    /**
     * True makes sendMessage and sendRpc under J2ObjC build the request without sending it.
     */
    boolean isOffline();
}
