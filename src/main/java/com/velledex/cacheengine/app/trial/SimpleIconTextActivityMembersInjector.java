/*
 * Dagger members injector for SimpleIconTextActivity: each injectMembers call asks the provider
 * for a NetworkProbe and writes it into the activity's appConfig field through the static setter.
 */
package com.velledex.cacheengine.app.trial;

import com.velledex.common.logging.NetworkProbe;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class SimpleIconTextActivityMembersInjector implements MembersInjector<SimpleIconTextActivity> {
  private final Provider<NetworkProbe> appConfigProvider;

  public SimpleIconTextActivityMembersInjector(Provider<NetworkProbe> appConfigProvider) {
    this.appConfigProvider = appConfigProvider;
  }

  @Override
  public final void injectMembers(SimpleIconTextActivity instance) {
    injectAppConfig(instance, appConfigProvider.get());
  }

  /**
   * Writes the package-private field directly, so this class must stay in the activity's package.
   */
  public static void injectAppConfig(SimpleIconTextActivity simpleIconTextActivity,
      NetworkProbe appConfig) {
    simpleIconTextActivity.appConfig = appConfig;
  }
}
