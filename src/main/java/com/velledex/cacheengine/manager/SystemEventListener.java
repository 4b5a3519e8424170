package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.core.ServiceState2;
import com.velledex.core.ServiceStateListener;

/**
 * Hands the service states posted on the event bus (ReportCallback.onCancel) to a
 * ServiceStateListener; register it with ReportCallback.onSuccess.
 */
public class SystemEventListener {
    private final ServiceStateListener listener;

    public SystemEventListener(ServiceStateListener listener) {
        this.listener = listener;
    }

    /**
     * Guava EventBus calls this for each posted ServiceState2, and the state is passed on
     * unchanged.
     */
    @Subscribe
    public void onEvent(ServiceState2 state) {
        listener.onStateChanged2(state);
    }
}
