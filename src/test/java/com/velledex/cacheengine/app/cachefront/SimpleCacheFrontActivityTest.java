package com.velledex.cacheengine.app.cachefront;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.EventBusAdapter;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.app.ScreenGraph;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.manager.ConnectionDetailsManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.vpn.VpnSetupWizardActivity;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.cacheengine.vpn.VpnSimpleDataSaverActivity;
import com.velledex.cacheengine.vpn.VpnSimpleSecureWifiActivity;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.SettingDefaults;
import com.velledex.core.TrialManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SimpleCacheFrontActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Preferences prefs;
    private ConnectionStateManager connections;

    @Before
    public void setUp() throws Exception {
        ScreenGraph.loadConfig(tmp.getRoot());
        Application app = RuntimeEnvironment.getApplication();
        prefs = ScreenGraph.preferences(app, "home-test");
        EventBusAdapter bus = new EventBusAdapter();
        connections = new ConnectionDetailsManager(app, null, prefs, null, null, null);
        // The home layout and the wizard come from the client context, as the VPN module supplies them.
        Map<String, Object> answers = new HashMap<>();
        answers.put("getPort", com.velledex.resources.R.layout.simple_cache_front_activity);
        answers.put("getInputClass", VpnSetupWizardActivity.class);
        NetworkProbe client = ScreenGraph.stub(NetworkProbe.class, answers);
        new ScreenGraph()
                .bind(Preferences.class, prefs)
                .bind(NetworkSettingsManager.class, new NetworkSettingsManager(prefs, bus, null, new SettingDefaults()))
                .bind(ReportCallback.class, bus)
                .bind(ConnectionStateManager.class, connections)
                .bind(ServiceStateChecker.class, ScreenGraph.stub(ServiceStateChecker.class, new HashMap<String, Object>()))
                .bind(ServiceManagerDelegate.class, ScreenGraph.stub(ServiceManagerDelegate.class, new HashMap<String, Object>()))
                .bind(TrialManager.class, new TrialManager(prefs, null, null, null))
                .bind(NetworkProbe.class, client)
                .install();
    }

    private VpnSimpleCacheFrontActivity openHome() {
        prefs.setBoolean(PreferenceKey.OPTIMIZE_OPTED_IN, true);
        VpnSimpleCacheFrontActivity home = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    @Test
    public void featureButtonsOpenTheirScreens() {
        prefs.setBoolean(PreferenceKey.LICENSE_ACTIVE, true);
        VpnSimpleCacheFrontActivity home = openHome();
        assertEquals(home.ui.mainLayout, home.ui.dataSaverButton.getParent());

        home.ui.dataSaverButton.performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VpnSimpleDataSaverActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(112, started.requestCode);

        home.ui.secureWifiButton.performClick();
        started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(VpnSimpleSecureWifiActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void secureWifiWithoutAnActiveLicenseOffersTheSubscription() {
        prefs.setBoolean(PreferenceKey.LICENSE_ACTIVE, false);
        VpnSimpleCacheFrontActivity home = openHome();

        home.ui.secureWifiButton.performClick();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Premium features", ((TextView) offer.findViewById(
                com.velledex.resources.R.id.add_security_dialog_title_text)).getText().toString());
        offer.findViewById(com.velledex.resources.R.id.add_security_dialog_add_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(SubscriptionsActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(113, started.requestCode);
    }

    @Test
    public void footerWithoutTextIsHidden() {
        VpnSimpleCacheFrontActivity home = openHome();

        home.ui.showFooter(null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, home.ui.footerLayout.getVisibility());
    }

    @Test
    public void homeListensForConnectionChangesOnlyWhileResumed() {
        prefs.setBoolean(PreferenceKey.OPTIMIZE_OPTED_IN, true);
        ActivityController<VpnSimpleCacheFrontActivity> home = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class).setup();
        Set<?> listeners = ReflectionHelpers.getField(connections, "listeners");
        assertEquals(1, listeners.size());

        home.pause();
        assertEquals(0, listeners.size());

        home.resume();
        assertEquals(1, listeners.size());
    }
}
