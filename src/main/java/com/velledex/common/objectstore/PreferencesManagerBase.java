/*
 * Holds only the constant NAME; the private constructor blocks instantiation.
 */
package com.velledex.common.objectstore;

public final class PreferencesManagerBase
{
    private PreferencesManagerBase() {}

    public static final String NAME = "PreferenceManager";
}
