/*
 * Lists the integration partners, each tied to a fixed integer code from 0 (UNKNOWN) to 4.
 */
package com.velledex.agent.messaging.model;

/**
 * Enumeration of our integration partners.
 */
public enum Partner {
    UNKNOWN(0),
    MOBOLIZE(1),
    SPRINT(2),
    DT(3),
    CIRA(4);
    private final int value;

    Partner(int value) {
        this.value = value;
    }

}
