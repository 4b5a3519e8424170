/*
 * Turns preference-change events into calls to specific abstract hooks. An instance registered on
 * a Guava EventBus receives each posted StoreHandle in onEvent, which maps the handle's name to a
 * PreferenceKey and calls the hook for that key. Subclasses implement the hooks. Names that map to
 * no key, keys without a case and two explicitly listed keys produce no hook call.
 */
package com.velledex.cacheengine.manager;

import com.velledex.core.PreferenceKey;
import com.velledex.core.StoreHandle;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Being abstract, it leaves every hook below, and any AgentHost method it does not define, to
 * subclasses.
 */
public abstract class StorePreferenceListener implements AgentHost {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(StorePreferenceListener.class.getSimpleName());

    public StorePreferenceListener() {
    }

    /**
     * Guava's Subscribe marks this as the handler for StoreHandle events. The bus calls it only
     * for instances registered with it, on whatever thread or executor that bus uses.
     */
    @com.google.common.eventbus.Subscribe
    public void onEvent(StoreHandle storeHandle) {
        LOG.debug("onEvent , StoreEvent object: " + storeHandle.toString());
        // fromKey returns null for a name it does not know. The check below must come first,
        // because switching on a null enum throws NullPointerException.
        PreferenceKey preference = PreferenceKey.fromKey(storeHandle.name);
        if (preference != null) {
            LOG.warn("Preference change detected: " + preference);
            // There is no default branch, so keys not listed here are logged and otherwise
            // ignored. Each case calls its hook synchronously on the delivering thread, and an
            // exception from a hook propagates back to the event bus.
            switch (preference) {
                case SAVE_TO_SDCARD:
                    this.onSaveToSdCardChanged();
                    break;
                case ENABLED:
                    this.onEnabledChanged();
                    break;
                case MMC_ADDRESS:
                    this.onMmcAddressChanged();
                    break;
                case MMC_REQUEST_INTERVAL:
                    this.onMmcRequestIntervalChanged();
                    break;
                case WIFI_PRIVACY:
                    this.onWifiPrivacyChanged();
                    break;
                case LICENSE_ACTIVE:
                    this.onLicenseActiveChanged();
                    break;
                case DEBUG_MODE:
                    this.onDebugModeChanged();
                    break;
                case LOG_LEVEL:
                    this.onLogLevelChanged();
                    break;
                case THROTTLING_MAX_KBPS:
                    this.onThrottlingMaxKbpsChanged();
                    break;
                case OPTIMIZATION_LEVEL:
                    this.onOptimizationLevelChanged();
                    break;
                case DCP_SERVER_REGION:
                    this.onDcpServerRegionChanged();
                    break;
                case PROXY_USE_GLOBALPROXY:
                    this.onProxyUseGlobalProxyChanged();
                    break;
                case CACHE_PERCENT:
                    this.onCachePercentChanged();
                    break;
                case CACHE_CLEAR_FLAG:
                    this.onCacheClearFlagChanged();
                    break;
                case CHROME_DCP_CACHING_ENABLE:
                    this.onChromeDcpCachingChanged();
                    break;
                case STATS_POST_USAGE:
                    this.onStatsPostUsageChanged();
                    break;
                case BLACKLIST_ENABLED:
                    this.onBlacklistEnabledChanged();
                    break;
                case DNS_USE_SAFE_DNS:
                    this.onDnsUseSafeDnsChanged();
                    break;
                case WIFI_RSSI_AUTOSWITCH:
                    this.onWifiRssiAutoSwitchChanged();
                    break;
                case DUPLICATE_RESPONSE:
                    this.onDuplicateResponseChanged();
                    break;
                // The read-phone-state prompt key has no dedicated hook and goes straight to the
                // generic onPreferenceChanged.
                case USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM:
                    this.onPreferenceChanged();
                    break;
                // This hook and onAllowWifiCompressionChanged are the only ones handed the key, so
                // one implementation can serve several keys.
                case PURCHASE_TO_MMC_STATE_KNOWN:
                    this.onPurchaseToMmcStateKnown(preference);
                    break;
                case DISABLED_EXCESSIVE_RESTARTS:
                    this.onDisabledExcessiveRestartsChanged();
                    break;
                // Matched but handled like an unlisted key: no hook runs.
                case MMC_CLIENT_DISABLED:
                    break;
                case ALLOW_WIFI_COMPRESSION:
                    this.onAllowWifiCompressionChanged(preference);
                    break;
                case CLEAR_MAX_KBPS:
                    this.onClearMaxKbpsChanged();
                    break;
                case ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS:
                    this.onBandwidthManagementConfigsChanged();
                    break;
                case DOUBLE_TAP:
                    this.onDoubleTapChanged();
                    break;
                case DOUBLE_TAP_MINRSSI:
                    this.onDoubleTapMinRssiChanged();
                    break;
                case WIFI_LOADBAL_ENABLED:
                    this.onWifiLoadBalEnabledChanged();
                    break;
                case WIFI_LOADBAL_PERCENT:
                    this.onWifiLoadBalPercentChanged();
                    break;
                case WIFI_LOADBAL_WIFITHRESHOLD:
                    this.onWifiLoadBalThresholdChanged();
                    break;
                case FORWARD_ALL_CELLULAR_TRAFFIC:
                    this.onForwardAllCellularTrafficChanged();
                    break;
                case DCP_MAX_SERVER_QUOTA:
                    this.onDcpMaxServerQuotaChanged();
                    break;
                case PROTECT_SECURE_WIFIS:
                    this.onProtectSecureWifisChanged();
                    break;
                // CRASH_DEBUG is likewise matched and skipped.
                case CRASH_DEBUG:
                    break;
                // Calls two hooks in order, the overlay hook first and then the generic
                // onPreferenceChanged, so the generic hook runs after the overlay hook has taken
                // effect.
                case SHOW_BANDWIDTH_OVERLAY:
                    this.onShowBandwidthOverlayChanged();
                    this.onPreferenceChanged();
                    break;
                case WIFI_BONDING_POLICY:
                    this.onWifiBondingPolicyChanged();
                    break;
                case DATA_SAVINGS_LEVEL_UI:
                    this.onDataSavingsLevelUiChanged();
                    break;
                case DEVELOPER_MODE:
                    this.onDeveloperModeChanged();
                    break;
                case BACKGROUND_EXECUTION_LIMITS_DETECTED:
                    this.onBackgroundLimitsDetectedChanged();
                    break;
                case VPN_MTU:
                    this.onVpnMtuChanged();
                    break;
                case DNS_SAFE_DNS_LEVEL:
                    this.onDnsSafeDnsLevelChanged();
                    break;
            }
        }

    }

    /**
     * Generic hook used by two keys: the read-phone-state prompt flag, and the bandwidth overlay,
     * where it runs second.
     */
    protected abstract void onPreferenceChanged();

    protected abstract void onSaveToSdCardChanged();

    protected abstract void onEnabledChanged();

    protected abstract void onMmcAddressChanged();

    protected abstract void onMmcRequestIntervalChanged();

    protected abstract void onWifiPrivacyChanged();

    protected abstract void onLicenseActiveChanged();

    protected abstract void onDebugModeChanged();

    protected abstract void onLogLevelChanged();

    protected abstract void onThrottlingMaxKbpsChanged();

    protected abstract void onOptimizationLevelChanged();

    protected abstract void onDcpServerRegionChanged();

    protected abstract void onProxyUseGlobalProxyChanged();

    protected abstract void onCachePercentChanged();

    protected abstract void onCacheClearFlagChanged();

    protected abstract void onChromeDcpCachingChanged();

    protected abstract void onStatsPostUsageChanged();

    protected abstract void onBlacklistEnabledChanged();

    protected abstract void onDnsUseSafeDnsChanged();

    protected abstract void onWifiRssiAutoSwitchChanged();

    protected abstract void onDuplicateResponseChanged();

    /**
     * Public, unlike most hooks, and given the PreferenceKey that triggered it. Only
     * PURCHASE_TO_MMC_STATE_KNOWN reaches it from onEvent.
     */
    public abstract void onPurchaseToMmcStateKnown(PreferenceKey key);

    protected abstract void onDisabledExcessiveRestartsChanged();

    /**
     * Receives ALLOW_WIFI_COMPRESSION as its key argument when called from onEvent.
     */
    protected abstract void onAllowWifiCompressionChanged(PreferenceKey key);

    /**
     * Several hooks are public, so code outside the class hierarchy can call them directly, not
     * only through onEvent.
     */
    public abstract void onClearMaxKbpsChanged();

    public abstract void onBandwidthManagementConfigsChanged();

    protected abstract void onDoubleTapChanged();

    protected abstract void onDoubleTapMinRssiChanged();

    protected abstract void onWifiLoadBalEnabledChanged();

    protected abstract void onWifiLoadBalThresholdChanged();

    protected abstract void onWifiLoadBalPercentChanged();

    public abstract void onForwardAllCellularTrafficChanged();

    public abstract void onDcpMaxServerQuotaChanged();

    protected abstract void onProtectSecureWifisChanged();

    protected abstract void onShowBandwidthOverlayChanged();

    protected abstract void onWifiBondingPolicyChanged();

    protected abstract void onDataSavingsLevelUiChanged();

    public abstract void onDeveloperModeChanged();

    public abstract void onBackgroundLimitsDetectedChanged();

    protected abstract void onVpnMtuChanged();

    /**
     * Last hook. Handling a new preference means adding a case in onEvent and a hook here, and
     * every concrete subclass must then implement it.
     */
    protected abstract void onDnsSafeDnsLevelChanged();
}
