/*
 * Returns the result of CacheEngineModule.providesClock; it takes no providers, so get needs no
 * other binding resolved first.
 */
package com.velledex.cacheengine;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class SingletonFactory implements Factory {
    private final CacheEngineModule module;

    private SingletonFactory(CacheEngineModule module) {
        this.module = module;
    }

    public static SingletonFactory create(CacheEngineModule module) {
        return new SingletonFactory(module);
    }

    @Override
    public final Object get() {
        // Calls the static method again on every get and throws a NullPointerException if it
        // returns null.
        return Preconditions.checkNotNull(CacheEngineModule.providesClock(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
