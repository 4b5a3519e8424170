/*
 * Dagger factory that builds a DataWhitelistCapabilities from three providers. It fetches each
 * dependency only when get is called, so every call yields a new instance.
 */
package com.velledex.whitelist;

import com.velledex.cache.HandleResolver;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * This is the {@link dagger.internal.Factory} implementation for {@link com.velledex.whitelist.DataWhitelistCapabilities}.
 * It provides factory methods used by Dagger to construct instances of {@link com.velledex.whitelist.DataWhitelistCapabilities}.
 */
public final class DataWhitelistCapabilitiesFactory implements Factory {
    private final Provider<Preferences> policyProvider;
    private final Provider<HandleResolver> uidResolverProvider;
    private final Provider<ServerQuotaOperations> settingsProvider;

    /**
     * Private, so instances come only from create, which just stores the three providers.
     */
    private DataWhitelistCapabilitiesFactory(Provider<Preferences> policyProvider, Provider<HandleResolver> uidResolverProvider, Provider<ServerQuotaOperations> settingsProvider) {
        this.policyProvider = policyProvider;
        this.uidResolverProvider = uidResolverProvider;
        this.settingsProvider = settingsProvider;
    }

    public static DataWhitelistCapabilitiesFactory create(Provider<Preferences> policyProvider, Provider<HandleResolver> uidResolverProvider, Provider<ServerQuotaOperations> settingsProvider) {
        return new DataWhitelistCapabilitiesFactory(policyProvider, uidResolverProvider, settingsProvider);
    }

    /**
     * Providers are read in constructor order: policy, resolver, then quota settings. As a raw
     * Factory, get returns Object, so callers cast the result.
     */
    @Override
    public final Object get() {
        return new DataWhitelistCapabilities(this.policyProvider.get(),
                uidResolverProvider.get(),
                this.settingsProvider.get());
    }
}
