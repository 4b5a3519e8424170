package com.velledex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.objectstore.ObjectStoreManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The data saver's compression route through the service the front screen starts, with the test's
 * own small compression proxy on the port the settings name: once the proxy answers the app's
 * test, a GET goes through it; when nothing listens there, the app's test fails and the origin
 * serves the GET.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class})
public class CompressionRouteTest {

    @After
    public void forgetThePurchase() throws Exception {
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void getGoesThroughTheProxyOnceItsTestPassesAndDirectWhenNothingListens() throws Exception {
        new ObjectStoreManager().deinitialize();
        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.connect(app);
        HostCompression.start();
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        DataCompressionProxyForwardingConfig settings = MoboConfigInstance.get().getGlobal().getDcpForwarding();
        settings.setProxyPort(port);
        settings.setTestRetryMax(1);
        PlayStore.startLicensed((VpnApplication) app);
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen((VpnApplication) app)).setup();
        ServiceManagerDelegate state =
                ((InjectionComponent) ((VpnApplication) app).load()).getConnectionMonitorService();
        HostVpn.runService(app, shadowOf(app).getNextStartedService(), state);
        HostPhone phone = new HostPhone(HostTun.current());
        InetAddress localhost = InetAddress.getLoopbackAddress();
        String headers = "Accept-Encoding: gzip\r\nConnection: close\r\n";

        // the test's proxy answers the app's test and each request it is sent
        List<String> forwarded = new CopyOnWriteArrayList<>();
        HttpServer proxy = HttpServer.create(new InetSocketAddress(localhost, port), 0);
        proxy.createContext("/", CompressionRouteTest.proxy(forwarded));
        proxy.start();
        try {
            HostCompression.setDataSaver((VpnApplication) app, "3");
            assertTrue(HostCompression.accessible());
            getThroughProxy(phone, headers, forwarded);
        } finally {
            proxy.stop(0);
        }

        // nothing listens on the proxy's port: the app's test fails, the origin serves the GET
        int logged = ShadowLog.getLogs().size();
        HostCompression.setDataSaver((VpnApplication) app, "7");
        assertTrue(loggedSince(logged, "Error testing IPv6 address for"));
        getDirect(phone, headers);
    }

    /** Waits up to 30 s for a log line that begins with the text, after the first entries. */
    static boolean loggedSince(int first, String text) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
            for (int j = first; j < logs.size(); j++) {
                if (logs.get(j).msg != null && logs.get(j).msg.startsWith(text)) {
                    return true;
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        return false;
    }

    /** The test's proxy: answers the app's test (absolute form) with 204 and each request it is sent. */
    static HttpHandler proxy(List<String> forwarded) {
        return exchange -> {
            forwarded.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("Host") + " "
                    + exchange.getRequestHeaders().getFirst("X-mobo-proxy-authorization"));
            exchange.getResponseHeaders().set("X-mobo-proxy", "test");
            byte[] body = "from the test's proxy".getBytes(StandardCharsets.US_ASCII);
            boolean test = exchange.getRequestURI().isAbsolute();
            exchange.sendResponseHeaders(test ? 204 : 200, test ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(test ? new byte[0] : body);
            }
        };
    }

    /** The phone's GET of the origin is answered by the test's proxy, which got it in origin form. */
    static void getThroughProxy(HostPhone phone, String headers, List<String> forwarded) throws Exception {
        int before = HostCompression.originRequests.get();
        String answer = HostPhone.whileAppRuns(() -> phone.httpGet(InetAddress.getLoopbackAddress(), 80,
                HostCompression.ORIGIN_HOST, HostCompression.ORIGIN_PATH, headers));
        assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(answer, answer.endsWith("\r\n\r\nfrom the test's proxy"));
        assertEquals(0, HostCompression.originRequests.get() - before);
        String request = forwarded.get(forwarded.size() - 1);
        assertTrue(request, request.startsWith(HostCompression.ORIGIN_PATH + " " + HostCompression.ORIGIN_HOST + " "));
        assertFalse(request, request.endsWith(" null"));
    }

    /** The phone's GET of the origin is served by the origin itself, not through a proxy. */
    static void getDirect(HostPhone phone, String headers) throws Exception {
        int before = HostCompression.originRequests.get();
        String direct = HostPhone.whileAppRuns(() -> phone.httpGet(InetAddress.getLoopbackAddress(), 80,
                HostCompression.ORIGIN_HOST, HostCompression.ORIGIN_PATH, headers));
        assertTrue(direct, direct.startsWith("HTTP/1.1 200 OK\r\n"));
        assertFalse(direct, direct.toLowerCase().contains("x-mobo-proxy:"));
        assertEquals(1, HostCompression.originRequests.get() - before);
    }
}
