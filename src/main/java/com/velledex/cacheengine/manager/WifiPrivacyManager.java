/*
 * Singleton that tracks whether Wi-Fi privacy forwarding applies to the current connection and
 * announces changes by broadcasting ACTION_COMMAND intents with integer command codes.
 * onStateChanged stores a network state that gates both the connection and quota callbacks;
 * onConnectionChanged decides forwarding from the DCP config and broadcasts only when the decision
 * flips, and onQuotaReached switches privacy off and latches maxQuotaReached until resetState. The
 * state changes in resetState, onConnectionChanged, onQuotaReached and onStateChanged happen under
 * the inherited lock. phoneNumberSource must be set before either connection or quota callback
 * runs, since both dereference it.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.RequestUtils;
import com.velledex.cache4.AgentSettings;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Encryption;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.AbstractDcpNotificationState;
import com.velledex.proxyserver.ProxyTestState;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public final class WifiPrivacyManager extends AbstractDcpNotificationState implements CommandCallback {
    private final Context context;
    @Inject
    protected AgentSettings phoneNumberSource;
    /**
     * Holds the last forwarding decision that was broadcast, so a command goes out only when the
     * decision flips.
     */
    private boolean wifiPrivacyEnabled = false;
    /**
     * Set by onQuotaReached and cleared only by resetState; while set, connection changes are
     * ignored and isStopped returns true.
     */
    private boolean maxQuotaReached = false;
    /**
     * Starts at 1, which isNetworkConnected treats as not connected, so nothing happens until
     * onStateChanged reports 3 or 4.
     */
    private int networkState = 1;

    @Inject
    public WifiPrivacyManager(Context context, ProxyTestState proxyTestState, Preferences preferences, ConnectionContext connectionContext, DataCompressionProxyManager dataCompressionProxyManager, NetworkCallbacks networkCallbacks) {
        super(proxyTestState, preferences, connectionContext, dataCompressionProxyManager, networkCallbacks);
        this.context = context;
    }

    /**
     * Broadcasts command 301, the code sent whenever privacy turns off, from both
     * onConnectionChanged and onQuotaReached.
     */
    private void isStarted() {
        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");
        intent.putExtra("command", 301);
        sendBroadcast(intent);
    }

    @Override
    public final void setAccessible(boolean isEnabled) {
        if (isEnabled) {
            Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");
            intent.putExtra("command", 400);
            sendBroadcast(intent);
        } else if (MoboConfigInstance.get().getGlobal().isSendDcpDisableBroadcast()) {
            Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");
            intent.putExtra("command", 401);
            sendBroadcast(intent);
        }
    }

    @Override
    public final void resetState() {
        // Clears the quota latch too, which is the only way to resume connection handling after
        // onQuotaReached.
        synchronized (this.lock) {
            this.wifiPrivacyEnabled = false;
            this.maxQuotaReached = false;
            this.accessible = null;
            this.protectionEnabled = false;
        }
    }

    @Override
    public final void setPendingLength(long waitTimeInMillis) {
        // The timestamp is recorded only while protection is enabled; otherwise the value is
        // dropped.
        if (this.protectionEnabled) {
            this.lastSecureConnectionTime = waitTimeInMillis;
        }
    }

    @Override
    public final void onConnectionChanged(ConnectionTypeInfo connection) {
        if (isNetworkConnected() && !this.maxQuotaReached) {
            boolean z;
            DataCompressionProxyForwardingConfig config = this.dcpManager.getDcpConfig(connection, this.settings, this.configStore);
            // RequestUtils.shouldForward decides from the per-connection DCP config, the agent
            // settings and host, whether the link is secure, and the per-SSID temporary-disable
            // preference; the decision is computed outside the lock and compared under it.
            if (RequestUtils.shouldForward(config, this.phoneNumberSource, this.phoneNumberSource.getHost(), connection.isSecure(), this.settings.getBoolean(PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID))) {
                z = true;
            } else {
                z = false;
            }
            synchronized (this.lock) {
                // A broadcast goes out only on a transition: two consecutive connections that both
                // forward produce one 300 broadcast, not two.
                if (z != this.wifiPrivacyEnabled) {
                    this.wifiPrivacyEnabled = z;
                    if (z) {
                        LOG.warn("Wifi privacy enabled, connection=" + connection);
                        Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND");
                        intent.putExtra("command", 300);
                        // Open networks report Encryption.OPEN as the security string instead of
                        // the connection's securityType.
                        String security = connection.isSecure() ? connection.securityType : Encryption.OPEN.toString();
                        intent.putExtra("string", security);
                        sendBroadcast(intent);
                    } else {
                        LOG.warn("Wifi privacy disabled, connection=" + connection + " config=" + config);
                        isStarted();
                    }
                }
                // The cached accessibility answer is cleared on every handled connection change,
                // even when the forwarding decision stays the same.
                this.accessible = null;
                WifiManager wifiManager = (WifiManager) this.context.getApplicationContext().getSystemService("wifi");
                // Drop the secure-SSID protection once Wi-Fi moved to a different network
                if (wifiManager.isWifiEnabled() && !this.mostRecentSsid.equals(this.lastSecureSsid)) {
                    this.protectionEnabled = false;
                    this.lastSecureSsid = "";
                }
            }
        }
    }

    @Override
    public final void onCommand(Context context, int command, int intArg, String stringArg) {
    }

    @Override
    public final void onQuotaReached() {
        // Does nothing once the quota latch is set or while not connected; the accessibility
        // change is reported before the lock is taken.
        if (isNetworkConnected() && !this.maxQuotaReached) {
            onDcpAccessibilityChange(false, this.phoneNumberSource.getFilters());
            LOG.warn("Max quota reached!");
            synchronized (this.lock) {
                if (this.wifiPrivacyEnabled) {
                    isStarted();
                    this.wifiPrivacyEnabled = false;
                }
                this.maxQuotaReached = true;
                this.accessible = null;
            }
        }
    }

    @Override
    public final boolean isStopped() {
        // Stopped when the base class says so or once the quota latch is set.
        return super.isStopped() || this.maxQuotaReached;
    }

    @Override
    public final Boolean getCachedState() {
        return this.accessible;
    }

    @Override
    public final void clearCachedState() {
        this.accessible = null;
    }

    @Override
    public final boolean isPrivacyEnabled() {
        return this.wifiPrivacyEnabled;
    }

    @Override
    public final void onStateChanged(Context paramContext, int paramInt) {
        synchronized (this.lock) {
            this.networkState = paramInt;
        }
    }

    /**
     * Returns true only for state 3 or 4: state 4 sets bool and therefore z, while the initial 1
     * or any other value leaves z false.
     */
    private boolean isNetworkConnected() {
        boolean bool;
        boolean z = false;
        synchronized (this.lock) {
            if (this.networkState == 4 || this.networkState == 3) {
                bool = true;
            } else {
                bool = false;
            }
            if (bool || this.networkState == 3) {
                z = true;
            }
        }
        return z;
    }

    /**
     * Every command goes through BroadcastHelper.broadcastToPackage using the context passed to
     * the constructor.
     */
    private void sendBroadcast(Intent intent) {
        BroadcastHelper.broadcastToPackage(this.context, intent);
    }
}
