/*
 * Supplies a SecureWifiHeadsUpNotificationBroadcastReceiver with its eight dependencies, each
 * taken from a Dagger provider. The providers are passed in once, through create or the
 * constructor, and kept; each injectMembers call then pulls a value from every provider and writes
 * it into the matching receiver field. The static setters write a single field without any
 * provider, for code that injects one member at a time. Several receiver fields carry names unlike
 * their provider, so the pairing is fixed in the methods.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("all")
public final class SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector implements MembersInjector {

  /**
   * Each provider feeds one receiver field whose name differs: configStoreProvider goes to
   * activityRouter, eventTrackerProvider to featureFlags, configManagerProvider to
   * notificationCanceller, and cacheManagerProvider to serviceStateManager.
   */
  private Provider<AgentSettings> secureWifiPrefsProvider;
  private Provider<Preferences> featureStoreProvider;
  private Provider<ServiceManagerDelegate> cacheManagerProvider;
  private Provider<NetworkProbe> configStoreProvider;
  private Provider<Marker> eventTrackerProvider;
  private Provider<ManagerHolder> configManagerProvider;
  private Provider<ConnectionStateManager> connectionMonitorProvider;
  private Provider<ConnectionContext> connectionInfoProvider;

  /**
   * Stores the providers as given and calls none of them, so values are fetched only later, when
   * injectMembers runs.
   */
  public SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector(
      Provider<AgentSettings> secureWifiPrefsProvider,
      Provider<Preferences> featureStoreProvider,
      Provider<ServiceManagerDelegate> cacheManagerProvider,
      Provider<NetworkProbe> configStoreProvider,
      Provider<Marker> eventTrackerProvider,
      Provider<ManagerHolder> configManagerProvider,
      Provider<ConnectionStateManager> connectionMonitorProvider,
      Provider<ConnectionContext> connectionInfoProvider) {
    this.secureWifiPrefsProvider = secureWifiPrefsProvider;
    this.featureStoreProvider = featureStoreProvider;
    this.cacheManagerProvider = cacheManagerProvider;
    this.configStoreProvider = configStoreProvider;
    this.eventTrackerProvider = eventTrackerProvider;
    this.configManagerProvider = configManagerProvider;
    this.connectionMonitorProvider = connectionMonitorProvider;
    this.connectionInfoProvider = connectionInfoProvider;
  }

  /**
   * Static factory that forwards its arguments, in the same order, to the constructor; swapping
   * two providers of the same type would compile but fill the wrong fields.
   */
  public static MembersInjector create(
      Provider<AgentSettings> secureWifiPrefsProvider,
      Provider<Preferences> featureStoreProvider,
      Provider<ServiceManagerDelegate> cacheManagerProvider,
      Provider<NetworkProbe> configStoreProvider,
      Provider<Marker> eventTrackerProvider,
      Provider<ManagerHolder> configManagerProvider,
      Provider<ConnectionStateManager> connectionMonitorProvider,
      Provider<ConnectionContext> connectionInfoProvider) {
    return new SecureWifiHeadsUpNotificationBroadcastReceiver_MembersInjector(secureWifiPrefsProvider,
        featureStoreProvider, cacheManagerProvider, configStoreProvider, eventTrackerProvider,
        configManagerProvider, connectionMonitorProvider, connectionInfoProvider);
  }

  @Override
  public void injectMembers(Object o) {
    // The cast throws ClassCastException for any other type. Every provider is asked with get()
    // each time this runs, so whether a receiver gets a shared or fresh instance depends on how
    // each provider was bound.
    SecureWifiHeadsUpNotificationBroadcastReceiver instance = (SecureWifiHeadsUpNotificationBroadcastReceiver) o;
    instance.wifiSecurityStore = secureWifiPrefsProvider.get();
    instance.securityPreferences = featureStoreProvider.get();
    instance.serviceStateManager = cacheManagerProvider.get();
    instance.activityRouter = configStoreProvider.get();
    instance.featureFlags = eventTrackerProvider.get();
    instance.notificationCanceller = configManagerProvider.get();
    instance.connectivityMonitor = connectionMonitorProvider.get();
    instance.connectionStateProvider = connectionInfoProvider.get();
  }

  /**
   * The static setters each assign one receiver field and use no provider; their parameter names
   * follow the provider names, not the field names they write.
   */
  public static void setSecureWifiPrefs(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, AgentSettings secureWifiPrefs) {
    instance.wifiSecurityStore = secureWifiPrefs;
  }

  public static void setFeatureStore(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, Preferences featureStore) {
    instance.securityPreferences = featureStore;
  }

  public static void setCacheManager(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, ServiceManagerDelegate cacheManager) {
    instance.serviceStateManager = cacheManager;
  }

  public static void setConfigStore(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, NetworkProbe configStore) {
    instance.activityRouter = configStore;
  }

  public static void setEventTracker(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, Marker eventTracker) {
    instance.featureFlags = eventTracker;
  }

  public static void setConfigManager(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, ManagerHolder configManager) {
    instance.notificationCanceller = configManager;
  }

  public static void setConnectionMonitor(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, ConnectionStateManager connectionMonitor) {
    instance.connectivityMonitor = connectionMonitor;
  }

  public static void setConnectionInfoProvider(
      SecureWifiHeadsUpNotificationBroadcastReceiver instance, ConnectionContext connectionInfo) {
    // The ConnectionContext argument lands in connectionStateProvider.
    instance.connectionStateProvider = connectionInfo;
  }
}
