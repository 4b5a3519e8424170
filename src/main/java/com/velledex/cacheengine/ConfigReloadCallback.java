/*
 * Forces CachedPreferences to refresh its cache whenever the callback fires, after logging a
 * reload warning. The callback's argument is ignored, so any trigger value causes the same full
 * refresh.
 */
package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.core.CachedPreferences;
import com.velledex.core.Callback;

final class ConfigReloadCallback implements Callback {

	private final CacheEngineModule module;
	private final CachedPreferences cachedPreferences;

	ConfigReloadCallback(CacheEngineModule module, CachedPreferences cachedPreferences) {
		this.module = module;
		this.cachedPreferences = cachedPreferences;
	}

	@Override
	public final void callback(final Object t) {
		Log.w("MoboConfig", "reload...");
		cachedPreferences.refreshCache(true);
	}
}
