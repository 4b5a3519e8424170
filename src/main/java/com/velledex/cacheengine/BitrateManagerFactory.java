/*
 * Dagger Factory that on each get() takes a ReportCallback and a BandwidthManager from its
 * providers. It wraps the manager in a YmlConfigListener configured from the global config, hands
 * that listener and a new PackageChangeListener to the callback's onSuccess, and returns the
 * BandwidthManager itself.
 */
package com.velledex.cacheengine;

import com.velledex.cache.BandwidthManager;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.manager.BitrateManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.ConfigHolder;
import com.velledex.core.Preferences;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class BitrateManagerFactory implements Factory {
    private final CacheEngineModule module;
    private final Provider<ReportCallback> sessionProvider;
    private final Provider<Preferences> accountProvider;
    private final Provider<BandwidthManager> clientProvider;

    /**
     * Private so that instances are made only through create.
     */
    private BitrateManagerFactory(CacheEngineModule cacheEngineModule, Provider<ReportCallback> sessionProvider, Provider<Preferences> accountProvider, Provider<BandwidthManager> clientProvider) {
        module = cacheEngineModule;
        this.sessionProvider = sessionProvider;
        this.accountProvider = accountProvider;
        this.clientProvider = clientProvider;
    }

    public static BitrateManagerFactory create(CacheEngineModule cacheEngineModule, Provider<ReportCallback> sessionProvider, Provider<Preferences> accountProvider, Provider<BandwidthManager> clientProvider) {
        return new BitrateManagerFactory(cacheEngineModule, sessionProvider, accountProvider, clientProvider);
    }

    @Override
    public final Object get() {
        CacheEngineModule cacheEngineModule = module;
        Provider<ReportCallback> sessions = sessionProvider;
        Provider<Preferences> accounts = accountProvider;
        ReportCallback session = sessions.get();
        accounts.get();
        BandwidthManager bandwidthManager = clientProvider.get();
        BitrateManager bitrateManager = new YmlConfigListener(cacheEngineModule, bandwidthManager);
        // Configuration from MoboConfigInstance is applied before the listener is passed to
        // onSuccess, so the callback receives a listener that is already configured.
        bitrateManager.configure(new ConfigHolder(MoboConfigInstance.get()));
        // Both listeners are built on the same module and the same BandwidthManager instance.
        session.onSuccess(bitrateManager);
        session.onSuccess(new PackageChangeListener(cacheEngineModule, bandwidthManager));
        CacheEngineModule.LOG.debug("provideBitrateManager: {}", bandwidthManager.toString());
        // The returned object is the BandwidthManager, not the listener, cast to CacheUsageStore;
        // checkNotNull throws a NullPointerException with this message if it is null.
        return (CacheUsageStore) Preconditions.checkNotNull(bandwidthManager, "Cannot return null from a non-@Nullable @Provides method");
    }
}
