package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cache4.SoftwareUpdater;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.core.PreferenceKey;
import com.velledex.host.HostNetwork;
import com.velledex.host.PlayStore;
import com.velledex.core.Preferences;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

/**
 * The update check from the app's start: the service the app runs registers for connectivity
 * changes, the phone hands it the current connection, and the first check, due from the app's
 * first start, is started. The version the update server gives for the owner is kept as
 * LATEST_VERSION_AVAILABLE only when it is newer than the running one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SoftwareUpdateCheckTest {

    private HttpServer server;
    private ServiceController<VpnCacheService> service;
    /**
     * Volatile because the server thread reads it while the test thread changes it between checks.
     */
    private volatile String latest;

    @After
    public void tearDown() throws Exception {
        // Null when the test failed before the service was created.
        if (service != null) {
            service.destroy();
        }
        // Stops at once with no delay, freeing the port.
        server.stop(0);
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void theAppStartsTheCheckAndKeepsOnlyANewerVersion() throws Exception {
        // Port 0 takes a free port, read back when the download URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The path is the download URL plus "ver/" and the owner GUID: "/download/" +
        // "ver/local-owner".
        server.createContext("/download/ver/local-owner", exchange -> {
            byte[] body = latest.getBytes(StandardCharsets.US_ASCII);
            // The content length is the byte count, so the body is sent with a fixed length.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The first answer equals the running version, so nothing may be stored.
        latest = SoftwareUpdater.getCurrentVersion().toString();

        Application app = RuntimeEnvironment.getApplication();
        // The connection is set up before the service is created, which hands it the current
        // connection.
        HostNetwork.connect(app);
        Preferences preferences = ((InjectionComponent) ((VpnApplication) app).load()).getSettingsStore();
        preferences.setString(PreferenceKey.MMC_OWNER_GUID, "local-owner");
        preferences.setString(PreferenceKey.DOWNLOAD_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/download/");
        // the service runs behind the licence: the test's own Play store holds the subscription
        PlayStore.startLicensed((VpnApplication) app);
        service = Robolectric.buildService(VpnCacheService.class).create();
        ComponentName checkService = new ComponentName(app, SoftwareUpdateCheckIntentService.class);
        Intent started;
        // Skips the service's other starts; it ends with null if the check was never started,
        // which the next line asserts.
        while ((started = shadowOf(app).getNextStartedService()) != null
                && !checkService.equals(started.getComponent())) {
            // the service's other starts
        }
        assertNotNull("the app started the update check", started);
        IntentServiceController<SoftwareUpdateCheckIntentService> check =
                Robolectric.buildIntentService(SoftwareUpdateCheckIntentService.class, started).create();

        check.handleIntent();
        // An equal version leaves LATEST_VERSION_AVAILABLE absent, not empty.
        assertFalse(preferences.containsPreference(PreferenceKey.LATEST_VERSION_AVAILABLE, false));

        // Newer than the running version, so this answer is kept.
        latest = "99.0.0.0";
        check.handleIntent();
        assertEquals("99.0.0.0", preferences.getString(PreferenceKey.LATEST_VERSION_AVAILABLE));
    }
}
