/*
 * Dagger member injector for SimpleBaseActivity. It keeps one Provider per injected field, created
 * through create or the constructor in a fixed parameter order. injectMembers copies a value from
 * each of the eleven providers into the matching protected field of the target activity. The
 * static setters each assign a single field directly, without a provider.
 */
package com.velledex.cacheengine.app;

import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.json.JsonParser2;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.core.Preferences;
import com.velledex.common.logging.NetworkProbe;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * The raw MembersInjector type makes injectMembers accept Object, so the argument type is checked
 * only by the cast inside.
 */
public final class SimpleBaseActivityMembersInjector implements MembersInjector {
  /**
   * Providers are stored unchecked, so a null one surfaces only as a NullPointerException when
   * injectMembers calls get on it.
   */
  private Provider<Preferences> moboSharedPrefsProvider;

  private Provider<ReportCallback> eventBusProvider;

  private Provider<StoreFactory> dataUsageDataSourceFactoryProvider;

  private Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider;

  private Provider<StorageManager> objectStoreManagerProvider;

  private Provider<CacheAllocator> cacheUsageProvider;

  private Provider<NetworkSettingsManager> featureManagerProvider;

  private Provider<JsonParser2> jsonParserProvider;

  private Provider<NetworkProbe> clientContextProvider;

  private Provider<ServiceManagerDelegate> serviceManagerStateProvider;

  private Provider<ServiceStateChecker> platformRestrictionsProvider;

  /**
   * Parameter order must match create and the field order below, because every provider has a
   * distinct type and is stored by position.
   */
  public SimpleBaseActivityMembersInjector(
      Provider<Preferences> moboSharedPrefsProvider,
      Provider<ReportCallback> eventBusProvider,
      Provider<StoreFactory> dataUsageDataSourceFactoryProvider,
      Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider,
      Provider<StorageManager> objectStoreManagerProvider,
      Provider<CacheAllocator> cacheUsageProvider,
      Provider<NetworkSettingsManager> featureManagerProvider,
      Provider<JsonParser2> jsonParserProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<ServiceManagerDelegate> serviceManagerStateProvider,
      Provider<ServiceStateChecker> platformRestrictionsProvider) {
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.eventBusProvider = eventBusProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.domainBlacklistDataSourceFactoryProvider = domainBlacklistDataSourceFactoryProvider;
    this.objectStoreManagerProvider = objectStoreManagerProvider;
    this.cacheUsageProvider = cacheUsageProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.jsonParserProvider = jsonParserProvider;
    this.clientContextProvider = clientContextProvider;
    this.serviceManagerStateProvider = serviceManagerStateProvider;
    this.platformRestrictionsProvider = platformRestrictionsProvider;
  }

  /**
   * Static factory that forwards its arguments unchanged to the constructor, in the same order.
   */
  public static MembersInjector create(
      Provider<Preferences> moboSharedPrefsProvider,
      Provider<ReportCallback> eventBusProvider,
      Provider<StoreFactory> dataUsageDataSourceFactoryProvider,
      Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider,
      Provider<StorageManager> objectStoreManagerProvider,
      Provider<CacheAllocator> cacheUsageProvider,
      Provider<NetworkSettingsManager> featureManagerProvider,
      Provider<JsonParser2> jsonParserProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<ServiceManagerDelegate> serviceManagerStateProvider,
      Provider<ServiceStateChecker> platformRestrictionsProvider) {
    return new SimpleBaseActivityMembersInjector(moboSharedPrefsProvider, eventBusProvider,
        dataUsageDataSourceFactoryProvider, domainBlacklistDataSourceFactoryProvider,
        objectStoreManagerProvider, cacheUsageProvider, featureManagerProvider, jsonParserProvider,
        clientContextProvider, serviceManagerStateProvider, platformRestrictionsProvider);
  }

  @Override
  public final void injectMembers(Object target) {
    SimpleBaseActivity instance = (SimpleBaseActivity) target;
    // get is called afresh on every injection. Whether two activities receive the same instance
    // depends on how each provider is scoped.
    instance.moboSharedPrefs = moboSharedPrefsProvider.get();
    instance.eventBus = eventBusProvider.get();
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactoryProvider.get();
    instance.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactoryProvider.get();
    instance.objectStoreManager = objectStoreManagerProvider.get();
    instance.cacheUsage = cacheUsageProvider.get();
    instance.featureManager = featureManagerProvider.get();
    instance.jsonParser = jsonParserProvider.get();
    instance.clientContext = clientContextProvider.get();
    instance.serviceManagerState = serviceManagerStateProvider.get();
    // The fields are filled in declaration order, so if a provider throws, the fields above it
    // have already been set and the ones below it have not.
    instance.platformRestrictions = platformRestrictionsProvider.get();
  }

  /**
   * Each static setter writes one field of the given activity and leaves the others untouched, so
   * it can stand in for a provider when a single dependency is set by hand.
   */
  public static void setMoboSharedPrefs(
      SimpleBaseActivity instance, Preferences moboSharedPrefs) {
    instance.moboSharedPrefs = moboSharedPrefs;
  }

  public static void setEventBus(
      SimpleBaseActivity instance, ReportCallback eventBus) {
    instance.eventBus = eventBus;
  }

  public static void setDataUsageDataSourceFactory(
      SimpleBaseActivity instance, StoreFactory dataUsageDataSourceFactory) {
    instance.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }

  public static void setDomainBlacklistDataSourceFactory(
      SimpleBaseActivity instance,
      CacheStoreProvider2 domainBlacklistDataSourceFactory) {
    instance.domainBlacklistDataSourceFactory = domainBlacklistDataSourceFactory;
  }

  public static void setObjectStoreManager(
      SimpleBaseActivity instance, StorageManager objectStoreManager) {
    instance.objectStoreManager = objectStoreManager;
  }

  public static void setCacheUsage(
      SimpleBaseActivity instance, CacheAllocator cacheUsage) {
    instance.cacheUsage = cacheUsage;
  }

  public static void setFeatureManager(
      SimpleBaseActivity instance, NetworkSettingsManager featureManager) {
    instance.featureManager = featureManager;
  }

  public static void setJsonParser(
      SimpleBaseActivity instance, JsonParser2 jsonParser) {
    instance.jsonParser = jsonParser;
  }

  public static void setClientContext(
      SimpleBaseActivity instance, NetworkProbe clientContext) {
    instance.clientContext = clientContext;
  }

  public static void setServiceManagerState(
      SimpleBaseActivity instance, ServiceManagerDelegate serviceManagerState) {
    instance.serviceManagerState = serviceManagerState;
  }

  public static void setPlatformRestrictions(
      SimpleBaseActivity instance, ServiceStateChecker platformRestrictions) {
    instance.platformRestrictions = platformRestrictions;
  }
}
