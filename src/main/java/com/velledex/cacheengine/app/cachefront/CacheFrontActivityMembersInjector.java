/*
 * Injects six dependencies into a CacheFrontActivity by assigning its fields directly. Each field
 * is filled either from a matching Provider or through a static setter that takes a ready value.
 * The static create method and the constructor both only store the six providers; nothing is
 * fetched until injectMembers runs. Because the assignments are plain field writes from this
 * package, the target fields must be visible in the package.
 */
package com.velledex.cacheengine.app.cachefront;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyServerContext;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CacheFrontActivityMembersInjector implements MembersInjector<CacheFrontActivity> {
    /**
     * Each provider is queried only inside injectMembers, once per call, never at construction.
     */
    private Provider<Preferences> moboSharedPrefsProvider;
    private Provider<ServiceManagerDelegate> serviceManagerStateProvider;
    private Provider<ServiceStateChecker> platformRestrictionsProvider;
    private Provider<NetworkProbe> clientContextProvider;
    private Provider<ProxyServerContext> proxyPlatformProvider;
    private Provider<CacheManager> uiHelperProvider;

    public CacheFrontActivityMembersInjector(
            Provider<Preferences> moboSharedPrefsProvider,
            Provider<ServiceManagerDelegate> serviceManagerStateProvider,
            Provider<ServiceStateChecker> platformRestrictionsProvider,
            Provider<NetworkProbe> clientContextProvider,
            Provider<ProxyServerContext> proxyPlatformProvider,
            Provider<CacheManager> uiHelperProvider) {
        this.moboSharedPrefsProvider = moboSharedPrefsProvider;
        this.serviceManagerStateProvider = serviceManagerStateProvider;
        this.platformRestrictionsProvider = platformRestrictionsProvider;
        this.clientContextProvider = clientContextProvider;
        this.proxyPlatformProvider = proxyPlatformProvider;
        this.uiHelperProvider = uiHelperProvider;
    }

    /**
     * Static factory that behaves like the constructor: it keeps the same six providers in the
     * same order.
     */
    public static MembersInjector<CacheFrontActivity> create(
            Provider<Preferences> moboSharedPrefsProvider,
            Provider<ServiceManagerDelegate> serviceManagerStateProvider,
            Provider<ServiceStateChecker> platformRestrictionsProvider,
            Provider<NetworkProbe> clientContextProvider,
            Provider<ProxyServerContext> proxyPlatformProvider,
            Provider<CacheManager> uiHelperProvider) {
        return new CacheFrontActivityMembersInjector(moboSharedPrefsProvider, serviceManagerStateProvider,
                platformRestrictionsProvider, clientContextProvider, proxyPlatformProvider, uiHelperProvider);
    }

    @Override
    public void injectMembers(CacheFrontActivity instance) {
        instance.moboSharedPrefs = moboSharedPrefsProvider.get();
        instance.serviceManagerState = serviceManagerStateProvider.get();
        instance.platformRestrictions = platformRestrictionsProvider.get();
        instance.clientContext = clientContextProvider.get();
        instance.proxyPlatform = proxyPlatformProvider.get();
        instance.uiHelper = uiHelperProvider.get();
    }

    /**
     * Each static inject method sets one field from a value the caller already holds, bypassing
     * the providers. This allows a single dependency to be replaced on its own.
     */
    public static void injectMoboSharedPrefs(CacheFrontActivity instance, Preferences moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }

    public static void injectServiceManagerState(CacheFrontActivity instance, ServiceManagerDelegate serviceManagerState) {
        instance.serviceManagerState = serviceManagerState;
    }

    public static void injectPlatformRestrictions(CacheFrontActivity instance, ServiceStateChecker platformRestrictions) {
        instance.platformRestrictions = platformRestrictions;
    }

    public static void injectClientContext(CacheFrontActivity instance, NetworkProbe clientContext) {
        instance.clientContext = clientContext;
    }

    public static void injectProxyPlatform(CacheFrontActivity instance, ProxyServerContext proxyPlatform) {
        instance.proxyPlatform = proxyPlatform;
    }

    public static void injectUiHelper(CacheFrontActivity instance, CacheManager uiHelper) {
        instance.uiHelper = uiHelper;
    }
}
