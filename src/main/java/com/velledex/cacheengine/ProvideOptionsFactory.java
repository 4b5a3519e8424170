/*
 * Dagger Factory whose get() takes a Context and a NetworkProbe from its providers and returns
 * what the static CacheEngineModule.provideSqlStoreProvider builds from the two.
 */
package com.velledex.cacheengine;

import android.content.Context;

import com.velledex.common.logging.NetworkProbe;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideOptionsFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<Context> contextProvider;
    private final Provider<NetworkProbe> optionsProvider;

    /**
     * Private; instances come only from create.
     */
    private ProvideOptionsFactory(CacheEngineModule cacheEngineModule, Provider<Context> contextProvider, Provider<NetworkProbe> optionsProvider) {
        module = cacheEngineModule;
        this.contextProvider = contextProvider;
        this.optionsProvider = optionsProvider;
    }

    public static ProvideOptionsFactory create(CacheEngineModule cacheEngineModule, Provider<Context> contextProvider, Provider<NetworkProbe> optionsProvider) {
        return new ProvideOptionsFactory(cacheEngineModule, contextProvider, optionsProvider);
    }

    @Override
    public final Object get() {
        // The Context is fetched before the NetworkProbe, so the providers are always queried in
        // that order.
        Context context = contextProvider.get();
        // A null result makes checkNotNull throw a NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideSqlStoreProvider(context, optionsProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
