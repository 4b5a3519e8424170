/*
 * Dagger factory that builds a ProxyServiceController from eight providers, one for each
 * constructor parameter. create only stores the providers, and each get call reads every provider
 * again and returns a new controller. Because the private constructor is reachable only through
 * create, the providers are fixed for the factory's lifetime. get returns Object through the raw
 * Factory interface, so callers cast the result. Field names match the controller's parameter
 * names, not the provider types.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionContext;
import com.velledex.proxyserver.ProxyTestState;
import com.velledex.cache4.AgentSettings;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ProxyServiceControllerFactory implements Factory {
    private final Provider<Context> context;
    private final Provider<ConnectionContext> wifiInfo;
    private final Provider<Preferences> settings;
    private final Provider<DataCompressionProxyManager> dataCompressionProxyManager;
    private final Provider<NetworkCallbacks> state;
    private final Provider<ProxyTestState> proxyServer;
    private final Provider<AgentSettings> agentStats;
    private final Provider<NetworkSettingsManager> cache;

    /**
     * Private, so instances come only from create.
     */
    private ProxyServiceControllerFactory(Provider<Context> context, Provider<ConnectionContext> wifiInfo, Provider<Preferences> settings, Provider<DataCompressionProxyManager> dataCompressionProxyManager, Provider<NetworkCallbacks> state, Provider<ProxyTestState> proxyServer, Provider<AgentSettings> agentStats, Provider<NetworkSettingsManager> cache) {
        this.context = context;
        this.wifiInfo = wifiInfo;
        this.settings = settings;
        this.dataCompressionProxyManager = dataCompressionProxyManager;
        this.state = state;
        this.proxyServer = proxyServer;
        this.agentStats = agentStats;
        this.cache = cache;
    }

    @Override
    public final Object get() {
        // Arguments follow ProxyServiceController's constructor order. All eight types are
        // distinct, so a swap fails to compile. Nothing is cached between calls.
        return new ProxyServiceController(this.context.get(), this.wifiInfo.get(), this.settings.get(), this.dataCompressionProxyManager.get(), this.state.get(), this.proxyServer.get(), this.agentStats.get(), this.cache.get());
    }

    /**
     * Stores the providers without calling any of them.
     */
    public static ProxyServiceControllerFactory create(Provider<Context> context, Provider<ConnectionContext> wifiInfo, Provider<Preferences> settings, Provider<DataCompressionProxyManager> dataCompressionProxyManager, Provider<NetworkCallbacks> state, Provider<ProxyTestState> proxyServer, Provider<AgentSettings> agentStats, Provider<NetworkSettingsManager> cache) {
        return new ProxyServiceControllerFactory(context, wifiInfo, settings, dataCompressionProxyManager, state, proxyServer, agentStats, cache);
    }
}
