/*
 * Controls a proxy without calling it directly. Every operation becomes a command intent broadcast
 * to the app's own package, and the receiver acts on it. start sends command 504 with the
 * configured port, the Wi-Fi exclusions and optional task names, but only when the inherited
 * isActive reports false. setAddress sends 116 with an address, and stop always sends 2. Settings,
 * connection context and other shared dependencies go to PauseController, which owns the logic
 * that decides when these methods are called.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache2.ConnectionContext;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.ProxyTestState;
import com.velledex.cache4.AgentSettings;
import com.velledex.mmcclient.ManagementConsoleManager;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ProxyServiceController extends PauseController {
      private final Context context;
    private final ProxyTestState proxyServer;

    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ProxyServiceController.class.getSimpleName());

    @Inject
    public ProxyServiceController(Context context, ConnectionContext wifiInfo, Preferences settings, DataCompressionProxyManager dataCompressionProxyManager, NetworkCallbacks state, ProxyTestState proxyServer, AgentSettings agentStats, NetworkSettingsManager cache) {
        super(settings, dataCompressionProxyManager, wifiInfo, state, agentStats, cache);
        this.context = context;
        this.proxyServer = proxyServer;
    }


    @Override
    public final void start() {
        // Returns early when already active, so repeated start calls send no duplicate command.
        // stop has no such guard.
        if(isActive())
        {
            return;
        }
        GlobalConfig config = MoboConfigInstance.get().getGlobal();
        // The check skips building the message string when trace logging is off.
        if(LOG.isTraceEnabled())
        {
            LOG.trace("enableProxy: port=" + config.getProxyPort());
        }

        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 504).putExtra("int", config.getProxyPort()).putExtra("string", config.getWifiExclusions());
        String[] taskNames = ManagementConsoleManager.getTaskNames();
        // When task names exist, they are read as exactly three entries, so the array must hold at
        // least three. When it is null, the pb1 to pb3 extras are simply left out.
        if (taskNames != null) {
            intent.putExtra("pb1", taskNames[0]).putExtra("pb2", taskNames[1]).putExtra("pb3", taskNames[2]);
        }
        sendCommand(intent);

    }

    @Override
    public final void setAddress(String address) {
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 116).putExtra("string", address);
        sendCommand(intent);
    }

    @Override
    public final void stop() {
        LOG.trace("disableProxy");
        // Sent every time, whatever the current state.
        sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 2));
    }
    private void sendCommand(Intent intent) {
        BroadcastHelper.broadcastToPackage(this.context, intent);
    }
}
