/*
 * Dagger members injector for SimpleDataSaverActivity. It stores eleven providers, and
 * injectMembers takes a value from each and writes it into the activity. Eleven values go through
 * the static setters of SimpleBaseActivityMembersInjector into base class fields. Two more writes
 * fill this class's own objectStoreManager and cacheUsage. The StorageManager and CacheAllocator
 * providers feed both a base setter and a direct field write, so get() is called twice on each of
 * them.
 */
package com.velledex.cacheengine.app.datasaver;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.core.Preferences;
import com.velledex.json.JsonParser2;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleDataSaverActivityMembersInjector implements MembersInjector {
    /**
     * The only provider declared up here; the other ten are declared at the end of the class,
     * which Java allows.
     */
    private Provider<StorageManager> objectStoreManagerProvider;

    /**
     * Only stores the providers. No get() runs until injectMembers, so building the injector
     * creates none of the dependencies.
     */
    public SimpleDataSaverActivityMembersInjector(
            Provider<StorageManager> objectStoreManagerProvider,
            Provider<Preferences> sharedPrefsProvider,
            Provider<ReportCallback> dataSourceProvider,
            Provider<StoreFactory> dataUsageDataSourceFactoryProvider,
            Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider,
            Provider<CacheAllocator> cacheUsageProvider,
            Provider<NetworkSettingsManager> dataSaverSettingsProvider,
            Provider<JsonParser2> loggerProvider,
            Provider<NetworkProbe> statsProvider,
            Provider<ServiceManagerDelegate> managerProvider,
            Provider<ServiceStateChecker> cacheManagerProvider) {
        this.objectStoreManagerProvider = objectStoreManagerProvider;
        this.sharedPrefsProvider = sharedPrefsProvider;
        this.dataSourceProvider = dataSourceProvider;
        this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
        this.domainBlacklistDataSourceFactoryProvider = domainBlacklistDataSourceFactoryProvider;
        this.cacheUsageProvider = cacheUsageProvider;
        this.dataSaverSettingsProvider = dataSaverSettingsProvider;
        this.loggerProvider = loggerProvider;
        this.statsProvider = statsProvider;
        this.managerProvider = managerProvider;
        this.cacheManagerProvider = cacheManagerProvider;
    }

    /**
     * Static factory that passes its arguments straight to the constructor, in the same order.
     */
    public static MembersInjector create(
            Provider<StorageManager> objectStoreManagerProvider,
            Provider<Preferences> sharedPrefsProvider,
            Provider<ReportCallback> dataSourceProvider,
            Provider<StoreFactory> dataUsageDataSourceFactoryProvider,
            Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider,
            Provider<CacheAllocator> cacheUsageProvider,
            Provider<NetworkSettingsManager> dataSaverSettingsProvider,
            Provider<JsonParser2> loggerProvider,
            Provider<NetworkProbe> statsProvider,
            Provider<ServiceManagerDelegate> managerProvider,
            Provider<ServiceStateChecker> cacheManagerProvider) {
        return new SimpleDataSaverActivityMembersInjector(objectStoreManagerProvider, sharedPrefsProvider,
                dataSourceProvider, dataUsageDataSourceFactoryProvider, domainBlacklistDataSourceFactoryProvider,
                cacheUsageProvider, dataSaverSettingsProvider, loggerProvider, statsProvider, managerProvider,
                cacheManagerProvider);
    }

    @Override
    public final void injectMembers(Object instance) {
        // Any instance that is not a SimpleDataSaverActivity makes this cast throw
        // ClassCastException.
        SimpleDataSaverActivity mObject = (SimpleDataSaverActivity) instance;
        // Providers are paired with setters as written, not by their names. dataSourceProvider
        // feeds setEventBus, dataSaverSettingsProvider feeds setFeatureManager, loggerProvider
        // feeds setJsonParser, statsProvider feeds setClientContext, managerProvider feeds
        // setServiceManagerState, and cacheManagerProvider feeds setPlatformRestrictions.
        SimpleBaseActivityMembersInjector.setMoboSharedPrefs(mObject, sharedPrefsProvider.get());
        SimpleBaseActivityMembersInjector.setEventBus(mObject, dataSourceProvider.get());
        SimpleBaseActivityMembersInjector.setDataUsageDataSourceFactory(mObject, dataUsageDataSourceFactoryProvider.get());
        SimpleBaseActivityMembersInjector.setDomainBlacklistDataSourceFactory(mObject, domainBlacklistDataSourceFactoryProvider.get());
        SimpleBaseActivityMembersInjector.setObjectStoreManager(mObject, objectStoreManagerProvider.get());
        SimpleBaseActivityMembersInjector.setCacheUsage(mObject, cacheUsageProvider.get());
        // Fills featureManager, which the activity reads in updateDataSavingsEnabled and writes
        // through in onButtonStateChanged.
        SimpleBaseActivityMembersInjector.setFeatureManager(mObject, dataSaverSettingsProvider.get());
        SimpleBaseActivityMembersInjector.setJsonParser(mObject, loggerProvider.get());
        SimpleBaseActivityMembersInjector.setClientContext(mObject, statsProvider.get());
        SimpleBaseActivityMembersInjector.setServiceManagerState(mObject, managerProvider.get());
        SimpleBaseActivityMembersInjector.setPlatformRestrictions(mObject, cacheManagerProvider.get());
        // These are second get() calls on providers already used above. Whether the base fields
        // and these fields hold the same object depends on how the providers are scoped.
        mObject.objectStoreManager = objectStoreManagerProvider.get();
        mObject.cacheUsage = cacheUsageProvider.get();
    }

    /**
     * Assigns the field directly, with no provider involved; setCacheUsage below does the same for
     * cacheUsage.
     */
    public static void setObjectStoreManager(SimpleDataSaverActivity instance, StorageManager objectStoreManager) {
        instance.objectStoreManager = objectStoreManager;
    }

    public static void setCacheUsage(SimpleDataSaverActivity instance, CacheAllocator cacheUsage) {
        instance.cacheUsage = cacheUsage;
    }
    /**
     * The remaining provider fields, each assigned once in the constructor and read only in
     * injectMembers.
     */
    private Provider<Preferences> sharedPrefsProvider;
    private Provider<ReportCallback> dataSourceProvider;
    private Provider<StoreFactory> dataUsageDataSourceFactoryProvider;
    private Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider;
    private Provider<CacheAllocator> cacheUsageProvider;
    private Provider<NetworkSettingsManager> dataSaverSettingsProvider;
    private Provider<JsonParser2> loggerProvider;
    private Provider<NetworkProbe> statsProvider;
    private Provider<ServiceManagerDelegate> managerProvider;
    private Provider<ServiceStateChecker> cacheManagerProvider;
}
