/*
 * Named task that reads the STATS_BY_APP preference and applies it in two places: it enables or
 * disables the proxy request listener, and it sets DataUsageAggregator's static browserAppMode
 * flag.
 */
package com.velledex.cacheengine;

import android.util.Log;

import com.velledex.cacheengine.manager.NamedTask;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.datasource.cache.DataUsageAggregator;

final class ProcReaderTask extends NamedTask {

	private final CacheEngineModule module;

	private final Preferences preferences;
	private final ProxyRequestListener listener;

	ProcReaderTask(CacheEngineModule module,
			String name,
			Preferences preferences,
			ProxyRequestListener listener) {
		super(name);
		this.module = module;
		this.preferences = preferences;
		this.listener = listener;
	}

	@Override
	public final void execute() {
		final boolean statsbyapp = preferences.getBoolean(PreferenceKey.STATS_BY_APP);
		Log.w("SharedPreferences", "ProcReader: " + statsbyapp);
		listener.setEnabled(statsbyapp);
		// This is a static field, so the value written here is seen by every user of
		// DataUsageAggregator in the process, and the last task to run decides its value.
		DataUsageAggregator.browserAppMode = statsbyapp;
	}
}
