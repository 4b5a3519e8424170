/*
 * Fills the dependency fields of a ServiceManagerIntentService from ten providers, following
 * Dagger's MembersInjector contract. Callers either build it with create and call injectMembers on
 * each new instance, or set single fields through the static setters. The providers are stored
 * once at construction and queried only inside injectMembers, so each injection asks every
 * provider for a value again. Because fields are assigned directly, each target field must stay
 * visible to this package, and renaming one means changing the matching line here.
 */
package com.velledex.cacheengine.manager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Final, and holds no state beyond its providers, so one injector can serve any number of service
 * instances.
 */
public final class ServiceManagerIntentServiceMembersInjector implements
        MembersInjector<ServiceManagerIntentService> {
  /**
   * Provider fields are set only by the constructor and read only by injectMembers. None is
   * checked for null, so a null provider fails with NullPointerException at injection time, not
   * here.
   */
  private Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider;
  
  private Provider<com.velledex.core.Preferences> preferencesProvider;
  
  private Provider<ClientManager> clientManagerProvider;
  
  private Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider;
  
  private Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider;
  
  private Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider;
  
  private Provider<ServiceManagerDelegate> serviceManagerDelegateProvider;
  
  private Provider<ServiceStateChecker> serviceStateCheckerProvider;
  
  private Provider<com.velledex.mmcclient.ManagementConsoleClient> managementConsoleClientProvider;
  
  private Provider<com.velledex.proxyserver.ProxyConnectionManager> proxyConnectionManagerProvider;
  
  /**
   * Keeps each provider without calling it, so building the injector never triggers creation of a
   * dependency.
   */
  public ServiceManagerIntentServiceMembersInjector(
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<ClientManager> clientManagerProvider,
      Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider,
      Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<ServiceManagerDelegate> serviceManagerDelegateProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider,
      Provider<com.velledex.mmcclient.ManagementConsoleClient> managementConsoleClientProvider,
      Provider<com.velledex.proxyserver.ProxyConnectionManager> proxyConnectionManagerProvider) {
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.preferencesProvider = preferencesProvider;
    this.clientManagerProvider = clientManagerProvider;
    this.connectionContextProvider = connectionContextProvider;
    this.networkCallbacksProvider = networkCallbacksProvider;
    this.networkProbeProvider = networkProbeProvider;
    this.serviceManagerDelegateProvider = serviceManagerDelegateProvider;
    this.serviceStateCheckerProvider = serviceStateCheckerProvider;
    this.managementConsoleClientProvider = managementConsoleClientProvider;
    this.proxyConnectionManagerProvider = proxyConnectionManagerProvider;
  }
  
  /**
   * Passes the ten providers straight to the constructor in the same order and returns the result
   * typed as the MembersInjector interface.
   */
  public static MembersInjector<ServiceManagerIntentService> create(
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<ClientManager> clientManagerProvider,
      Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider,
      Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<ServiceManagerDelegate> serviceManagerDelegateProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider,
      Provider<com.velledex.mmcclient.ManagementConsoleClient> managementConsoleClientProvider,
      Provider<com.velledex.proxyserver.ProxyConnectionManager> proxyConnectionManagerProvider) {
    return new ServiceManagerIntentServiceMembersInjector(connectionStateManagerProvider,
        preferencesProvider, clientManagerProvider, connectionContextProvider,
        networkCallbacksProvider, networkProbeProvider, serviceManagerDelegateProvider,
        serviceStateCheckerProvider, managementConsoleClientProvider,
        proxyConnectionManagerProvider);
  }
  
  /**
   * Calls get on each provider once, in the listed order, and stores the result. If a provider
   * throws, fields assigned before it keep their new values and the rest stay as they were.
   */
  @Override
  public final void injectMembers(ServiceManagerIntentService instance) {
    instance.connectionStateProvider = connectionStateManagerProvider.get();
    instance.prefs = preferencesProvider.get();
    // alarmScheduler receives the ClientManager. Several field names here differ from the type
    // they hold: dcpConfigProvider takes ConnectionContext, dcpSettings takes NetworkCallbacks and
    // dataStore takes the ManagementConsoleClient.
    instance.alarmScheduler = clientManagerProvider.get();
    instance.dcpConfigProvider = connectionContextProvider.get();
    instance.dcpSettings = networkCallbacksProvider.get();
    // commonSettings holds a NetworkProbe, changeNotifier the ServiceManagerDelegate and
    // serviceLauncher the ServiceStateChecker.
    instance.commonSettings = networkProbeProvider.get();
    instance.changeNotifier = serviceManagerDelegateProvider.get();
    instance.serviceLauncher = serviceStateCheckerProvider.get();
    instance.dataStore = managementConsoleClientProvider.get();
    instance.proxyServerState = proxyConnectionManagerProvider.get();
  }
  
  
  
  /**
   * Each static setter assigns one field with a caller-supplied value, null included, and consults
   * no provider, so it can replace a single dependency after or instead of injectMembers.
   */
  public static void setConnectionStateProvider(
      ServiceManagerIntentService instance, com.velledex.cache2.ConnectionStateManager connectionStateProvider) {
    instance.connectionStateProvider = connectionStateProvider;
  }
  
  
  
  public static void setPrefs(ServiceManagerIntentService instance, com.velledex.core.Preferences prefs) {
    instance.prefs = prefs;
  }
  
  
  
  /**
   * The argument is a ClientManager, the same type injectMembers puts in alarmScheduler.
   */
  public static void setAlarmScheduler(ServiceManagerIntentService instance,
      ClientManager alarmScheduler) {
    instance.alarmScheduler = alarmScheduler;
  }
  
  
  
  public static void setDcpConfigProvider(ServiceManagerIntentService instance,
      com.velledex.cache2.ConnectionContext dcpConfigProvider) {
    instance.dcpConfigProvider = dcpConfigProvider;
  }
  
  
  
  public static void setDcpSettings(ServiceManagerIntentService instance,
      com.velledex.core.NetworkCallbacks dcpSettings) {
    instance.dcpSettings = dcpSettings;
  }
  
  
  
  public static void setCommonSettings(ServiceManagerIntentService instance,
      com.velledex.common.logging.NetworkProbe commonSettings) {
    instance.commonSettings = commonSettings;
  }
  
  
  
  public static void setChangeNotifier(ServiceManagerIntentService instance,
      ServiceManagerDelegate changeNotifier) {
    instance.changeNotifier = changeNotifier;
  }
  
  
  
  public static void setServiceLauncher(ServiceManagerIntentService instance,
      ServiceStateChecker serviceLauncher) {
    instance.serviceLauncher = serviceLauncher;
  }
  
  
  
  public static void setDataStore(ServiceManagerIntentService instance,
      com.velledex.mmcclient.ManagementConsoleClient dataStore) {
    instance.dataStore = dataStore;
  }
  
  
  
  /**
   * Sets proxyServerState, the field filled from the ProxyConnectionManager provider.
   */
  public static void setProxyServerState(ServiceManagerIntentService instance,
      com.velledex.proxyserver.ProxyConnectionManager proxyServerState) {
    instance.proxyServerState = proxyServerState;
  }
}
