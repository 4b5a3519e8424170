package com.velledex.cacheengine.savings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;

import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Settings on a fresh install, through the app's own graph. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SettingsFragmentTest {

    @Test
    public void settingsOpenOnAFreshInstallWithTheDeveloperCategoryHidden() {
        VpnSettingsActivity settings = Robolectric.buildActivity(VpnSettingsActivity.class).setup().get();

        // The fragment is found by the tag the activity gives it; a different tag returns null
        // here.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentByTag("settingsfragment1");
        // On a fresh install the developer category is removed from the screen, not just hidden.
        assertNull(fragment.findPreference("pref_cat_dev"));
        // The subscription period field starts as the text "0".
        assertEquals("0", ((EditTextPreference) fragment.findPreference("subscription_period_string")).getText());
    }
}
