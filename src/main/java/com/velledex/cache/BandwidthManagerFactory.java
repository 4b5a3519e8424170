/*
 * Dagger factory for BandwidthManager. create stores the two providers, and each get call pulls a
 * Preferences and a HandleResolver from them and returns a new manager, so no instance is shared
 * between calls.
 */
package com.velledex.cache;

import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BandwidthManagerFactory implements Factory {
	private final Provider<Preferences> settingsProvider;
	private final Provider<HandleResolver> resolverProvider;

	private BandwidthManagerFactory(Provider<Preferences> settings, Provider<HandleResolver> resolver) {
		this.settingsProvider = settings;
		this.resolverProvider = resolver;
	}

	public static BandwidthManagerFactory create(Provider<Preferences> settings, Provider<HandleResolver> resolver) {
		return new BandwidthManagerFactory(settings, resolver);
	}
	
	
	@Override
	public final Object get() {
		return new BandwidthManager(settingsProvider.get(), resolverProvider.get());
	}

}
