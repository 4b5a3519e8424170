/*
 * Supplies a SoftwareUpdateCheckIntentService with four dependencies through Dagger's
 * MembersInjector contract. The providers are stored at construction, injectMembers asks each for
 * a value and writes it into the same-named field, and the static setters set one field directly.
 * The fields must stay visible to this package.
 */
package com.velledex.cacheengine.manager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SoftwareUpdateCheckIntentServiceMembersInjector implements
        MembersInjector<SoftwareUpdateCheckIntentService> {
  private Provider<com.velledex.core.Preferences> preferencesProvider;
  
  private Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider;
  
  private Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider;
  
  private Provider<ServiceStateChecker> serviceStateCheckerProvider;
  
  /**
   * Keeps the providers without calling them, so a null provider is only noticed when
   * injectMembers calls it.
   */
  public SoftwareUpdateCheckIntentServiceMembersInjector(
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider) {
    this.preferencesProvider = preferencesProvider;
    this.connectionStateManagerProvider = connectionStateManagerProvider;
    this.networkProbeProvider = networkProbeProvider;
    this.serviceStateCheckerProvider = serviceStateCheckerProvider;
  }
  
  /**
   * Forwards the providers unchanged to the constructor and returns the injector as the interface
   * type.
   */
  public static MembersInjector<SoftwareUpdateCheckIntentService> create(
      Provider<com.velledex.core.Preferences> preferencesProvider,
      Provider<com.velledex.cache2.ConnectionStateManager> connectionStateManagerProvider,
      Provider<com.velledex.common.logging.NetworkProbe> networkProbeProvider,
      Provider<ServiceStateChecker> serviceStateCheckerProvider) {
    return new SoftwareUpdateCheckIntentServiceMembersInjector(preferencesProvider,
        connectionStateManagerProvider, networkProbeProvider, serviceStateCheckerProvider);
  }
  
  /**
   * Queries the four providers in the order preferences, connection state, probe, state checker. A
   * provider that throws leaves the later fields unassigned.
   */
  @Override
  public final void injectMembers(SoftwareUpdateCheckIntentService instance) {
    instance.preferences = preferencesProvider.get();
    instance.connectionStateManager = connectionStateManagerProvider.get();
    instance.networkProbe = networkProbeProvider.get();
    instance.serviceStateChecker = serviceStateCheckerProvider.get();
  }
  
  
  
  /**
   * Each setter stores the given value, null included, without consulting any provider.
   */
  public static void setPreferences(SoftwareUpdateCheckIntentService instance,
      com.velledex.core.Preferences preferences) {
    instance.preferences = preferences;
  }
  
  
  
  public static void setConnectionStateManager(SoftwareUpdateCheckIntentService instance,
      com.velledex.cache2.ConnectionStateManager connectionStateManager) {
    instance.connectionStateManager = connectionStateManager;
  }
  
  
  
  public static void setNetworkProbe(SoftwareUpdateCheckIntentService instance,
      com.velledex.common.logging.NetworkProbe networkProbe) {
    instance.networkProbe = networkProbe;
  }
  
  
  
  public static void setServiceStateChecker(SoftwareUpdateCheckIntentService instance,
      ServiceStateChecker serviceStateChecker) {
    instance.serviceStateChecker = serviceStateChecker;
  }
}
