/*
 * Reads and writes the user's feature settings in a Preferences store: data savings and
 * optimization level, WiFi privacy and load balancing, and blacklist or safe DNS protection. It
 * combines them with the global config from MoboConfigInstance. The is* getters work out which
 * features are on. getStatusText turns those flags, the service state and the connection type into
 * a localized status line. createDisplayInfo builds subscribe or unsubscribe dialog text from
 * billing config, falling back to the license's own fields. validateBondingPolicy and the hide*
 * methods bring stored settings back in line with the current config by writing preferences only.
 */
package com.velledex.cacheengine;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.LocalizedTextConfig.CustomizableStrings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.PreferenceKey;
import com.velledex.core.PreferenceStore;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.core.SettingDefaults;
import com.velledex.core.Transformer;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cache4.ReportCallback;
import com.velledex.ProductLicense;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class NetworkSettingsManager {

    static final Logger statusMonitor = LoggerFactory2.INSTANCE.getLogger(NetworkSettingsManager.class.getSimpleName());
    /**
     * Dependencies
     */
    public final Preferences settingsStore;
    final ReportCallback statusProvider;
    final PreferenceStore featureFlags;
    final SettingDefaults serviceRegistry;
    public GlobalConfig globalConfig;

    public NetworkSettingsManager(
            Preferences preferences, ReportCallback statusProvider, PreferenceStore featureFlags, SettingDefaults serviceRegistry)
    {
        this.settingsStore = preferences;
        this.statusProvider = statusProvider;
        this.featureFlags = featureFlags;
        this.serviceRegistry = serviceRegistry;
    }

    /**
     * Returns the same key that setDataSavingsLevel and getDataSavingsLevel use.
     */
    public static PreferenceKey dataSavingsLevelKey() {
        return PreferenceKey.DATA_SAVINGS_LEVEL_UI;
    }

    /**
     * Stores the data savings level chosen in the UI.
     */
    public final void setDataSavingsLevel(final String level)
    {
        settingsStore.setString(PreferenceKey.DATA_SAVINGS_LEVEL_UI, level);
    }

    /**
     * Returns the data savings level chosen in the UI.
     */
    public final String getDataSavingsLevel()
    {
        return settingsStore.getString(PreferenceKey.DATA_SAVINGS_LEVEL_UI);
    }

    /**
     * Holds the level actually in effect: "0" means optimization is off and any other value means
     * on (see isOptimizationEnabled).
     */
    public final String getOptimizationLevel() {
        return settingsStore.getString(PreferenceKey.OPTIMIZATION_LEVEL);
    }

    /**
     * Enables optimization at the chosen data savings level, or disables it ("0").
     */
    public final void setOptimizationEnabled(boolean isOptimizationEnabled) {
        if (isOptimizationEnabled)
        {
            // Enabling copies the UI level as it is now, so changing the UI level alone does not
            // change the active level until this runs with true; if the UI level is "0",
            // isOptimizationEnabled stays false even after enabling.
            settingsStore.setString(PreferenceKey.OPTIMIZATION_LEVEL, getDataSavingsLevel());
        }
        else
        {
            // Disabling leaves DATA_SAVINGS_LEVEL_UI untouched, so a later enable restores the
            // earlier level, e.g. UI level "2", disable gives "0", enable gives "2" again.
            settingsStore.setString(PreferenceKey.OPTIMIZATION_LEVEL, "0");
        }
    }

    public void applyWifiFeatures(boolean isWifiEnabled, Transformer<Boolean, Boolean> wifiConfigTransformer) {
        if (wifiConfigTransformer != null) {
            // A non-null transformer can replace the requested value; with null the argument is
            // stored as given.
            isWifiEnabled = wifiConfigTransformer.func(isWifiEnabled);
        }
        // Both keys always get the same value, so load balancing and DOUBLE_TAP are switched on
        // and off together.
        this.settingsStore.setBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED, isWifiEnabled);
        this.settingsStore.setBoolean(PreferenceKey.DOUBLE_TAP, isWifiEnabled);
    }

    public final boolean isWifiPrivacyEnabled() {
        return settingsStore.getBoolean(PreferenceKey.WIFI_PRIVACY);
    }

    public final boolean isOptimizationEnabled() {
        // The stored string is compared exactly: only "0" means off, and any other string, such as
        // "00", counts as on.
        return !getOptimizationLevel().equals("0");
    }

    public final boolean isProtectionEnabled() {
        // Protection counts as on if either key is true, which is why hideSafeWebChanged clears
        // both.
        return settingsStore.getBoolean(PreferenceKey.BLACKLIST_ENABLED) || settingsStore.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS);
    }

    public final boolean isSecureWifiAvailable() {
        // Decided by license feature checks made against the same store, not by a single
        // preference key.
        return LicenseFeatures.isDoubleTapEnabled(settingsStore) || LicenseFeatures.isWifiLoadBalancingEnabled(settingsStore);
    }

    /**
     * Returns whether the user should be notified about open WiFi networks.
     * <p>
     * Only when the notification setting is on and WiFi privacy or secure WiFi is enabled.
     */
    public final boolean shouldNotifyOpenWifi() {
        MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig();
        // For example, NOTIFY_OPEN_WIFI true with WIFI_PRIVACY false but secure WiFi available
        // gives true, while NOTIFY_OPEN_WIFI false gives false whatever the other settings are.
        return settingsStore.getBoolean(PreferenceKey.NOTIFY_OPEN_WIFI)
                && (isWifiPrivacyEnabled() || isSecureWifiAvailable());
    }

    final void resetBondingPolicy() {
        // Overwrites the stored policy with the config's default; it is package-private and is
        // called when validateBondingPolicy finds the stored name unknown.
        final WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
        final String policy = wifiBonding.getPolicy();
        settingsStore.setString(PreferenceKey.WIFI_BONDING_POLICY, policy);
        statusMonitor.warn("Resetting bonding policy to default: {}", policy);
    }

    public final void validateBondingPolicy() {
        final String bondingPolicy = settingsStore.getString(PreferenceKey.WIFI_BONDING_POLICY);
        final WifiBondingConfig wifiBonding = MoboConfigInstance.get().getGlobal().getWifiBonding();
        try {
            // Only whether this throws matters, not what it returns; a WrappedException triggers
            // the reset, and any other exception propagates to the caller unchanged.
            wifiBonding.getPolicyValues(bondingPolicy); // this will throw if invalid
        } catch (WrappedException e) {
            statusMonitor.warn("Current bonding policy does not exist: {}", bondingPolicy);
            resetBondingPolicy();
        }
    }

    /**
     * showConfirmation true builds the subscribe dialog and false builds the unsubscribe dialog;
     * in both, a non-empty config text takes priority over the license field.
     */
    public static LicenseDisplayInfo createDisplayInfo(final ProductLicense productLicense, boolean showConfirmation) {
        final BillingConfig billingConfig = MoboConfigInstance.get().getGlobal().getBillingConfig();
        final String title;
        final String message;
        final String unsubscribeButton;
        final String cancelButton;
        final String confirmButton;

        if (showConfirmation) {
            title = StringUtils.isEmpty(billingConfig.getSubscribeTitleText()) ? productLicense.licenseName : billingConfig.getSubscribeTitleText();
            final String longDescription = StringUtils.isEmpty(billingConfig.getSubscribeMessageText()) ? productLicense.longDescription : billingConfig.getSubscribeMessageText();
            // The message falls back twice, from the config message to the license's
            // longDescription to its shortDescription; e.g. an empty config message and an empty
            // longDescription yield shortDescription.
            message = StringUtils.isEmpty(longDescription) ? productLicense.shortDescription : longDescription;
            // In this branch the unsubscribeButton variable holds the subscribe button text, and
            // it falls back to the license's inactive purchase text.
            unsubscribeButton = StringUtils.isEmpty(billingConfig.getSubscribeButtonText()) ? productLicense.purchaseButtonTextInactive : billingConfig.getSubscribeButtonText();
            // The cancel label is read from the unsubscribe cancel text in both branches and has
            // no license fallback.
            cancelButton = billingConfig.getUnsubscribeCancelButtonText();
            confirmButton = billingConfig.getConfirmSubscriptionButtonText();
        } else {
            title = StringUtils.isEmpty(billingConfig.getUnsubscribeTitleText()) ? productLicense.licenseName : billingConfig.getUnsubscribeTitleText();
            final String longDescription = StringUtils.isEmpty(billingConfig.getUnsubscribeMessageText()) ? productLicense.longDescription : billingConfig.getUnsubscribeMessageText();
            message = StringUtils.isEmpty(longDescription) ? productLicense.shortDescription : longDescription;
            unsubscribeButton = StringUtils.isEmpty(billingConfig.getUnsubscribeButtonText()) ? productLicense.purchaseButtonTextActive : billingConfig.getUnsubscribeButtonText();
            cancelButton = billingConfig.getUnsubscribeCancelButtonText();
            // The unsubscribe dialog has no confirm button, so LicenseDisplayInfo receives null
            // for it.
            confirmButton = null;
        }

        return new LicenseDisplayInfo(title, message, unsubscribeButton, cancelButton, confirmButton);
    }


    public final String getStatusText(ConnectionType type, ServiceState2 serviceState) {
        // Any state other than STARTED counts as not running.
        final boolean enabled = serviceState == ServiceState2.STARTED;
        final boolean dataOptOnByUser = settingsStore.getBoolean(PreferenceKey.ENABLED);
        // Every feature flag is forced false when the master ENABLED setting is off, so a started
        // service then reports the "not secured or boosted" WiFi text or the "not optimized or
        // protected" cellular text.
        final boolean isWifiPrivacyEnabled = dataOptOnByUser && isWifiPrivacyEnabled();
        final boolean isSecureWifiAvailable = dataOptOnByUser && isSecureWifiAvailable();
        final boolean isOptimizationEnabled = dataOptOnByUser && isOptimizationEnabled();
        final boolean isProtectionEnabled = dataOptOnByUser && isProtectionEnabled();

        final CustomizableStrings resourceId;
        if (enabled) {
            // While running on WiFi, the first match wins in this order: privacy with secure WiFi,
            // privacy, secure WiFi, protection, none; optimization is never shown on WiFi.
            if (type == ConnectionType.WIFI) {
                if (isWifiPrivacyEnabled && isSecureWifiAvailable) {
                    resourceId = CustomizableStrings.statusSecuredAndBoostedWifi;
                } else if (isWifiPrivacyEnabled) {
                    resourceId = CustomizableStrings.statusSecuredWifi;
                } else if (isSecureWifiAvailable) {
                    resourceId = CustomizableStrings.statusBoostedWifi;
                } else if (isProtectionEnabled) {
                    resourceId = CustomizableStrings.statusProtectedWifi;
                } else {
                    resourceId = CustomizableStrings.statusNotSecuredOrBoostedWifi;
                }
            } else if (type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING) {
                // Cellular and roaming share the same texts, which combine optimization and
                // protection and ignore the WiFi features.
                if (isOptimizationEnabled && isProtectionEnabled) {
                    resourceId = CustomizableStrings.statusOptimizedAndProtectedCellular;
                } else if (isOptimizationEnabled) {
                    resourceId = CustomizableStrings.statusOptimizedCellular;
                } else if (isProtectionEnabled) {
                    resourceId = CustomizableStrings.statusProtectedCellular;
                } else {
                    resourceId = CustomizableStrings.statusNotOptimizedOrProtectedCellular;
                }
            } else {
                // While running, any other connection type, NONE included, shows the no-network
                // text.
                resourceId = CustomizableStrings.statusNoNetworkConnection;
            }
        } else {
            // When stopped with no connection, the no-network text appears only if some feature is
            // on; otherwise control falls through to statusNotRunning.
            if (type == ConnectionType.NONE && (isWifiPrivacyEnabled || isSecureWifiAvailable || isOptimizationEnabled || isProtectionEnabled)) {
                resourceId = CustomizableStrings.statusNoNetworkConnection;
            } else if ((type == ConnectionType.CELLULAR || type == ConnectionType.ROAMING)
                    && (isWifiPrivacyEnabled || isSecureWifiAvailable)) {
                // When stopped on cellular with a WiFi feature on, that feature is reported as
                // inactive; e.g. privacy on and secure WiFi unavailable gives
                // statusSecuredWifiInactive.
                if (isWifiPrivacyEnabled && isSecureWifiAvailable) {
                    resourceId = CustomizableStrings.statusSecuredAndBoostedWifiInactive;
                } else if (isWifiPrivacyEnabled) {
                    resourceId = CustomizableStrings.statusSecuredWifiInactive;
                } else {
                    resourceId = CustomizableStrings.statusBoostedWifiInactive;
                }
            } else if (type == ConnectionType.WIFI && isOptimizationEnabled) {
                // When stopped on WiFi, only optimization gets an inactive text; WiFi privacy
                // alone on WiFi ends up as statusNotRunning.
                resourceId = CustomizableStrings.statusOptimizedInactive;
            } else {
                resourceId = CustomizableStrings.statusNotRunning;
            }
        }

        // The enum constant's name is the lookup key, so renaming a constant changes which
        // localized string is fetched.
        return LocalizedTextConfig.get(resourceId.name());
    }

    public final boolean isAnyFeatureActive() {
        // Uses the same ENABLED gating as getStatusText, so it is true exactly when at least one
        // of that method's feature flags would be true.
        return settingsStore.getBoolean(PreferenceKey.ENABLED)
                && (isWifiPrivacyEnabled() || isSecureWifiAvailable() || isOptimizationEnabled() || isProtectionEnabled());
    }

    /**
     * The hide* hooks below run on each new config: a feature the config hides is turned off, so
     * it does not stay active without a screen to turn it off.
     */
    public final void hideSecureWifiChanged() {
        // Only turns WIFI_PRIVACY off; nothing here turns it back on when the config stops hiding
        // the feature.
        if (MoboConfigInstance.get().getGlobal().isHideSecureWifi()) {
            settingsStore.setBoolean(PreferenceKey.WIFI_PRIVACY, false);
        }
    }

    public final void hideWifiBoostChanged() {
        if (MoboConfigInstance.get().getGlobal().isHideWifiBoost()) {
            // A null transformer means both WiFi keys are written false as requested.
            applyWifiFeatures(false, null);
        }
    }

    public final void hideDataSaverChanged() {
        if (MoboConfigInstance.get().getGlobal().isHideDataSaver()) {
            // Writes "0" to OPTIMIZATION_LEVEL and keeps the UI level, so the user's earlier
            // choice survives.
            setOptimizationEnabled(false);
        }
    }

    public final void hideSafeWebChanged() {
        if (MoboConfigInstance.get().getGlobal().isHideSafeWeb()) {
            // Both keys are cleared because isProtectionEnabled reports true if either one is set.
            settingsStore.setBoolean(PreferenceKey.BLACKLIST_ENABLED, false);
            settingsStore.setBoolean(PreferenceKey.DNS_USE_SAFE_DNS, false);
        }
    }
}
