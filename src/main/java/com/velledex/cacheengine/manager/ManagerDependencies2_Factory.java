package com.velledex.cacheengine.manager;

import com.velledex.core.Preferences;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Dagger factory of ManagerDependencies2.
 */
public final class ManagerDependencies2_Factory implements Factory<ManagerDependencies2> {
    private final Provider<CacheFront> storage2Provider;
    private final Provider<Preferences> prefs2Provider;
    private final Provider<AgentHost> settings2Provider;

    private ManagerDependencies2_Factory(Provider<CacheFront> storage2Provider, Provider<Preferences> prefs2Provider, Provider<AgentHost> settings2Provider) {
        this.storage2Provider = storage2Provider;
        this.prefs2Provider = prefs2Provider;
        this.settings2Provider = settings2Provider;
    }

    @Override
    public ManagerDependencies2 get() {
        // Each call builds a new ManagerDependencies2 from fresh provider values.
        return newInstance(storage2Provider.get(), prefs2Provider.get(), settings2Provider.get());
    }

    /**
     * The constructor is private, so this is the entry point. Providers come in constructor order:
     * storage, prefs, settings.
     */
    public static ManagerDependencies2_Factory create(Provider<CacheFront> storage2Provider, Provider<Preferences> prefs2Provider, Provider<AgentHost> settings2Provider) {
        return new ManagerDependencies2_Factory(storage2Provider, prefs2Provider, settings2Provider);
    }

    /**
     * Builds directly from resolved values, without providers.
     */
    public static ManagerDependencies2 newInstance(CacheFront storage2, Preferences prefs2, AgentHost settings2) {
        return new ManagerDependencies2(storage2, prefs2, settings2);
    }
}
