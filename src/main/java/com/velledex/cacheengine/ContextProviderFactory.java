/*
 * Produces the object returned by CacheEngineModule.provideUserActivityManager from a Context
 * taken from its provider; instances are built only through create.
 */
package com.velledex.cacheengine;

import android.content.Context;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextProviderFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<Context> contextProvider;

    private ContextProviderFactory(CacheEngineModule module, Provider<Context> contextProvider) {
        this.module = module;
        this.contextProvider = contextProvider;
    }

    public static ContextProviderFactory create(CacheEngineModule module, Provider<Context> contextProvider) {
        return new ContextProviderFactory(module, contextProvider);
    }

    @Override
    public final Object get() {
        // Each call reads the Context provider again and passes the value through; a null result
        // throws a NullPointerException with the given message instead of returning null.
        return Preconditions.checkNotNull(CacheEngineModule.provideUserActivityManager(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
