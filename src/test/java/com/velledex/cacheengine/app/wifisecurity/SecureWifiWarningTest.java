package com.velledex.cacheengine.app.wifisecurity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.manager.ServiceManagerIntentService;
import com.velledex.cacheengine.ui.mitm.MITMWarningActivity;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnComponent;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.core.Encryption;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.host.PlayStore;
import com.velledex.util.ConnectivityUtils;

import java.lang.reflect.Field;
import java.util.Collections;

import javax.inject.Provider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Secure Wi-Fi from the app's start with the shipped config, with Play selling the subscription:
 * joining an open network warns with the unsecured-network screen, "don't warn" keeps that network
 * off the next warning, and a secured network gives none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SecureWifiWarningTest {

    private VpnApplication app;

    @After
    public void forgetTheOffering() throws Exception {
        PlayStore.forget(app);
    }

    @Test
    public void openNetworkWarnsUntilDontWarnAndSecuredNetworkDoesNot() throws Exception {
        app = (VpnApplication) RuntimeEnvironment.getApplication();
        CacheHolder.INSTANCE.setCache(app);
        Preferences prefs = ((VpnComponent) app.load()).getSettingsStore();
        // registered with the management console, which refuses every licence call
        prefs.setString(PreferenceKey.MMC_AGENT_GUID, "agent-1");
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_BACKGROUND_LOCATION");
        join("CoffeeShop", false);
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen(app)).setup();

        // the unpaid stand-ins: no licence is known, so no warning
        connect();
        assertNull(unsecuredWarning());

        // Play sells the subscription whose offering the licence server sent before
        PlayStore.install(app);
        PlayStore.seedOffering(app);
        connect();
        Intent warning = unsecuredWarning();
        assertNotNull(warning);
        assertEquals(UnsecuredWifiNetworkActivity.class.getName(), warning.getComponent().getClassName());
        assertEquals("CoffeeShop", warning.getStringExtra("ssid"));

        // "don't warn" on the prompt
        Notification prompt = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2231);
        prompt.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        join("HomeNet", true);
        connect();
        assertNull(unsecuredWarning());
        join("CoffeeShop", false);
        connect();
        assertNull(unsecuredWarning());
    }

    /** A MITM warning whose detection named no SSID closes once the phone is on another network. */
    @Test
    public void mitmWarningWithoutSsidClosesOnAConnectivityChange() throws Exception {
        app = (VpnApplication) RuntimeEnvironment.getApplication();
        CacheHolder.INSTANCE.setCache(app);
        join("CoffeeShop", false);
        MITMWarningActivity warning = Robolectric.buildActivity(MITMWarningActivity.class,
                new Intent(app, MITMWarningActivity.class).putExtra(MmcCommunications.SSID_KEY, (String) null)).setup().get();

        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(warning.isFinishing());
    }

    /** Joining a WPA2 network hands its security, as its scan shows it, to what secure Wi-Fi reads. */
    @Test
    public void joiningANetworkGivesSecureWifiItsSecurity() throws Exception {
        app = (VpnApplication) RuntimeEnvironment.getApplication();
        CacheHolder.INSTANCE.setCache(app);
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        join("HomeNet", true);
        connect();

        SecureWifiIntentService secureWifi = Robolectric.buildService(SecureWifiIntentService.class).create().get();
        assertEquals(Encryption.WPA2.toString(), secureWifi.networkInfoProvider.getCurrentConnectionInfo().securityType);
    }

    /**
     * The phone joins the network. The app's graph may hold the context of an earlier test's
     * application (CacheUtilities keeps the first engine module for the JVM), so both see it.
     */
    private void join(String ssid, boolean secured) throws Exception {
        Field cached = ConnectivityUtils.class.getDeclaredField("connectivityManager");
        cached.setAccessible(true);
        cached.set(null, null);
        Field graphContext = app.load().getClass().getDeclaredField("contextProvider");
        graphContext.setAccessible(true);
        for (Context phone : new Context[]{app, (Context) ((Provider<?>) graphContext.get(app.load())).get()}) {
            ConnectivityManager connectivity = (ConnectivityManager) phone.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            WifiManager wifi = (WifiManager) phone.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setSSID(ssid);
            shadowOf(info).setBSSID("02:00:00:00:00:0" + ssid.length());
            shadowOf(info).setNetworkId(ssid.length());
            shadowOf(wifi).setConnectionInfo(info);
            shadowOf(wifi).setScanResults(Collections.singletonList(ShadowScanResult.newInstance(ssid,
                    info.getBSSID(), secured ? "[WPA2-PSK-CCMP][ESS]" : "[ESS]", -50, 2412)));
            WifiConfiguration conf = new WifiConfiguration();
            conf.SSID = "\"" + ssid + "\"";
            conf.networkId = ssid.length();
            if (secured) {
                conf.preSharedKey = "\"passphrase\"";
            } else {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            wifi.addNetwork(conf);
        }
    }

    /**
     * The platform's connectivity broadcast, as the app's service manager hands it to its intent
     * service; the services the app starts for it run in turn.
     */
    private void connect() throws InterruptedException {
        Intent started = new Intent(app, ServiceManagerIntentService.class)
                .putExtra("nestedIntent", new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 60; i++) {
            String name = started == null || started.getComponent() == null ? "" : started.getComponent().getClassName();
            if (name.equals(ServiceManagerIntentService.class.getName())) {
                Robolectric.buildService(ServiceManagerIntentService.class, started).create().startCommand(0, 1);
            } else if (name.equals(SecureWifiIntentService.class.getName())) {
                Robolectric.buildService(SecureWifiIntentService.class, started).create().startCommand(0, 1);
            }
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
    }

    /** The screen that the warning on the shown prompt opens in full screen, if any. */
    private Intent unsecuredWarning() {
        Notification prompt = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2231);
        return prompt == null || prompt.fullScreenIntent == null ? null
                : shadowOf(prompt.fullScreenIntent).getSavedIntent();
    }
}
