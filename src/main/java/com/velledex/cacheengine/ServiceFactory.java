/*
 * Returns the result of CacheEngineModule.providePreferenceDefaults; it takes no providers, so get
 * needs no other binding resolved first.
 */
package com.velledex.cacheengine;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ServiceFactory implements Factory {
    private final CacheEngineModule module;

    private ServiceFactory(CacheEngineModule module) {
        this.module = module;
    }

    public static ServiceFactory create(CacheEngineModule module) {
        return new ServiceFactory(module);
    }

    @Override
    public final Object get() {
        // Calls the static method again on every get and throws a NullPointerException if it
        // returns null.
        return Preconditions.checkNotNull(CacheEngineModule.providePreferenceDefaults(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
