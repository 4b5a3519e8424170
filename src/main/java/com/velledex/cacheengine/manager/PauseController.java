/*
 * Decides on each isActive call whether to pause or resume for the current connection. It returns
 * true after logging PAUSE or "Service disabled", and false after logging a RESUME. Every call
 * reads live state again from the injected preferences, proxy manager, connection context and
 * network callbacks; nothing is cached. isWifiPrivacyEnabled fetches the proxy forwarding config
 * again and asks RequestUtils.shouldForward whether traffic would be forwarded. isActive is final,
 * so subclasses supply the rest of TrafficStateListener but cannot change this decision.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.RequestUtils;
import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.Region;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Decides whether the service should be paused for the current connection.
 */
public abstract class PauseController implements TrafficStateListener {    
    protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(PauseController.class.getSimpleName());
    protected final Preferences prefs;
    protected final DataCompressionProxyManager dcpManager;
    protected final ConnectionContext connectionContext;
    protected final NetworkCallbacks networkCallbacks;
    protected final AgentSettings agentSettings;
    protected final NetworkSettingsManager networkSettingsManager;

    public PauseController(Preferences prefs, DataCompressionProxyManager dcpManager,
            ConnectionContext connectionContext, NetworkCallbacks networkCallbacks,
            AgentSettings agentSettings, NetworkSettingsManager networkSettingsManager) {
        this.prefs = prefs;
        this.dcpManager = dcpManager;
        this.connectionContext = connectionContext;
        this.networkCallbacks = networkCallbacks;
        this.agentSettings = agentSettings;
        this.networkSettingsManager = networkSettingsManager;
    }

    /**
     * @see TrafficStateListener#isActive()
     */
    @Override
    public final boolean isActive() {
    	// The network name from the callbacks must be a decimal integer, or parseInt throws
    	// NumberFormatException and isActive throws instead of deciding. Only the value 0 can
    	// enter the first branch.
    	int wifiNumber = Integer.parseInt(networkCallbacks.getNetworkName());
        // The first branch needs all three: network number 0, the proxy region preference
        // resolving to AUTO, and forwarding on per isWifiPrivacyEnabled. Any other combination
        // goes to the resume checks in the else branch.
        if (wifiNumber == 0 &&                 
                Region.fromCode(prefs.getString(PreferenceKey.DCP_SERVER_REGION)) == Region.AUTO &&
                isWifiPrivacyEnabled()) {

            // The config is looked up again here, separately from the lookup inside
            // isWifiPrivacyEnabled, so the forwarding flag checked below comes from this call.
            DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(
                    connectionContext.getCurrentConnectionInfo(), prefs, networkCallbacks);

            if (!dcpConfig.isEnableForwarding()) {
                // && binds tighter than ||, so this reads as three alternatives: wifi restricted
                // and on wifi, cellular restricted and on cellular, or roaming whatever the config
                // says. Any match resumes even though forwarding is disabled.
                if (MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isWifi() &&
                        connectionContext.getCurrentConnectionInfo().connectionType.equals(ConnectionType.WIFI) ||
                   MoboConfigInstance.get().getGlobal().getRestrictNetworkConfig().isCellular() &&
                        connectionContext.getCurrentConnectionInfo().connectionType.equals(ConnectionType.CELLULAR) ||
                   connectionContext.getCurrentConnectionInfo().connectionType.equals(ConnectionType.ROAMING)) {
                   LOG.warn("setPausingState: resuming for RestrictNetworkingConfig conntype={}",
                           connectionContext.getCurrentConnectionInfo().connectionType);
                return false;
                }
                // With no restriction match, control leaves this block and reaches return true,
                // the paused outcome. The value logged as cellularForwarding is
                // networkCallbacks.isWifi().
                LOG.warn("setPausingState: PAUSE, connectionType={} dcpConfig={} cellularForwarding={}", 
                        connectionContext.getCurrentConnectionInfo().toString(), 
                        dcpConfig.toString(),
                        networkCallbacks.isWifi());
            } else {
                LOG.warn("setPausingState: RESUME, isEnableForwarding={} isUseSSL={}, isCellularForwardingEnabled={}", 
                        dcpConfig.isEnableForwarding(), 
                        dcpConfig.isUseSSL(),
                        networkCallbacks.isWifi());
                // Forwarding enabled in the config always resumes in this branch.
                return false;
            }

        } else {
            // Any one condition resumes: collection mode, protection on, wifi with load balancing
            // or double tap licensed, onConnectionChanged returning true, forwarding on, or a
            // non-AUTO region with place shifting. Because || short-circuits, onConnectionChanged
            // runs only when the three earlier conditions are all false.
            if (MoboConfigInstance.get().getGlobal().isCollectionMode() ||
                    networkSettingsManager.isProtectionEnabled() ||
                    (connectionContext.getCurrentConnectionInfo().connectionType == ConnectionType.WIFI &&
                    (LicenseFeatures.isWifiLoadBalancingEnabled(prefs) || LicenseFeatures.isDoubleTapEnabled(prefs))) ||
                    networkCallbacks.onConnectionChanged(connectionContext.getCurrentConnectionInfo()) ||
                    isWifiPrivacyEnabled() ||                    
                    (Region.fromCode(prefs.getString(PreferenceKey.DCP_SERVER_REGION)) != Region.AUTO &&
                    prefs.getBoolean(PreferenceKey.PLACE_SHIFTING))) { 
                LOG.warn("setPausingState: RESUME, SAFE_WEB_ENABLED="+
                        networkSettingsManager.isProtectionEnabled()+" wifiPrivacy="+isWifiPrivacyEnabled()+" region="+
                        Region.fromCode(prefs.getString(PreferenceKey.DCP_SERVER_REGION))+" collectionMode="+
                        MoboConfigInstance.get().getGlobal().isCollectionMode());
                return false;
            }                    
            // No resume condition held, so the method falls through to return true.
            LOG.warn("Service disabled");
        }
        return true;
    }

    /**
     * Whether traffic of the current connection is forwarded through the proxy.
     */
    private boolean isWifiPrivacyEnabled() {
        // The result combines the proxy config, the agent settings, the agent's host, whether the
        // current connection is secure, and the temporary-disable preference. The debug block
        // below recomputes hasFlag only to report it and does not change result.
        final DataCompressionProxyForwardingConfig dcpConfig = dcpManager.getDcpConfig(
                connectionContext.getCurrentConnectionInfo(), prefs, networkCallbacks);
        final boolean result = RequestUtils.shouldForward(dcpConfig, agentSettings,
                agentSettings.getHost(), connectionContext.getCurrentConnectionInfo().isSecure(),
                prefs.getBoolean(PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID));
        if (LOG.isDebugEnabled()) {
            LOG.debug("isUseSSL? {}, enableForwarding? {}, isAutoSecure? {}, swfTemporarilyDisabled? {}, isWifiPrivacyOn: {}",
                    dcpConfig.isUseSSL(), dcpConfig.isEnableForwarding(),
                    agentSettings.hasFlag(agentSettings.getHost(), connectionContext.getCurrentConnectionInfo().isSecure()),
                    prefs.getBoolean(PreferenceKey.SWF_TEMPORARILY_DISABLED_FOR_SSID),
                    result);
        }
        return result;
    }
}
