/*
 * Dagger members injector for SecureWifiRetryServerIntentService, holding six providers for fields
 * inherited from RetryServerIntentService plus one for productManagerFactory. injectMembers fills
 * the inherited fields through the static setters of RetryServerIntentService_MembersInjector, so
 * the base injector's rules apply unchanged. It then sets the subclass field with its own setter.
 */
package com.velledex.billing.services;

import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SecureWifiRetryServerIntentService_MembersInjector implements MembersInjector<SecureWifiRetryServerIntentService> {
	private final Provider<ConnectionStateManager> connDetailsManagerProvider;
	private final Provider<Preferences> moboSharedPrefsProvider;
	private final Provider<StoreFactory> dataSourceFactoryProvider;
	private final Provider<BillingSettings> telephonyManagerProvider;
	private final Provider<ServiceStateChecker> platformRestrictionsProvider;
	private final Provider<NetworkProbe> clientContextProvider;
	/**
	 * The only provider not shared with RetryServerIntentService_MembersInjector.
	 */
	private final Provider<ProductManagerFactory> productManagerFactoryProvider;

	/**
	 * Keeps providers, not values; nothing is fetched until injectMembers runs.
	 */
	public SecureWifiRetryServerIntentService_MembersInjector(Provider<ConnectionStateManager> connDetailsManagerProvider,
			Provider<Preferences> moboSharedPrefsProvider, Provider<StoreFactory> dataSourceFactoryProvider,
			Provider<BillingSettings> telephonyManagerProvider, Provider<ServiceStateChecker> platformRestrictionsProvider,
			Provider<NetworkProbe> clientContextProvider, Provider<ProductManagerFactory> productManagerFactoryProvider) {  
		this.connDetailsManagerProvider = connDetailsManagerProvider;
		this.moboSharedPrefsProvider = moboSharedPrefsProvider;
		this.dataSourceFactoryProvider = dataSourceFactoryProvider;
		this.telephonyManagerProvider = telephonyManagerProvider;
		this.platformRestrictionsProvider = platformRestrictionsProvider;
		this.clientContextProvider = clientContextProvider;
		this.productManagerFactoryProvider = productManagerFactoryProvider;
	}

	/**
	 * Same parameter order as the constructor; callers passing providers by position must keep the
	 * productManagerFactory provider last.
	 */
	public static MembersInjector<SecureWifiRetryServerIntentService> create(
			Provider<ConnectionStateManager> connDetailsManagerProvider,
			Provider<Preferences> moboSharedPrefsProvider, Provider<StoreFactory> dataSourceFactoryProvider,
			Provider<BillingSettings> telephonyManagerProvider, Provider<ServiceStateChecker> platformRestrictionsProvider,
			Provider<NetworkProbe> clientContextProvider, Provider<ProductManagerFactory> productManagerFactoryProvider) {

		return new SecureWifiRetryServerIntentService_MembersInjector(connDetailsManagerProvider, moboSharedPrefsProvider,
				dataSourceFactoryProvider, telephonyManagerProvider, platformRestrictionsProvider, clientContextProvider,
				productManagerFactoryProvider);
	}

	@Override
	public final void injectMembers(SecureWifiRetryServerIntentService instance) {
		// Each provider is queried once per injectMembers call, so injecting one instance twice
		// asks every provider again and overwrites the fields.
		RetryServerIntentService_MembersInjector.injectConnDetailsManager(instance, connDetailsManagerProvider.get());
		RetryServerIntentService_MembersInjector.injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
		RetryServerIntentService_MembersInjector.injectDataSourceFactory(instance, dataSourceFactoryProvider.get());
		RetryServerIntentService_MembersInjector.injectTelephonyManager(instance, telephonyManagerProvider.get());
		RetryServerIntentService_MembersInjector.injectPlatformRestrictions(instance, platformRestrictionsProvider.get());
		RetryServerIntentService_MembersInjector.injectClientContext(instance, clientContextProvider.get());
		// productManagerFactory has package access in the service, which this same-package setter
		// relies on.
		injectProductManagerFactory(instance, productManagerFactoryProvider.get());
	}

	/**
	 * Public and static like the base setters, so an injector for a further subclass could reuse
	 * it.
	 */
	public static void injectProductManagerFactory(SecureWifiRetryServerIntentService instance, ProductManagerFactory productManagerFactory) {
		instance.productManagerFactory = productManagerFactory;
	}

}
