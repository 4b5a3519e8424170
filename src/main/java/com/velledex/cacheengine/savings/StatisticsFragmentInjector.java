/*
 * Dagger members injector for AbstractStatisticsFragment. It holds five providers and, in
 * injectMembers, writes one value from each into the fragment's protected @Inject fields. The
 * static setters assign a single field without a provider. Because it writes protected fields
 * directly, it must stay in the fragment's package.
 */
package com.velledex.cacheengine.savings;

import com.velledex.cache4.CacheAllocator;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class StatisticsFragmentInjector
        implements MembersInjector
{
    /**
     * Providers are kept and called again on every injection instead of being resolved once.
     */
    private Provider<CacheStoreProvider2> dataManagerProvider;
    private Provider<StoreFactory> dataStoreProvider;
    private Provider<StorageManager> preferencesProvider;
    private Provider<Preferences> settingsProvider;
    private Provider<CacheAllocator> statsSourceProvider;

    public StatisticsFragmentInjector(
            Provider<CacheStoreProvider2> dataManagerProvider,
            Provider<StoreFactory> dataStoreProvider,
            Provider<StorageManager> preferencesProvider,
            Provider<Preferences> settingsProvider,
            Provider<CacheAllocator> statsSourceProvider)
    {
        this.dataManagerProvider = dataManagerProvider;
        this.dataStoreProvider = dataStoreProvider;
        this.preferencesProvider = preferencesProvider;
        this.settingsProvider = settingsProvider;
        this.statsSourceProvider = statsSourceProvider;
    }

    /**
     * Static factory with the same argument order as the constructor.
     */
    public static MembersInjector create(
            Provider<CacheStoreProvider2> dataManagerProvider,
            Provider<StoreFactory> dataStoreProvider,
            Provider<StorageManager> preferencesProvider,
            Provider<Preferences> settingsProvider,
            Provider<CacheAllocator> statsSourceProvider)
    {
        return new StatisticsFragmentInjector(dataManagerProvider, dataStoreProvider,
                preferencesProvider, settingsProvider, statsSourceProvider);
    }

    /**
     * The setters below each assign exactly one field of the given fragment.
     */
    public static void setDataManager(AbstractStatisticsFragment fragment, CacheStoreProvider2 dataManager)
    {
        fragment.dataManager = dataManager;
    }

    public static void setDataStore(AbstractStatisticsFragment fragment, StoreFactory storeFactory)
    {
        fragment.dataStore = storeFactory;
    }

    public static void setPreferences(AbstractStatisticsFragment fragment, StorageManager storageManager)
    {
        fragment.preferences = storageManager;
    }

    public static void setSettings(AbstractStatisticsFragment fragment, Preferences preferences)
    {
        fragment.settings = preferences;
    }

    public static void setStatsSource(AbstractStatisticsFragment fragment, CacheAllocator cacheAllocator)
    {
        fragment.statsSource = cacheAllocator;
    }

    /**
     * AbstractStatisticsFragment.onActivityCreated depends on these fields and calls
     * component.inject(this) before it reads any of them.
     */
    @Override
    public final void injectMembers(Object instance)
    {
        // Throws ClassCastException for any object that is not an AbstractStatisticsFragment.
        AbstractStatisticsFragment fragment = (AbstractStatisticsFragment)instance;
        fragment.dataManager = this.dataManagerProvider.get();
        fragment.dataStore = this.dataStoreProvider.get();
        fragment.preferences = this.preferencesProvider.get();
        fragment.settings = this.settingsProvider.get();
        fragment.statsSource = this.statsSourceProvider.get();
    }
}
