package com.velledex.cacheengine.manager;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of ProxyManager.
 */
public final class ProxyManager_MembersInjector implements MembersInjector<ProxyManager> {
    private final Provider<Preferences> settingsProvider;

    private ProxyManager_MembersInjector(Provider<Preferences> settingsProvider) {
        this.settingsProvider = settingsProvider;
    }

    public static MembersInjector<ProxyManager> create(Provider<Preferences> settingsProvider) {
        return new ProxyManager_MembersInjector(settingsProvider);
    }

    @Override
    public void injectMembers(ProxyManager instance) {
        // Assigns a freshly provided Preferences to ProxyManager's settings field, which must stay
        // non-private for this direct write.
        injectSettings(instance, settingsProvider.get());
    }

    public static void injectSettings(ProxyManager instance, Preferences settings) {
        instance.settings = settings;
    }
}
