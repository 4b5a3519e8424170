/*
 * Keeps preferences only in memory. One of the init methods or save must run before load, since
 * load clones the field and fails while it is still null; save and load both go through
 * Preferences.clone() and cast the result.
 */
package com.velledex.common.objectstore;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.identity.Preferences;

import java.io.IOException;

/**
 * Stores preferences in memory, no persistence.
 */
public class PreferencesStoreTransient
    implements PreferencesStore
{
    private Preferences     preferences;


    @Override
    public void save(Preferences prefs)
        throws IOException
    {
        this.preferences = (Preferences) prefs.clone();
    }


    @Override
    public Preferences load()
        throws IOException
    {
        return (Preferences) preferences.clone();
    }


    public void init(GlobalConfig defaultConfig)
    {
        preferences = new Preferences(defaultConfig);
    }
    public void init()
    {
        preferences = new Preferences();
    }
}
