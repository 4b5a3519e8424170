/*
 * Dagger factory whose get() asks the injected provider for a Context, passes it to the static
 * CacheEngineModule.provideApplicationNameToUidResolver and rejects a null result.
 */
package com.velledex.cacheengine;

import android.content.Context;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ContextProviderFactory2 implements Factory {
    private final CacheEngineModule module;

    private final Provider<Context> contextProvider;

    private ContextProviderFactory2(CacheEngineModule cacheEngineModule, Provider<Context> provider) {
        this.module = cacheEngineModule;
        this.contextProvider = provider;
    }

    public static ContextProviderFactory2 create(CacheEngineModule moduleInstance, Provider<Context> contextProvider) {
        return new ContextProviderFactory2(moduleInstance, contextProvider);
    }

    @Override
    public final Object get() {
        // Nothing is cached here: each call fetches a Context again and calls the static module
        // method again, and a null return makes Preconditions.checkNotNull throw
        // NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideApplicationNameToUidResolver(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
