/*
 * Applies each global config change to the data compression proxy. The new global section is
 * stored on the shared whitelist, and the proxy config is then recomputed for the current
 * connection. The module configures the updater once with the startup config before passing it to
 * the dispatcher for later changes.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.BitrateManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.ConfigHolder;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionContext;
import com.velledex.whitelist.DataWhitelistCapabilities;

final class GlobalConfigUpdater extends BitrateManager {

	private final CacheEngineModule module;

	private final DataWhitelistCapabilities whitelist;
	private final DataCompressionProxyManager proxyManager;
	private final ConnectionContext connectionContext;
	private final Preferences preferences;

	GlobalConfigUpdater(CacheEngineModule module,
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
	public final void onConfigChanged(ConfigHolder configHolder) {
		final GlobalConfig globalConfig = configHolder.config.getGlobal();
		// Must come before updateDcpConfig, which receives the whitelist and would otherwise still
		// see the previous global config.
		whitelist.config = globalConfig;
		proxyManager.updateDcpConfig(connectionContext.getCurrentConnectionInfo(), preferences, whitelist);
	}
}
