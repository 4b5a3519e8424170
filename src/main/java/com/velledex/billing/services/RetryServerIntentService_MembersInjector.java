/*
 * Dagger members injector for RetryServerIntentService, holding one provider for each of its six
 * injected fields. injectMembers fetches a value from every provider on each call and assigns them
 * in declaration order through static per-field setters. Those setters are public and static so a
 * subclass injector, such as the one for SecureWifiRetryServerIntentService, can fill the
 * inherited fields without duplicating this code. Being in the same package lets them write the
 * protected fields.
 */
package com.velledex.billing.services;

import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RetryServerIntentService_MembersInjector implements MembersInjector<RetryServerIntentService> {
	private final Provider<ConnectionStateManager> connDetailsManagerProvider;
	private final Provider<Preferences> moboSharedPrefsProvider;
	private final Provider<StoreFactory> dataSourceFactoryProvider;
	private final Provider<BillingSettings> telephonyManagerProvider;
	private final Provider<ServiceStateChecker> platformRestrictionsProvider;
	private final Provider<NetworkProbe> clientContextProvider;

	public RetryServerIntentService_MembersInjector(Provider<ConnectionStateManager> connDetailsManagerProvider,
			Provider<Preferences> moboSharedPrefsProvider, Provider<StoreFactory> dataSourceFactoryProvider,
			Provider<BillingSettings> telephonyManagerProvider, Provider<ServiceStateChecker> platformRestrictionsProvider,
			Provider<NetworkProbe> clientContextProvider) {  
		this.connDetailsManagerProvider = connDetailsManagerProvider;
		this.moboSharedPrefsProvider = moboSharedPrefsProvider;
		this.dataSourceFactoryProvider = dataSourceFactoryProvider;
		this.telephonyManagerProvider = telephonyManagerProvider;
		this.platformRestrictionsProvider = platformRestrictionsProvider;
		this.clientContextProvider = clientContextProvider;
	}

	/**
	 * Static factory returning a new injector with the same six providers, in the same order as
	 * the constructor.
	 */
	public static MembersInjector<RetryServerIntentService> create(Provider<ConnectionStateManager> connDetailsManagerProvider,
			Provider<Preferences> moboSharedPrefsProvider, Provider<StoreFactory> dataSourceFactoryProvider,
			Provider<BillingSettings> telephonyManagerProvider, Provider<ServiceStateChecker> platformRestrictionsProvider,
			Provider<NetworkProbe> clientContextProvider) {
		return new RetryServerIntentService_MembersInjector(connDetailsManagerProvider, moboSharedPrefsProvider, dataSourceFactoryProvider, telephonyManagerProvider, platformRestrictionsProvider, clientContextProvider);
	}

	@Override
	public final void injectMembers(RetryServerIntentService instance) {
		// Order here does not matter to the service, since no field is read during injection; each
		// get() result is assigned as it is.
		injectConnDetailsManager(instance, connDetailsManagerProvider.get());
		injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
		injectDataSourceFactory(instance, dataSourceFactoryProvider.get());
		injectTelephonyManager(instance, telephonyManagerProvider.get());
		injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
		injectClientContext(instance, clientContextProvider.get());
	}

	/**
	 * Each setter overwrites its field unconditionally, so injecting the same instance twice
	 * replaces the earlier values.
	 */
	public static void injectConnDetailsManager(RetryServerIntentService instance, ConnectionStateManager connDetailsManager) {
		instance.connDetailsManager = connDetailsManager;
	}

	public static void injectMoboSharedPrefs(RetryServerIntentService instance, Preferences moboSharedPrefs) {
		instance.moboSharedPrefs = moboSharedPrefs;
	}

	public static void injectDataSourceFactory(RetryServerIntentService instance, StoreFactory dataSourceFactory) {
		instance.dataSourceFactory = dataSourceFactory;
	}

	public static void injectTelephonyManager(RetryServerIntentService instance, BillingSettings telephonyManager) {
		instance.telephonyManager = telephonyManager;
	}

	public static void injectPlatformRestrictions(RetryServerIntentService instance, ServiceStateChecker platformRestrictions) {
		instance.platformRestrictions = platformRestrictions;
	}

	/**
	 * Last of the six setters. A new injected field in RetryServerIntentService needs a provider
	 * field, a constructor and create parameter, a line in injectMembers and a setter like these.
	 * Subclass injectors must also call the new setter.
	 */
	public static void injectClientContext(RetryServerIntentService instance, NetworkProbe clientContext) {
		instance.clientContext = clientContext;
	}

}
