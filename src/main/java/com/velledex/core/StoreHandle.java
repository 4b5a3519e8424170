/*
 * Bundles a preference store with a name and a SettingDefaults object; only the store and the name
 * are readable from outside.
 */
package com.velledex.core;

/**
 * Handle to a preference store.
 *
 */
public final class StoreHandle {

	public StoreHandle(
			final PreferenceStore store,
			final String name,
			final SettingDefaults context) {
		this.store = store;
		this.name = name;
		this.context = context;
	}

	public final PreferenceStore store;
	public final String name;

	@SuppressWarnings("unused") final
	private SettingDefaults context;
}
