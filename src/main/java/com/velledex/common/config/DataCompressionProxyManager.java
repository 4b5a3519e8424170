package com.velledex.common.config;

import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Region;
import com.velledex.q.error.WrappedException;

/**
 * Manages and returns the dcp config
 */
public class DataCompressionProxyManager {
    private DataCompressionProxyForwardingConfig dcpConfig;
    private final Object dcpConfigLock = new Object();
    
    /**
     * Construct and return the dcp config for this connection
     * 
     * @param cti the connection type info
     */
    private DataCompressionProxyForwardingConfig makeDcpConfig(ConnectionTypeInfo cti, Preferences prefs, NetworkCallbacks networkCallbacks) {
       // Every input that can change forwarding behaviour comes from the connection, the network
       // callbacks or preferences; the global config decides the result.
       return MoboConfigInstance.get().getGlobal().getDataCompressionProxyForwardingConfig(
                    cti.connectionType,
                    cti.isSecure(),
                    cti.securityType,
                    networkCallbacks.isRoaming(),
                    networkCallbacks.isMetered(),
                    prefs.getBoolean(PreferenceKey.WIFI_PRIVACY),
                    Region.fromCode(prefs.getString(PreferenceKey.DCP_SERVER_REGION)),
                    prefs.getBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION),
                    prefs.getString(PreferenceKey.WIFI_NETWORKS_TO_SECURE),
                    networkCallbacks.isWifi(),
                    prefs.getBoolean(PreferenceKey.PROTECT_SECURE_WIFIS),
                    prefs.getBoolean(PreferenceKey.PLACE_SHIFTING),
                    prefs,
                    LicenseFeatures.getEnabledFeatures(prefs)
                );
    }
    
    /**
     * Return whatever dcp config has been created, throws if none has been created
     * 
     * @throws WrappedException if no config has been created
     */
    public DataCompressionProxyForwardingConfig getDcpConfig() throws WrappedException {
        // Does not build a config; callers must first use one of the overloads that take
        // connection info.
        if (this.dcpConfig == null)
            throw new WrappedException("no DCP config");
        return this.dcpConfig;
    }
    
    public DataCompressionProxyForwardingConfig getDcpConfig(boolean forceRebuild,  
            ConnectionTypeInfo cti,
            Preferences prefs,
            NetworkCallbacks networkCallbacks) {
        // The lock makes a check-and-build atomic, so two threads never build at once and the
        // first build is not lost to a race.
        synchronized(this.dcpConfigLock) {
            // Without forceRebuild the cached config is returned even if the connection or
            // preferences have since changed.
            if (this.dcpConfig == null || forceRebuild) {
                this.dcpConfig = this.makeDcpConfig(cti, prefs, networkCallbacks);
            }
            return this.dcpConfig;
        }   
    }
    
    
    /**
     * For dcp requests.  Will only build the config if it has never been built.
     */
    public DataCompressionProxyForwardingConfig getDcpConfig(ConnectionTypeInfo cti, Preferences prefs, NetworkCallbacks networkCallbacks) {
        // Builds only on first use; later calls ignore the given connection info.
        return this.getDcpConfig(false, cti, prefs, networkCallbacks);
    }
    
    /**
     * Forcibly update the dcpconfig
     */
    public DataCompressionProxyForwardingConfig updateDcpConfig(ConnectionTypeInfo cti, Preferences prefs, NetworkCallbacks networkCallbacks) {
        // Always rebuilds, so call this when the connection type or relevant preferences change.
        return this.getDcpConfig(true, cti, prefs, networkCallbacks);
    }
}
