/*
 * Supplies a TrialScheduler by giving a NetworkProbe and Preferences to the module's
 * provideTrialReminderScheduler, resolving both providers on each get().
 */
package com.velledex.cacheengine;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;
import com.velledex.core.TrialScheduler;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class TaskFactory implements Factory<TrialScheduler> {
  private final CacheEngineModule module;

  private final Provider<NetworkProbe> networkProbeProvider;

  private final Provider<Preferences> preferencesProvider;

  /**
   * Private; create is the only caller and passes its arguments through unchanged.
   */
  private TaskFactory(CacheEngineModule module, Provider<NetworkProbe> networkProbeProvider,
      Provider<Preferences> preferencesProvider) {
    this.module = module;
    this.networkProbeProvider = networkProbeProvider;
    this.preferencesProvider = preferencesProvider;
  }

  @Override
  public TrialScheduler get() {
    // The probe is resolved before preferences; a null scheduler from the module makes
    // checkNotNull throw NullPointerException with the message below.
    return Preconditions.checkNotNull(
        module.provideTrialReminderScheduler(
            networkProbeProvider.get(),
            preferencesProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  /**
   * No provider is called here.
   */
  public static TaskFactory create(CacheEngineModule module,
      Provider<NetworkProbe> networkProbeProvider, Provider<Preferences> preferencesProvider) {
    return new TaskFactory(module, networkProbeProvider, preferencesProvider);
  }
}
