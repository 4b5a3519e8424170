/*
 * Builds the data-compression proxy forwarding config for the current connection. It reads the
 * global config and the connection's type and security, along with roaming, metered and wifi state
 * from the network callbacks, the user's preference values and the enabled license features. All
 * of these are passed to GlobalConfig.calculateConfig, whose result is returned.
 */
package com.velledex.cache2;

import com.velledex.common.config.DataCompressionProxyForwardingAlternateConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiPrivacyOnlyProxyForwardingConfig;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Feature;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.Region;

import java.util.Set;

public final class ForwardingConfigFactory {

    public static DataCompressionProxyForwardingConfig createConfig(
            ConnectionContext connectionContext, Preferences preferences,
            NetworkCallbacks networkCallbacks, boolean isSslTunnelAllowed) {

        // Fetch current connection info.
        final ConnectionTypeInfo connectionTypeInfo = connectionContext.getCurrentConnectionInfo();

        // Configuration is read from the process-wide config instance on each call.
        final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

        // The forwarding, alternate and wifi-privacy configs are each built fresh from the global
        // settings on each call.
        final DataCompressionProxyForwardingConfig dcpForwarding = new DataCompressionProxyForwardingConfig(
                globalConfig.getDcpForwarding());

        final DataCompressionProxyForwardingAlternateConfig dcpAlternate = new DataCompressionProxyForwardingAlternateConfig(
                globalConfig.getDcpForwardingAlternate());

        final WifiPrivacyOnlyProxyForwardingConfig wifiPrivacy = new WifiPrivacyOnlyProxyForwardingConfig(
                globalConfig.getWifiPrivacyForwardingConfig());

        // SECUREWIFI is added to whatever set the license lookup returns, so the decision always
        // sees it as enabled.
        Set<Feature> features = LicenseFeatures.getEnabledFeatures(preferences);
        // The secure wifi feature is always enabled here
        features.add(Feature.SECUREWIFI);
        // Region comes from the stored server-region code. The wifi list, compression and
        // protection flags are read from preferences at call time.
        DataCompressionProxyForwardingConfig dcpForwardingConfig = globalConfig
                .calculateConfig(
                        connectionTypeInfo.connectionType,
                        isSslTunnelAllowed,
                        connectionTypeInfo.securityType,
                        networkCallbacks.isRoaming(),
                        networkCallbacks.isMetered(),
                        true,
                        Region.fromCode(preferences.getString(PreferenceKey.DCP_SERVER_REGION)),
                        preferences.getBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION),
                        dcpForwarding,
                        dcpAlternate,
                        wifiPrivacy,
                        preferences.getString(PreferenceKey.WIFI_NETWORKS_TO_SECURE),
                        networkCallbacks.isWifi(),
                        preferences.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS),
                        preferences.getBoolean(PreferenceKey.PLACE_SHIFTING),
                        preferences,
                        features);

        return dcpForwardingConfig;
    }

}
