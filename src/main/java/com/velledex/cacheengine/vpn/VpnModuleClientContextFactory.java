/*
 * Dagger factory for the NetworkProbe binding. Like VpnModule.provideClientContext, it returns
 * whatever VpnCacheFrontConfig its provider yields, upcast to the interface.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.common.logging.NetworkProbe;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VpnModuleClientContextFactory implements Factory<NetworkProbe> {
    private final VpnModule module;
    private final Provider<VpnCacheFrontConfig> vpnProvider;

    private VpnModuleClientContextFactory(VpnModule vpnModule, Provider<VpnCacheFrontConfig> provider) {
        this.module = vpnModule;
        this.vpnProvider = provider;
    }

    @Override
    public final NetworkProbe get() {
        // No new object is made here. A null from the provider makes checkNotNull throw
        // NullPointerException with this message.
        return (NetworkProbe) Preconditions.checkNotNull(this.vpnProvider.get(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VpnModuleClientContextFactory create(VpnModule vpnModule, Provider<VpnCacheFrontConfig> provider) {
        return new VpnModuleClientContextFactory(vpnModule, provider);
    }
}
