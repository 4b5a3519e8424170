package com.velledex.cacheengine.firebase;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of MobolizeFirebaseInstanceIDService.
 */
public final class MobolizeFirebaseInstanceIDService_MembersInjector implements MembersInjector<MobolizeFirebaseInstanceIDService> {
    private final Provider<Preferences> preferencesProvider;

    private MobolizeFirebaseInstanceIDService_MembersInjector(Provider<Preferences> preferencesProvider) {
        this.preferencesProvider = preferencesProvider;
    }

    public static MembersInjector<MobolizeFirebaseInstanceIDService> create(Provider<Preferences> preferencesProvider) {
        return new MobolizeFirebaseInstanceIDService_MembersInjector(preferencesProvider);
    }

    @Override
    public void injectMembers(MobolizeFirebaseInstanceIDService instance) {
        // Calls get() on each injection. Whether that returns the same Preferences each time
        // depends on the provider's scope.
        injectPreferences(instance, preferencesProvider.get());
    }

    /**
     * Static so the component can inject a value it already holds. It writes the package-private
     * field directly.
     */
    public static void injectPreferences(MobolizeFirebaseInstanceIDService instance, Preferences preferences) {
        instance.preferences = preferences;
    }
}
