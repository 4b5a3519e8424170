package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Callback;

/**
 * The proxy controller that keeps its state in the named SharedPreferences ("proxyEnabled", "port",
 * "exclusions", "proxyAlive") and sets or unsets the proxy through the service's commands (113
 * VPN_PAUSE, 114 VPN_RESUME).
 */
public class PreferenceProxyController extends ProxyService {
    private final String prefsName;

    public PreferenceProxyController(final String prefsName) {
        this.prefsName = prefsName;
    }

    private SharedPreferences prefs(final Context context) {
        // Opens the named file on each call; MODE_PRIVATE keeps it to this app.
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    @Override
    public String getStatusFromPrefs(final SharedPreferences prefs) {
        // The probe URL comes from configuration; the prefs argument is not read.
        return MoboConfigInstance.get().getGlobal().getVpn().getProxyTestUrl();
    }

    @Override
    public void sendCommandWithData(final Context context, final int port, final String exclusions, final Callback callback) {
        // apply updates the in-memory values at once, so port and exclusions are set before
        // command 114 is sent.
        prefs(context).edit().putInt("port", port).putString("exclusions", exclusions)
                .putBoolean("proxyEnabled", true).apply();
        ServiceManager.sendCommand(context, 114);
        // The callback always gets true; the command's outcome is not awaited.
        callback.callback(Boolean.TRUE);
    }

    @Override
    public void sendCommand(final Context context, final int port, final Callback callback) {
        // The port argument is not used; only the enabled flag is cleared before command 113.
        prefs(context).edit().putBoolean("proxyEnabled", false).apply();
        ServiceManager.sendCommand(context, 113);
        callback.callback(Boolean.TRUE);
    }

    @Override
    public void checkStatus(final Context context, final Callback callback) {
        // Only marks the proxy disabled locally; no command is sent.
        prefs(context).edit().putBoolean("proxyEnabled", false).apply();
        callback.callback(Boolean.TRUE);
    }

    @Override
    public void proxyParams(final Context context, final int port) {
        // Exclusions are left as last stored.
        prefs(context).edit().putInt("port", port).putBoolean("proxyEnabled", true).apply();
        ServiceManager.sendCommand(context, 114);
    }

    @Override
    public String getStatusText(final Context context) {
        final SharedPreferences prefs = prefs(context);
        // Exclusions read as null until first set.
        return "Proxy enabled=" + prefs.getBoolean("proxyEnabled", false) + " alive="
                + prefs.getBoolean("proxyAlive", false) + " port=" + getProxyPort2(prefs)
                + " exclusions=" + prefs.getString("exclusions", null);
    }
}
