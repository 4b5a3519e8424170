package com.velledex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.android.gms.location.DetectedActivity;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.core.PreferenceKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Activity recognition through the service the front screen starts, with the host as the phone's
 * Google Play services: with "Display user activity" on, once the screen went off and on, a
 * detection in a vehicle shows "FAST", a still one "SLOW"; with the screen off the app holds no
 * registration for updates.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class,
        HostPlayServices.BuilderShadow.class, HostPlayServices.LocationClientShadow.class})
public class ActivityRecognitionTest {

    // Undoes what PlayStore.startLicensed set up, so the next test in this JVM does not start
    // already licensed.
    @After
    public void forgetThePurchase() throws Exception {
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void detectionsShowAsToastsWhileTheScreenIsOn() throws Exception {
        // an earlier test's app in this JVM leaves its object store open
        new ObjectStoreManager().deinitialize();
        // The order matters: the service runs, then the setting and the permission are in place,
        // and only then does the screen go off and on so the app asks for activity updates with
        // both.
        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.connect(app);
        PlayStore.startLicensed((VpnApplication) app);
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen((VpnApplication) app)).setup();
        InjectionComponent component = (InjectionComponent) ((VpnApplication) app).load();
        HostVpn.runService(app, shadowOf(app).getNextStartedService(), component.getConnectionMonitorService());
        component.getSettingsStore().setBoolean(PreferenceKey.DISPLAY_USER_ACTIVITY, true);
        shadowOf(app).grantPermissions("com.google.android.gms.permission.ACTIVITY_RECOGNITION");
        screen(app, Intent.ACTION_SCREEN_OFF);
        screen(app, Intent.ACTION_SCREEN_ON);

        HostPlayServices.detect(app, new DetectedActivity(DetectedActivity.IN_VEHICLE, 90));
        // The detection reaches the toast only once the main looper runs; without this the latest
        // toast would still be the earlier one.
        ShadowLooper.idleMainLooper();
        assertEquals("FAST", ShadowToast.getTextOfLatestToast());
        HostPlayServices.detect(app, new DetectedActivity(DetectedActivity.STILL, 80));
        ShadowLooper.idleMainLooper();
        assertEquals("SLOW", ShadowToast.getTextOfLatestToast());

        screen(app, Intent.ACTION_SCREEN_OFF);
        // Turning the screen off must leave no registration for activity updates.
        assertTrue(HostPlayServices.registered.isEmpty());
    }

    // Sends the broadcast and runs the main looper, so the receivers have run before the next
    // step.
    private static void screen(Application app, String action) {
        app.sendBroadcast(new Intent(action));
        ShadowLooper.idleMainLooper();
    }
}
