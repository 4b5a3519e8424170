/*
 * Dagger factory for VpnCacheFrontConfig that holds one Provider per constructor argument and
 * builds the object on demand. create is the only way to obtain one, since the constructor is
 * private.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;

import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VpnCacheFrontConfig_Factory implements Factory<VpnCacheFrontConfig> {
    private final Provider<Context> contextProvider;
    private final Provider<Preferences> prefsProvider;
    private final Provider<ServiceStateChecker> serviceManagerProvider;
    private final Provider<ManagerHolder> managersProvider;

    private VpnCacheFrontConfig_Factory(Provider<Context> provider, Provider<Preferences> provider2, Provider<ServiceStateChecker> provider3, Provider<ManagerHolder> provider4) {
        this.contextProvider = provider;
        this.prefsProvider = provider2;
        this.serviceManagerProvider = provider3;
        this.managersProvider = provider4;
    }

    @Override
    public final VpnCacheFrontConfig get() {
        // Each call pulls every provider once, in constructor order, and returns a new instance.
        // The factory keeps nothing itself, so any reuse must come from scoping around it.
        return new VpnCacheFrontConfig(this.contextProvider.get(), this.prefsProvider.get(), this.serviceManagerProvider.get(), this.managersProvider.get());
    }

    public static VpnCacheFrontConfig_Factory create(Provider<Context> provider, Provider<Preferences> provider2, Provider<ServiceStateChecker> provider3, Provider<ManagerHolder> provider4) {
        return new VpnCacheFrontConfig_Factory(provider, provider2, provider3, provider4);
    }
}
