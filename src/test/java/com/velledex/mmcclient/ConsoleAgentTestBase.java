package com.velledex.mmcclient;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.host.HostNetwork;
import com.velledex.host.HostRunner;
import com.velledex.host.PlayStore;
import com.velledex.q.paths.AppDirectory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The console and the phone that the management-console agent's tests start the app with. One test
 * a class, so that each start is the first in its JVM (a new process, as on a phone): after an
 * earlier start in the same JVM, a later start's agent was seen to take the earlier agent's GUID
 * as its own registration and never to call the console.
 */
@RunWith(HostRunner.class)
@Config(shadows = ShadowMultiDex.class)
abstract class ConsoleAgentTestBase {

    static final String CONFIG_SYNC = "{\"agentTaskList\":[{\"transactionId\":41,\"agentPluginSettingList\":"
            + "[{\"taskType\":\"configSync\",\"propertyMap\":{\"CT_JSON\":"
            + "\"{\\\"configTemplate\\\":{\\\"cacheMode\\\":\\\"MAXIMUM\\\"}}\"}}]}]}";

    final Map<String, String> calls = new ConcurrentHashMap<>();
    HttpServer console;

    @Before
    public void setUp() {
        File files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Mobolize");
        files.mkdirs();
        AppDirectory.USER_DIR.setDir(files.getPath() + File.separator);
    }

    @After
    public void tearDown() throws Exception {
        console.stop(0);
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    void startConsole() throws IOException {
        console = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        console.createContext("/client/rpc", exchange -> {
            byte[] request = exchange.getRequestBody().readAllBytes();
            String text = new String(request, StandardCharsets.ISO_8859_1);
            int end = text.indexOf("\r\n\r\n") + 4;
            String method = text.substring(0, text.indexOf("\r\n")).split(" ")[2];
            String answer;
            if (method.equals("bootstrapCheckin")) {
                answer = "SERVERA 1 200\r\nagentGuid: agent-7\r\nagentOid: 7\r\nupdated: true\r\n\r\n";
            } else if (method.equals("getAgentMessage")) {
                answer = "SERVERA 1 200\r\ncontentType: application/json\r\ncontentLength: " + CONFIG_SYNC.length()
                        + "\r\n\r\n" + CONFIG_SYNC;
            } else {
                answer = "SERVERA 1 200\r\nupdated: true\r\n\r\n";
            }
            calls.put(method, method.equals("postLogs") ? gunzip(request, end) : text.substring(0, end));
            byte[] bytes = answer.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        console.start();
        MoboConfigInstance.get().getGlobal().setManagementConsolePort(console.getAddress().getPort());
    }

    /** What the phone gives (the phone-state permission granted, a connected network) and the licence. */
    static Application startLicensedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HostNetwork.connect(app);
        // the engine runs behind the licence: the test's own Play store holds the subscription
        PlayStore.startLicensed((VpnApplication) app);
        return app;
    }

    void awaitPostedLogs() throws InterruptedException {
        for (int i = 0; i < 300 && !calls.containsKey("postLogs"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    void assertConfigSyncReported() {
        String posted = calls.get("postLogs");
        assertTrue("config sync result posted: " + posted, posted != null
                && posted.contains("<transactionId>41</transactionId>") && posted.contains("<resultCode>OK</resultCode>"));
    }

    static boolean stopAsked() {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg != null && item.msg.startsWith("Stop ManagementConsoleManager thread requested")) {
                return true;
            }
        }
        return false;
    }

    private static String gunzip(byte[] request, int offset) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(
                new ByteArrayInputStream(request, offset, request.length - offset))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
