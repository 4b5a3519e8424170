/*
 * Abstract settings screen: it injects dependencies, sets the settings layout, and on first
 * creation adds the subclass's fragment under a fixed tag.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.resources.AppResources;

import javax.inject.Inject;

public abstract class SettingsActivity extends PreferenceActivity
{
    @Inject protected CacheManager uiHelper;


    @Override protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

        setContentView(AppResources.Layout.settings);

        // After recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(AppResources.Id.fragment_container, getFragment(), "settingsfragment1").commit();
        }

    }

    /**
     * Subclasses supply the fragment; it is requested only on first creation.
     */
    public abstract Fragment getFragment();
}
