package com.velledex.cacheengine.manager;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of EventNotificationManagerProvider.
 */
public final class EventNotificationManagerProvider_MembersInjector implements MembersInjector<EventNotificationManagerProvider> {
    private final Provider<Preferences> preferencesProvider;

    private EventNotificationManagerProvider_MembersInjector(Provider<Preferences> preferencesProvider) {
        this.preferencesProvider = preferencesProvider;
    }

    public static MembersInjector<EventNotificationManagerProvider> create(Provider<Preferences> preferencesProvider) {
        return new EventNotificationManagerProvider_MembersInjector(preferencesProvider);
    }

    @Override
    public void injectMembers(EventNotificationManagerProvider instance) {
        // Takes a fresh Preferences from the provider on each injection.
        injectPreferences(instance, preferencesProvider.get());
    }

    /**
     * Writes the field directly, so it must stay non-private and in this package.
     */
    public static void injectPreferences(EventNotificationManagerProvider instance, Preferences preferences) {
        instance.preferences = preferences;
    }
}
