/*
 * Forwards each setting event to the network restrictor's appInstall, passing the setting's name,
 * enabled flag and priority together with the global config as it stands when the event arrives,
 * not when the handler was built.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.AbstractEventHandler;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.SettingValue;
import com.velledex.cache.NetworkRestrictor;

final class AppRestrictionHandler extends AbstractEventHandler {

	private final CacheEngineModule module;
	private final NetworkRestrictor networkRestrictor;

	AppRestrictionHandler(CacheEngineModule module,
			NetworkRestrictor networkRestrictor) {
		this.module = module;
		this.networkRestrictor = networkRestrictor;
	}

	@Override
	public final void handleEvent(SettingValue setting) {
		networkRestrictor.appInstall(MoboConfigInstance.get(),
				setting.name, setting.enabled, setting.priority);
	}
}
