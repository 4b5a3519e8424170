/*
 * Fills the injectable fields of a ConnectivityPoller from four providers. injectMembers calls
 * get() on each provider once, in a fixed order, and hands each result to a static setter that
 * assigns one field. The setters can also be called on their own to set a single field. Provider
 * and setter names do not match the types or fields they carry: for example, injectCacheManager
 * stores a ServiceStateChecker into captivePortalChecker.
 */
package com.velledex.util;

import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ConnectivityPollerMembersInjector implements MembersInjector<ConnectivityPoller> {
    private Provider<Preferences> settingsProvider;
    private Provider<AgentSettings> preferencesProvider;
    private Provider<ServiceStateChecker> cacheManagerProvider;
    private Provider<NetworkProbe> configProvider;

    /**
     * The providers are only stored here; get() is called at injection time, so whether each
     * injection gets a new or a shared instance depends on the provider.
     */
    public ConnectivityPollerMembersInjector(
            Provider<Preferences> settingsProvider,
            Provider<AgentSettings> preferencesProvider,
            Provider<ServiceStateChecker> cacheManagerProvider,
            Provider<NetworkProbe> configProvider) {
        this.settingsProvider = settingsProvider;
        this.preferencesProvider = preferencesProvider;
        this.cacheManagerProvider = cacheManagerProvider;
        this.configProvider = configProvider;
    }

    public static MembersInjector<ConnectivityPoller> create(
            Provider<Preferences> settingsProvider,
            Provider<AgentSettings> preferencesProvider,
            Provider<ServiceStateChecker> cacheManagerProvider,
            Provider<NetworkProbe> configProvider) {
        return new ConnectivityPollerMembersInjector(settingsProvider, preferencesProvider,
                cacheManagerProvider, configProvider);
    }

    /**
     * Each call resolves all four providers again, and if one of them throws, the fields after it
     * stay unset.
     */
    @Override
    public final void injectMembers(ConnectivityPoller instance) {
        injectSettings(instance, settingsProvider.get());
        injectPreferences(instance, preferencesProvider.get());
        injectCacheManager(instance, cacheManagerProvider.get());
        injectConfig(instance, configProvider.get());
    }

    /**
     * Assigns the field directly, which works because ConnectivityPoller is in the same package.
     */
    public static void injectSettings(ConnectivityPoller instance, Preferences settings) {
        instance.settings = settings;
    }
    public static void injectPreferences(ConnectivityPoller instance, AgentSettings prefs) {
        instance.prefs = prefs;
    }
    public static void injectCacheManager(ConnectivityPoller instance,
            ServiceStateChecker captivePortalChecker) {
        instance.captivePortalChecker = captivePortalChecker;
    }
    public static void injectConfig(ConnectivityPoller instance, NetworkProbe appState) {
        instance.appState = appState;
    }
}
