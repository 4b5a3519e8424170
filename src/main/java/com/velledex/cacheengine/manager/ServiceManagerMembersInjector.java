/*
 * Wires a ServiceManager with its twenty-one dependencies through Dagger's MembersInjector
 * contract. The constructor or create stores the providers, injectMembers pulls one value from
 * each and writes it into the matching ServiceManager field, and the static setters write a single
 * field with a given value. No state other than the providers is kept, so the same injector may
 * inject many instances. The ServiceManager fields must stay reachable from this package, since
 * they are assigned directly.
 */
package com.velledex.cacheengine.manager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills all dependency fields of a ServiceManager, one provider per field. Field names often
 * differ from the injected type: proxyManager takes a TrafficStateListener, autoReenabler a CacheFront,
 * heartbeatScheduler a ClientManager.
 */
public final class ServiceManagerMembersInjector implements MembersInjector<ServiceManager> {
  /**
   * Providers live in private fields assigned once by the constructor. None is null-checked, so a
   * missing provider surfaces as a NullPointerException inside injectMembers.
   */
  private Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider;
  
  /**
   * Typed TrafficStateListener, and its value ends up in ServiceManager.proxyManager.
   */
  private Provider<TrafficStateListener> pausePolicyProvider;
  
  private Provider<com.velledex.core.Preferences> preferencesProvider;
  
  private Provider<AgentHost> agentHostProvider;
  
  private Provider<CacheFront> cacheFrontProvider;
  
  private Provider<ClientManager> clientManagerProvider;
  
  private Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider;
  
  private Provider<com.velledex.cache4.AgentSettings> agentSettingsProvider;
  
  private Provider<com.velledex.proxyserver.ProxyTestCallback> proxyTestCallbackProvider;
  
  private Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider;
  
  private Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider;
  
  private Provider<ServiceManagerDelegate> serviceManagerDelegateProvider;
  
  /**
   * Supplies the Database that injectMembers stores in stateHelper.
   */
  private Provider<Database> databaseProvider;
  
  /**
   * AccountStore from the blocktraffic package, stored in cacheCleaner.
   */
  private Provider<com.velledex.cacheengine.manager.blocktraffic.AccountStore> accountStoreProvider;
  
  /**
   * Any PauseHandler implementation (SimRestrictionNotifier is one) lands in cacheInitializer.
   */
  private Provider<PauseHandler> pauseHandlerProvider;
  
  /**
   * ReportCallback, stored in serviceStarter.
   */
  private Provider<com.velledex.cache4.ReportCallback> reportCallbackProvider;
  
  private Provider<ServiceStateChecker> serviceStateCheckerProvider;
  
  /**
   * EventStore, stored in permissionProvider.
   */
  private Provider<com.velledex.core.EventStore> eventStoreProvider;
  
  private Provider<com.velledex.cacheengine.NetworkSettingsManager> networkSettingsManagerProvider;
  
  private Provider<com.velledex.proxyserver.ProxyConnectionManager> proxyConnectionManagerProvider;
  
  private Provider<com.velledex.mmcclient.ManagementConsoleClient> managementConsoleClientProvider;

  /**
   * Stores the providers without calling them, so constructing the injector creates no dependency
   * and does not detect a null provider.
   */
  public ServiceManagerMembersInjector(
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<TrafficStateListener> pausePolicyProvider,
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<AgentHost> agentHostProvider,
      Provider<CacheFront> cacheFrontProvider,
      Provider<ClientManager> clientManagerProvider,
      Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider,
      Provider<com.velledex.cache4.AgentSettings> agentSettingsProvider,
      Provider<com.velledex.proxyserver.ProxyTestCallback> proxyTestCallbackProvider,
      Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<ServiceManagerDelegate> serviceManagerDelegateProvider,
      Provider<Database> databaseProvider,
      Provider<com.velledex.cacheengine.manager.blocktraffic.AccountStore> accountStoreProvider,
      Provider<PauseHandler> pauseHandlerProvider,
      Provider<com.velledex.cache4.ReportCallback> reportCallbackProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider,
      Provider<com.velledex.core.EventStore> eventStoreProvider,
      Provider<com.velledex.cacheengine.NetworkSettingsManager> networkSettingsManagerProvider,
      Provider<com.velledex.proxyserver.ProxyConnectionManager> proxyConnectionManagerProvider,
      Provider<com.velledex.mmcclient.ManagementConsoleClient> managementConsoleClientProvider) {
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.pausePolicyProvider = pausePolicyProvider;
    this.preferencesProvider = preferencesProvider;
    this.agentHostProvider = agentHostProvider;
    this.cacheFrontProvider = cacheFrontProvider;
    this.clientManagerProvider = clientManagerProvider;
    this.connectionContextProvider = connectionContextProvider;
    this.agentSettingsProvider = agentSettingsProvider;
    this.proxyTestCallbackProvider = proxyTestCallbackProvider;
    this.networkCallbacksProvider = networkCallbacksProvider;
    this.networkProbeProvider = networkProbeProvider;
    this.serviceManagerDelegateProvider = serviceManagerDelegateProvider;
    this.databaseProvider = databaseProvider;
    this.accountStoreProvider = accountStoreProvider;
    this.pauseHandlerProvider = pauseHandlerProvider;
    this.reportCallbackProvider = reportCallbackProvider;
    this.serviceStateCheckerProvider = serviceStateCheckerProvider;
    this.eventStoreProvider = eventStoreProvider;
    this.networkSettingsManagerProvider = networkSettingsManagerProvider;
    this.proxyConnectionManagerProvider = proxyConnectionManagerProvider;
    this.managementConsoleClientProvider = managementConsoleClientProvider;
  }

  /**
   * Forwards the twenty-one providers unchanged, in the same order, to the constructor and exposes
   * the result only as MembersInjector<ServiceManager>.
   */
  public static MembersInjector<ServiceManager> create(
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<TrafficStateListener> pausePolicyProvider,
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<AgentHost> agentHostProvider,
      Provider<CacheFront> cacheFrontProvider,
      Provider<ClientManager> clientManagerProvider,
      Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider,
      Provider<com.velledex.cache4.AgentSettings> agentSettingsProvider,
      Provider<com.velledex.proxyserver.ProxyTestCallback> proxyTestCallbackProvider,
      Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<ServiceManagerDelegate> serviceManagerDelegateProvider,
      Provider<Database> databaseProvider,
      Provider<com.velledex.cacheengine.manager.blocktraffic.AccountStore> accountStoreProvider,
      Provider<PauseHandler> pauseHandlerProvider,
      Provider<com.velledex.cache4.ReportCallback> reportCallbackProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider,
      Provider<com.velledex.core.EventStore> eventStoreProvider,
      Provider<com.velledex.cacheengine.NetworkSettingsManager> networkSettingsManagerProvider,
      Provider<com.velledex.proxyserver.ProxyConnectionManager> proxyConnectionManagerProvider,
      Provider<com.velledex.mmcclient.ManagementConsoleClient> managementConsoleClientProvider) {
    return new ServiceManagerMembersInjector(connectionStateManagerProvider, pausePolicyProvider,
        preferencesProvider, agentHostProvider, cacheFrontProvider, clientManagerProvider,
        connectionContextProvider, agentSettingsProvider, proxyTestCallbackProvider,
        networkCallbacksProvider, networkProbeProvider, serviceManagerDelegateProvider,
        databaseProvider, accountStoreProvider, pauseHandlerProvider, reportCallbackProvider,
        serviceStateCheckerProvider, eventStoreProvider, networkSettingsManagerProvider,
        proxyConnectionManagerProvider, managementConsoleClientProvider);
  }

  /**
   * Pulls one value from each provider in declaration order and writes it into the ServiceManager.
   * Each call asks the providers again, so whether two injected instances share a dependency
   * depends on each provider's scope. An exception from a provider stops the sequence, leaving
   * earlier fields set and later ones unchanged.
   */
  @Override
  public final void injectMembers(ServiceManager instance) {
    instance.connectionStateProvider = connectionStateManagerProvider.get();
    instance.proxyManager = pausePolicyProvider.get();
    instance.preferences = preferencesProvider.get();
    instance.serviceHelper = agentHostProvider.get();
    instance.autoReenabler = cacheFrontProvider.get();
    instance.heartbeatScheduler = clientManagerProvider.get();
    instance.dcpConfigProvider = connectionContextProvider.get();
    // connectivityHelper takes AgentSettings and proxyServer on the next line takes a
    // ProxyTestCallback. proxyServerState below gets the ProxyConnectionManager, so the two proxy
    // fields hold different types.
    instance.connectivityHelper = agentSettingsProvider.get();
    instance.proxyServer = proxyTestCallbackProvider.get();
    instance.dcpSettings = networkCallbacksProvider.get();
    instance.commonSettings = networkProbeProvider.get();
    // changeNotifier receives the ServiceManagerDelegate.
    instance.changeNotifier = serviceManagerDelegateProvider.get();
    // stateHelper holds the Database, cacheCleaner the AccountStore, cacheInitializer the
    // PauseHandler and serviceStarter the ReportCallback. None of these names follows its type.
    instance.stateHelper = databaseProvider.get();
    instance.cacheCleaner = accountStoreProvider.get();
    instance.cacheInitializer = pauseHandlerProvider.get();
    instance.serviceStarter = reportCallbackProvider.get();
    instance.serviceLauncher = serviceStateCheckerProvider.get();
    // permissionProvider receives the EventStore and cacheSettings the NetworkSettingsManager.
    instance.permissionProvider = eventStoreProvider.get();
    instance.cacheSettings = networkSettingsManagerProvider.get();
    instance.proxyServerState = proxyConnectionManagerProvider.get();
    instance.dataStore = managementConsoleClientProvider.get();
  }
  
  
  
  /**
   * Static setters write one ServiceManager field with the given value, null included, and read no
   * provider. They allow a single dependency to be set or replaced after injectMembers or without
   * it.
   */
  public static void setConnectionStateProvider(ServiceManager instance,
      com.velledex.cache2.ConnectionStateManager connectionStateProvider) {
    instance.connectionStateProvider = connectionStateProvider;
  }
  
  
  
  /**
   * Takes a TrafficStateListener, matching what injectMembers stores in proxyManager.
   */
  public static void setProxyManager(ServiceManager instance, TrafficStateListener proxyManager) {
    instance.proxyManager = proxyManager;
  }
  
  
  
  public static void setPreferences(ServiceManager instance,
      com.velledex.core.Preferences preferences) {
    instance.preferences = preferences;
  }
  
  
  
  public static void setServiceHelper(ServiceManager instance, AgentHost serviceHelper) {
    instance.serviceHelper = serviceHelper;
  }
  
  
  
  /**
   * Takes a CacheFront, the type injectMembers places in autoReenabler.
   */
  public static void setAutoReenabler(ServiceManager instance, CacheFront autoReenabler) {
    instance.autoReenabler = autoReenabler;
  }
  
  
  
  public static void setHeartbeatScheduler(ServiceManager instance,
      ClientManager heartbeatScheduler) {
    instance.heartbeatScheduler = heartbeatScheduler;
  }
  
  
  
  public static void setDcpConfigProvider(ServiceManager instance,
      com.velledex.cache2.ConnectionContext dcpConfigProvider) {
    instance.dcpConfigProvider = dcpConfigProvider;
  }
  
  
  
  /**
   * connectivityHelper is typed AgentSettings from the cache4 package.
   */
  public static void setConnectivityHelper(ServiceManager instance,
      com.velledex.cache4.AgentSettings connectivityHelper) {
    instance.connectivityHelper = connectivityHelper;
  }
  
  
  
  /**
   * proxyServer holds a ProxyTestCallback, not the ProxyConnectionManager set by
   * setProxyServerState.
   */
  public static void setProxyServer(ServiceManager instance,
      com.velledex.proxyserver.ProxyTestCallback proxyServer) {
    instance.proxyServer = proxyServer;
  }
  
  
  
  public static void setDcpSettings(ServiceManager instance,
      com.velledex.core.NetworkCallbacks dcpSettings) {
    instance.dcpSettings = dcpSettings;
  }
  
  
  
  public static void setCommonSettings(ServiceManager instance,
      com.velledex.common.logging.NetworkProbe commonSettings) {
    instance.commonSettings = commonSettings;
  }
  
  
  
  public static void setChangeNotifier(ServiceManager instance,
      ServiceManagerDelegate changeNotifier) {
    instance.changeNotifier = changeNotifier;
  }
  
  
  
  /**
   * Sets stateHelper, the Database-typed field.
   */
  public static void setStateHelper(ServiceManager instance, Database stateHelper) {
    instance.stateHelper = stateHelper;
  }
  
  
  
  public static void setCacheCleaner(ServiceManager instance,
      com.velledex.cacheengine.manager.blocktraffic.AccountStore cacheCleaner) {
    instance.cacheCleaner = cacheCleaner;
  }
  
  
  
  /**
   * cacheInitializer is typed PauseHandler, so any implementation of that interface is accepted.
   */
  public static void setCacheInitializer(ServiceManager instance, PauseHandler cacheInitializer) {
    instance.cacheInitializer = cacheInitializer;
  }
  
  
  
  /**
   * serviceStarter is typed ReportCallback.
   */
  public static void setServiceStarter(ServiceManager instance,
      com.velledex.cache4.ReportCallback serviceStarter) {
    instance.serviceStarter = serviceStarter;
  }
  
  
  
  public static void setServiceLauncher(ServiceManager instance,
      ServiceStateChecker serviceLauncher) {
    instance.serviceLauncher = serviceLauncher;
  }
  
  
  
  /**
   * permissionProvider is typed EventStore.
   */
  public static void setPermissionProvider(ServiceManager instance,
      com.velledex.core.EventStore permissionProvider) {
    instance.permissionProvider = permissionProvider;
  }
  
  
  
  public static void setCacheSettings(ServiceManager instance,
      com.velledex.cacheengine.NetworkSettingsManager cacheSettings) {
    instance.cacheSettings = cacheSettings;
  }
  
  
  
  /**
   * proxyServerState holds the ProxyConnectionManager.
   */
  public static void setProxyServerState(ServiceManager instance,
      com.velledex.proxyserver.ProxyConnectionManager proxyServerState) {
    instance.proxyServerState = proxyServerState;
  }
  
  
  
  /**
   * dataStore holds the ManagementConsoleClient, the last field filled by injectMembers.
   */
  public static void setDataStore(ServiceManager instance,
      com.velledex.mmcclient.ManagementConsoleClient dataStore) {
    instance.dataStore = dataStore;
  }
}
