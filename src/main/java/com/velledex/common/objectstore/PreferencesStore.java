/*
 * Contract for saving and loading Preferences, with storage failures reported as IOException.
 */
package com.velledex.common.objectstore;

import com.velledex.common.identity.Preferences;

import java.io.IOException;

/**
 * Loads and saves preferences.
 */
public interface PreferencesStore
{
    void save(Preferences prefs)
        throws IOException;

    Preferences load()
        throws IOException;
}
