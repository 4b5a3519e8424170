/*
 * Enumerates Wi-Fi encryption types, each carrying a human-readable label that toString returns in
 * place of the constant name.
 */
package com.velledex.core;

/**
 * Wi-Fi network encryption types
 *
 */
public enum Encryption {
    NOT_APPLICABLE("Not applicable"),
    UNKNOWN("Unknown"),
    OPEN("Open (none)"),
    WPA("WPA"),
    WPA2("WPA2"),
    WEP("WEP");

    private Encryption(final String name) {
        this.label = name;
    }
    private final String label;
    @Override public final String toString() {
        return label;
    }
}
