package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.core.ConfigHolder;

/**
 * A listener for config changes posted on the event bus (ReportCallback.onCancel).
 */
public abstract class BitrateManager {
    public abstract void onConfigChanged(ConfigHolder configHolder);

    @Subscribe
    public void onEvent(ConfigHolder configHolder) {
        // Both posted changes and configure end in onConfigChanged, so it must accept the first
        // config and any later ones.
        onConfigChanged(configHolder);
    }

    /**
     * Applies the given config at once, before any change is posted.
     */
    public final void configure(ConfigHolder configHolder) {
        onConfigChanged(configHolder);
    }
}
