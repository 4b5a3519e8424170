/*
 * Assigns a NetworkProbe to NotificationOverlayManager's config field, either from the stored
 * provider in injectMembers or directly through the static injectConfig that ManagerFactory calls.
 */
package com.velledex.util;

import com.velledex.common.logging.NetworkProbe;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ManagerMembersInjector implements MembersInjector {
    private Provider<NetworkProbe> configProvider;

    public ManagerMembersInjector(Provider<NetworkProbe> configProvider) {
        this.configProvider = configProvider;
    }

    public static void injectConfig(NotificationOverlayManager instance, NetworkProbe config) {
        instance.config = config;
    }

    @Override
    public final void injectMembers(Object object) {
        ((NotificationOverlayManager)object).config = this.configProvider.get();
    }
}
