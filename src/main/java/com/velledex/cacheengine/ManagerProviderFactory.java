/*
 * Dagger factory whose get() pulls a ManagerDependencies2 from its provider, passes it to the
 * static CacheEngineModule.provideActivationHandler and rejects a null result.
 */
package com.velledex.cacheengine;

import com.velledex.cacheengine.manager.ManagerDependencies2;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ManagerProviderFactory implements Factory {
    private final CacheEngineModule module;

    private final Provider<ManagerDependencies2> dependencyProvider;

    private ManagerProviderFactory(CacheEngineModule cacheEngineModule, Provider<ManagerDependencies2> provider) {
        this.module = cacheEngineModule;
        this.dependencyProvider = provider;
    }

    public static ManagerProviderFactory create(CacheEngineModule moduleInstance, Provider<ManagerDependencies2> dependencyProvider) {
        return new ManagerProviderFactory(moduleInstance, dependencyProvider);
    }

    @Override
    public final Object get() {
        // Each call fetches the dependency again and calls the static module method again, and
        // nothing is kept between calls; a null return makes checkNotNull throw
        // NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideActivationHandler(dependencyProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
