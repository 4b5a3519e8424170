package com.velledex.cacheengine.manager;

import android.content.Context;
import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of ScheduledTaskManager.
 */
public final class ScheduledTaskManager_Factory implements Factory<ScheduledTaskManager> {
    private final Provider<Context> contextProvider;
    private final Provider<Preferences> preferencesProvider;

    private ScheduledTaskManager_Factory(Provider<Context> contextProvider, Provider<Preferences> preferencesProvider) {
        this.contextProvider = contextProvider;
        this.preferencesProvider = preferencesProvider;
    }

    @Override
    public ScheduledTaskManager get() {
        // Each call returns a new ScheduledTaskManager from current provider values.
        return newInstance(contextProvider.get(), preferencesProvider.get());
    }

    /**
     * The only way to build the factory, as the constructor is private.
     */
    public static ScheduledTaskManager_Factory create(Provider<Context> contextProvider, Provider<Preferences> preferencesProvider) {
        return new ScheduledTaskManager_Factory(contextProvider, preferencesProvider);
    }

    /**
     * Builds directly from resolved values, without providers.
     */
    public static ScheduledTaskManager newInstance(Context context, Preferences preferences) {
        return new ScheduledTaskManager(context, preferences);
    }
}
