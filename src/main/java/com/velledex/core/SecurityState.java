/*
 * Two security states whose toString gives a label, with NON_SECURED shown hyphenated as
 * "NON-SECURED".
 */
package com.velledex.core;

public enum SecurityState {
    SECURED("SECURED"),
    NON_SECURED("NON-SECURED");

    private SecurityState(final String name) {
        this.label = name;
    }

    private final String label;

    @Override
    public final String toString() {
        return label;
    }
}
