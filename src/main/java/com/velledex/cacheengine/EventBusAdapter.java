package com.velledex.cacheengine;

import com.google.a.c.ar;
import com.google.a.d.d;
import com.velledex.cache4.ReportCallback;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Routes callbacks to an event bus.
 */
public final class EventBusAdapter implements ReportCallback {
    private final d bus = new d();

    /**
     * Looks up the event's subscribers and hands them to the bus while holding its write lock.
     */
    @Override
    public void onSuccess(Object event) {
        ar subscribers = bus.c_3.a(event);
        bus.b.writeLock().lock();
        try {
            bus.a.a(subscribers);
        } finally {
            bus.b.writeLock().unlock();
        }
    }

    @Override
    public void onFailure(Object event) {
        // Every subscriber found for each event type must already be registered, or
        // IllegalArgumentException is thrown. The lock is taken per event type, so types handled
        // earlier stay removed.
        for (Map.Entry entry : bus.c_3.a(event).i().entrySet()) {
            Class eventType = (Class) entry.getKey();
            Collection subscribers = (Collection) entry.getValue();
            bus.b.writeLock().lock();
            try {
                Set registered = bus.a.b(eventType);
                if (!registered.containsAll(subscribers)) {
                    throw new IllegalArgumentException(
                            "missing event subscriber for an annotated method. Is " + event + " registered?");
                }
                registered.removeAll(subscribers);
            } finally {
                bus.b.writeLock().unlock();
            }
        }
    }

    @Override
    public void onCancel(Object event) {
        bus.a(event);
    }
}
