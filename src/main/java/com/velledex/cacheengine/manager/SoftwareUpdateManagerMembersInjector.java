/*
 * Populates a SoftwareUpdateManager with fourteen dependencies under Dagger's MembersInjector
 * contract. Providers go in through the constructor or create, injectMembers pulls one value from
 * each and writes it into the field of the same name, and the static setters write one field each
 * with a given value. Nothing but the providers is kept, so one injector can serve many instances.
 * The target fields must remain accessible from this package because they are assigned directly.
 */
package com.velledex.cacheengine.manager;

import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.config.DataCompressionProxyManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoftwareUpdateManagerMembersInjector implements
        MembersInjector<SoftwareUpdateManager> {
  /**
   * Each provider field is written only by the constructor and read only by injectMembers.
   */
  private Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider;
  
  private Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider;
  
  private Provider<com.velledex.core.Preferences> preferencesProvider;
  
  private Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider;
  
  private Provider<com.velledex.common.cache3.StoreFactory> storeFactoryProvider;
  
  private Provider<AgentHost> agentHostProvider;
  
  /**
   * ProxyTestState and, on the next line, ProxyTestCallback are separate proxyserver types that
   * feed two distinct fields.
   */
  private Provider<com.velledex.proxyserver.ProxyTestState> proxyTestStateProvider;
  
  private Provider<com.velledex.proxyserver.ProxyTestCallback> proxyTestCallbackProvider;
  
  private Provider<CacheFront> cacheFrontProvider;
  
  private Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider;
  
  /**
   * DataCompressionProxyManager and ProductManagerFactory below come from the config and billing
   * packages imported at the top. The other types are fully qualified or live in this package.
   */
  private Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider;
  
  private Provider<ServiceStateChecker> serviceStateCheckerProvider;
  
  /**
   * The same ServiceManagerDelegate type that ServiceManager receives as changeNotifier; here it
   * keeps its own name.
   */
  private Provider<ServiceManagerDelegate> serviceManagerDelegateProvider;
  
  private Provider<ProductManagerFactory> productManagerFactoryProvider;

  /**
   * Stores the fourteen providers without invoking them, so building the injector creates no
   * dependency and does not detect a null provider.
   */
  public SoftwareUpdateManagerMembersInjector(
      Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider,
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider,
      Provider<com.velledex.common.cache3.StoreFactory> storeFactoryProvider,
      Provider<AgentHost> agentHostProvider,
      Provider<com.velledex.proxyserver.ProxyTestState> proxyTestStateProvider,
      Provider<com.velledex.proxyserver.ProxyTestCallback> proxyTestCallbackProvider,
      Provider<CacheFront> cacheFrontProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider,
      Provider<ServiceManagerDelegate> serviceManagerDelegateProvider,
      Provider<ProductManagerFactory> productManagerFactoryProvider) {
    this.connectionContextProvider = connectionContextProvider;
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.preferencesProvider = preferencesProvider;
    this.networkCallbacksProvider = networkCallbacksProvider;
    this.storeFactoryProvider = storeFactoryProvider;
    this.agentHostProvider = agentHostProvider;
    this.proxyTestStateProvider = proxyTestStateProvider;
    this.proxyTestCallbackProvider = proxyTestCallbackProvider;
    this.cacheFrontProvider = cacheFrontProvider;
    this.networkProbeProvider = networkProbeProvider;
    this.dataCompressionProxyManagerProvider = dataCompressionProxyManagerProvider;
    this.serviceStateCheckerProvider = serviceStateCheckerProvider;
    this.serviceManagerDelegateProvider = serviceManagerDelegateProvider;
    this.productManagerFactoryProvider = productManagerFactoryProvider;
  }

  /**
   * Forwards its arguments to the constructor in the same order and returns the injector typed as
   * MembersInjector<SoftwareUpdateManager>.
   */
  public static MembersInjector<SoftwareUpdateManager> create(
      Provider<com.velledex.cache2.ConnectionContext> connectionContextProvider,
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<com.velledex.core.NetworkCallbacks> networkCallbacksProvider,
      Provider<com.velledex.common.cache3.StoreFactory> storeFactoryProvider,
      Provider<AgentHost> agentHostProvider,
      Provider<com.velledex.proxyserver.ProxyTestState> proxyTestStateProvider,
      Provider<com.velledex.proxyserver.ProxyTestCallback> proxyTestCallbackProvider,
      Provider<CacheFront> cacheFrontProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<DataCompressionProxyManager> dataCompressionProxyManagerProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider,
      Provider<ServiceManagerDelegate> serviceManagerDelegateProvider,
      Provider<ProductManagerFactory> productManagerFactoryProvider) {
    return new SoftwareUpdateManagerMembersInjector(connectionContextProvider,
        connectionStateManagerProvider, preferencesProvider, networkCallbacksProvider,
        storeFactoryProvider, agentHostProvider, proxyTestStateProvider, proxyTestCallbackProvider,
        cacheFrontProvider, networkProbeProvider, dataCompressionProxyManagerProvider,
        serviceStateCheckerProvider, serviceManagerDelegateProvider, productManagerFactoryProvider);
  }
  
  /**
   * Asks each provider once per call, in declaration order, and assigns the result. Whether two
   * managers share a dependency is up to each provider's scope. If a provider throws, fields
   * already set keep their values and the remaining ones are untouched.
   */
  @Override
  public final void injectMembers(SoftwareUpdateManager instance) {
    // connectionContext and connectionStateManager come from the cache2 package, the same types
    // the service injectors in this package receive.
    instance.connectionContext = connectionContextProvider.get();
    instance.connectionStateManager = connectionStateManagerProvider.get();
    instance.preferences = preferencesProvider.get();
    instance.networkCallbacks = networkCallbacksProvider.get();
    // storeFactory is the only dependency from the common cache3 package.
    instance.storeFactory = storeFactoryProvider.get();
    // agentHost and cacheFront below receive the same provider types that ServiceManager stores in
    // serviceHelper and autoReenabler.
    instance.agentHost = agentHostProvider.get();
    instance.proxyTestState = proxyTestStateProvider.get();
    instance.proxyTestCallback = proxyTestCallbackProvider.get();
    instance.cacheFront = cacheFrontProvider.get();
    instance.networkProbe = networkProbeProvider.get();
    instance.dataCompressionProxyManager = dataCompressionProxyManagerProvider.get();
    instance.serviceStateChecker = serviceStateCheckerProvider.get();
    instance.serviceManagerDelegate = serviceManagerDelegateProvider.get();
    instance.productManagerFactory = productManagerFactoryProvider.get();
  }
  
  
  
  /**
   * Each static setter assigns its field with the value given, null included, and reads no
   * provider. It can replace one dependency after injectMembers or stand in for it.
   */
  public static void setConnectionContext(SoftwareUpdateManager instance,
      com.velledex.cache2.ConnectionContext connectionContext) {
    instance.connectionContext = connectionContext;
  }
  
  
  
  public static void setConnectionStateManager(SoftwareUpdateManager instance,
      com.velledex.cache2.ConnectionStateManager connectionStateManager) {
    instance.connectionStateManager = connectionStateManager;
  }
  
  
  
  public static void setPreferences(SoftwareUpdateManager instance,
      com.velledex.core.Preferences preferences) {
    instance.preferences = preferences;
  }
  
  
  
  public static void setNetworkCallbacks(SoftwareUpdateManager instance,
      com.velledex.core.NetworkCallbacks networkCallbacks) {
    instance.networkCallbacks = networkCallbacks;
  }
  
  
  
  public static void setStoreFactory(SoftwareUpdateManager instance,
      com.velledex.common.cache3.StoreFactory storeFactory) {
    instance.storeFactory = storeFactory;
  }
  
  
  
  /**
   * AgentHost is an interface in this package; StorePreferenceListener is one abstract
   * implementation.
   */
  public static void setAgentHost(SoftwareUpdateManager instance, AgentHost agentHost) {
    instance.agentHost = agentHost;
  }
  
  
  
  public static void setProxyTestState(SoftwareUpdateManager instance,
      com.velledex.proxyserver.ProxyTestState proxyTestState) {
    instance.proxyTestState = proxyTestState;
  }
  
  
  
  public static void setProxyTestCallback(SoftwareUpdateManager instance,
      com.velledex.proxyserver.ProxyTestCallback proxyTestCallback) {
    instance.proxyTestCallback = proxyTestCallback;
  }
  
  
  
  /**
   * cacheFront takes the CacheFront type from this package.
   */
  public static void setCacheFront(SoftwareUpdateManager instance, CacheFront cacheFront) {
    instance.cacheFront = cacheFront;
  }
  
  
  
  public static void setNetworkProbe(SoftwareUpdateManager instance,
      com.velledex.common.logging.NetworkProbe networkProbe) {
    instance.networkProbe = networkProbe;
  }
  
  
  
  /**
   * dataCompressionProxyManager is typed by the imported config class.
   */
  public static void setDataCompressionProxyManager(SoftwareUpdateManager instance,
      DataCompressionProxyManager dataCompressionProxyManager) {
    instance.dataCompressionProxyManager = dataCompressionProxyManager;
  }
  
  
  
  public static void setServiceStateChecker(SoftwareUpdateManager instance,
      ServiceStateChecker serviceStateChecker) {
    instance.serviceStateChecker = serviceStateChecker;
  }
  
  
  
  /**
   * serviceManagerDelegate accepts any ServiceManagerDelegate implementation.
   */
  public static void setServiceManagerDelegate(SoftwareUpdateManager instance,
      ServiceManagerDelegate serviceManagerDelegate) {
    instance.serviceManagerDelegate = serviceManagerDelegate;
  }
  
  
  
  /**
   * productManagerFactory, the last field injectMembers fills, comes from the billing package.
   */
  public static void setProductManagerFactory(SoftwareUpdateManager instance,
      ProductManagerFactory productManagerFactory) {
    instance.productManagerFactory = productManagerFactory;
  }
}
