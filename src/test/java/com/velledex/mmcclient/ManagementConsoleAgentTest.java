package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.core.PreferenceKey;
import com.velledex.host.HostNetwork;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The management-console agent as the app starts it: the service registers the engine manager,
 * whose agent thread registers with the console, runs the config sync the console sends and posts
 * its result back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMultiDex.class)
public class ManagementConsoleAgentTest {

    private static final String CONFIG_SYNC = "{\"agentTaskList\":[{\"transactionId\":41,\"agentPluginSettingList\":"
            + "[{\"taskType\":\"configSync\",\"propertyMap\":{\"CT_JSON\":"
            + "\"{\\\"configTemplate\\\":{\\\"cacheMode\\\":\\\"MAXIMUM\\\"}}\"}}]}]}";

    private final Map<String, String> calls = new ConcurrentHashMap<>();
    private HttpServer console;

    @Before
    public void setUp() {
        // the agent, the object store and the app's directories are one per process: a start
        // earlier in this test JVM leaves them running, with that app's files
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof ManagementConsoleManager) {
                ((ManagementConsoleManager) thread).stopManager();
            }
        }
        new ObjectStoreManager().deinitialize();
        File files = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Mobolize");
        files.mkdirs();
        AppDirectory.USER_DIR.setDir(files.getPath() + File.separator);
    }

    @After
    public void tearDown() throws Exception {
        console.stop(0);
        PlayStore.forget((VpnApplication) RuntimeEnvironment.getApplication());
    }

    @Test
    public void agentRegistersAndReportsTheConfigSync() throws Exception {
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

        // what the phone gives: the phone-state permission granted and a connected network
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HostNetwork.connect(app);

        // the engine runs behind the licence: the test's own Play store holds the subscription
        PlayStore.startLicensed((VpnApplication) app);
        Robolectric.buildService(VpnCacheService.class, new Intent(app, VpnCacheService.class)).create()
                .startCommand(0, 1);
        for (int i = 0; i < 300 && !calls.containsKey("postLogs"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }

        assertTrue("registered with the owner GUID: " + calls, calls.getOrDefault("bootstrapCheckin", "")
                .contains("ownerGuid: local-owner"));
        assertEquals("agent-7", ((InjectionComponent) ((VpnApplication) app).load()).getSettingsStore()
                .getString(PreferenceKey.MMC_AGENT_GUID));
        assertTrue("polled as the registered agent", calls.get("getAgentMessage").contains("agentGuid: agent-7"));
        String posted = calls.get("postLogs");
        assertTrue("config sync result posted: " + posted, posted.contains("<transactionId>41</transactionId>")
                && posted.contains("<resultCode>OK</resultCode>"));
    }

    private static String gunzip(byte[] request, int offset) throws IOException {
        try (GZIPInputStream in = new GZIPInputStream(
                new ByteArrayInputStream(request, offset, request.length - offset))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
