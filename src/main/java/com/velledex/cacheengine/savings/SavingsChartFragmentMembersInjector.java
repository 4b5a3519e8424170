/*
 * Fills the five injected fields of SavingsChartFragment for Dagger. The constructor, or create,
 * stores one Provider per field. injectMembers asks each provider for an instance and assigns it
 * directly to the fragment's protected fields, which works because both classes share a package.
 * The static inject methods each set one field from a value the caller already holds, without
 * going through a provider.
 */
package com.velledex.cacheengine.savings;

import com.velledex.cache4.CacheAllocator;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SavingsChartFragmentMembersInjector implements
		MembersInjector<SavingsChartFragment> {
	/**
	 * Providers are stored here and queried only in injectMembers, so each injection gets whatever
	 * instance a provider returns at that moment.
	 */
	private Provider<CacheStoreProvider2> dataManagerProvider;
	private Provider<StoreFactory> dataSourceProvider;
	private Provider<StorageManager> cacheManagerProvider;
	private Provider<Preferences> preferencesProvider;
	private Provider<CacheAllocator> settingsProvider;

	public SavingsChartFragmentMembersInjector(
			Provider<CacheStoreProvider2> dataManagerProvider,
			Provider<StoreFactory> dataSourceProvider,
			Provider<StorageManager> cacheManagerProvider,
			Provider<Preferences> preferencesProvider,
			Provider<CacheAllocator> settingsProvider) {
		this.dataManagerProvider = dataManagerProvider;
		this.dataSourceProvider = dataSourceProvider;
		this.cacheManagerProvider = cacheManagerProvider;
		this.preferencesProvider = preferencesProvider;
		this.settingsProvider = settingsProvider;
	}

	/**
	 * Static factory equivalent to the constructor; it takes the providers in the same order.
	 */
	public static MembersInjector<SavingsChartFragment> create(
			Provider<CacheStoreProvider2> dataManagerProvider,
			Provider<StoreFactory> dataSourceProvider,
			Provider<StorageManager> cacheManagerProvider,
			Provider<Preferences> preferencesProvider,
			Provider<CacheAllocator> settingsProvider) {
		return new SavingsChartFragmentMembersInjector(dataManagerProvider, dataSourceProvider,
				cacheManagerProvider, preferencesProvider, settingsProvider);
	}

	@Override
	public void injectMembers(SavingsChartFragment instance) {
		// Fields are assigned in constructor-argument order, and nothing here checks the
		// providers' results for null.
		instance.dataManager = dataManagerProvider.get();
		instance.dataSource = dataSourceProvider.get();
		instance.cacheManager = cacheManagerProvider.get();
		instance.preferences = preferencesProvider.get();
		instance.settings = settingsProvider.get();
	}
	
	/**
	 * Each static setter overwrites its one field and leaves the other four as they were.
	 */
	public static void injectDataManager(SavingsChartFragment instance,
			CacheStoreProvider2 dataManager) {
		instance.dataManager = dataManager;
	}
	public static void injectDataSource(SavingsChartFragment instance, StoreFactory dataSource) {
		instance.dataSource = dataSource;
	}
	public static void injectCacheManager(SavingsChartFragment instance,
			StorageManager cacheManager) {
		instance.cacheManager = cacheManager;
	}
	public static void injectPreferences(SavingsChartFragment instance,
			Preferences preferences) {
		instance.preferences = preferences;
	}
	public static void injectSettings(SavingsChartFragment instance,
			CacheAllocator settings) {
		instance.settings = settings;
	}

}
