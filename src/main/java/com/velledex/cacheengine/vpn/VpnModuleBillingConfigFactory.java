/*
 * Dagger factory that builds the DefaultCommunicationsFactory bound by
 * VpnModule.provideBillingConfig, repeating that method's body inline instead of calling it. It
 * keeps one Provider per input, and create is the only way to obtain an instance.
 */
package com.velledex.cacheengine.vpn;

import android.content.Context;

import com.velledex.cache4.BillingSettings;
import com.velledex.mmcclient.ManagementConsoleClient;
import com.velledex.common.billing.mmc.DefaultCommunicationsFactory;
import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class VpnModuleBillingConfigFactory implements Factory<DefaultCommunicationsFactory> {
    private final VpnModule module;
    private final Provider<Context> contextProvider;
    private final Provider<BillingSettings> telephonyProvider;
    private final Provider<Preferences> prefsProvider;
    private final Provider<ManagementConsoleClient> configProvider;

    private VpnModuleBillingConfigFactory(VpnModule vpnModule, Provider<Context> provider, Provider<BillingSettings> provider2, Provider<Preferences> provider3, Provider<ManagementConsoleClient> provider4) {
        this.module = vpnModule;
        this.contextProvider = provider;
        this.telephonyProvider = provider2;
        this.prefsProvider = provider3;
        this.configProvider = provider4;
    }

    @Override
    public final DefaultCommunicationsFactory get() {
        // Every call builds a new object from the Context's package name and the three provider
        // values. checkNotNull would throw NullPointerException with the given message on a null
        // result, which a freshly constructed object cannot be.
        return (DefaultCommunicationsFactory) Preconditions.checkNotNull(new DefaultCommunicationsFactory(this.contextProvider.get().getPackageName(), this.telephonyProvider.get(), this.prefsProvider.get(), this.configProvider.get()), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static VpnModuleBillingConfigFactory create(VpnModule vpnModule, Provider<Context> provider, Provider<BillingSettings> provider2, Provider<Preferences> provider3, Provider<ManagementConsoleClient> provider4) {
        return new VpnModuleBillingConfigFactory(vpnModule, provider, provider2, provider3, provider4);
    }
}
