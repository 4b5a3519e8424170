/*
 * Dagger factory for the ObjectSerializer binding that mirrors VpnModule.provideSettings.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.mmcclient.ObjectSerializer;
import com.velledex.mmcclient.XStreamSerializer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class VpnModuleSettingsFactory implements Factory<ObjectSerializer> {
    private final VpnModule module;

    private VpnModuleSettingsFactory(VpnModule vpnModule) {
        this.module = vpnModule;
    }

    @Override
    public final ObjectSerializer get() {
        // Every call returns a new XStreamSerializer. Any single-instance sharing from the
        // module's @Singleton does not happen inside this factory.
        return (ObjectSerializer) Preconditions.checkNotNull(new XStreamSerializer(), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VpnModuleSettingsFactory create(VpnModule vpnModule) {
        return new VpnModuleSettingsFactory(vpnModule);
    }
}
