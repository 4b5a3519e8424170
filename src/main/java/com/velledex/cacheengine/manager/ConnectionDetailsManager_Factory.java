package com.velledex.cacheengine.manager;

import android.content.Context;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.mmcclient.ConnectionState;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of ConnectionDetailsManager.
 */
public final class ConnectionDetailsManager_Factory implements Factory<ConnectionDetailsManager> {
    private final Provider<Context> contextProvider;
    private final Provider<ConnectionContext> connectionContextProvider;
    private final Provider<Preferences> preferencesProvider;
    private final Provider<NetworkCallbacks> networkCallbacksProvider;
    private final Provider<ConnectionState> connectionStateProvider;
    private final Provider<ConnectionSpeedTracker> connectionSpeedTrackerProvider;

    /**
     * Providers are stored unresolved; nothing is fetched until get().
     */
    private ConnectionDetailsManager_Factory(Provider<Context> contextProvider, Provider<ConnectionContext> connectionContextProvider, Provider<Preferences> preferencesProvider, Provider<NetworkCallbacks> networkCallbacksProvider, Provider<ConnectionState> connectionStateProvider, Provider<ConnectionSpeedTracker> connectionSpeedTrackerProvider) {
        this.contextProvider = contextProvider;
        this.connectionContextProvider = connectionContextProvider;
        this.preferencesProvider = preferencesProvider;
        this.networkCallbacksProvider = networkCallbacksProvider;
        this.connectionStateProvider = connectionStateProvider;
        this.connectionSpeedTrackerProvider = connectionSpeedTrackerProvider;
    }

    @Override
    public ConnectionDetailsManager get() {
        // Each call asks every provider again and returns a new manager; this factory caches
        // nothing.
        return newInstance(contextProvider.get(), connectionContextProvider.get(), preferencesProvider.get(), networkCallbacksProvider.get(), connectionStateProvider.get(), connectionSpeedTrackerProvider.get());
    }

    /**
     * The only way to build the factory, as the constructor is private. Providers must come in the
     * constructor's argument order.
     */
    public static ConnectionDetailsManager_Factory create(Provider<Context> contextProvider, Provider<ConnectionContext> connectionContextProvider, Provider<Preferences> preferencesProvider, Provider<NetworkCallbacks> networkCallbacksProvider, Provider<ConnectionState> connectionStateProvider, Provider<ConnectionSpeedTracker> connectionSpeedTrackerProvider) {
        return new ConnectionDetailsManager_Factory(contextProvider, connectionContextProvider, preferencesProvider, networkCallbacksProvider, connectionStateProvider, connectionSpeedTrackerProvider);
    }

    /**
     * Builds a manager directly from resolved values, without going through providers.
     */
    public static ConnectionDetailsManager newInstance(Context context, ConnectionContext connectionContext, Preferences preferences, NetworkCallbacks networkCallbacks, ConnectionState connectionState, ConnectionSpeedTracker connectionSpeedTracker) {
        return new ConnectionDetailsManager(context, connectionContext, preferences, networkCallbacks, connectionState, connectionSpeedTracker);
    }
}
