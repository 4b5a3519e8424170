/*
 * Dagger members injector that fills five fields of a StatisticsProvider. injectMembers calls each
 * stored provider's get() once and assigns the result. The static setters each assign one field
 * from a ready value, with no provider involved.
 */
package com.velledex.cacheengine;

import com.velledex.cache4.CacheAllocator;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StatisticsProviderMembersInjector implements MembersInjector<StatisticsProvider> {
    /**
     * Provider field names do not line up with the StatisticsProvider fields they feed; the
     * pairing is by type, as set out in injectMembers.
     */
    private Provider<StoreFactory> databaseProvider;
    private Provider<CacheStoreProvider2> storeProvider;
    private Provider<CacheAllocator> usageProvider;
    private Provider<Preferences> preferencesProvider;
    private Provider<StorageManager> connectionProvider;

    public StatisticsProviderMembersInjector(
            Provider<StoreFactory> databaseProvider,
            Provider<CacheStoreProvider2> storeProvider,
            Provider<CacheAllocator> usageProvider,
            Provider<Preferences> preferencesProvider,
            Provider<StorageManager> connectionProvider) {
        this.databaseProvider = databaseProvider;
        this.storeProvider = storeProvider;
        this.usageProvider = usageProvider;
        this.preferencesProvider = preferencesProvider;
        this.connectionProvider = connectionProvider;
    }

    public static MembersInjector<StatisticsProvider> create(
            Provider<StoreFactory> databaseProvider,
            Provider<CacheStoreProvider2> storeProvider,
            Provider<CacheAllocator> usageProvider,
            Provider<Preferences> preferencesProvider,
            Provider<StorageManager> connectionProvider) {
        return new StatisticsProviderMembersInjector(databaseProvider, storeProvider, usageProvider,
                preferencesProvider, connectionProvider);
    }

    @Override
    public final void injectMembers(StatisticsProvider instance) {
        // Mapping: CacheStoreProvider2 to statisticsSource, StoreFactory to trafficStats,
        // StorageManager to accountProvider, Preferences to timeSource, CacheAllocator to
        // connectionStats; each call overwrites all five fields with whatever the providers return
        // at that moment.
        instance.statisticsSource = this.storeProvider.get();
        instance.trafficStats = this.databaseProvider.get();
        instance.accountProvider = this.connectionProvider.get();
        instance.timeSource = this.preferencesProvider.get();
        instance.connectionStats = this.usageProvider.get();
    }

    /**
     * Each static setter writes the same field that injectMembers fills for that type, so a later
     * injectMembers call overwrites a value set here.
     */
    public static void setStore(StatisticsProvider instance, CacheStoreProvider2 store) {
        instance.statisticsSource = store;
    }

    public static void setSessionDatabase(StatisticsProvider instance, StoreFactory sessionDatabase) {
        instance.trafficStats = sessionDatabase;
    }

    public static void setConnectionTracker(StatisticsProvider instance, StorageManager connectionTracker) {
        instance.accountProvider = connectionTracker;
    }

    public static void setPreferences(StatisticsProvider instance, Preferences preferences) {
        instance.timeSource = preferences;
    }

    public static void setUsageStatistics(StatisticsProvider instance, CacheAllocator usageStatistics) {
        instance.connectionStats = usageStatistics;
    }
}
