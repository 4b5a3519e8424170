/*
 * Dagger Factory whose get() passes a CacheEngineComponentImpl from its provider to the static
 * CacheEngineModule.provideClientController and returns the result.
 */
package com.velledex.cacheengine;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideSessionManagerFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<CacheEngineComponentImpl> sessionProvider;

    private ProvideSessionManagerFactory(CacheEngineModule cacheEngineModule, Provider<CacheEngineComponentImpl> sessionProvider) {
        module = cacheEngineModule;
        this.sessionProvider = sessionProvider;
    }

    public static ProvideSessionManagerFactory create(CacheEngineModule cacheEngineModule, Provider<CacheEngineComponentImpl> sessionProvider) {
        return new ProvideSessionManagerFactory(cacheEngineModule, sessionProvider);
    }

    @Override
    public final Object get() {
        // Every get() fetches the component and calls the module method again; a null result makes
        // checkNotNull throw a NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideClientController(sessionProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
