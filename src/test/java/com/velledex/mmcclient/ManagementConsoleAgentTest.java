package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.ShadowMultiDex;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.objectstore.ObjectStoreManager;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.host.HostNetwork;
import com.velledex.host.HostRunner;
import com.velledex.host.HostVpn;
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
import java.util.concurrent.CountDownLatch;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The management-console agent as the app starts it: the service registers the engine manager,
 * whose agent thread registers with the console, runs the config sync the console sends and posts
 * its result back, also when the service restarts itself while the config sync runs or before the
 * agent's first pass.
 */
@RunWith(HostRunner.class)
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
        // a stop asked of an earlier start's agent is not the one a test waits for
        ShadowLog.clear();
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
        startConsole();
        Application app = startLicensedApp();
        Robolectric.buildService(VpnCacheService.class, new Intent(app, VpnCacheService.class)).create()
                .startCommand(0, 1);
        awaitPostedLogs();

        assertTrue("registered with the owner GUID: " + calls, calls.getOrDefault("bootstrapCheckin", "")
                .contains("ownerGuid: local-owner"));
        assertEquals("agent-7", ((InjectionComponent) ((VpnApplication) app).load()).getSettingsStore()
                .getString(PreferenceKey.MMC_AGENT_GUID));
        assertTrue("polled as the registered agent", calls.get("getAgentMessage").contains("agentGuid: agent-7"));
        assertConfigSyncReported();
    }

    @Test
    @Config(shadows = {HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class})
    public void configSyncRunningWhenTheServiceRestartsStillReportsItsResult() throws Exception {
        // the running config sync's YML fetch is answered only once the restart has asked the agent
        // to stop
        CountDownLatch syncRunning = new CountDownLatch(1);
        startConsole();
        console.createContext("/resourceGroupProperty/yamlFile/", exchange -> {
            syncRunning.countDown();
            try {
                for (int i = 0; i < 200 && !stopAsked(); i++) {
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        Application app = startLicensedApp();
        InjectionComponent graph = (InjectionComponent) ((VpnApplication) app).load();
        Preferences settings = graph.getSettingsStore();
        // the tunnel's first start has raised the MTU already, so only the MTU change below
        // restarts the service
        settings.setString(PreferenceKey.VPN_MTU, "8192");
        ServiceManagerDelegate state = graph.getConnectionMonitorService();
        ServiceController<VpnCacheService> service = Robolectric.buildService(VpnCacheService.class,
                new Intent(app, VpnCacheService.class)).create().startCommand(0, 1);
        for (int i = 0; i < 300 && (state.getState() != ServiceState2.STARTED || syncRunning.getCount() > 0); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        assertEquals(ServiceState2.STARTED, state.getState());
        assertEquals("config sync running", 0, syncRunning.getCount());

        // "Restarting: MTU changed": the service stops itself and its engine stops the agent
        settings.setString(PreferenceKey.VPN_MTU, "9000");
        awaitPostedLogs();

        assertTrue("the service restarted itself", shadowOf(service.get()).isStoppedBySelf());
        assertConfigSyncReported();
    }

    @Test
    @Config(shadows = {HostVpn.BuilderShadow.class, HostVpn.ServiceShadow.class})
    public void serviceRestartedBeforeTheAgentsFirstPassAppliesTheConfigSync() throws Exception {
        startConsole();
        Application app = startLicensedApp();
        // the user allows the phone-state permission only once the tunnel ran, so the first
        // service's agent waits for it and the restarted service's agent is the one that polls
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        InjectionComponent graph = (InjectionComponent) ((VpnApplication) app).load();
        graph.getSettingsStore().setString(PreferenceKey.VPN_MTU, "8192");
        ServiceManagerDelegate state = graph.getConnectionMonitorService();
        ServiceController<VpnCacheService> service = Robolectric.buildService(VpnCacheService.class,
                new Intent(app, VpnCacheService.class)).create().startCommand(0, 1);
        for (int i = 0; i < 300 && state.getState() != ServiceState2.STARTED; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        // "Restarting: MTU changed": the service stops itself, closing the store, and starts again
        graph.getSettingsStore().setString(PreferenceKey.VPN_MTU, "9000");
        for (int i = 0; i < 300 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        service.destroy();
        service = Robolectric.buildService(VpnCacheService.class, new Intent(app, VpnCacheService.class)).create()
                .startCommand(0, 1);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        awaitPostedLogs();
        service.destroy();

        assertConfigSyncReported();
    }

    private void startConsole() throws IOException {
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
    private static Application startLicensedApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        HostNetwork.connect(app);
        // the engine runs behind the licence: the test's own Play store holds the subscription
        PlayStore.startLicensed((VpnApplication) app);
        return app;
    }

    private void awaitPostedLogs() throws InterruptedException {
        for (int i = 0; i < 300 && !calls.containsKey("postLogs"); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
    }

    private void assertConfigSyncReported() {
        String posted = calls.get("postLogs");
        assertTrue("config sync result posted: " + posted, posted != null
                && posted.contains("<transactionId>41</transactionId>") && posted.contains("<resultCode>OK</resultCode>"));
    }

    private static boolean stopAsked() {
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
