package com.velledex.host;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.objectstore.ObjectStoreManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * Secure Wi-Fi's privacy route on an open Wi-Fi network, with the test's own TLS proxy on the port
 * the code forces (127.0.0.1:443, which needs root): once the proxy answers the app's test, run as
 * the service starts on the network, a GET goes through it; when nothing listens there, the test
 * run by the user's Secure Wi-Fi switch fails and the origin serves the GET.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class})
public class PrivacyRouteTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private SSLContext systemDefault;

    @After
    public void tearDown() throws Exception {
        SSLContext.setDefault(systemDefault);
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void getGoesThroughTheProxyOnceItsTestPassesAndDirectWhenNothingListens() throws Exception {
        new ObjectStoreManager().deinitialize();
        systemDefault = SSLContext.getDefault();
        InetAddress localhost = InetAddress.getLoopbackAddress();
        List<String> forwarded = new CopyOnWriteArrayList<>();
        HttpsServer proxy = HttpsServer.create(new InetSocketAddress(localhost, 443), 0);
        proxy.setHttpsConfigurator(new HttpsConfigurator(ProblemReportTest.trustedServerTls(folder.getRoot())));
        proxy.createContext("/", CompressionRouteTest.proxy(forwarded));
        proxy.start();
        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.connect(app, HostPrivacy.OPEN_WIFI);
        HostCompression.start();
        MoboConfigInstance.get().getGlobal().getWifiPrivacyForwardingConfig().setTestRetryMax(1);
        PlayStore.startLicensed((VpnApplication) app);
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen((VpnApplication) app)).setup();
        ServiceManagerDelegate state =
                ((InjectionComponent) ((VpnApplication) app).load()).getConnectionMonitorService();
        int logged = ShadowLog.getLogs().size();
        HostVpn.runService(app, shadowOf(app).getNextStartedService(), state);
        HostPhone phone = new HostPhone(HostTun.current());
        String headers = "Connection: close\r\n";

        try {
            // the service started on the open network tests the proxy; the GET goes through it
            assertNotNull(HostPrivacy.testPassed(logged));
            CompressionRouteTest.getThroughProxy(phone, headers, forwarded);
        } finally {
            proxy.stop(0);
        }

        // nothing listens on 443: the test the user's switch runs fails, the origin serves the GET
        logged = ShadowLog.getLogs().size();
        HostPrivacy.switchOffAndOn();
        assertTrue(CompressionRouteTest.loggedSince(logged, "Error testing IPv6 address for"));
        CompressionRouteTest.getDirect(phone, headers);
    }
}
