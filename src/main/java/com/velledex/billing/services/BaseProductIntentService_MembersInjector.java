/*
 * Dagger members injector that fills the three injected fields of a BaseProductIntentService from
 * providers held since construction. injectMembers pulls one value per provider on each call and
 * assigns it through the static per-field methods. Injectors for subclasses can reuse those
 * methods, and being in the same package lets them write the protected fields directly.
 */
package com.velledex.billing.services;

import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseProductIntentService_MembersInjector implements MembersInjector<BaseProductIntentService> {
	private final Provider<Preferences> moboSharedPrefsProvider;
	private final Provider<NetworkProbe> clientContextProvider;
	private final Provider<StoreFactory> dataUsageDataSourceFactoryProvider;

	public BaseProductIntentService_MembersInjector(Provider<Preferences> moboSharedPrefsProvider,
			Provider<NetworkProbe> clientContextProvider, Provider<StoreFactory> dataUsageDataSourceFactoryProvider) {  
		this.moboSharedPrefsProvider = moboSharedPrefsProvider;
		this.clientContextProvider = clientContextProvider;
		this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
	}

	/**
	 * Static factory equivalent to calling the constructor with the same three providers.
	 */
	public static MembersInjector<BaseProductIntentService> create(Provider<Preferences> moboSharedPrefsProvider,
			Provider<NetworkProbe> clientContextProvider, Provider<StoreFactory> dataUsageDataSourceFactoryProvider) {
		return new BaseProductIntentService_MembersInjector(moboSharedPrefsProvider, clientContextProvider, dataUsageDataSourceFactoryProvider);
	}

	@Override
	public final void injectMembers(BaseProductIntentService instance) {
		// get() runs on every injection; whether it yields a shared or a fresh object depends on
		// the binding's scope, not on this class.
		injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
		injectClientContext(instance, clientContextProvider.get());
		injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
	}

	/**
	 * Static and public, so an injector for a subclass can set this inherited field without its
	 * own copy of the code.
	 */
	public static void injectMoboSharedPrefs(BaseProductIntentService instance, Preferences moboSharedPrefs) {
		instance.moboSharedPrefs = moboSharedPrefs;
	}

	public static void injectClientContext(BaseProductIntentService instance, NetworkProbe clientContext) {
		instance.clientContext = clientContext;
	}

	public static void injectDataUsageDataSourceFactory(BaseProductIntentService instance, StoreFactory dataUsageDataSourceFactory) {
		instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
	}

}
