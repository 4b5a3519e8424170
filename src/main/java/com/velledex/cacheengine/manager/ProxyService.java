package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Callback;

import java.util.concurrent.TimeUnit;

/**
 * The proxy controller that ProxyManager's heartbeat drives: it tells where to probe the proxy,
 * sets and unsets the proxy, and keeps the heartbeat interval (screen on / off).
 */
public abstract class ProxyService {
    /** The address the local proxy listens on. */
    public static final String localHost = "127.0.0.1";
    /**
     * Beats every 60 000 ms with the screen on and every 300 000 ms with it off.
     */
    public static final long screenOnInterval = TimeUnit.SECONDS.toMillis(60);
    public static final long screenOffInterval = TimeUnit.MINUTES.toMillis(5);

    /** The heartbeat's sleep between two beats. */
    public volatile long currentInterval = screenOnInterval;
    /** False while the screen is off. */
    public volatile boolean enabled = true;

    /** The proxy port stored by the last PROXY_ENABLE, else the configured one. */
    public static int getProxyPort2(final SharedPreferences prefs) {
        // Falls back to the configured port when no "port" was stored.
        return prefs.getInt("port", MoboConfigInstance.get().getGlobal().getProxyPort());
    }

    /** Asks the service to bring the proxy (the VPN) back up. */
    public static void sendStartCommand(final Context context) {
        // The same command 114 that PreferenceProxyController sends to resume the proxy.
        ServiceManager.sendCommand(context, 114);
    }

    /** The URL that the heartbeat probes; it answers with the POLO header when the proxy is up. */
    public abstract String getStatusFromPrefs(SharedPreferences prefs);

    /** Sets the proxy on the port with the exclusions; the callback gets true on success. */
    public abstract void sendCommandWithData(Context context, int port, String exclusions, Callback callback);

    /** Unsets the proxy on the port; the callback gets true once it is unset. */
    public abstract void sendCommand(Context context, int port, Callback callback);

    /** Marks the proxy disabled; the callback gets true when it is disabled. */
    public abstract void checkStatus(Context context, Callback callback);

    /** Pushes the proxy parameters for the port to a stopped proxy. */
    public abstract void proxyParams(Context context, int port);

    /**
     * A one-line status for display; each controller decides its contents.
     */
    public abstract String getStatusText(Context context);
}
