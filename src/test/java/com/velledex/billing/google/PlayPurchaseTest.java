package com.velledex.billing.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.app.misc.SubscriptionsActivity;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnComponent;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.Feature;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.host.PlayStore;
import com.velledex.resources.AppResources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The purchase job from the app's start with the shipped config: a lapsed licence that Play does not
 * hold stays off (no grace period for a licence nobody paid), the front screen offers the
 * subscription for a paid feature, the subscription screen starts Play's buy intent on the front
 * screen, and Play's result, handed to the front screen, completes the purchase.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class PlayPurchaseTest {

    /**
     * Each test must end by forgetting the purchase, so the next test starts without a paid
     * licence.
     */
    @After
    public void forgetThePurchase() throws Exception {
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void playResultOnTheFrontScreenCompletesThePurchaseAndTurnsSecureWifiOn() throws Exception {
        VpnApplication app = (VpnApplication) RuntimeEnvironment.getApplication();
        CacheHolder.INSTANCE.setCache(app);
        PlayStore store = PlayStore.install(app);
        PlayStore.seedOffering(app);
        Preferences prefs = ((VpnComponent) app.load()).getSettingsStore();
        // registered with the management console, which refuses every licence call
        prefs.setString(PreferenceKey.MMC_AGENT_GUID, "agent-1");

        VpnSimpleCacheFrontActivity front = Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen(app)).setup().get();
        // Polls up to 100 times at 100 ms each, about 10 s, idling the main looper each time. If
        // BILLING_METHOD never appears, the loop ends without failing, and the assert below checks
        // whatever state exists.
        for (int i = 0; i < 100 && !prefs.hasPreference(PreferenceKey.BILLING_METHOD); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        assertFalse(LicenseFeatures.isFeatureEnabled(prefs, Feature.SECUREWIFI));

        front.findViewById(AppResources.Id.secure_wifi_button).performClick();
        confirm(ShadowDialog.getLatestDialog(), "Premium features");
        // The offer dialog's add button should start the subscription screen for a result from the
        // front screen.
        ShadowActivity.IntentForResult subscribe = shadowOf(front).getNextStartedActivityForResult();
        assertEquals(SubscriptionsActivity.class.getName(), subscribe.intent.getComponent().getClassName());

        Robolectric.buildActivity(SubscriptionsActivity.class, subscribe.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        confirm(ShadowDialog.getLatestDialog(), "Secure Wi-Fi monthly");
        // The buy intent is started on the front screen. Its request code is passed back below so
        // the front screen accepts the result as its own.
        int purchase = shadowOf(front).getLastIntentSenderRequest().requestCode;
        // Starting the buy intent alone grants nothing; only Play's result does.
        assertFalse(LicenseFeatures.isFeatureEnabled(prefs, Feature.SECUREWIFI));

        shadowOf(front).callOnActivityResult(purchase, Activity.RESULT_OK, store.buy(PlayStore.LICENSE));

        assertTrue(LicenseFeatures.isFeatureEnabled(prefs, Feature.SECUREWIFI));
        // The feature turns on, but HASVPN stays false.
        assertFalse(prefs.getBoolean(PreferenceKey.HASVPN));
    }

    /**
     * Checks the title before pressing add, so pressing the button on the wrong dialog fails here.
     */
    private static void confirm(Dialog dialog, String title) {
        assertEquals(title, ((TextView) dialog.findViewById(AppResources.Id.add_security_dialog_title_text)).getText().toString());
        dialog.findViewById(AppResources.Id.add_security_dialog_add_button).performClick();
    }
}
