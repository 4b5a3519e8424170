package com.velledex.cacheengine.app.datasaver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.EventBusAdapter;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.app.ScreenGraph;
import com.velledex.cacheengine.vpn.VpnSimpleDataSaverActivity;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.resources.AppResources;

import java.util.Collections;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleDataSaverActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Preferences prefs;
    private NetworkSettingsManager features;

    @Before
    public void setUp() throws Exception {
        ScreenGraph.loadConfig(tmp.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        prefs = ScreenGraph.preferences(app, "data-saver-test");
        EventBusAdapter bus = new EventBusAdapter();
        features = new NetworkSettingsManager(prefs, bus, null, new SettingDefaults());
        new ScreenGraph()
                .bind(Preferences.class, prefs)
                .bind(NetworkSettingsManager.class, features)
                .bind(ReportCallback.class, bus)
                .bind(NetworkProbe.class, ScreenGraph.stub(NetworkProbe.class, Collections.<String, Object>emptyMap()))
                .install();
    }

    @Test
    public void screenOpensWithItsSettingsAndTheButtonSwitchesOptimization() {
        prefs.setString(PreferenceKey.DATA_SAVINGS_LEVEL_UI, "3");
        features.setOptimizationEnabled(false);

        VpnSimpleDataSaverActivity activity = Robolectric.buildActivity(VpnSimpleDataSaverActivity.class).create().get();

        PreferenceFragmentCompat settings = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(AppResources.Id.simple_data_saver_preference_fragment_id);
        ListPreference level = settings.findPreference(NetworkSettingsManager.dataSavingsLevelKey().key);
        assertNotNull(level);
        assertEquals("3", level.getValue());
        assertFalse(activity.buttonOn);

        Button onOff = activity.findViewById(AppResources.Id.simple_parent_activity_button);
        onOff.performClick();
        assertTrue(activity.buttonOn);
        assertEquals("3", prefs.getString(PreferenceKey.OPTIMIZATION_LEVEL));

        // Turning off asks first; only "yes" switches it off.
        onOff.performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.buttonOn);
        onOff.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.buttonOn);
        assertEquals("0", prefs.getString(PreferenceKey.OPTIMIZATION_LEVEL));
    }

    @Test
    public void monthlySavingsAreShownWithTheirEverydayEquivalents() {
        VpnSimpleDataSaverActivity activity = Robolectric.buildActivity(VpnSimpleDataSaverActivity.class).create().get();

        activity.updateSavings("14 MB");
        TextView amount = activity.findViewById(AppResources.Id.simple_parent_activity_textview_big);
        assertEquals("14", amount.getText().toString());
        String equivalents = activity.savingsTextView.getText().toString();
        assertTrue(equivalents, equivalents.contains("280"));
        assertTrue(equivalents, equivalents.contains("18"));
        assertEquals(View.VISIBLE, activity.savingsLayout.getVisibility());

        // Where the decimal separator is a comma, the savings read "14,50 MB" and count the same.
        activity.updateSavings("14,50 MB");
        equivalents = activity.savingsTextView.getText().toString();
        assertTrue(equivalents, equivalents.contains("290"));

        // Too little saved for any equivalent to reach three: the panel goes away.
        activity.updateSavings("100 KB");
        assertEquals(View.GONE, activity.savingsLayout.getVisibility());
        assertEquals(View.GONE, activity.marginView.getVisibility());
    }
}
