/*
 * Keeps the last update time in Preferences under STATS_MONTHLY_STATS_UPDATE; both methods use
 * this one key, so getLastUpdateTime returns whatever setLastUpdateTime last stored.
 */
package com.velledex.common.cache.impl;

import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;

public final class PrefsLastUpdateStore implements LastUpdateStore {

    private final Preferences prefs;

    public PrefsLastUpdateStore(final Preferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public final long getLastUpdateTime() {
        return prefs.getLong(PreferenceKey.STATS_MONTHLY_STATS_UPDATE);
    }

    @Override
    public final void setLastUpdateTime(final long lastUpdateTime) {
        prefs.setLong(PreferenceKey.STATS_MONTHLY_STATS_UPDATE, lastUpdateTime);
    }
}
