package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.json.jackson.JacksonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.velledex.util.TestAppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.slf4j.LoggerFactory;

/**
 * The FCM token job: the management-console client posts a VELLEDEX control message to
 * /client/msg of a console that this test runs on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FcmTokenSenderTest {

    private HttpServer console;
    private final List<String> requests = new ArrayList<>();
    private Preferences prefs;

    @Before
    public void setUp() throws Exception {
        console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        console.createContext("/client/msg", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Reads to the end of the body before replying. The client's whole message is kept.
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            // The handler runs on the server's thread while the test thread reads the list, so
            // access is synchronized.
            synchronized (requests) {
                requests.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
            // The VELLEDEX reply travels inside the HTTP body. Its contentLength of 2 matches the
            // two bytes of "{}".
            byte[] reply = "VELLEDEX 2 200\r\ncontentType: application/json\r\ncontentLength: 2\r\n\r\n{}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        console.start();

        // Plain HTTP to this console's port, with a 5 s request timeout.
        TestAppConfig.load("  useSSL: false\n  managementConsolePort: " + console.getAddress().getPort()
                + "\n  managementConsoleRequestTimeout: 5000\n");

        prefs = TestAppConfig.settings("fcm-test");
        // The client takes the console's address from these preferences.
        prefs.setString(PreferenceKey.MMC_ADDRESS, "127.0.0.1");
    }

    @After
    public void tearDown() {
        console.stop(0);
        // Resets the config loaded in setUp, so it does not leak into other tests.
        MoboConfigInstance.reset();
    }

    @Test
    public void registeredAgentPostsTokenAndMarksServerReachable() {
        prefs.setString(PreferenceKey.MMC_AGENT_GUID, "agent-7");
        prefs.setString(PreferenceKey.MMC_OWNER_GUID, "owner-7");

        FcmTokenSender.sendFcmToken("token-abc", prefs, new JacksonParser(), new ManagementConsoleClient(),
                LoggerFactory.getLogger("test"));

        // Relies on the post having finished by the time sendFcmToken returns.
        assertEquals(1, requests.size());
        String request = requests.get(0);
        assertTrue(request, request.startsWith("VELLEDEX 2 fcmToken\r\n"));
        assertTrue(request, request.contains("agent-7"));
        assertTrue(request, request.contains("\"fcmToken\":\"token-abc\""));
        assertEquals("token-abc", prefs.getString(PreferenceKey.FCM_TOKEN));
        assertTrue(prefs.getBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE));
    }

    @Test
    public void unregisteredAgentKeepsTokenButSendsNothing() {
        // An empty agent GUID counts as unregistered.
        prefs.setString(PreferenceKey.MMC_AGENT_GUID, "");

        FcmTokenSender.sendFcmToken("token-abc", prefs, new JacksonParser(), new ManagementConsoleClient(),
                LoggerFactory.getLogger("test"));

        assertTrue(requests.isEmpty());
        assertEquals("token-abc", prefs.getString(PreferenceKey.FCM_TOKEN));
    }

    @Test
    public void consoleDownMarksServerUnreachable() {
        // Stopped before the send, so the connection fails. The flag is set true first, so the
        // assertion shows the failure turned it off.
        console.stop(0);
        prefs.setString(PreferenceKey.MMC_AGENT_GUID, "agent-7");
        prefs.setBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE, true);

        assertNotNull(prefs);
        FcmTokenSender.sendFcmToken("token-abc", prefs, new JacksonParser(), new ManagementConsoleClient(),
                LoggerFactory.getLogger("test"));

        assertFalse(prefs.getBoolean(PreferenceKey.LICENSES_SERVER_REACHABLE));
    }
}
