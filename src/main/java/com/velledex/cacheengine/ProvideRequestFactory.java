/*
 * Dagger Factory whose get() takes a ReaderFactory and a SqlStoreProvider from its providers and
 * returns what the static CacheEngineModule.provideDataSourceBridge builds from them.
 */
package com.velledex.cacheengine;

import com.velledex.common.cache3.SqlStoreProvider;
import com.velledex.q.transfer.ReaderFactory;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideRequestFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<ReaderFactory> configProvider;
    private final Provider<SqlStoreProvider> dependencyProvider;

    /**
     * Private; create is the only entry point.
     */
    private ProvideRequestFactory(CacheEngineModule cacheEngineModule, Provider<ReaderFactory> configProvider, Provider<SqlStoreProvider> dependencyProvider) {
        module = cacheEngineModule;
        this.configProvider = configProvider;
        this.dependencyProvider = dependencyProvider;
    }

    public static ProvideRequestFactory create(CacheEngineModule cacheEngineModule, Provider<ReaderFactory> configProvider, Provider<SqlStoreProvider> dependencyProvider) {
        return new ProvideRequestFactory(cacheEngineModule, configProvider, dependencyProvider);
    }

    @Override
    public final Object get() {
        // The ReaderFactory is fetched first, then the SqlStoreProvider, and both are fetched anew
        // on every get().
        ReaderFactory readerFactory = configProvider.get();
        // A null bridge makes checkNotNull throw a NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideDataSourceBridge(readerFactory, dependencyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
