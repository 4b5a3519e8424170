/*
 * Reloads the bandwidth manager from the global section carried by each config change, logging a
 * warning first. Unlike PackageChangeListener, it uses the config in the holder it receives rather
 * than reading MoboConfigInstance.
 */
package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.BitrateManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.ConfigHolder;
import com.velledex.cache.BandwidthManager;

final class YmlConfigListener extends BitrateManager {

	private final CacheEngineModule module;

	private final BandwidthManager bandwidthManager;

	YmlConfigListener(CacheEngineModule module,
			BandwidthManager bandwidthManager) {

		this.module = module;
		this.bandwidthManager = bandwidthManager;
	}

	@Override
	public final void onConfigChanged(final ConfigHolder configHolder) {		
		final GlobalConfig config = configHolder.config.getGlobal();
		Log.w("MoboConfig", "Received YML update");
		bandwidthManager.loadConfig(config);
	}
}
