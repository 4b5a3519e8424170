package com.velledex.cacheengine;

import com.velledex.core.OptimizationPolicy;
import com.velledex.core.SettingDefaults;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of OptimizationPolicy.
 */
public final class CacheEngineModule_ProvidePreferenceValidatorFactory implements Factory<OptimizationPolicy> {
    private final Provider<SettingDefaults> settingDefaultsProvider;

    /**
     * Private; instances come only from create.
     */
    private CacheEngineModule_ProvidePreferenceValidatorFactory(Provider<SettingDefaults> settingDefaultsProvider) {
        this.settingDefaultsProvider = settingDefaultsProvider;
    }

    @Override
    public OptimizationPolicy get() {
        // Each get calls providePreferenceValidator again with the SettingDefaults the provider
        // returns now; nothing is cached here.
        return CacheEngineModule.providePreferenceValidator(settingDefaultsProvider.get());
    }

    public static CacheEngineModule_ProvidePreferenceValidatorFactory create(Provider<SettingDefaults> settingDefaultsProvider) {
        return new CacheEngineModule_ProvidePreferenceValidatorFactory(settingDefaultsProvider);
    }
}
