/*
 * Decides which traffic optimizations apply: caching, compression, maximum compression and the
 * capability tied to VPN_CONDITION. It combines a policy level from Preferences, a roaming flag
 * and the whitelist entries of a GlobalConfig. A broad check passes when the policy enables its
 * level and getNetworkName is not "0", or when any whitelist entry enables that capability. The
 * per-request checks let a configured whitelist overrule the policy. updateWhitelistApps turns app
 * names into UIDs for the app entries, and isWifi consults the server quota.
 */
package com.velledex.whitelist;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.HandleResolver;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.common.config.DataWhitelistAppConfig;
import com.velledex.common.config.DataWhitelistConfig;
import com.velledex.common.config.DataWhitelistDomainConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.http.HttpRequest;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Implementation of {@link com.velledex.core.NetworkCallbacks} that uses a {@link com.velledex.common.config.GlobalConfig}
 * to determine if certain optimizations should occur based on domain/header conditions which may enable or disable an
 * optimization on an individual request-response level.
 */
public class DataWhitelistCapabilities implements NetworkCallbacks {

    /**
     * Condition codes passed to isCapabilityEnabled of the app and domain whitelist entries, one
     * for each capability check.
     */
    private static final int CACHING_CONDITION = 1;

    private static final int COMPRESSION_CONDITION = 2;

    private static final int MAX_COMPRESSION_CONDITION = 4;

    private static final int VPN_CONDITION = 12;

    public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(DataWhitelistCapabilities.class.getSimpleName());
    private final Preferences policy;
    private final HandleResolver uidResolver;
    private final ServerQuotaOperations settings;

    /**
     * May be null, in which case updateWhitelistApps does nothing and the broad checks see no
     * whitelist. onRequest and onResponse need it set.
     */
    public GlobalConfig config;
    /**
     * False until setEnabled is called, and read by getNetworkName.
     */
    private boolean roaming = false;

    @Inject
    public DataWhitelistCapabilities(Preferences policy, HandleResolver uidResolver, ServerQuotaOperations settings) {
        this.policy = policy;
        this.uidResolver = uidResolver;
        this.settings = settings;
    }

    public final void updateWhitelistApps() {
        LOG.warn("Updating data whitelist apps");
        final GlobalConfig globalConfig = this.config;

        if (globalConfig == null || globalConfig.getOptimizeAppsWhitelist() == null)
            return;

        // Rebuilds every app entry's UID set from its app names. A name whose lookup throws
        // WrappedException is skipped silently, and duplicate UIDs collapse in the set. An entry
        // whose names all fail gets an empty set.
        for (DataWhitelistAppConfig whitelistAppConfig : globalConfig.getOptimizeAppsWhitelist()) {
            if (whitelistAppConfig.getApps() != null) {
                final Set<Integer> uidList = new HashSet<>();

                for (String app : whitelistAppConfig.getApps()) {
                    try {
                        uidList.add(uidResolver.resolveId(app));
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Adding app: " + app);
                        }
                    } catch (WrappedException s) {
                    }
                }
                whitelistAppConfig.updateUids(uidList);
            }
        }
    }

    /**
     * Not header condition dependent.
     *
     * @return {@code true} if caching might be attempted.
     */
    @Override
    public final boolean isConnected() {
        // getNetworkName returns "0" when roaming-only is set without roaming, and then only a
        // whitelist entry enabling caching makes this true, whatever the policy level.
        boolean caching = (policy.isBasicOptimization() && !getNetworkName().equals("0")) || isCapabilityWhitelisted(CACHING_CONDITION);
        if (LOG.isDebugEnabled())
            LOG.debug("isCachingCapable=" + caching);
        return caching;
    }

    /**
     * Check request header-condition dependent caching.
     *
     * @return {@code true} if caching might be attempted for this request.
     */
    @Override
    public final boolean onRequest(Integer uid, String url, HttpRequest request) {
        return resolveCapability(CACHING_CONDITION,
                "caching",
                policy.isBasicOptimization(),
                uid,
                url,
                request);
    }

    /**
     * @return {@code true} if response compression is possible.
     */
    @Override
    public final boolean isRoaming() {
        // True when either compression check passes, so the standard-optimization policy alone can
        // make it true.
        return isCompressionCapable() || isMetered();
    }

    private boolean isCompressionCapable() {
        boolean compress = (policy.isMediumOptimization() && !getNetworkName().equals("0")) || isCapabilityWhitelisted(COMPRESSION_CONDITION);
        if (LOG.isDebugEnabled())
            LOG.debug("isCompressionCapable=" + compress);
        return compress;
    }

    /**
     * Check header-condition dependent compression.
     *
     * @return {@code true} if response compression is possible for this
     * {@code request}.
     */
    @Override
    public final boolean onResponse(Integer uid, String url, HttpRequest response) {
        return resolveCapability(COMPRESSION_CONDITION,
                "compression",
                policy.isMediumOptimization(),
                uid,
                url,
                response);
    }

    /**
     * @return {@code true} if max response compression is possible.
     */
    @Override
    public final boolean isMetered() {
        boolean compress = (policy.isStandardOptimization() && !getNetworkName().equals("0")) || isCapabilityWhitelisted(MAX_COMPRESSION_CONDITION);
        if (LOG.isDebugEnabled())
            LOG.debug("isMaxCompressionCapable=" + compress);
        return compress;
    }

    @Override
    public final boolean isVpn() {
        boolean compress = (policy.isHighOptimization() && !getNetworkName().equals("0")) || isCapabilityWhitelisted(VPN_CONDITION);
        if (LOG.isDebugEnabled())
            LOG.debug("isVideoThrottleCapable=" + compress);
        return compress;
    }

    @Override
    public final boolean isWifi() {
        try {
            // The quota is queried only when forwarding all cellular traffic is off, and an
            // SQLException there is logged and yields false.
            return policy.getBoolean(PreferenceKey.FORWARD_ALL_CELLULAR_TRAFFIC) ||
                    settings.getRemaining() > 0;
        } catch (SQLException e) {
            LOG.warn("Error checking server quota", e);
        }
        return false;
    }

    /**
     * Check if a particular capability is whitelisted in any of the data whitelist configurations.
     */
    private boolean isCapabilityWhitelisted(int capability) {
        // One app or domain entry enabling the capability is enough. App entries are checked
        // first, and a null config or null lists count as no match.
        GlobalConfig globalConfig = this.config;

        if (globalConfig != null) {
            if (globalConfig.getOptimizeAppsWhitelist() != null) {
                for (DataWhitelistAppConfig config : globalConfig.getOptimizeAppsWhitelist()) {
                    if (config.isCapabilityEnabled(capability)) {
                        return true;
                    }
                }
            }

            if (globalConfig.getOptimizeDomainsWhitelist() != null) {
                for (DataWhitelistDomainConfig config : globalConfig.getOptimizeDomainsWhitelist()) {
                    if (config.isCapabilityEnabled(capability)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean resolveCapability(int capability, String logTag, boolean defaultTrue, Integer uid, String url, HttpRequest request) {
        GlobalConfig globalConfig = this.config;
        boolean effective = defaultTrue;

        // With a whitelist configured, the entry matching uid, url and request decides and the
        // policy default is ignored: basic optimization on but no matching entry makes onRequest
        // false. Without a whitelist, the policy flag passed by the caller is the answer.
        if (globalConfig.isOptimizeWhitelistConfigured()) {
            final DataWhitelistConfig config = globalConfig.getDataWhitelistConfig(uid, url, request);

            effective = (config != null) ? config.isCapabilityEnabled(capability) : false;

            if (LOG.isDebugEnabled())
                LOG.debug("isCapabilityEffective: capability=" + logTag + " found whitelist, effective=" + effective);
        } else {
            if (LOG.isDebugEnabled())
                LOG.debug("isCapabilityEffective: capability=" + logTag + " using default " + effective);
        }

        return effective;
    }

    @Override
    public final void setEnabled(boolean roaming) {
        // Only stores the flag, which later getNetworkName calls read.
        this.roaming = roaming;
    }

    @Override
    public final String getNetworkName() {
        // When optimization is limited to roaming and the device is not roaming, "0" is returned,
        // which the broad checks treat as no policy level. Each such call logs at error level.
        if (!roaming && policy.getBoolean(PreferenceKey.OPTIMIZATION_ROAMING_ONLY)) {
            LOG.error("getOptimizationLevel() isRoaming: " + roaming + ", isRoamingOnly: " + policy.getBoolean(PreferenceKey.OPTIMIZATION_ROAMING_ONLY));
            return "0";
        }

        if (LOG.isDebugEnabled())
            LOG.debug("getOptimizationLevel() optimizationLevel: " + policy.getString(PreferenceKey.OPTIMIZATION_LEVEL));

        // Otherwise the stored optimization level string is returned as it is.
        return policy.getString(PreferenceKey.OPTIMIZATION_LEVEL);
    }

    @Override
    public final boolean onConnectionChanged(ConnectionTypeInfo connTypeInfo) {
        final ConnectionType connType = connTypeInfo.connectionType;
        // Each capability counts off WiFi, but on WiFi only with its own preference. Example: on
        // WiFi, caching capable with WIFI_CACHING off, compression not capable, and the VPN check
        // passing with THROTTLING_WIFI_VIDEO on gives true.
        return (isConnected() && (connType != ConnectionType.WIFI || policy.getBoolean(PreferenceKey.WIFI_CACHING)))
                || (isRoaming() && (connType != ConnectionType.WIFI || policy.getBoolean(PreferenceKey.ALLOW_WIFI_COMPRESSION)))
                || (isVpn() && (connType != ConnectionType.WIFI || policy.getBoolean(PreferenceKey.THROTTLING_WIFI_VIDEO)));
    }
}
