/*
 * Dagger Factory whose get() passes a DataCompressionProxyManager from its provider to the static
 * CacheEngineModule.provideCacheEngineContext and returns the result.
 */
package com.velledex.cacheengine;

import com.velledex.common.config.DataCompressionProxyManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideCompressionProxyFactory implements Factory {

    private final CacheEngineModule module;
    private final Provider<DataCompressionProxyManager> compressionProxyProvider;

    /**
     * Private; create is the only way to obtain an instance.
     */
    private ProvideCompressionProxyFactory(CacheEngineModule cacheEngineModule, Provider<DataCompressionProxyManager> compressionProxyProvider) {
        module = cacheEngineModule;
        this.compressionProxyProvider = compressionProxyProvider;
    }

    public static ProvideCompressionProxyFactory create(CacheEngineModule cacheEngineModule, Provider<DataCompressionProxyManager> compressionProxyProvider) {
        return new ProvideCompressionProxyFactory(cacheEngineModule, compressionProxyProvider);
    }

    @Override
    public final Object get() {
        // Nothing is cached: every get() fetches the proxy manager and calls the module method
        // again, and a null result makes checkNotNull throw a NullPointerException with this
        // message.
        return Preconditions.checkNotNull(CacheEngineModule.provideCacheEngineContext(compressionProxyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
