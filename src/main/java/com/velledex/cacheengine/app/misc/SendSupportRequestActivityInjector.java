/*
 * Injects the nine dependency fields of a SendSupportRequestActivity. The providers are fixed at
 * construction, either directly or through create; injectMembers then draws one value from each
 * provider into its field, and each static setter assigns one field alone. Field and provider
 * names do not follow their types, so fields are matched by declaration order: the StoreFactory
 * provider fills deviceInfo, the CacheStoreProvider2 provider fills appInfoProvider, and so on
 * down the list.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;
import com.velledex.json.JsonParser2;
import com.velledex.proxyserver.ProxyRequestListener;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SendSupportRequestActivityInjector implements MembersInjector {
  /**
   * The providers are stored in the same order as the constructor parameters and the assignments
   * in injectMembers. Adding a dependency means extending all three in step, together with create
   * and a new setter.
   */
  private Provider<StoreFactory> deviceInfoProvider;

  private Provider<CacheStoreProvider2> appInfoProvider;

  private Provider<StorageManager> accountProvider;

  private Provider<ProxyRequestListener> proxyServerProvider;

  private Provider<Preferences> identityStoreProvider;

  private Provider<CacheAllocator> sessionComponentProvider;

  private Provider<ReportFileSource> serviceProviderProvider;

  private Provider<ServiceManagerDelegate> serviceManagerProvider;

  private Provider<JsonParser2> serializerProvider;

  /**
   * All nine parameter types differ, so a call with the arguments out of order fails to compile
   * instead of wiring the wrong dependency.
   */
  public SendSupportRequestActivityInjector(
      Provider<StoreFactory> deviceInfoProvider,
      Provider<CacheStoreProvider2> appInfoProvider,
      Provider<StorageManager> accountProvider,
      Provider<ProxyRequestListener> proxyServerProvider,
      Provider<Preferences> identityStoreProvider,
      Provider<CacheAllocator> sessionComponentProvider,
      Provider<ReportFileSource> serviceProviderProvider,
      Provider<ServiceManagerDelegate> serviceManagerProvider,
      Provider<JsonParser2> serializerProvider) {
    this.deviceInfoProvider = deviceInfoProvider;
    this.appInfoProvider = appInfoProvider;
    this.accountProvider = accountProvider;
    this.proxyServerProvider = proxyServerProvider;
    this.identityStoreProvider = identityStoreProvider;
    this.sessionComponentProvider = sessionComponentProvider;
    this.serviceProviderProvider = serviceProviderProvider;
    this.serviceManagerProvider = serviceManagerProvider;
    this.serializerProvider = serializerProvider;
  }

  /**
   * Static factory with the same parameters as the constructor; it returns the injector typed as
   * the raw MembersInjector interface.
   */
  public static MembersInjector create(
      Provider<StoreFactory> deviceInfoProvider,
      Provider<CacheStoreProvider2> appInfoProvider,
      Provider<StorageManager> accountProvider,
      Provider<ProxyRequestListener> proxyServerProvider,
      Provider<Preferences> identityStoreProvider,
      Provider<CacheAllocator> sessionComponentProvider,
      Provider<ReportFileSource> serviceProviderProvider,
      Provider<ServiceManagerDelegate> serviceManagerProvider,
      Provider<JsonParser2> serializerProvider) {
    return new SendSupportRequestActivityInjector(deviceInfoProvider, appInfoProvider, accountProvider,
        proxyServerProvider, identityStoreProvider, sessionComponentProvider, serviceProviderProvider,
        serviceManagerProvider, serializerProvider);
  }

  @Override
  public void injectMembers(Object instance) {
    // Throws ClassCastException for any other type. Each get() is called once per injection, in
    // field order, so every activity costs nine provider calls.
    SendSupportRequestActivity activity = (SendSupportRequestActivity) instance;
    activity.deviceInfo = deviceInfoProvider.get();
    activity.appInfoProvider = appInfoProvider.get();
    activity.accountProvider = accountProvider.get();
    activity.proxyServer = proxyServerProvider.get();
    activity.identityStore = identityStoreProvider.get();
    activity.sessionComponent = sessionComponentProvider.get();
    activity.serviceProvider = serviceProviderProvider.get();
    activity.serviceManager = serviceManagerProvider.get();
    activity.serializer = serializerProvider.get();
  }

  /**
   * Assigns only deviceInfo. Each setter below covers one other field in the same way, so a single
   * dependency can be replaced without touching the rest.
   */
  public static void setDeviceInfo(SendSupportRequestActivity instance, StoreFactory deviceInfo) {
    instance.deviceInfo = deviceInfo;
  }

  public static void setAppInfoProvider(SendSupportRequestActivity instance, CacheStoreProvider2 appInfoProvider) {
    instance.appInfoProvider = appInfoProvider;
  }

  public static void setAccountProvider(SendSupportRequestActivity instance, StorageManager accountProvider) {
    instance.accountProvider = accountProvider;
  }

  public static void setProxyServer(SendSupportRequestActivity instance, ProxyRequestListener proxyServer) {
    instance.proxyServer = proxyServer;
  }

  public static void setIdentityStore(SendSupportRequestActivity instance, Preferences identityStore) {
    instance.identityStore = identityStore;
  }

  public static void setSessionComponent(SendSupportRequestActivity instance, CacheAllocator sessionComponent) {
    instance.sessionComponent = sessionComponent;
  }

  public static void setServiceProvider(SendSupportRequestActivity instance,
      ReportFileSource serviceProvider) {
    instance.serviceProvider = serviceProvider;
  }

  public static void setServiceManager(SendSupportRequestActivity instance,
      ServiceManagerDelegate serviceManager) {
    instance.serviceManager = serviceManager;
  }

  /**
   * This is the last of the nine setters; together they mirror injectMembers field for field.
   */
  public static void setSerializer(SendSupportRequestActivity instance, JsonParser2 serializer) {
    instance.serializer = serializer;
  }
}
