/*
 * Produces the binding returned by CacheEngineModule.provideUtilBinding, giving it the
 * NotificationOverlayManager taken from the injected provider each time get is called.
 */
package com.velledex.cacheengine;

import com.velledex.util.NotificationOverlayManager;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class CacheManagerFactory3 implements Factory {
    private final CacheEngineModule module;
    private final Provider<NotificationOverlayManager> utilProvider;

    private CacheManagerFactory3(CacheEngineModule module, Provider<NotificationOverlayManager> utilProvider) {
        this.module = module;
        this.utilProvider = utilProvider;
    }

    public static CacheManagerFactory3 create(CacheEngineModule module, Provider<NotificationOverlayManager> utilProvider) {
        return new CacheManagerFactory3(module, utilProvider);
    }

    @Override
    public final Object get() {
        // The provider is read on every call, and a null result from provideUtilBinding becomes a
        // NullPointerException carrying the given message.
        return Preconditions.checkNotNull(CacheEngineModule.provideUtilBinding(utilProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
