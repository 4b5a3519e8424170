/*
 * Dagger factory that builds a BondingPathManager from eleven providers, even though its own name
 * and one of its inputs refer to CacheManager. create only stores the providers and calls none of
 * them, so nothing is built until get runs. Each get then pulls a value from every provider and
 * builds a new instance. get returns Object through the raw Factory interface, so callers must
 * cast the result.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.ReportCallback;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CacheManagerFactory implements Factory
{
    private final Provider<Context> contextProvider;
    private final Provider<Preferences> preferencesProvider;
    /**
     * A CacheManager is an input to the built object, not the type the factory produces.
     */
    private final Provider<CacheManager> cacheManagerProvider;
    private final Provider<ReportCallback> reportCallbackProvider;
    private final Provider<ConnectionStateManager> connectionStateManagerProvider;
    private final Provider<ConnectionContext> connectionContextProvider;
    private final Provider<NetworkCallbacks> networkCallbacksProvider;
    private final Provider<NetworkProbe> networkProbeProvider;
    private final Provider<AgentSettings> agentSettingsProvider;
    /**
     * BackgroundLimitsDetector implements ServiceStateChecker, so a detector is one kind of object
     * this provider may supply.
     */
    private final Provider<ServiceStateChecker> serviceStateCheckerProvider;

    private final Provider<UsageRecorder> usageRecorderProvider;

    /**
     * Private, so instances come only from create.
     */
    private CacheManagerFactory(Provider<Context> contextProvider, Provider<Preferences> preferencesProvider, Provider<CacheManager> cacheManagerProvider, Provider<ReportCallback> reportCallbackProvider, Provider<ConnectionStateManager> connectionStateManagerProvider, Provider<ConnectionContext> connectionContextProvider, Provider<NetworkCallbacks> networkCallbacksProvider, Provider<NetworkProbe> networkProbeProvider, Provider<AgentSettings> agentSettingsProvider, Provider<ServiceStateChecker> serviceStateCheckerProvider, Provider<UsageRecorder> usageRecorderProvider)
    {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
        this.cacheManagerProvider = cacheManagerProvider;
        this.reportCallbackProvider = reportCallbackProvider;
        this.connectionStateManagerProvider = connectionStateManagerProvider;
        this.connectionContextProvider = connectionContextProvider;
        this.networkCallbacksProvider = networkCallbacksProvider;
        this.networkProbeProvider = networkProbeProvider;
        this.agentSettingsProvider = agentSettingsProvider;
        this.serviceStateCheckerProvider = serviceStateCheckerProvider;
        this.usageRecorderProvider = usageRecorderProvider;
    }


    @Override
    public final Object get()
    {
        // Arguments follow BondingPathManager's constructor order. Each provider has a distinct
        // type, so swapping two of them fails to compile rather than misbehaving at run time.
        return new BondingPathManager(this.contextProvider.get(), this.preferencesProvider.get(), this.cacheManagerProvider.get(), this.reportCallbackProvider.get(), this.connectionStateManagerProvider.get(), this.connectionContextProvider.get(), this.networkCallbacksProvider.get(), this.networkProbeProvider.get(), this.agentSettingsProvider.get(), this.serviceStateCheckerProvider.get(), this.usageRecorderProvider.get());
    }

    /**
     * Only stores the providers; no provider is called until get runs.
     */
    public static CacheManagerFactory create(Provider<Context> contextProvider, Provider<Preferences> preferencesProvider, Provider<CacheManager> cacheManagerProvider, Provider<ReportCallback> reportCallbackProvider, Provider<ConnectionStateManager> connectionStateManagerProvider, Provider<ConnectionContext> connectionContextProvider, Provider<NetworkCallbacks> networkCallbacksProvider, Provider<NetworkProbe> networkProbeProvider, Provider<AgentSettings> agentSettingsProvider, Provider<ServiceStateChecker> serviceStateCheckerProvider, Provider<UsageRecorder> usageRecorderProvider)
    {
        return new CacheManagerFactory(contextProvider, preferencesProvider, cacheManagerProvider, reportCallbackProvider, connectionStateManagerProvider, connectionContextProvider, networkCallbacksProvider, networkProbeProvider, agentSettingsProvider, serviceStateCheckerProvider, usageRecorderProvider);
    }
}
