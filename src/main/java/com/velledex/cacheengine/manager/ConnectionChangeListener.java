package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.core.ConnectionTypeHolder;

/**
 * Told of each change of the active connection type that ConnectionPauseManager posts on the event
 * bus; register it with ReportCallback.onSuccess.
 */
public abstract class ConnectionChangeListener {
    public abstract void onChanged(ConnectionTypeHolder holder);

    /**
     * Guava's event bus calls this for each posted ConnectionTypeHolder; subclasses implement
     * onChanged instead.
     */
    @Subscribe
    public void onEvent(ConnectionTypeHolder holder) {
        onChanged(holder);
    }
}
