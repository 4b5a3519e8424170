/*
 * Lists the lifecycle states of a product license, each with a fixed integer code from 0 to 10.
 * isActiveLicense() groups some of these states as still active.
 */
package com.velledex.agent.messaging.model;

/**
 * Defines the state of a license.
 */
public enum ProductLicenseState {
    UNKNOWN(0),
    SINGLE_REGULAR(1),
    ACTIVE(2),
    CANCELLED(3),
    RENEWAL_FAILED(4),
    RETRY_RENEWAL(5),
    BOKU_OPTIN_RECEIVED(6),
    PENDING_CANCEL(7),
    CANCELLED_PURCHASE_FAILED(8),
    CANCELLED_EXPIRED(9),
    CANCELLED_REQUESTED_EXPIRED(10),
    ;
    private final int value;
    
    ProductLicenseState(int value) {
        this.value = value;
    }

    public final int getValue() {
        return value;
    }

    /**
     * Determines whether this state counts as an active license.
     */
    public final boolean isActiveLicense() {
        // Compares the integer codes, so the result is true only for ACTIVE, CANCELLED,
        // RENEWAL_FAILED and RETRY_RENEWAL. For example, CANCELLED (3) is active, while
        // PENDING_CANCEL (7) and CANCELLED_EXPIRED (9) are not. If another constant were given one
        // of these codes, it would match too.
        return (value == ACTIVE.getValue() ||
                value == CANCELLED.getValue() ||
                value == RENEWAL_FAILED.getValue() ||
                value == RETRY_RENEWAL.getValue());
    }
}
