package com.velledex.cacheengine.vpn;

import android.app.Fragment;

import com.velledex.cacheengine.app.misc.SettingsActivity;

/**
 * Settings screen whose content is the ChromeCompressionProxyCachingFeature fragment.
 */
public class VpnSettingsActivity extends SettingsActivity {
    @Override
    public Fragment getFragment() {
        return new ChromeCompressionProxyCachingFeature();
    }
}
