/*
 * A Dagger members injector that fills the warning activity's injected fields from five providers.
 * The constructor, or create, keeps the providers. injectMembers calls get on each provider and
 * assigns the result to the matching field, and the static setters assign one field at a time. It
 * lives in the activity's package because several of those fields are package-private or
 * protected.
 */
package com.velledex.cacheengine.ui.mitm;

import com.velledex.cache4.AgentSettings;
import com.velledex.common.contracts.Marker;
import com.velledex.core.Preferences;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.mitm.MitmDetector;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MITMWarningActivity_MembersInjector implements MembersInjector<MITMWarningActivity> {

    private Provider<AgentSettings> wifiInfoProvider;
    private Provider<Preferences> sharedPrefsProvider;
    private Provider<ConnectionStateManager> connectionMonitorProvider;
    private Provider<Marker> appHelperProvider;
    private Provider<MitmDetector> mitmControllerProvider;

    public MITMWarningActivity_MembersInjector(Provider<AgentSettings> wifiInfoProvider,
            Provider<Preferences> sharedPrefsProvider,
            Provider<ConnectionStateManager> connectionMonitorProvider,
            Provider<Marker> appHelperProvider,
            Provider<MitmDetector> mitmControllerProvider) {
        this.wifiInfoProvider = wifiInfoProvider;
        this.sharedPrefsProvider = sharedPrefsProvider;
        this.connectionMonitorProvider = connectionMonitorProvider;
        this.appHelperProvider = appHelperProvider;
        this.mitmControllerProvider = mitmControllerProvider;
    }

    public static MembersInjector<MITMWarningActivity> create(Provider<AgentSettings> wifiInfoProvider,
            Provider<Preferences> sharedPrefsProvider,
            Provider<ConnectionStateManager> connectionMonitorProvider,
            Provider<Marker> appHelperProvider,
            Provider<MitmDetector> mitmControllerProvider) {
        return new MITMWarningActivity_MembersInjector(wifiInfoProvider, sharedPrefsProvider,
                connectionMonitorProvider, appHelperProvider, mitmControllerProvider);
    }

    /**
     * Every call asks each provider again, so whether the activity receives shared or new objects
     * depends on how each provider is bound.
     */
    @Override
    public final void injectMembers(MITMWarningActivity instance) {
        instance.wifiInfo = this.wifiInfoProvider.get();
        instance.sharedPrefs = this.sharedPrefsProvider.get();
        instance.mitmController = this.mitmControllerProvider.get();
        instance.connectionMonitor = this.connectionMonitorProvider.get();
        instance.appHelper = this.appHelperProvider.get();
    }

    /**
     * Sets one field directly to the given object, without going through any provider.
     */
    public static void setWifiInfo(MITMWarningActivity instance, AgentSettings wifiInfo) {
        instance.wifiInfo = wifiInfo;
    }

    public static void setSharedPrefs(MITMWarningActivity instance, Preferences sharedPrefs) {
        instance.sharedPrefs = sharedPrefs;
    }

    public static void setMitmController(MITMWarningActivity instance, MitmDetector mitmController) {
        instance.mitmController = mitmController;
    }

    public static void setConnectionMonitor(MITMWarningActivity instance, ConnectionStateManager connectionMonitor) {
        instance.connectionMonitor = connectionMonitor;
    }

    public static void setAppHelper(MITMWarningActivity instance, Marker appHelper) {
        instance.appHelper = appHelper;
    }
}
