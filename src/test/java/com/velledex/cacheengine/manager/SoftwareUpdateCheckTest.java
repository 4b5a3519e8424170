package com.velledex.cacheengine.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cache4.SoftwareUpdater;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.core.PreferenceKey;
import com.velledex.host.HostNetwork;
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
import org.robolectric.annotation.Config;

/**
 * The update check as the app wires it: the version the update server gives for the owner is
 * kept as LATEST_VERSION_AVAILABLE only when it is newer than the running one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class SoftwareUpdateCheckTest {

    private HttpServer server;
    private volatile String latest;

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void onlyANewerVersionIsKept() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/download/ver/local-owner", exchange -> {
            byte[] body = latest.getBytes(StandardCharsets.US_ASCII);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();

        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.connect(app);
        InjectionComponent graph = (InjectionComponent) ((VpnApplication) app).load();
        graph.getConfigComponent().start();
        Preferences preferences = graph.getSettingsStore();
        preferences.setString(PreferenceKey.MMC_OWNER_GUID, "local-owner");
        preferences.setString(PreferenceKey.DOWNLOAD_URL,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/download/");
        SoftwareUpdateCheckIntentService check =
                Robolectric.buildIntentService(SoftwareUpdateCheckIntentService.class).create().get();

        latest = SoftwareUpdater.getCurrentVersion().toString();
        check.onHandleIntent(new Intent());
        assertFalse(preferences.containsPreference(PreferenceKey.LATEST_VERSION_AVAILABLE, false));

        latest = "99.0.0.0";
        check.onHandleIntent(new Intent());
        assertEquals("99.0.0.0", preferences.getString(PreferenceKey.LATEST_VERSION_AVAILABLE));
    }
}
