package com.velledex.cacheengine.manager;

import com.velledex.core.Preferences;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of ScreenReceiver.ActivityRecognitionReceiver.
 */
public final class ScreenReceiver_ActivityRecognitionReceiver_MembersInjector implements MembersInjector<ScreenReceiver.ActivityRecognitionReceiver> {
    private final Provider<CacheManager> reporterProvider;
    private final Provider<Preferences> settingsProvider;

    private ScreenReceiver_ActivityRecognitionReceiver_MembersInjector(Provider<CacheManager> reporterProvider, Provider<Preferences> settingsProvider) {
        this.reporterProvider = reporterProvider;
        this.settingsProvider = settingsProvider;
    }

    /**
     * Providers are kept unresolved until injectMembers runs.
     */
    public static MembersInjector<ScreenReceiver.ActivityRecognitionReceiver> create(Provider<CacheManager> reporterProvider, Provider<Preferences> settingsProvider) {
        return new ScreenReceiver_ActivityRecognitionReceiver_MembersInjector(reporterProvider, settingsProvider);
    }

    @Override
    public void injectMembers(ScreenReceiver.ActivityRecognitionReceiver instance) {
        // Both fields are filled from fresh provider values. The nested receiver's fields must
        // stay non-private for these direct writes.
        injectReporter(instance, reporterProvider.get());
        injectSettings(instance, settingsProvider.get());
    }

    /**
     * Sets only the reporter field, without touching settings.
     */
    public static void injectReporter(ScreenReceiver.ActivityRecognitionReceiver instance, CacheManager reporter) {
        instance.reporter = reporter;
    }

    public static void injectSettings(ScreenReceiver.ActivityRecognitionReceiver instance, Preferences settings) {
        instance.settings = settings;
    }
}
