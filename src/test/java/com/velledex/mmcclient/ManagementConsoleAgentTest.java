package com.velledex.mmcclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.vpn.VpnApplication;
import com.velledex.cacheengine.vpn.VpnCacheService;
import com.velledex.core.PreferenceKey;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The management-console agent as the app starts it: the service registers the engine manager,
 * whose agent thread registers with the console, runs the config sync the console sends and posts
 * its result back.
 */
public class ManagementConsoleAgentTest extends ConsoleAgentTestBase {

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
}
