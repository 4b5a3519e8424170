/*
 * Dagger Factory with no dependencies whose get() returns the result of the static
 * CacheEngineModule.provideBlockedTrafficTester.
 */
package com.velledex.cacheengine;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideStoreFactory implements Factory {
    private final CacheEngineModule module;

    /**
     * Private; use create.
     */
    private ProvideStoreFactory(CacheEngineModule cacheEngineModule) {
        module = cacheEngineModule;
    }

    public static ProvideStoreFactory create(CacheEngineModule cacheEngineModule) {
        return new ProvideStoreFactory(cacheEngineModule);
    }

    @Override
    public final Object get() {
        // A null result makes checkNotNull throw a NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideBlockedTrafficTester(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
