/*
 * Handles setting events by refreshing the whitelisted app list and then recomputing the data
 * compression proxy config for the current connection. It is built with the same whitelist, proxy
 * manager and connection context as GlobalConfigUpdater, which recomputes that config on global
 * config changes.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.AbstractEventHandler;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.Preferences;
import com.velledex.core.SettingValue;
import com.velledex.cache2.ConnectionContext;
import com.velledex.whitelist.DataWhitelistCapabilities;

final class DcpSettingHandler extends AbstractEventHandler {

	private final CacheEngineModule module;

	private final DataWhitelistCapabilities whitelist;
	private final DataCompressionProxyManager proxyManager;
	private final ConnectionContext connectionContext;
	private final Preferences preferences;

	DcpSettingHandler(
			CacheEngineModule module,
			DataWhitelistCapabilities whitelist,
			DataCompressionProxyManager proxyManager,
			ConnectionContext connectionContext,
			Preferences preferences) {
		
		this.module = module;
		this.whitelist = whitelist;
		this.proxyManager = proxyManager;
		this.connectionContext = connectionContext;
		this.preferences = preferences;
	}

	@Override
	public final void handleEvent(SettingValue setting) {
		// Runs first so that updateDcpConfig, which is handed the whitelist, works from the
		// refreshed app list; the connection info is read fresh on each event.
		whitelist.updateWhitelistApps();
		proxyManager.updateDcpConfig(connectionContext.getCurrentConnectionInfo(), preferences, whitelist);
	}
}
