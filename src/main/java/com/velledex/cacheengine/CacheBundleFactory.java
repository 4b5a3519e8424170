/*
 * Supplies a TrialManager on demand by taking one value from each of four providers and passing
 * them to the static CacheEngineModule.provideConfigLoader. Instances come only from create, and
 * get keeps no result, so every call queries all four providers again; whether objects are reused
 * depends on how those providers are scoped.
 */
package com.velledex.cacheengine;

import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;
import com.velledex.core.TrialScheduler;
import com.velledex.core.TrialManager;
import com.velledex.cache4.ReportFileSource;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheBundleFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<Preferences> sourceProvider;
    private final Provider<TrialScheduler> trialSchedulerProvider;
    private final Provider<StorageManager> storageManagerProvider;
    private final Provider<ReportFileSource> reportFileSourceProvider;

    /**
     * The providers are only stored here and are not called until get runs.
     */
    private CacheBundleFactory(CacheEngineModule module, Provider<Preferences> sourceProvider, Provider<TrialScheduler> trialSchedulerProvider, Provider<StorageManager> storageManagerProvider, Provider<ReportFileSource> reportFileSourceProvider) {
        this.module = module;
        this.sourceProvider = sourceProvider;
        this.trialSchedulerProvider = trialSchedulerProvider;
        this.storageManagerProvider = storageManagerProvider;
        this.reportFileSourceProvider = reportFileSourceProvider;
    }

    public static CacheBundleFactory create(CacheEngineModule module, Provider<Preferences> sourceProvider,
                                            Provider<TrialScheduler> trialSchedulerProvider, Provider<StorageManager> storageManagerProvider, Provider<ReportFileSource> reportFileSourceProvider) {
        return new CacheBundleFactory(module, sourceProvider, trialSchedulerProvider, storageManagerProvider,
                reportFileSourceProvider);
    }

    @Override
    public final Object get() {
        // Java evaluates the arguments left to right, so the providers are asked in the order
        // Preferences, TrialScheduler, StorageManager, ReportFileSource; a null result makes
        // checkNotNull throw a NullPointerException with the message below.
        return (TrialManager) Preconditions.checkNotNull(CacheEngineModule.provideConfigLoader(

                sourceProvider.get(),
                trialSchedulerProvider.get(),
                storageManagerProvider.get(),
                reportFileSourceProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

}
