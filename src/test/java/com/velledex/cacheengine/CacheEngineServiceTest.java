package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.cacheengine.vpn.VpnSimpleDataSaverActivity;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The engine's reactions to settings changed on the screens, through the app's own graph. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class CacheEngineServiceTest {

    @Test
    public void levelPickedOnTheDataSaverScreenAppliesWhileOptimizationIsOn() {
        // These settings come from the app's own graph, so they are the same store the screens
        // write to.
        Preferences prefs = ((InjectionComponent) ((VpnApplication) RuntimeEnvironment.getApplication()).load()).getSettingsStore();
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup();
        VpnSimpleDataSaverActivity saver = Robolectric.buildActivity(VpnSimpleDataSaverActivity.class).setup().get();
        // Optimization must be on at the start, because the level applies only while it is on.
        assertTrue(saver.buttonOn);

        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) saver.getSupportFragmentManager()
                .findFragmentById(AppResources.Id.simple_data_saver_preference_fragment_id);
        ListPreference level = settings.findPreference(PreferenceKey.DATA_SAVINGS_LEVEL_UI.key);
        // callChangeListener only runs the listener and does not save the preference. Any write
        // the test sees must come from the listener.
        assertTrue(level.callChangeListener("7"));
        // Runs work posted to the main looper before the settings are read.
        shadowOf(Looper.getMainLooper()).idle();

        // A level picked under the UI key ends up in OPTIMIZATION_LEVEL.
        assertEquals("7", prefs.getString(PreferenceKey.OPTIMIZATION_LEVEL));
    }
}
