/*
 * Reloads the bandwidth manager's config whenever an app install or removal setting event arrives.
 * The config is read from MoboConfigInstance at event time, not taken from the event, and installs
 * and removals trigger the same reload.
 */
package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.AbstractEventHandler;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.SettingValue;
import com.velledex.cache.BandwidthManager;

final class PackageChangeListener
		extends AbstractEventHandler {

	private final CacheEngineModule module;

	private final BandwidthManager bandwidthManager;

	PackageChangeListener(CacheEngineModule module,
			BandwidthManager bandwidthManager) {
		
		this.module = module;
		this.bandwidthManager = bandwidthManager;
	}
	
	@Override
	public final void handleEvent(SettingValue setting) {
		final GlobalConfig config = MoboConfigInstance.get().getGlobal();
		// setting.enabled only chooses the log wording: true logs "installed", false logs
		// "removed".
		Log.w("PackageManager", "App " + (setting.enabled ? "installed: " : "removed: ")
				+ setting.name);
		bandwidthManager.loadConfig(config);
	}
	
}
