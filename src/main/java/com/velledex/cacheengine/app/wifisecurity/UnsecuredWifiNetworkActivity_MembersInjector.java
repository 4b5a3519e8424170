/*
 * Dagger members injector for UnsecuredWifiNetworkActivity. Six providers are stored at
 * construction, and injectMembers reads each one once and assigns its value to one field of the
 * activity. Six static setters each write one of those fields directly. Several fields have names
 * unlike their types, for example the AgentSettings goes to secureWifiPrefs and the NetworkProbe
 * to configStore.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class UnsecuredWifiNetworkActivity_MembersInjector implements MembersInjector<UnsecuredWifiNetworkActivity> {
  private Provider<AgentSettings> accountSettingsProvider;

  private Provider<NetworkProbe> clientContextProvider;

  private Provider<ConnectionStateManager> networkMonitorProvider;

  private Provider<Preferences> sharedPrefsProvider;

  private Provider<ConnectionContext> carrierInfoProvider;

  private Provider<Marker> analyticsTrackerProvider;

  /**
   * Stores the providers unchecked. A null provider surfaces as a NullPointerException only when
   * injectMembers calls get().
   */
  public UnsecuredWifiNetworkActivity_MembersInjector(
      Provider<AgentSettings> accountSettingsProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<ConnectionStateManager> networkMonitorProvider,
      Provider<Preferences> sharedPrefsProvider,
      Provider<ConnectionContext> carrierInfoProvider,
      Provider<Marker> analyticsTrackerProvider) {
    this.accountSettingsProvider = accountSettingsProvider;
    this.clientContextProvider = clientContextProvider;
    this.networkMonitorProvider = networkMonitorProvider;
    this.sharedPrefsProvider = sharedPrefsProvider;
    this.carrierInfoProvider = carrierInfoProvider;
    this.analyticsTrackerProvider = analyticsTrackerProvider;
  }

  /**
   * Forwards to the constructor in the same parameter order. The six provider types differ, so a
   * swapped argument is a compile error.
   */
  public static MembersInjector<UnsecuredWifiNetworkActivity> create(
      Provider<AgentSettings> accountSettingsProvider,
      Provider<NetworkProbe> clientContextProvider,
      Provider<ConnectionStateManager> networkMonitorProvider,
      Provider<Preferences> sharedPrefsProvider,
      Provider<ConnectionContext> carrierInfoProvider,
      Provider<Marker> analyticsTrackerProvider) {
    return new UnsecuredWifiNetworkActivity_MembersInjector(accountSettingsProvider,
        clientContextProvider, networkMonitorProvider, sharedPrefsProvider, carrierInfoProvider,
        analyticsTrackerProvider);
  }

  /**
   * Fetches fresh values on every call and overwrites any earlier ones, so re-injecting replaces
   * whatever a setter or an earlier injection stored.
   */
  @Override
  public void injectMembers(UnsecuredWifiNetworkActivity instance) {
    instance.secureWifiPrefs = accountSettingsProvider.get();
    instance.configStore = clientContextProvider.get();
    instance.connectionMonitor = networkMonitorProvider.get();
    // The Preferences value is stored as featureStore, and on the next line the ConnectionContext
    // as connectionInfoProvider.
    instance.featureStore = sharedPrefsProvider.get();
    instance.connectionInfoProvider = carrierInfoProvider.get();
    instance.eventTracker = analyticsTrackerProvider.get();
  }

  /**
   * Writes secureWifiPrefs; this activity has no field named accountSettings.
   */
  public static void setAccountSettings(UnsecuredWifiNetworkActivity instance,
      AgentSettings accountSettings) {
    instance.secureWifiPrefs = accountSettings;
  }

  public static void setConfigStore(UnsecuredWifiNetworkActivity instance,
      NetworkProbe configStore) {
    instance.configStore = configStore;
  }

  public static void setConnectionMonitor(UnsecuredWifiNetworkActivity instance,
      ConnectionStateManager connectionMonitor) {
    instance.connectionMonitor = connectionMonitor;
  }

  /**
   * Writes featureStore.
   */
  public static void setSharedPrefs(UnsecuredWifiNetworkActivity instance,
      Preferences sharedPrefs) {
    instance.featureStore = sharedPrefs;
  }

  public static void setConnectionInfoProvider(UnsecuredWifiNetworkActivity instance,
      ConnectionContext connectionInfoProvider) {
    instance.connectionInfoProvider = connectionInfoProvider;
  }

  /**
   * Writes eventTracker.
   */
  public static void setAnalyticsTracker(UnsecuredWifiNetworkActivity instance,
      Marker analyticsTracker) {
    instance.eventTracker = analyticsTracker;
  }
}
