/*
 * Returns the result of CacheEngineModule.providesJsonParser; it takes no providers, so get needs
 * no other binding resolved first.
 */
package com.velledex.cacheengine;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class DependencyFactory implements Factory {
    private final CacheEngineModule module;

    private DependencyFactory(CacheEngineModule module) {
        this.module = module;
    }

    public static DependencyFactory create(CacheEngineModule module) {
        return new DependencyFactory(module);
    }

    @Override
    public final Object get() {
        // Calls the static method again on every get and throws a NullPointerException if it
        // returns null.
        return Preconditions.checkNotNull(CacheEngineModule.providesJsonParser(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
