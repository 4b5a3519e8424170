/*
 * Builds CacheEngineService instances for Dagger from nineteen providers. create() is the only way
 * in, since the constructor is private, and it just stores each provider. get() asks every
 * provider for a value in turn and passes the nineteen results positionally to the
 * CacheEngineService constructor. The factory holds no instance of its own, so each get() call
 * constructs a new service, and whether the dependencies it receives are shared is up to the
 * providers.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.cache2.ConnectionContext;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CacheEngineServiceFactory implements Factory<CacheEngineService> {
    /**
     * Field names do not follow the types they hold, and the declaration order differs from the
     * constructor's; only the argument order in the constructor and in get() matters, because both
     * are positional.
     */
    private final Provider<com.velledex.core.PreferenceStore> preferenceBackend;
    private final Provider<com.velledex.core.Preferences> preferences;
    private final Provider<com.velledex.core.NetworkCallbacks> appSettings;
    private final Provider<com.velledex.common.cache3.StoreFactory> sessionDatabase;
    private final Provider<Context> context;
    private final Provider<com.velledex.cacheengine.manager.ServiceStateChecker> upstreamManager;
    private final Provider<CacheAllocator> usageStatistics;
    private final Provider<AgentSettings> deviceInfo;
    private final Provider<DataCompressionProxyManager> compressionProxyManager;
    private final Provider<com.velledex.proxyserver.ProxyConnectionManager> proxyServerConfig;
    private final Provider<com.velledex.cacheengine.manager.CacheManager> networkManager;
    private final Provider<NetworkSettingsManager> sessionTracker;
    private final Provider<com.velledex.proxyserver.ProxyTestCallback> proxyServerHandle;
    private final Provider<com.velledex.q.transfer.EntryReader> clockSource;
    private final Provider<ConnectionContext> proxyConfig;
    private final Provider<CacheUsageStore> connectionMonitor;
    private final Provider<com.velledex.cacheengine.manager.ServiceManagerDelegate> cacheManager;
    private final Provider<com.velledex.cacheengine.manager.MmcReporter> storageManager;
    private final Provider<NetworkProbe> analyticsLogger;

    /**
     * Parameters are matched by position: provider is Context, provider2 Preferences, provider3
     * PreferenceStore, provider4 ConnectionContext, provider5 DataCompressionProxyManager,
     * provider6 StoreFactory, provider7 CacheUsageStore, provider8 ProxyTestCallback, provider9
     * NetworkCallbacks, provider10 ServiceManagerDelegate, provider11 ProxyConnectionManager,
     * provider12 MmcReporter, provider13 EntryReader, provider14 CacheAllocator, provider15
     * NetworkSettingsManager, provider16 CacheManager, provider17 NetworkProbe, provider18
     * AgentSettings, provider19 ServiceStateChecker.
     */
    private CacheEngineServiceFactory(Provider<Context> provider, Provider<com.velledex.core.Preferences> provider2, Provider<com.velledex.core.PreferenceStore> provider3, Provider<ConnectionContext> provider4, Provider<DataCompressionProxyManager> provider5, Provider<com.velledex.common.cache3.StoreFactory> provider6, Provider<CacheUsageStore> provider7, Provider<com.velledex.proxyserver.ProxyTestCallback> provider8, Provider<com.velledex.core.NetworkCallbacks> provider9, Provider<com.velledex.cacheengine.manager.ServiceManagerDelegate> provider10, Provider<com.velledex.proxyserver.ProxyConnectionManager> provider11, Provider<com.velledex.cacheengine.manager.MmcReporter> provider12, Provider<com.velledex.q.transfer.EntryReader> provider13, Provider<CacheAllocator> provider14, Provider<NetworkSettingsManager> provider15, Provider<com.velledex.cacheengine.manager.CacheManager> provider16, Provider<NetworkProbe> provider17, Provider<AgentSettings> provider18, Provider<com.velledex.cacheengine.manager.ServiceStateChecker> provider19) {
        this.context = provider;
        this.preferences = provider2;
        this.preferenceBackend = provider3;
        this.proxyConfig = provider4;
        this.compressionProxyManager = provider5;
        this.sessionDatabase = provider6;
        this.connectionMonitor = provider7;
        this.proxyServerHandle = provider8;
        this.appSettings = provider9;
        this.cacheManager = provider10;
        this.proxyServerConfig = provider11;
        this.storageManager = provider12;
        this.clockSource = provider13;
        this.usageStatistics = provider14;
        this.sessionTracker = provider15;
        this.networkManager = provider16;
        this.analyticsLogger = provider17;
        this.deviceInfo = provider18;
        this.upstreamManager = provider19;
    }

    /**
     * Takes the providers in the constructor's order and passes them through unchanged; every
     * Provider here has a distinct type argument, and generics are invariant, so two swapped
     * arguments fail to compile rather than miswire silently.
     */
    public static CacheEngineServiceFactory create(Provider<Context> provider, Provider<com.velledex.core.Preferences> provider2, Provider<com.velledex.core.PreferenceStore> provider3, Provider<ConnectionContext> provider4, Provider<DataCompressionProxyManager> provider5, Provider<com.velledex.common.cache3.StoreFactory> provider6, Provider<CacheUsageStore> provider7, Provider<com.velledex.proxyserver.ProxyTestCallback> provider8, Provider<com.velledex.core.NetworkCallbacks> provider9, Provider<com.velledex.cacheengine.manager.ServiceManagerDelegate> provider10, Provider<com.velledex.proxyserver.ProxyConnectionManager> provider11, Provider<com.velledex.cacheengine.manager.MmcReporter> provider12, Provider<com.velledex.q.transfer.EntryReader> provider13, Provider<CacheAllocator> provider14, Provider<NetworkSettingsManager> provider15, Provider<com.velledex.cacheengine.manager.CacheManager> provider16, Provider<NetworkProbe> provider17, Provider<AgentSettings> provider18, Provider<com.velledex.cacheengine.manager.ServiceStateChecker> provider19) {
        return new CacheEngineServiceFactory(provider, provider2, provider3, provider4, provider5, provider6, provider7, provider8, provider9, provider10, provider11, provider12, provider13, provider14, provider15, provider16, provider17, provider18, provider19);
    }

    @Override
    public final CacheEngineService get() {
        // Each provider's get() runs once per call, in constructor-parameter order, and the
        // results go to CacheEngineService in that same order; if a provider throws, construction
        // stops and the exception reaches the caller.
        return new CacheEngineService(this.context.get(), this.preferences.get(), this.preferenceBackend.get(), this.proxyConfig.get(), this.compressionProxyManager.get(), this.sessionDatabase.get(), this.connectionMonitor.get(), this.proxyServerHandle.get(), this.appSettings.get(), this.cacheManager.get(), this.proxyServerConfig.get(), this.storageManager.get(), this.clockSource.get(), this.usageStatistics.get(), this.sessionTracker.get(), this.networkManager.get(), this.analyticsLogger.get(), this.deviceInfo.get(), this.upstreamManager.get());
    }
}
