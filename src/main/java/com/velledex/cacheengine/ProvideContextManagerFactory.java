/*
 * Dagger Factory whose get() passes a Context from its provider to the static
 * CacheEngineModule.provideBlockedTrafficNotifier and returns the result.
 */
package com.velledex.cacheengine;

import android.content.Context;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideContextManagerFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<Context> contextProvider;

    private ProvideContextManagerFactory(CacheEngineModule cacheEngineModule, Provider<Context> contextProvider) {
        module = cacheEngineModule;
        this.contextProvider = contextProvider;
    }

    public static ProvideContextManagerFactory create(CacheEngineModule cacheEngineModule, Provider<Context> contextProvider) {
        return new ProvideContextManagerFactory(cacheEngineModule, contextProvider);
    }

    @Override
    public final Object get() {
        // Every get() fetches the Context and calls the module method anew; a null result makes
        // checkNotNull throw a NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideBlockedTrafficNotifier(contextProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
