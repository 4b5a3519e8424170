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
import java.net.ServerSocket;

/**
 * The tunnel job through the service the front screen starts, with the host as the phone: a DNS
 * query written into the tun comes back answered, and GETs on connections of their own are all
 * answered: a cacheable URL asked twice reaches the origin once, the second answer coming from
 * the cache; a no-store URL and a GET to another port reach the origin each time; a GET whose
 * origin refuses the connection sees its connection closed.
 */
@RunWith(HostRunner.class)
@Config(shadows = {ShadowMultiDex.class, HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class})
public class VpnTunnelTest {

    @After
    public void forgetThePurchase() throws Exception {
        // Forgets the purchase, so the next test's app does not start already licensed.
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void tunnelAnswersDnsAndEveryGetOnItsOwnConnection() throws Exception {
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
        // The test's DNS server must answer origin.host.test with loopback, where the origin runs.
        assertEquals(localhost, ((ARecord) answer.getSectionArray(Section.ANSWER)[0]).getAddress());

        // ten GETs, each on a connection of its own: two cacheable URLs, one the origin answers
        // with no-store, one to the origin's own port (not the proxy's 80), one to a port where
        // nothing listens
        int closedPort;
        // Binding port 0 and closing it leaves a port where nothing listens, so the connect to it
        // is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, localhost)) {
            closedPort = socket.getLocalPort();
        }
        String origin = "127.0.0.1:" + HostServers.ORIGIN_PORT;
        // Five GETs and ten answers, so get i and get i+5 ask the same URL. For example,
        // answers[0] and answers[5] are both ORIGIN_PATH.
        String[][] gets = {
            {"80", origin, HostServers.ORIGIN_PATH}, {"80", origin, "/second.txt"},
            {"80", origin, HostServers.NO_STORE_PATH}, {"" + HostServers.ORIGIN_PORT, origin, "/other-port.txt"},
            {"80", "127.0.0.1:" + closedPort, "/unreachable.txt"}};
        String[] answers = new String[10];
        for (int i = 0; i < answers.length; i++) {
            String[] get = gets[i % gets.length];
            long start = System.currentTimeMillis();
            answers[i] = HostPhone.whileAppRuns(
                    () -> phone.httpGet(localhost, Integer.parseInt(get[0]), get[1], get[2]));
            String what = "GET " + (i + 1) + " " + get[2] + ": " + answers[i];
            assertNotNull(what, answers[i]);
            if (get[1].endsWith(":" + closedPort)) {
                // the refused connect closes the phone's connection before its 10 s wait ends
                assertTrue(what, System.currentTimeMillis() - start < 10000);
            } else {
                assertTrue(what, answers[i].startsWith("HTTP/1.1 200 OK\r\n"));
            }
        }
        assertTrue(body(answers[0]).startsWith("Cacheable text"));
        assertEquals(body(answers[0]), body(answers[5]));
        // the cacheable URLs reach the origin once each, the no-store one and the other port each time
        assertEquals(1, HostServers.requestsByPath.get(HostServers.ORIGIN_PATH).get());
        assertEquals(1, HostServers.requestsByPath.get("/second.txt").get());
        assertEquals(2, HostServers.requestsByPath.get(HostServers.NO_STORE_PATH).get());
        assertEquals(2, HostServers.requestsByPath.get("/other-port.txt").get());
    }

    private static String body(String answer) {
        // Assumes the answer contains its blank line. The 4 skips the CRLFCRLF.
        return answer.substring(answer.indexOf("\r\n\r\n") + 4);
    }
}
