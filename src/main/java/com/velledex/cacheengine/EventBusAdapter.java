package com.velledex.cacheengine;

import com.google.common.eventbus.EventBus;
import com.velledex.cache4.ReportCallback;

/**
 * Routes callbacks to an event bus.
 */
public final class EventBusAdapter implements ReportCallback {
    private final EventBus bus = new EventBus();

    /**
     * Registers the object's subscriber methods on the bus.
     */
    @Override
    public void onSuccess(Object event) {
        bus.register(event);
    }

    /**
     * Every subscriber of the object must already be registered, or IllegalArgumentException is
     * thrown.
     */
    @Override
    public void onFailure(Object event) {
        bus.unregister(event);
    }

    @Override
    public void onCancel(Object event) {
        bus.post(event);
    }
}
