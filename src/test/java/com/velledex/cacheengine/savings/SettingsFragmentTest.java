package com.velledex.cacheengine.savings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnSettingsActivity;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings opened from the front screen on a fresh install, through the app's own graph. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SettingsFragmentTest {

    @Test
    public void settingsOpenOnAFreshInstallWithTheDeveloperCategoryHidden() {
        VpnSimpleCacheFrontActivity front = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup().get();
        front.startSettingsActivity();
        Intent started = shadowOf(front).getNextStartedActivity();

        VpnSettingsActivity settings = Robolectric.buildActivity(VpnSettingsActivity.class, started).setup().get();

        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settingsfragment1");
        assertNull(fragment.findPreference("pref_cat_dev"));
        assertEquals("0", ((EditTextPreference) fragment.findPreference("subscription_period_string")).getText());
    }
}
