package com.velledex.cacheengine.manager;

import com.velledex.cache4.ReportCallback;
import com.velledex.user.activity.ActivityRecognitionManager;

import dagger.MembersInjector;

import javax.inject.Provider;

/**
 * Fills the @Inject fields of ScreenReceiver.
 */
public final class ScreenReceiver_MembersInjector implements MembersInjector<ScreenReceiver> {
    private final Provider<ReportCallback> eventBusProvider;
    private final Provider<ActivityRecognitionManager> activityDetectorProvider;

    private ScreenReceiver_MembersInjector(Provider<ReportCallback> eventBusProvider, Provider<ActivityRecognitionManager> activityDetectorProvider) {
        this.eventBusProvider = eventBusProvider;
        this.activityDetectorProvider = activityDetectorProvider;
    }

    public static MembersInjector<ScreenReceiver> create(Provider<ReportCallback> eventBusProvider, Provider<ActivityRecognitionManager> activityDetectorProvider) {
        // Providers are kept unresolved until injectMembers runs.
        return new ScreenReceiver_MembersInjector(eventBusProvider, activityDetectorProvider);
    }

    @Override
    public void injectMembers(ScreenReceiver instance) {
        // Both fields are filled from fresh provider values. The receiver's fields must stay
        // non-private and in this package for these direct writes.
        injectEventBus(instance, eventBusProvider.get());
        injectActivityDetector(instance, activityDetectorProvider.get());
    }

    public static void injectEventBus(ScreenReceiver instance, ReportCallback eventBus) {
        instance.eventBus = eventBus;
    }

    /**
     * Sets only the activity detector, without touching the event bus.
     */
    public static void injectActivityDetector(ScreenReceiver instance, ActivityRecognitionManager activityDetector) {
        instance.activityDetector = activityDetector;
    }
}
