package com.velledex.cacheengine.vpn;

import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of VpnSetupWizardActivity.
 */
public final class VpnSetupWizardActivity_MembersInjector implements MembersInjector<VpnSetupWizardActivity> {
    /**
     * Sets five fields: clientContext, eventBus, featureManager, moboSharedPrefs and
     * serviceManagerState. All are written directly, so they must be visible from this package.
     */
    private final Provider<NetworkProbe> clientContextProvider;
    private final Provider<ReportCallback> eventBusProvider;
    private final Provider<NetworkSettingsManager> featureManagerProvider;
    private final Provider<Preferences> moboSharedPrefsProvider;
    private final Provider<ServiceManagerDelegate> serviceManagerStateProvider;

    /**
     * Private; instances are made only through create().
     */
    private VpnSetupWizardActivity_MembersInjector(Provider<NetworkProbe> clientContextProvider, Provider<ReportCallback> eventBusProvider, Provider<NetworkSettingsManager> featureManagerProvider, Provider<Preferences> moboSharedPrefsProvider, Provider<ServiceManagerDelegate> serviceManagerStateProvider) {
        this.clientContextProvider = clientContextProvider;
        this.eventBusProvider = eventBusProvider;
        this.featureManagerProvider = featureManagerProvider;
        this.moboSharedPrefsProvider = moboSharedPrefsProvider;
        this.serviceManagerStateProvider = serviceManagerStateProvider;
    }

    public static MembersInjector<VpnSetupWizardActivity> create(Provider<NetworkProbe> clientContextProvider, Provider<ReportCallback> eventBusProvider, Provider<NetworkSettingsManager> featureManagerProvider, Provider<Preferences> moboSharedPrefsProvider, Provider<ServiceManagerDelegate> serviceManagerStateProvider) {
        return new VpnSetupWizardActivity_MembersInjector(clientContextProvider, eventBusProvider, featureManagerProvider, moboSharedPrefsProvider, serviceManagerStateProvider);
    }

    @Override
    public void injectMembers(VpnSetupWizardActivity instance) {
        // Each provider's get() is called once per injection, in this order. Whether the object is
        // new or shared is up to the provider.
        injectClientContext(instance, clientContextProvider.get());
        injectEventBus(instance, eventBusProvider.get());
        injectFeatureManager(instance, featureManagerProvider.get());
        injectMoboSharedPrefs(instance, moboSharedPrefsProvider.get());
        injectServiceManagerState(instance, serviceManagerStateProvider.get());
    }

    /**
     * The static setters can set one field alone without going through a provider.
     */
    public static void injectClientContext(VpnSetupWizardActivity instance, NetworkProbe clientContext) {
        instance.clientContext = clientContext;
    }

    public static void injectEventBus(VpnSetupWizardActivity instance, ReportCallback eventBus) {
        instance.eventBus = eventBus;
    }

    public static void injectFeatureManager(VpnSetupWizardActivity instance, NetworkSettingsManager featureManager) {
        instance.featureManager = featureManager;
    }

    public static void injectMoboSharedPrefs(VpnSetupWizardActivity instance, Preferences moboSharedPrefs) {
        instance.moboSharedPrefs = moboSharedPrefs;
    }

    public static void injectServiceManagerState(VpnSetupWizardActivity instance, ServiceManagerDelegate serviceManagerState) {
        instance.serviceManagerState = serviceManagerState;
    }
}
