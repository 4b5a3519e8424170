/*
 * Dagger factory that builds WifiPrivacyManager instances from seven providers. get pulls one
 * value from each of six providers for the constructor, then sets the field-injected AgentSettings
 * through WifiPrivacyManagerMembersInjector.injectPhone before returning, so the returned manager
 * already has phoneNumberSource set. Callers obtain a factory through create because the
 * constructor is private.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache4.AgentSettings;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyTestState;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WifiPrivacyManagerFactory implements Factory {
    private final Provider<Context> contextProvider;
    private final Provider<ProxyTestState> proxyTestStateProvider;
    private final Provider<Preferences> preferencesProvider;
    private final Provider<ConnectionContext> connectionContextProvider;
    private final Provider<DataCompressionProxyManager> dcpManagerProvider;
    private final Provider<NetworkCallbacks> networkCallbacksProvider;
    private final Provider<AgentSettings> agentSettingsProvider;

    /**
     * Providers are only stored here; none is called until get.
     */
    private WifiPrivacyManagerFactory(Provider<Context> provider, Provider<ProxyTestState> provider2, Provider<Preferences> provider3, Provider<ConnectionContext> provider4, Provider<DataCompressionProxyManager> provider5, Provider<NetworkCallbacks> provider6, Provider<AgentSettings> provider7) {
        this.contextProvider = provider;
        this.proxyTestStateProvider = provider2;
        this.preferencesProvider = provider3;
        this.connectionContextProvider = provider4;
        this.dcpManagerProvider = provider5;
        this.networkCallbacksProvider = provider6;
        this.agentSettingsProvider = provider7;
    }

    public static WifiPrivacyManagerFactory create(Provider<Context> provider, Provider<ProxyTestState> provider2, Provider<Preferences> provider3, Provider<ConnectionContext> provider4, Provider<DataCompressionProxyManager> provider5, Provider<NetworkCallbacks> provider6, Provider<AgentSettings> provider7) {
        return new WifiPrivacyManagerFactory(provider, provider2, provider3, provider4, provider5, provider6, provider7);
    }

    /**
     * Each call resolves every provider again and constructs a new manager; the AgentSettings
     * provider is read after construction, so a failure there means the constructed manager is
     * never returned.
     */
    @Override
    public final Object get() {
        Provider provider = this.contextProvider;
        Provider provider2 = this.proxyTestStateProvider;
        Provider provider3 = this.preferencesProvider;
        Provider provider4 = this.connectionContextProvider;
        Provider provider5 = this.dcpManagerProvider;
        Provider provider6 = this.networkCallbacksProvider;
        Provider provider7 = this.agentSettingsProvider;
        // Argument order must match the WifiPrivacyManager constructor; because the locals are raw
        // Provider types, the casts are needed and a mismatched provider would fail at runtime
        // with ClassCastException rather than at compile time.
        WifiPrivacyManager wifiPrivacyManager = new WifiPrivacyManager((Context) provider.get(), (ProxyTestState) provider2.get(), (Preferences) provider3.get(), (ConnectionContext) provider4.get(), (DataCompressionProxyManager) provider5.get(), (NetworkCallbacks) provider6.get());
        WifiPrivacyManagerMembersInjector.injectPhone(wifiPrivacyManager, (AgentSettings) provider7.get());
        return wifiPrivacyManager;
    }
}
