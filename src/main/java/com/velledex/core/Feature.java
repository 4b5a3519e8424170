/*
 * Maps service feature names to constants; fromString compares the given name case-insensitively
 * with each constant's lowercase label, so "SafeWeb" yields SAFEWEB.
 */
package com.velledex.core;

import com.velledex.q.error.WrappedException;

/**
 * Enum for service features.
 */
public enum Feature {
    SECUREWIFI("securewifi"),
    OPTIMIZE("optimize"),
    SAFEWEB("safeweb"),
    BONDING("bonding");

    private Feature(String name) {
        this.label = name;
    }
    private String label;

    @Override
    public String toString() {
        return label;
    }

    /**
     * Throws WrappedException when no label matches; a null argument fails with
     * NullPointerException on the first comparison.
     */
    public static Feature fromString(String s) throws WrappedException {
		Feature result = null;
		for (Feature f : Feature.values()) {
			if (s.equalsIgnoreCase(f.toString())) {
				result = f;
				break;
			}
		}
        if (result == null) {
			throw new WrappedException("Can't find feature " + s);
		}
        return result;
    }
}
