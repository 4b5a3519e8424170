package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.mmcclient.ConnectionState;
import com.velledex.util.ConnectivityUtils;

import javax.inject.Inject;

/**
 * Detects the device's active connection through Android's connectivity and telephony services.
 */
public class ConnectionDetailsManager extends ConnectionStateManager {
    private final Context appContext;

    @Inject
    public ConnectionDetailsManager(Context context, ConnectionContext connectionContext, Preferences preferences,
            NetworkCallbacks networkCallbacks, ConnectionState connectionState,
            ConnectionSpeedTracker connectionSpeedTracker) {
        super(connectionContext, preferences, networkCallbacks, connectionState, connectionSpeedTracker);
        this.appContext = context;
    }

    /**
     * Detects the first connection and publishes it.
     */
    @Override
    public void start() {
        updateConnection(true);
    }

    /**
     * Publishes the detected connection to the global state and hands its type and Wi-Fi security
     * to the connection context, which the secure Wi-Fi checks read.
     */
    @Override
    protected void notifyConnectionChanged(boolean notify) {
        publishGlobalVars();
        context.setConnectionTypeInfo(connectionType, subType,
                WifiSecurityUtils.getWifiSecurityType(appContext, connectionType, true), appSettings, networkSettings);
    }

    @Override
    protected Boolean isAirplaneMode() {
        return ConnectivityUtils.isAirplaneModeOn(appContext);
    }

    @Override
    protected ConnectionType detectConnection(String[] connectionSubType, boolean[] isConnected) {
        final ConnectionType type = ConnectivityUtils.getActiveConnectionType(appContext);
        if (type != ConnectionType.NONE) {
            connectionSubType[0] = ConnectivityUtils.getConnectionDetails(appContext,
                    type == ConnectionType.ROAMING ? ConnectionType.CELLULAR : type);
            isConnected[0] = ConnectivityUtils.isTypeConnected(appContext,
                    type == ConnectionType.ROAMING ? ConnectionType.CELLULAR : type);
        }
        return type;
    }
}
