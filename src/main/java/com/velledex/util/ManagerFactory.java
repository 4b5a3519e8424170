/*
 * Builds a NotificationOverlayManager for Dagger on each get() call. The Context and Preferences
 * providers feed the constructor, and the NetworkProbe is assigned afterwards through
 * ManagerMembersInjector.injectConfig. Each call makes a new manager.
 */
package com.velledex.util;

import android.content.Context;

import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ManagerFactory
implements Factory {
    private final Provider<Context> contextProvider;
    private final Provider<NetworkProbe> configProvider;
    private final Provider<Preferences> settingsProvider;

    private ManagerFactory(Provider<Context> provider, Provider<Preferences> provider2, Provider<NetworkProbe> provider3) {
        this.contextProvider = provider;
        this.settingsProvider = provider2;
        this.configProvider = provider3;
    }

    public static ManagerFactory create(Provider<Context> provider, Provider<Preferences> provider2, Provider<NetworkProbe> provider3) {
        return new ManagerFactory(provider, provider2, provider3);
    }

    @Override
    public final Object get() {
        NotificationOverlayManager notificationOverlayManager = new NotificationOverlayManager(this.contextProvider.get(), this.settingsProvider.get());
        // The config field is set only after construction, so a manager's config-reading methods
        // must not run before this line completes.
        ManagerMembersInjector.injectConfig(notificationOverlayManager, this.configProvider.get());
        return notificationOverlayManager;
    }
}
