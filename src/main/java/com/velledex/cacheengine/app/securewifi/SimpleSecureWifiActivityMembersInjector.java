/*
 * Copies dependencies into a SimpleSecureWifiActivity through Dagger's MembersInjector interface.
 * It holds one javax.inject Provider per dependency, eleven in all, handed in through the
 * constructor or the static create factory. injectMembers first fills the fields declared on
 * SimpleBaseActivity through that class's static setters, then the four fields the activity
 * declares itself. The static per-field setters let a caller assign a single activity field
 * without a full injection.
 */
package com.velledex.cacheengine.app.securewifi;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;
import com.velledex.json.JsonParser2;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleSecureWifiActivityMembersInjector
        implements MembersInjector<SimpleSecureWifiActivity>
{
    /**
     * Each provider is asked for a value only inside injectMembers, not when the injector is
     * built, so creating the injector builds no dependency.
     */
    private Provider<Preferences> moboSharedPrefs;
    private Provider<ReportCallback> eventBus;
    private Provider<StoreFactory> dataUsageDataSourceFactory;
    private Provider<CacheStoreProvider2> domainBlacklistDataSourceFactory;
    private Provider<StorageManager> objectStoreManager;
    private Provider<NetworkSettingsManager> featureManager;
    private Provider<JsonParser2> jsonParser;
    private Provider<NetworkProbe> clientContext;
    private Provider<ServiceStateChecker> platformRestrictions;
    private Provider<CacheAllocator> cacheUsage;
    private Provider<ServiceManagerDelegate> serviceManagerState;

    public SimpleSecureWifiActivityMembersInjector(
            final Provider<Preferences> moboSharedPrefs,
            final Provider<ReportCallback> eventBus,
            final Provider<StoreFactory> dataUsageDataSourceFactory,
            final Provider<CacheStoreProvider2> domainBlacklistDataSourceFactory,
            final Provider<StorageManager> objectStoreManager,
            final Provider<NetworkSettingsManager> featureManager,
            final Provider<JsonParser2> jsonParser,
            final Provider<NetworkProbe> clientContext,
            final Provider<ServiceStateChecker> platformRestrictions,
            final Provider<CacheAllocator> cacheUsage,
            final Provider<ServiceManagerDelegate> serviceManagerState) {
        this.moboSharedPrefs = moboSharedPrefs;
        this.eventBus = eventBus;
        this.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
        this.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactory;
        this.objectStoreManager = objectStoreManager;
        this.featureManager = featureManager;
        this.jsonParser = jsonParser;
        this.clientContext = clientContext;
        this.platformRestrictions = platformRestrictions;
        this.cacheUsage = cacheUsage;
        this.serviceManagerState = serviceManagerState;
    }

    /**
     * Returns the injector typed as the MembersInjector interface, forwarding the eleven providers
     * in constructor order.
     */
    public static MembersInjector<SimpleSecureWifiActivity> create(
            final Provider<Preferences> moboSharedPrefs,
            final Provider<ReportCallback> eventBus,
            final Provider<StoreFactory> dataUsageDataSourceFactory,
            final Provider<CacheStoreProvider2> domainBlacklistDataSourceFactory,
            final Provider<StorageManager> objectStoreManager,
            final Provider<NetworkSettingsManager> featureManager,
            final Provider<JsonParser2> jsonParser,
            final Provider<NetworkProbe> clientContext,
            final Provider<ServiceStateChecker> platformRestrictions,
            final Provider<CacheAllocator> cacheUsage,
            final Provider<ServiceManagerDelegate> serviceManagerState) {
        return new SimpleSecureWifiActivityMembersInjector(moboSharedPrefs, eventBus,
                dataUsageDataSourceFactory, domainBlacklistDataSourceFactory, objectStoreManager,
                featureManager, jsonParser, clientContext, platformRestrictions, cacheUsage,
                serviceManagerState);
    }

    /**
     * Base class fields are set before the activity's own fields. Four types appear in both steps,
     * and get is called once per step, so the base field and the activity field receive the
     * results of separate get calls; they hold the same object only if that provider returns one
     * instance each time.
     */
    @Override
    public final void injectMembers(final SimpleSecureWifiActivity instance) {
        SimpleBaseActivityMembersInjector.setMoboSharedPrefs(instance, this.moboSharedPrefs.get());
        SimpleBaseActivityMembersInjector.setEventBus(instance, this.eventBus.get());
        SimpleBaseActivityMembersInjector.setDataUsageDataSourceFactory(instance, this.dataUsageDataSourceFactory.get());
        SimpleBaseActivityMembersInjector.setDomainBlacklistDataSourceFactory(instance, this.domainBlacklistDataSourceFactory.get());
        SimpleBaseActivityMembersInjector.setObjectStoreManager(instance, this.objectStoreManager.get());
        SimpleBaseActivityMembersInjector.setCacheUsage(instance, this.cacheUsage.get());
        SimpleBaseActivityMembersInjector.setFeatureManager(instance, this.featureManager.get());
        SimpleBaseActivityMembersInjector.setJsonParser(instance, this.jsonParser.get());
        SimpleBaseActivityMembersInjector.setClientContext(instance, this.clientContext.get());
        SimpleBaseActivityMembersInjector.setPlatformRestrictions(instance, this.platformRestrictions.get());
        SimpleBaseActivityMembersInjector.setServiceManagerState(instance, this.serviceManagerState.get());
        // These four assign the activity's own protected fields directly, which Java allows
        // because this class sits in the same package.
        instance.dataUsageDataSourceFactory = this.dataUsageDataSourceFactory.get();
        instance.domainBlacklistDataSourceFactory = this.domainBlacklistDataSourceFactory.get();
        instance.objectStoreManager = this.objectStoreManager.get();
        instance.cacheUsage = this.cacheUsage.get();
    }

    /**
     * Assigns one activity field alone; the three setters below follow the same pattern for the
     * other own fields.
     */
    public static void setDataUsageDataSourceFactory(final SimpleSecureWifiActivity instance, final StoreFactory dataUsageDataSourceFactory) {
        instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
    }

    public static void setDomainBlacklistDataSourceFactory(final SimpleSecureWifiActivity instance, final CacheStoreProvider2 domainBlacklistDataSourceFactory) {
        instance.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactory;
    }

    public static void setObjectStoreManager(final SimpleSecureWifiActivity instance, final StorageManager objectStoreManager) {
        instance.objectStoreManager = objectStoreManager;
    }

    public static void setCacheUsage(final SimpleSecureWifiActivity instance, final CacheAllocator cacheUsage) {
        instance.cacheUsage = cacheUsage;
    }
}
