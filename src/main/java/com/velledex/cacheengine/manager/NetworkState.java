/*
 * Query-only contract for network status. Every method takes no arguments and reports on the
 * active network, connection type, Wi-Fi and supplicant state, intent-related flags, blocking,
 * roaming and hotspot.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;

public interface NetworkState {
    boolean hasActiveNetwork();

    boolean isConnected();

    boolean isWifi();

    int getNetworkType();

    String getNetworkTypeName();

    ConnectionType getConnectionType();

    boolean isWifiEnabled();

    boolean isIntentNetworkVpn();

    boolean isIntentNetworkDisconnected();

    boolean hasIntent();

    boolean isSupplicantAssociated();

    boolean isSupplicantCompleted();

    String getSupplicantStateName();

    boolean isSupplicantUninitialized();

    boolean isBlocked();

    boolean isRoaming();

    boolean isWifiApEnabled();
}
