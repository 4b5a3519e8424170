package com.velledex.cacheengine.manager;

import com.velledex.common.config.GlobalConfig;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.f.responses.InitTimeTracker;

/**
 * The restart check of BaseCacheManager2: an initialization is unexpected when the last run did
 * not shut down cleanly (LAST_SHUTDOWN_TIMESTAMP still -1). Each unexpected one is recorded in
 * UNEXPECTED_INITIALIZATION_TIMES, and the check trips once the config's threshold of them falls
 * within its period.
 */
final class Transformer {
    private final Preferences settings;
    private final GlobalConfig config;

    Transformer(final Preferences settings, final GlobalConfig config, final boolean tetheringAllowed) {
        this.settings = settings;
        this.config = config;
    }

    boolean shouldDisable(final Void unused) {
        // Any value other than -1 means the last run shut down cleanly, so this start is not
        // counted and never disables.
        if (settings.getLong(PreferenceKey.LAST_SHUTDOWN_TIMESTAMP) != -1L) {
            return false;
        }
        final int threshold = config.getUnexpectedInitializationDisableThreshold();
        final long now = System.currentTimeMillis();
        final InitTimeTracker tracker = new InitTimeTracker(settings);
        // The time is recorded before trimming, so the current start is among the times kept.
        tracker.recordInitTime(now);
        tracker.trimInitTimes(threshold);
        tracker.saveInitTimes();
        // With threshold 3, the third unexpected start within the period trips the check. A
        // threshold of 0 or less trips on every unexpected start.
        return tracker.getInitTimesAfter(now - config.getUnexpectedInitializationDisablePeriodMillis()).size() >= threshold;
    }
}
