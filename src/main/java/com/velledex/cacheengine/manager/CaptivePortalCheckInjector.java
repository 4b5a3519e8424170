/*
 * Fills the dependency fields of a CaptivePortalCheckTaskService from eleven providers. A caller
 * either builds an injector through create and passes the target to injectMembers, which pulls one
 * value from each provider and writes it into the paired field, or calls a static inject method to
 * set a single field without any provider. The pairing of provider to field is fixed by position:
 * for example, the ConnectionStateManager provider feeds portalReporter and the NetworkProbe
 * provider feeds captiveArgs. The injector holds no state other than the providers it was given.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CaptivePortalCheckInjector implements MembersInjector {
    /**
     * Each provider is only stored by the constructor and read once per injectMembers call, so a
     * provider that fails shows up only when a target is injected.
     */
    private Provider<ConnectionStateManager> networkInfoProvider;
    private Provider<Preferences> settingsProvider;
    private Provider<ConnectionContext> connectivityProvider;
    private Provider<StoreFactory> hostProvider;
    private Provider<ServiceManagerDelegate> serviceProvider;
    private Provider<ProxyConnectionManager> proxyServerProvider;
    private Provider<ProxyServerContext> proxyServerHandlerProvider;
    private Provider<MmcReporter> clientProvider;
    private Provider<ServiceStateChecker> wifiProvider;
    private Provider<AgentSettings> phoneProvider;
    private Provider<NetworkProbe> guidProvider;

    /**
     * Stores the providers as given; the argument order must match create, but every element type
     * differs, so swapping two arguments fails to compile.
     */
    public CaptivePortalCheckInjector(
            Provider<ConnectionStateManager> networkInfoProvider,
            Provider<Preferences> settingsProvider,
            Provider<ConnectionContext> connectivityProvider,
            Provider<StoreFactory> hostProvider,
            Provider<ServiceManagerDelegate> serviceProvider,
            Provider<ProxyConnectionManager> proxyServerProvider,
            Provider<ProxyServerContext> proxyServerHandlerProvider,
            Provider<MmcReporter> clientProvider,
            Provider<ServiceStateChecker> wifiProvider,
            Provider<AgentSettings> phoneProvider,
            Provider<NetworkProbe> guidProvider) {
        this.networkInfoProvider = networkInfoProvider;
        this.settingsProvider = settingsProvider;
        this.connectivityProvider = connectivityProvider;
        this.hostProvider = hostProvider;
        this.serviceProvider = serviceProvider;
        this.proxyServerProvider = proxyServerProvider;
        this.proxyServerHandlerProvider = proxyServerHandlerProvider;
        this.clientProvider = clientProvider;
        this.wifiProvider = wifiProvider;
        this.phoneProvider = phoneProvider;
        this.guidProvider = guidProvider;
    }

    /**
     * Returns the injector through the raw MembersInjector interface, so callers lose the generic
     * target type and injectMembers accepts any Object.
     */
    public static MembersInjector create(
            Provider<ConnectionStateManager> networkInfoProvider,
            Provider<Preferences> settingsProvider,
            Provider<ConnectionContext> connectivityProvider,
            Provider<StoreFactory> hostProvider,
            Provider<ServiceManagerDelegate> serviceProvider,
            Provider<ProxyConnectionManager> proxyServerProvider,
            Provider<ProxyServerContext> proxyServerHandlerProvider,
            Provider<MmcReporter> clientProvider,
            Provider<ServiceStateChecker> wifiProvider,
            Provider<AgentSettings> phoneProvider,
            Provider<NetworkProbe> guidProvider) {
        return new CaptivePortalCheckInjector(networkInfoProvider, settingsProvider, connectivityProvider,
                hostProvider, serviceProvider, proxyServerProvider, proxyServerHandlerProvider, clientProvider,
                wifiProvider, phoneProvider, guidProvider);
    }

    /**
     * Calls get on all eleven providers on every invocation, so the target receives whatever
     * instance each provider hands out at that moment, shared or new depending on how the provider
     * is bound.
     */
    @Override
    public final void injectMembers(Object obj) {
        // A target of any other class fails here with ClassCastException before any field is
        // written.
        CaptivePortalCheckTaskService captivePortalCheckTaskService = (CaptivePortalCheckTaskService) obj;
        // Fields are assigned top to bottom, one provider call each; if a provider throws partway,
        // the fields above are already set and the rest keep their previous values.
        captivePortalCheckTaskService.portalReporter = this.networkInfoProvider.get();
        captivePortalCheckTaskService.featureFlags = this.settingsProvider.get();
        captivePortalCheckTaskService.connectivityMonitor = this.connectivityProvider.get();
        captivePortalCheckTaskService.networkInfo = this.hostProvider.get();
        captivePortalCheckTaskService.loginSession = this.serviceProvider.get();
        captivePortalCheckTaskService.proxyServer = this.proxyServerProvider.get();
        captivePortalCheckTaskService.proxyConfig = this.proxyServerHandlerProvider.get();
        captivePortalCheckTaskService.hostStatus = this.clientProvider.get();
        captivePortalCheckTaskService.tracker = this.wifiProvider.get();
        captivePortalCheckTaskService.prefs = this.phoneProvider.get();
        captivePortalCheckTaskService.captiveArgs = this.guidProvider.get();
    }

    /**
     * Each static inject method writes the same field that injectMembers fills from the
     * corresponding provider, so a factory or test can supply a value without a Provider; this one
     * sets portalReporter.
     */
    public static void injectConnectionState(CaptivePortalCheckTaskService captivePortalCheckTaskService, ConnectionStateManager connectionStateManager) {
        captivePortalCheckTaskService.portalReporter = connectionStateManager;
    }

    public static void injectSettings(CaptivePortalCheckTaskService captivePortalCheckTaskService, Preferences preferences) {
        captivePortalCheckTaskService.featureFlags = preferences;
    }

    public static void injectConnectivity(CaptivePortalCheckTaskService captivePortalCheckTaskService, ConnectionContext connectionContext) {
        captivePortalCheckTaskService.connectivityMonitor = connectionContext;
    }

    /**
     * The StoreFactory value goes to networkInfo, the same pairing injectMembers uses.
     */
    public static void injectHost(CaptivePortalCheckTaskService captivePortalCheckTaskService, StoreFactory storeFactory) {
        captivePortalCheckTaskService.networkInfo = storeFactory;
    }

    public static void injectService(CaptivePortalCheckTaskService captivePortalCheckTaskService, ServiceManagerDelegate serviceManagerDelegate) {
        captivePortalCheckTaskService.loginSession = serviceManagerDelegate;
    }

    public static void injectProxyServer(CaptivePortalCheckTaskService captivePortalCheckTaskService, ProxyConnectionManager proxyConnectionManager) {
        captivePortalCheckTaskService.proxyServer = proxyConnectionManager;
    }

    public static void injectProxyHandler(CaptivePortalCheckTaskService captivePortalCheckTaskService, ProxyServerContext proxyServerContext) {
        captivePortalCheckTaskService.proxyConfig = proxyServerContext;
    }

    public static void injectClient(CaptivePortalCheckTaskService captivePortalCheckTaskService, MmcReporter mmcReporter) {
        captivePortalCheckTaskService.hostStatus = mmcReporter;
    }

    public static void injectWifi(CaptivePortalCheckTaskService captivePortalCheckTaskService, ServiceStateChecker serviceStateChecker) {
        captivePortalCheckTaskService.tracker = serviceStateChecker;
    }

    public static void injectPhone(CaptivePortalCheckTaskService captivePortalCheckTaskService, AgentSettings agentSettings) {
        captivePortalCheckTaskService.prefs = agentSettings;
    }

    /**
     * None of the setters checks its argument, so passing null stores null in the field.
     */
    public static void injectGuid(CaptivePortalCheckTaskService captivePortalCheckTaskService, NetworkProbe networkProbe) {
        captivePortalCheckTaskService.captiveArgs = networkProbe;
    }
}
