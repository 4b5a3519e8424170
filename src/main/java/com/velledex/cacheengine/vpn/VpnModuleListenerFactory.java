/*
 * Dagger factory for the Marker binding that mirrors VpnModule.provideListener, holding only the
 * module.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.common.contracts.Marker;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VpnModuleListenerFactory implements Factory<Marker> {
    private final VpnModule module;

    private VpnModuleListenerFactory(VpnModule vpnModule) {
        this.module = vpnModule;
    }

    @Override
    public final Marker get() {
        final VpnModule vpnModule = this.module;
        // A new anonymous Marker is built on every call, so no two requests share one. The
        // captured module is stored in a field of that object.
        return (Marker) Preconditions.checkNotNull(new Marker() {
            private final VpnModule enclosingModule = vpnModule;
        }, "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VpnModuleListenerFactory create(VpnModule vpnModule) {
        return new VpnModuleListenerFactory(vpnModule);
    }
}
