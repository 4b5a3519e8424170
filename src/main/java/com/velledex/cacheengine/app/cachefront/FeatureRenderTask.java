/*
 * Carries one render request from showFeatures to the main thread. It stores the feature names and
 * four visible flags, and when the handler runs it, passes them to renderFeaturesInverted.
 */
package com.velledex.cacheengine.app.cachefront;

final class FeatureRenderTask implements Runnable {
    final CacheFrontView view;
    final String[] features;
    final boolean secureWifiVisible;
    final boolean dataSaverVisible;
    final boolean safeWebVisible;
    final boolean wifiBoostVisible;

    FeatureRenderTask(CacheFrontView view, String[] features, boolean secureWifiVisible, boolean dataSaverVisible, boolean safeWebVisible, boolean wifiBoostVisible) {
        this.view = view;
        this.features = features;
        this.secureWifiVisible = secureWifiVisible;
        this.dataSaverVisible = dataSaverVisible;
        this.safeWebVisible = safeWebVisible;
        this.wifiBoostVisible = wifiBoostVisible;
    }

    @Override
    public final void run() {
        // Flags are passed in the constructor's order; renderFeaturesInverted does the reordering.
        this.view.renderFeaturesInverted(this.features, this.secureWifiVisible, this.dataSaverVisible, this.safeWebVisible, this.wifiBoostVisible);
    }
}
