package com.velledex.cacheengine.vpn;

import android.app.Fragment;

import com.velledex.cacheengine.app.misc.SettingsActivity;
import com.velledex.cacheengine.savings.SettingsFragment;

/**
 * Settings screen whose content is the client settings fragment.
 */
public class VpnSettingsActivity extends SettingsActivity {
    @Override
    public Fragment getFragment() {
        return new SettingsFragment();
    }
}
