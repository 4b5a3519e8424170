package com.velledex.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnSimpleCacheFrontActivity;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.core.ServiceState2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Section;

import java.net.InetAddress;

/**
 * The tunnel job through the service the front screen starts, with the host as the phone: a DNS
 * query written into the tun comes back answered, and a cacheable GET asked twice reaches the
 * origin once, the second answer coming from the cache.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class})
public class VpnTunnelTest {

    @After
    public void forgetThePurchase() throws Exception {
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void tunnelAnswersDnsAndServesTheSecondGetFromTheCache() throws Exception {
        // the app starts in a new process on a phone; an earlier test's app in this JVM leaves its
        // object store open
        new ObjectStoreManager().deinitialize();
        Application app = RuntimeEnvironment.getApplication();
        HostNetwork.connect(app);
        HostServers.start();
        // the tunnel is a paid feature: the test's own Play store holds the subscription
        PlayStore.startLicensed((VpnApplication) app);
        Robolectric.buildActivity(VpnSimpleCacheFrontActivity.class, PlayStore.frontScreen((VpnApplication) app)).setup();
        ServiceManagerDelegate state =
                ((InjectionComponent) ((VpnApplication) app).load()).getConnectionMonitorService();
        HostVpn.runService(app, shadowOf(app).getNextStartedService(), state);
        assertEquals(ServiceState2.STARTED, state.getState());
        HostPhone phone = new HostPhone(HostTun.current());
        InetAddress localhost = InetAddress.getLoopbackAddress();

        Message answer = HostPhone.whileAppRuns(
                () -> phone.dnsQuery(localhost, HostServers.DNS_PORT, "origin.host.test"));
        assertNotNull(answer);
        assertEquals(localhost, ((ARecord) answer.getSectionArray(Section.ANSWER)[0]).getAddress());

        int before = HostServers.originRequests.get();
        String host = "127.0.0.1:" + HostServers.ORIGIN_PORT;
        String first = HostPhone.whileAppRuns(() -> phone.httpGet(localhost, 80, host, HostServers.ORIGIN_PATH));
        String second = HostPhone.whileAppRuns(() -> phone.httpGet(localhost, 80, host, HostServers.ORIGIN_PATH));
        assertTrue(first, first.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(second, second.startsWith("HTTP/1.1 200 OK\r\n"));
        assertTrue(body(first).startsWith("Cacheable text"));
        assertEquals(body(first), body(second));
        assertEquals(1, HostServers.originRequests.get() - before);
    }

    private static String body(String answer) {
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }
}
