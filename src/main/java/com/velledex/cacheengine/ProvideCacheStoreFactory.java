/*
 * Dagger Factory with no dependencies whose get() returns the result of the static
 * CacheEngineModule.provideBlockedTrafficNotificationFilterAPI.
 */
package com.velledex.cacheengine;


import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideCacheStoreFactory implements Factory {
    private final CacheEngineModule module;

    /**
     * Private; instances come only from create.
     */
    private ProvideCacheStoreFactory(CacheEngineModule cacheEngineModule) {
        module = cacheEngineModule;
    }

    public static ProvideCacheStoreFactory create(CacheEngineModule cacheEngineModule) {
        return new ProvideCacheStoreFactory(cacheEngineModule);
    }

    @Override
    public final Object get() {
        // A null result makes checkNotNull throw a NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideBlockedTrafficNotificationFilterAPI(), "Cannot return null from a non-@Nullable @Provides method");
    }
}
