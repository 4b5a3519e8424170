/*
 * Dagger factory that builds a new BackgroundLimitsDetector on each get call. It takes the Context
 * and Preferences from the providers at that moment. The constructor is private, so instances come
 * only from create.
 */
package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BackgroundLimitsDetectorFactory implements Factory
{
    private final Provider<Context> contextProvider;
    private final Provider<Preferences> preferencesProvider;

    private BackgroundLimitsDetectorFactory(Provider<Context> contextProvider, Provider<Preferences> preferencesProvider)
    {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }


    @Override
    public final Object get()
    {
        // Nothing is cached, so each call asks both providers again and returns a distinct
        // detector.
        return new BackgroundLimitsDetector(this.contextProvider.get(), this.preferencesProvider.get());
    }

    public static BackgroundLimitsDetectorFactory create(Provider<Context> contextProvider, Provider<Preferences> preferencesProvider)
    {
        return new BackgroundLimitsDetectorFactory(contextProvider, preferencesProvider);
    }
}
