/*
 * Works out which features the license allows, using preferences and the global config.
 * isFeatureEnabled is the core check. With an active license, a feature is enabled when the
 * feature UI config displays it; otherwise it is enabled only when the billing config lists it as
 * free. The other methods build on that check, on the count of displayed features against free
 * ones, and on the cancelled-licenses set in preferences.
 */
package com.velledex.common.util;

import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Feature;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class LicenseFeatures {

    /**
     * Every Feature value is tested, and each test rebuilds the free list from the billing config.
     */
    public static Set<Feature> getEnabledFeatures(Preferences prefs) {
        Set<Feature> enabledFeatures = new HashSet<Feature>();
        for (Feature feature : Feature.values()) {
            if (isFeatureEnabled(prefs, feature))
                enabledFeatures.add(feature);
        }
        return enabledFeatures;
    }

    public static boolean isWifiLoadBalancingEnabled(Preferences prefs) {
        return prefs.getBoolean(PreferenceKey.WIFI_LOADBAL_ENABLED) && isFeatureEnabled(prefs, Feature.BONDING);
    }

    public static boolean isDoubleTapEnabled(Preferences prefs) {
        return prefs.getBoolean(PreferenceKey.DOUBLE_TAP) && isFeatureEnabled(prefs, Feature.BONDING);
    }

    /**
     * A null feature means any feature. With an active license it gives true; without one it is
     * true when at least one free feature is configured. The free list is built on every call,
     * even when the license is active and the list goes unused.
     */
    public static boolean isFeatureEnabled(Preferences prefs, Feature feature) {

        List<Feature> freeFeatures = getFreeFeatures();

        if (prefs.getBoolean(PreferenceKey.LICENSE_ACTIVE)) {
            return feature == null || MoboConfigInstance.get().getGlobal().getFeatureUI().isFeatureDisplayed(feature);
        } else {
            return (feature == null) ? !freeFeatures.isEmpty() : freeFeatures.contains(feature);
        }
    }

    public static boolean areAllFeaturesEnabled(Preferences prefs) {
        for (String s : MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderList()) {
            try {
                // Names that Feature.fromString rejects with a WrappedException are skipped. The
                // cancelled-license check sits inside the loop, so an empty display list returns
                // true without checking cancellations.
                if (!isFeatureEnabled(prefs, Feature.fromString(s))) {
                    return false;
                }
                if (hasCancelledLicenses(prefs)) {
                    return false;
                }
            } catch (WrappedException e) {
            }
        }

        return true;
    }

    public static boolean hasPaidFeatures() {
        List<Feature> freeFeatures = getFreeFeatures();

        // Paid features count as present when more names are displayed than there are free
        // features. For example, 5 displayed and 2 free gives true. Names are counted, not matched
        // against each other.
        return MoboConfigInstance.get().getGlobal().getFeatureUI().getDisplayOrderList().length > freeFeatures.size();
    }

    public static List<Feature> getFreeFeatures() {
        List<Feature> freeFeatures = new ArrayList<Feature>();

        BillingConfig billingConfig = MoboConfigInstance.get().getGlobal().getBillingConfig();
        // An empty list is returned when there is no billing config or it lists no free features.
        // Names that fail to parse are left out, so the result can be shorter than the configured
        // list.
        if (billingConfig != null && billingConfig.getFreeFeatures() != null
                && !billingConfig.getFreeFeatures().isEmpty()) {
            if (billingConfig.getFreeFeatures().iterator().hasNext()) {
                for (String s : billingConfig.getFreeFeatures()) {
                    try {
                        freeFeatures.add(Feature.fromString(s));
                    } catch (WrappedException e) {
                    }
                }
            }

            return freeFeatures;

        } else
            return new ArrayList<Feature>();
    }

    /**
     * True if any license subscription has been cancelled.
     */
    private static boolean hasCancelledLicenses(Preferences prefs) {
        return !prefs.getStringSet(PreferenceKey.CANCELLED_LICENSES).isEmpty();
    }

    /**
     * Partial access means some features disabled, some features enabled
     */
    public static boolean hasPartialFeatureAccess(Preferences prefs) {

        boolean hasPaidFeatures = hasPaidFeatures();
        boolean allFeatures = areAllFeaturesEnabled(prefs);

        return hasPaidFeatures && !allFeatures;
    }

    /**
     * True if the user has both active paid features and has cancelled licenses
     */
    public static boolean hasCancelledPaidFeatures(Preferences prefs) {

        boolean hasPaidFeatures = hasPaidFeatures();
        boolean hasCancelled = hasCancelledLicenses(prefs);

        // All three conditions must hold: paid features exist, the license is active, and at least
        // one license is cancelled.
        return hasPaidFeatures && prefs.getBoolean(PreferenceKey.LICENSE_ACTIVE) && hasCancelled;
    }
}
