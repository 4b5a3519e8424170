package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.host.HostVpn;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The service restarts itself while the agent's config sync runs, and the sync's result is still posted. */
public class ConfigSyncRestartTest extends ConsoleAgentTestBase {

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
}
