/*
 * Pushes the global section of each new config into the network restrictor through applyConfig. It
 * is registered next to AppRestrictionHandler: this listener handles config changes, and that
 * handler handles per-app setting events.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.BitrateManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.ConfigHolder;
import com.velledex.cache.NetworkRestrictor;

final class RestrictorConfigListener extends BitrateManager {

	private final CacheEngineModule module;
	private final NetworkRestrictor networkRestrictor;

	RestrictorConfigListener(CacheEngineModule module,
			NetworkRestrictor networkRestrictor) {
		this.module = module;
		this.networkRestrictor = networkRestrictor;
	}

	@Override
	public final void onConfigChanged(final ConfigHolder configHolder) {
		final GlobalConfig config = configHolder.config.getGlobal();
		networkRestrictor.applyConfig(config);
	}
}
