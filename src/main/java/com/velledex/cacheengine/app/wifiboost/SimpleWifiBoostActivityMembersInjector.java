/*
 * Dagger members injector for SimpleWifiBoostActivity. It holds thirteen providers, and
 * injectMembers first fills the eleven fields declared in SimpleBaseActivity through that class's
 * static setters, then the five fields declared in SimpleWifiBoostActivity through its own static
 * setters. Three dependencies, the StoreFactory, StorageManager and CacheAllocator, are set in
 * both places, each from a separate provider get call.
 */
package com.velledex.cacheengine.app.wifiboost;

import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.app.SimpleBaseActivityMembersInjector;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;
import com.velledex.json.JsonParser2;
import com.velledex.proxyserver.ProxyConnectionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleWifiBoostActivityMembersInjector implements
    MembersInjector<SimpleWifiBoostActivity> {
  /**
   * Provider names do not always match the setter they feed, so go by the type: settingsProvider
   * fills setMoboSharedPrefs, moboSharedPrefsProvider fills setEventBus, logSinkProvider fills
   * setJsonParser, appConfigProvider fills setClientContext, boostManagerProvider fills
   * setServiceManagerState and bondManagerProvider fills setPlatformRestrictions.
   */
  private Provider<Preferences> settingsProvider;

  private Provider<ReportCallback> moboSharedPrefsProvider;

  private Provider<StoreFactory> dataUsageDataSourceFactoryProvider;

  private Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider;

  private Provider<StorageManager> objectStoreManagerProvider;

  private Provider<CacheAllocator> cacheUsageProvider;

  private Provider<NetworkSettingsManager> featureManagerProvider;

  private Provider<JsonParser2> logSinkProvider;

  private Provider<NetworkProbe> appConfigProvider;

  private Provider<ServiceManagerDelegate> boostManagerProvider;

  private Provider<ServiceStateChecker> bondManagerProvider;

  /**
   * pathManagerProvider and uiHelperProvider feed only fields of SimpleWifiBoostActivity; the
   * other eleven providers feed the base class.
   */
  private Provider<ProxyConnectionManager> pathManagerProvider;

  private Provider<CacheManager> uiHelperProvider;

  /**
   * All thirteen parameter types differ, so passing arguments in the wrong order fails to compile
   * instead of wiring a wrong dependency.
   */
  public SimpleWifiBoostActivityMembersInjector(
      Provider<Preferences> settingsProvider,
      Provider<ReportCallback> moboSharedPrefsProvider,
      Provider<StoreFactory> dataUsageDataSourceFactoryProvider,
      Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider,
      Provider<StorageManager> objectStoreManagerProvider,
      Provider<CacheAllocator> cacheUsageProvider,
      Provider<NetworkSettingsManager> featureManagerProvider,
      Provider<JsonParser2> logSinkProvider,
      Provider<NetworkProbe> appConfigProvider,
      Provider<ServiceManagerDelegate> boostManagerProvider,
      Provider<ServiceStateChecker> bondManagerProvider,
      Provider<ProxyConnectionManager> pathManagerProvider,
      Provider<CacheManager> uiHelperProvider) {
    this.settingsProvider = settingsProvider;
    this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    this.dataUsageDataSourceFactoryProvider = dataUsageDataSourceFactoryProvider;
    this.domainBlacklistDataSourceFactoryProvider = domainBlacklistDataSourceFactoryProvider;
    this.objectStoreManagerProvider = objectStoreManagerProvider;
    this.cacheUsageProvider = cacheUsageProvider;
    this.featureManagerProvider = featureManagerProvider;
    this.logSinkProvider = logSinkProvider;
    this.appConfigProvider = appConfigProvider;
    this.boostManagerProvider = boostManagerProvider;
    this.bondManagerProvider = bondManagerProvider;
    this.pathManagerProvider = pathManagerProvider;
    this.uiHelperProvider = uiHelperProvider;
  }

  /**
   * Static factory with the same parameter order as the constructor, returning the injector typed
   * as the MembersInjector interface.
   */
  public static MembersInjector<SimpleWifiBoostActivity> create(
      Provider<Preferences> settingsProvider,
      Provider<ReportCallback> moboSharedPrefsProvider,
      Provider<StoreFactory> dataUsageDataSourceFactoryProvider,
      Provider<CacheStoreProvider2> domainBlacklistDataSourceFactoryProvider,
      Provider<StorageManager> objectStoreManagerProvider,
      Provider<CacheAllocator> cacheUsageProvider,
      Provider<NetworkSettingsManager> featureManagerProvider,
      Provider<JsonParser2> logSinkProvider,
      Provider<NetworkProbe> appConfigProvider,
      Provider<ServiceManagerDelegate> boostManagerProvider,
      Provider<ServiceStateChecker> bondManagerProvider,
      Provider<ProxyConnectionManager> pathManagerProvider,
      Provider<CacheManager> uiHelperProvider) {
    return new SimpleWifiBoostActivityMembersInjector(settingsProvider, moboSharedPrefsProvider,
        dataUsageDataSourceFactoryProvider, domainBlacklistDataSourceFactoryProvider,
        objectStoreManagerProvider, cacheUsageProvider, featureManagerProvider, logSinkProvider,
        appConfigProvider, boostManagerProvider, bondManagerProvider, pathManagerProvider,
        uiHelperProvider);
  }

  @Override
  public final void injectMembers(SimpleWifiBoostActivity instance) {
    // The eleven base-class setters run first, then the five subclass setters below.
    SimpleBaseActivityMembersInjector.setMoboSharedPrefs(instance, settingsProvider.get());
    SimpleBaseActivityMembersInjector.setEventBus(instance, moboSharedPrefsProvider.get());
    SimpleBaseActivityMembersInjector.setDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
    SimpleBaseActivityMembersInjector.setDomainBlacklistDataSourceFactory(instance, domainBlacklistDataSourceFactoryProvider.get());
    SimpleBaseActivityMembersInjector.setObjectStoreManager(instance, objectStoreManagerProvider.get());
    SimpleBaseActivityMembersInjector.setCacheUsage(instance, cacheUsageProvider.get());
    SimpleBaseActivityMembersInjector.setFeatureManager(instance, featureManagerProvider.get());
    SimpleBaseActivityMembersInjector.setJsonParser(instance, logSinkProvider.get());
    SimpleBaseActivityMembersInjector.setClientContext(instance, appConfigProvider.get());
    SimpleBaseActivityMembersInjector.setServiceManagerState(instance, boostManagerProvider.get());
    SimpleBaseActivityMembersInjector.setPlatformRestrictions(instance, bondManagerProvider.get());
    // dataUsageDataSourceFactoryProvider, objectStoreManagerProvider and cacheUsageProvider are
    // asked a second time here. The base-class field and the subclass field therefore hold the
    // same object only if the provider returns the same instance on each get.
    injectDataUsageDataSourceFactory(instance, dataUsageDataSourceFactoryProvider.get());
    injectObjectStoreManager(instance, objectStoreManagerProvider.get());
    injectCacheUsage(instance, cacheUsageProvider.get());
    // pathManager and uiHelper are set only here; the activity's makeWifiBoostValidator call and
    // onResume depend on them.
    injectPathManager(instance, pathManagerProvider.get());
    injectUiHelper(instance, uiHelperProvider.get());
  }

  /**
   * Each static setter writes one protected field of the activity directly, so it works on any
   * concrete subclass instance and requires this class to stay in the activity's package.
   */
  public static void injectDataUsageDataSourceFactory(
      SimpleWifiBoostActivity simpleWifiBoostActivity,
      StoreFactory dataUsageDataSourceFactory) {
    simpleWifiBoostActivity.dataUsageDataSourceFactory = dataUsageDataSourceFactory;
  }

  public static void injectObjectStoreManager(SimpleWifiBoostActivity simpleWifiBoostActivity,
      StorageManager objectStoreManager) {
    simpleWifiBoostActivity.objectStoreManager = objectStoreManager;
  }

  public static void injectCacheUsage(SimpleWifiBoostActivity simpleWifiBoostActivity,
      CacheAllocator cacheUsage) {
    simpleWifiBoostActivity.cacheUsage = cacheUsage;
  }

  public static void injectPathManager(SimpleWifiBoostActivity simpleWifiBoostActivity,
      ProxyConnectionManager pathManager) {
    simpleWifiBoostActivity.pathManager = pathManager;
  }

  public static void injectUiHelper(SimpleWifiBoostActivity simpleWifiBoostActivity,
      CacheManager uiHelper) {
    simpleWifiBoostActivity.uiHelper = uiHelper;
  }
}
