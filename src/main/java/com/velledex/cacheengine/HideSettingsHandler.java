/*
 * On every config change, makes the network settings manager re-evaluate its secure Wi-Fi, Wi-Fi
 * boost, data saver and safe web hide flags. The new config is never inspected, so all four calls
 * run each time.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.BitrateManager;
import com.velledex.core.ConfigHolder;

final class HideSettingsHandler extends BitrateManager {

	private final CacheEngineModule module;
	private final NetworkSettingsManager networkSettings;

	HideSettingsHandler(CacheEngineModule module, NetworkSettingsManager networkSettings) {
		this.module = module;
		this.networkSettings = networkSettings;
	}
	
	@Override
	public final void onConfigChanged(ConfigHolder configHolder) {
		networkSettings.hideSecureWifiChanged();
		networkSettings.hideWifiBoostChanged();
		networkSettings.hideDataSaverChanged();
		networkSettings.hideSafeWebChanged();
	}
}
