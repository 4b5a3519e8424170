/*
 * Injects the two fields of a NotificationPublisher from providers. injectMembers resolves each
 * provider once per call and passes the result to a static setter. The values named prefs are
 * TrialScheduler instances, and they are stored in the trialScheduler field.
 */
package com.velledex.util;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.core.TrialScheduler;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class NotificationPublisherMembersInjector implements MembersInjector<NotificationPublisher> {
    private Provider<CacheManager> cacheManagerProvider;
    private Provider<TrialScheduler> prefsProvider;

    public NotificationPublisherMembersInjector(Provider<CacheManager> cacheManagerProvider,
            Provider<TrialScheduler> prefsProvider) {
        this.cacheManagerProvider = cacheManagerProvider;
        this.prefsProvider = prefsProvider;
    }

    public static MembersInjector<NotificationPublisher> create(
            Provider<CacheManager> cacheManagerProvider, Provider<TrialScheduler> prefsProvider) {
        return new NotificationPublisherMembersInjector(cacheManagerProvider, prefsProvider);
    }

    @Override
    public final void injectMembers(NotificationPublisher instance) {
        // The cache manager is set before the scheduler, so if its provider throws, neither field
        // is set.
        injectCacheManager(instance, cacheManagerProvider.get());
        injectPrefs(instance, prefsProvider.get());
    }

    public static void injectCacheManager(NotificationPublisher instance,
            CacheManager cacheManager) {
        instance.cacheManager = cacheManager;
    }
    public static void injectPrefs(NotificationPublisher instance, TrialScheduler prefs) {
        instance.trialScheduler = prefs;
    }
}
