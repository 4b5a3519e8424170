package com.velledex.cacheengine.vpn;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of VpnServiceManager.
 */
public final class VpnServiceManager_MembersInjector implements MembersInjector<VpnServiceManager> {
    /**
     * The provider names follow the target field names, not their types. For example,
     * notificationHelperProvider supplies a CacheManager.
     */
    private final Provider<com.velledex.cacheengine.manager.CacheManager> notificationHelperProvider;
    private final Provider<com.velledex.cacheengine.manager.ManagerInstance> connectionMonitorProvider;
    private final Provider<com.velledex.cacheengine.NetworkSettingsManager> networkStateCheckerProvider;
    private final Provider<com.velledex.cache4.AgentSettings> settingsStoreProvider;
    private final Provider<com.velledex.cache4.ReportFileSource> whitelistManagerProvider;
    private final Provider<com.velledex.core.TrialManager> setupCoordinatorProvider;
    private final Provider<Preferences> moboSharedPrefsProvider;

    /**
     * Private; instances are made only through create().
     */
    private VpnServiceManager_MembersInjector(Provider<com.velledex.cacheengine.manager.CacheManager> notificationHelperProvider, Provider<com.velledex.cacheengine.manager.ManagerInstance> connectionMonitorProvider, Provider<com.velledex.cacheengine.NetworkSettingsManager> networkStateCheckerProvider, Provider<com.velledex.cache4.AgentSettings> settingsStoreProvider, Provider<com.velledex.cache4.ReportFileSource> whitelistManagerProvider, Provider<com.velledex.core.TrialManager> setupCoordinatorProvider, Provider<Preferences> moboSharedPrefsProvider) {
        this.notificationHelperProvider = notificationHelperProvider;
        this.connectionMonitorProvider = connectionMonitorProvider;
        this.networkStateCheckerProvider = networkStateCheckerProvider;
        this.settingsStoreProvider = settingsStoreProvider;
        this.whitelistManagerProvider = whitelistManagerProvider;
        this.setupCoordinatorProvider = setupCoordinatorProvider;
        this.moboSharedPrefsProvider = moboSharedPrefsProvider;
    }

    public static MembersInjector<VpnServiceManager> create(Provider<com.velledex.cacheengine.manager.CacheManager> notificationHelperProvider, Provider<com.velledex.cacheengine.manager.ManagerInstance> connectionMonitorProvider, Provider<com.velledex.cacheengine.NetworkSettingsManager> networkStateCheckerProvider, Provider<com.velledex.cache4.AgentSettings> settingsStoreProvider, Provider<com.velledex.cache4.ReportFileSource> whitelistManagerProvider, Provider<com.velledex.core.TrialManager> setupCoordinatorProvider, Provider<Preferences> moboSharedPrefsProvider) {
        return new VpnServiceManager_MembersInjector(notificationHelperProvider, connectionMonitorProvider, networkStateCheckerProvider, settingsStoreProvider, whitelistManagerProvider, setupCoordinatorProvider, moboSharedPrefsProvider);
    }

    @Override
    public void injectMembers(VpnServiceManager instance) {
        // Each provider's get() is called once per injection, in this order. Whether the object is
        // new or shared is up to the provider.
        injectNotificationHelper(instance, notificationHelperProvider.get());
        injectConnectionMonitor(instance, connectionMonitorProvider.get());
        injectNetworkStateChecker(instance, networkStateCheckerProvider.get());
        injectSettingsStore(instance, settingsStoreProvider.get());
        injectWhitelistManager(instance, whitelistManagerProvider.get());
        injectSetupCoordinator(instance, setupCoordinatorProvider.get());
        injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
    }

    /**
     * The static setters write the fields directly, so these fields must be visible from this
     * package. They can also set a single field without a provider.
     */
    public static void injectNotificationHelper(VpnServiceManager instance, com.velledex.cacheengine.manager.CacheManager notificationHelper) {
        instance.notificationHelper = notificationHelper;
    }

    public static void injectConnectionMonitor(VpnServiceManager instance, com.velledex.cacheengine.manager.ManagerInstance connectionMonitor) {
        instance.connectionMonitor = connectionMonitor;
    }

    public static void injectNetworkStateChecker(VpnServiceManager instance, com.velledex.cacheengine.NetworkSettingsManager networkStateChecker) {
        instance.networkStateChecker = networkStateChecker;
    }

    public static void injectSettingsStore(VpnServiceManager instance, com.velledex.cache4.AgentSettings settingsStore) {
        instance.settingsStore = settingsStore;
    }

    public static void injectWhitelistManager(VpnServiceManager instance, com.velledex.cache4.ReportFileSource whitelistManager) {
        instance.whitelistManager = whitelistManager;
    }

    public static void injectSetupCoordinator(VpnServiceManager instance, com.velledex.core.TrialManager setupCoordinator) {
        instance.setupCoordinator = setupCoordinator;
    }

    public static void injectMoboSharedPrefs(VpnServiceManager instance, Preferences moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }
}
