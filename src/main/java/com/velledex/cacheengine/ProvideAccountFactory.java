/*
 * Dagger Factory whose get() passes a Preferences value from its provider to the static
 * CacheEngineModule.provideBlockedTrafficNotificationTracker and returns the result.
 */
package com.velledex.cacheengine;

import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class ProvideAccountFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<Preferences> accountProvider;

    private ProvideAccountFactory(CacheEngineModule cacheEngineModule, Provider<Preferences> accountProvider) {
        module = cacheEngineModule;
        this.accountProvider = accountProvider;
    }

    public static ProvideAccountFactory create(CacheEngineModule cacheEngineModule, Provider<Preferences> accountProvider) {
        return new ProvideAccountFactory(cacheEngineModule, accountProvider);
    }

    @Override
    public final Object get() {
        // The provider and the module method are called again on every get(); a null result makes
        // checkNotNull throw a NullPointerException with this message.
        return Preconditions.checkNotNull(CacheEngineModule.provideBlockedTrafficNotificationTracker(accountProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }
}
