package com.velledex.core;

import com.velledex.common.config.MoboConfig;

/**
 * ConfigHolder is an immutable holder of a MoboConfig.
 */
public final class ConfigHolder {
	public ConfigHolder(final MoboConfig config) {
		this.config = config;
	}

	/**
	 * The reference is final, but the MoboConfig object itself can still change.
	 */
	public final MoboConfig config;
}
