/*
 * Dagger factory for the ServiceManagerDelegate binding, repeating
 * VpnModule.provideServiceManagerState inline: get builds a VpnCacheManager from nineteen provider
 * values. Providers are stored in the order VpnCacheManager's constructor takes its arguments, and
 * create accepts them positionally in that same order. The factory adds no logic and keeps no
 * instance, so every get call constructs a new manager and pulls a value from each provider once.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.PauseHandler;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.TrialManager;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyTestCallback;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VpnModuleServiceManagerStateFactory implements Factory<ServiceManagerDelegate> {
    private final VpnModule module;
    /**
     * Field names copy the module method's parameter names, not the types they supply. For
     * example, serviceProvider yields a TrafficStateListener, networkProvider a PauseHandler,
     * updateProvider an MmcReporter and downloadProvider a MitmDetector, so go by the type when
     * wiring.
     */
    private final Provider<Context> contextProvider;
    private final Provider<TrafficStateListener> serviceProvider;
    private final Provider<Preferences> prefsProvider;
    private final Provider<AgentSettings> stateProvider;
    private final Provider<ConnectionStateManager> cacheProvider;
    private final Provider<ConnectionContext> cacheConfigProvider;
    private final Provider<NetworkCallbacks> moboProvider;
    private final Provider<NetworkProbe> clientContextProvider;
    private final Provider<StoreFactory> eventsProvider;
    private final Provider<BillingSettings> telephonyProvider;
    private final Provider<PauseHandler> networkProvider;
    private final Provider<ProxyTestCallback> proxyProvider;
    private final Provider<ReportCallback> reportCallbackProvider;
    private final Provider<MmcReporter> updateProvider;
    private final Provider<MitmDetector> downloadProvider;
    private final Provider<ProxyConnectionManager> proxyServerProvider;
    private final Provider<NetworkSettingsManager> networkSettingsProvider;
    private final Provider<TrialManager> trialManagerProvider;
    private final Provider<CacheManager> cacheManagerProvider;

    /**
     * providerN is stored in the field for the Nth VpnCacheManager argument, so provider8 becomes
     * clientContextProvider and provider19 becomes cacheManagerProvider.
     */
    private VpnModuleServiceManagerStateFactory(VpnModule vpnModule, Provider<Context> provider, Provider<TrafficStateListener> provider2, Provider<Preferences> provider3, Provider<AgentSettings> provider4, Provider<ConnectionStateManager> provider5, Provider<ConnectionContext> provider6, Provider<NetworkCallbacks> provider7, Provider<NetworkProbe> provider8, Provider<StoreFactory> provider9, Provider<BillingSettings> provider10, Provider<PauseHandler> provider11, Provider<ProxyTestCallback> provider12, Provider<ReportCallback> provider13, Provider<MmcReporter> provider14, Provider<MitmDetector> provider15, Provider<ProxyConnectionManager> provider16, Provider<NetworkSettingsManager> provider17, Provider<TrialManager> provider18, Provider<CacheManager> provider19) {
        this.module = vpnModule;
        this.contextProvider = provider;
        this.serviceProvider = provider2;
        this.prefsProvider = provider3;
        this.stateProvider = provider4;
        this.cacheProvider = provider5;
        this.cacheConfigProvider = provider6;
        this.moboProvider = provider7;
        this.clientContextProvider = provider8;
        this.eventsProvider = provider9;
        this.telephonyProvider = provider10;
        this.networkProvider = provider11;
        this.proxyProvider = provider12;
        this.reportCallbackProvider = provider13;
        this.updateProvider = provider14;
        this.downloadProvider = provider15;
        this.proxyServerProvider = provider16;
        this.networkSettingsProvider = provider17;
        this.trialManagerProvider = provider18;
        this.cacheManagerProvider = provider19;
    }

    @Override
    public final ServiceManagerDelegate get() {
        // Java evaluates arguments left to right, so providers are queried from context through
        // cacheManager. If any provider throws, the later ones are not called and no manager is
        // built. checkNotNull throws NullPointerException with the message on a null result.
        return (ServiceManagerDelegate) Preconditions.checkNotNull(new VpnCacheManager(this.contextProvider.get(), this.serviceProvider.get(), this.prefsProvider.get(), this.stateProvider.get(), this.cacheProvider.get(), this.cacheConfigProvider.get(), this.moboProvider.get(), this.clientContextProvider.get(), this.eventsProvider.get(), this.telephonyProvider.get(), this.networkProvider.get(), this.proxyProvider.get(), this.reportCallbackProvider.get(), this.updateProvider.get(), this.downloadProvider.get(), this.proxyServerProvider.get(), this.networkSettingsProvider.get(), this.trialManagerProvider.get(), this.cacheManagerProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    /**
     * Parameter position decides the wiring. Each slot has its own Provider type and Java generics
     * are invariant, so passing providers in the wrong slots fails to compile instead of wiring
     * the wrong object.
     */
    public static VpnModuleServiceManagerStateFactory create(VpnModule vpnModule, Provider<Context> provider, Provider<TrafficStateListener> provider2, Provider<Preferences> provider3, Provider<AgentSettings> provider4, Provider<ConnectionStateManager> provider5, Provider<ConnectionContext> provider6, Provider<NetworkCallbacks> provider7, Provider<NetworkProbe> provider8, Provider<StoreFactory> provider9, Provider<BillingSettings> provider10, Provider<PauseHandler> provider11, Provider<ProxyTestCallback> provider12, Provider<ReportCallback> provider13, Provider<MmcReporter> provider14, Provider<MitmDetector> provider15, Provider<ProxyConnectionManager> provider16, Provider<NetworkSettingsManager> provider17, Provider<TrialManager> provider18, Provider<CacheManager> provider19) {
        return new VpnModuleServiceManagerStateFactory(vpnModule, provider, provider2, provider3, provider4, provider5, provider6, provider7, provider8, provider9, provider10, provider11, provider12, provider13, provider14, provider15, provider16, provider17, provider18, provider19);
    }
}
