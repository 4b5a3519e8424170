package com.velledex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.CaptivePortalCheckTaskService;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.cacheengine.vpn.VpnSimpleWifiBoostActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.resources.AppResources;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The captive-portal check that the app starts on an open Wi-Fi network, run as the phone's system
 * runs a started IntentService, against the test's own portal at the check's URL: while the portal
 * answers 302 to its login page the network is captive and the service pauses for it, asking the
 * user to sign in (Wi-Fi boost is on); once the expected answer comes it is not captive.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class,
        HostNetwork.NetworkShadow.class})
public class CaptivePortalCheckTest {

    @After
    public void forgetThePurchase() throws Exception {
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void portalAnswering302IsCaptiveAndPausesTheServiceTheExpectedAnswerIsNot() throws Exception {
        // An earlier test's app in this JVM leaves its object store open.
        new ObjectStoreManager().deinitialize();
        Application app = RuntimeEnvironment.getApplication();
        // Read on every request, so flipping it switches the portal between the captive and the
        // expected answer.
        AtomicBoolean portal = new AtomicBoolean(true);
        // Port 0 takes any free loopback port; backlog 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            // The captive answer has no body; the expected one is "mobo cp success" with CRLF.
            byte[] body = portal.get() ? new byte[0] : "mobo cp success\r\n".getBytes(StandardCharsets.US_ASCII);
            if (portal.get()) {
                exchange.getResponseHeaders().set("Location", base + "/login");
            }
            // A length of -1 tells HttpServer that no body follows.
            exchange.sendResponseHeaders(portal.get() ? 302 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // the shipped check (status 200, body "mobo cp success") asks the test's portal
        MoboConfigInstance.get().getGlobal().getCaptivePortalChecks()[0].setUrl(base + "/cpcheck.txt");
        HostNetwork.connect(app, HostPrivacy.OPEN_WIFI);
        PlayStore.startLicensed((VpnApplication) app);
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen((VpnApplication) app)).setup();
        // the user switches Wi-Fi boost on
        Robolectric.buildActivity(VpnSimpleWifiBoostActivity.class).setup().get()
                .findViewById(AppResources.Id.simple_parent_activity_button).performClick();
        ShadowLooper.idleMainLooper();
        ServiceManagerDelegate state =
                ((InjectionComponent) ((VpnApplication) app).load()).getConnectionMonitorService();
        // The first started service is the one the front screen started; the test runs it before
        // looking for the check.
        HostVpn.runService(app, shadowOf(app).getNextStartedService(), state);
        Intent check;
        // Skips started services until the check; if none is left, check is null and the assertion
        // below fails.
        while ((check = shadowOf(app).getNextStartedService()) != null
                && (check.getComponent() == null
                        || !CaptivePortalCheckTaskService.class.getName().equals(check.getComponent().getClassName()))) {
            // the services the app started before its check
        }
        assertNotNull(check);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            HostCaptivePortalCheck.runIfCheck(check);
            assertTrue(state.isCaptivePortal());
            Notification signIn = shadowOf(notifications).getNotification(15);
            assertEquals("Sign in to Wi-Fi network", signIn.extras.getString(Notification.EXTRA_TITLE));
            assertEquals(HostPrivacy.OPEN_WIFI, signIn.extras.getString(Notification.EXTRA_TEXT));

            // the check runs again, and the expected answer comes
            portal.set(false);
            HostCaptivePortalCheck.runIfCheck(check);
            assertFalse(state.isCaptivePortal());
            // Once the network is not captive, the sign-in notification is gone.
            assertNull(shadowOf(notifications).getNotification(15));
        } finally {
            // Stops the portal even when an assertion fails, so it does not outlive the test.
            server.stop(0);
        }
    }
}
