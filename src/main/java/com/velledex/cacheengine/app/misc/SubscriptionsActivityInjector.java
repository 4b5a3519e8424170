/*
 * Injects the four dependency fields of a SubscriptionsActivity. The providers are fixed at
 * construction, either directly or through create. injectMembers draws one value from each
 * provider into billingManager, preferences, licenseMapper and nextActivityProvider, and each
 * static setter assigns one of those fields alone. The activity's fields are protected and this
 * class is in the same package, which is what lets it write them.
 */
package com.velledex.cacheengine.app.misc;

import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.common.billing.ProductManagerFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SubscriptionsActivityInjector implements MembersInjector {
  private Provider<ProductManagerFactory> billingManagerProvider;

  private Provider<Preferences> preferencesProvider;

  private Provider<NetworkSettingsManager> licenseMapperProvider;

  private Provider<NetworkProbe> nextActivityProviderProvider;

  /**
   * Parameter order must follow the field order; all four types differ, so a call with the
   * arguments out of order fails to compile.
   */
  public SubscriptionsActivityInjector(
      Provider<ProductManagerFactory> billingManagerProvider,
      Provider<Preferences> preferencesProvider,
      Provider<NetworkSettingsManager> licenseMapperProvider,
      Provider<NetworkProbe> nextActivityProviderProvider) {
    this.billingManagerProvider = billingManagerProvider;
    this.preferencesProvider = preferencesProvider;
    this.licenseMapperProvider = licenseMapperProvider;
    this.nextActivityProviderProvider = nextActivityProviderProvider;
  }

  public static MembersInjector create(
      Provider<ProductManagerFactory> billingManagerProvider,
      Provider<Preferences> preferencesProvider,
      Provider<NetworkSettingsManager> licenseMapperProvider,
      Provider<NetworkProbe> nextActivityProviderProvider) {
    return new SubscriptionsActivityInjector(billingManagerProvider, preferencesProvider,
        licenseMapperProvider, nextActivityProviderProvider);
  }

  @Override
  public void injectMembers(Object instance) {
    // Throws ClassCastException for other types. The activity first uses billingManager in its
    // onCreate, after this has run.
    SubscriptionsActivity activity = (SubscriptionsActivity) instance;
    activity.billingManager = billingManagerProvider.get();
    activity.preferences = preferencesProvider.get();
    activity.licenseMapper = licenseMapperProvider.get();
    activity.nextActivityProvider = nextActivityProviderProvider.get();
  }

  /**
   * Replaces only billingManager, for example to supply a different ProductManagerFactory without
   * a provider; the other setters work the same way.
   */
  public static void setBillingManager(SubscriptionsActivity instance,
      ProductManagerFactory billingManager) {
    instance.billingManager = billingManager;
  }

  public static void setPreferences(SubscriptionsActivity instance, Preferences preferences) {
    instance.preferences = preferences;
  }

  public static void setLicenseMapper(SubscriptionsActivity instance, NetworkSettingsManager licenseMapper) {
    instance.licenseMapper = licenseMapper;
  }

  public static void setNextActivityProvider(SubscriptionsActivity instance,
      NetworkProbe nextActivityProvider) {
    instance.nextActivityProvider = nextActivityProvider;
  }
}
