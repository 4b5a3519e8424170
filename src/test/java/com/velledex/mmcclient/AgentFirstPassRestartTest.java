package com.velledex.mmcclient;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.core.PreferenceKey;
import com.velledex.core.ServiceState2;
import com.velledex.host.HostVpn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The service restarts itself before the agent's first pass, and the restarted agent applies the config sync. */
public class AgentFirstPassRestartTest extends ConsoleAgentTestBase {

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
}
