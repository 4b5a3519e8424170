package com.velledex.cacheengine.manager;

import com.google.common.eventbus.Subscribe;
import com.velledex.core.SettingValue;

/**
 * A listener for setting values posted on the event bus (ReportCallback.onCancel).
 */
public abstract class AbstractEventHandler {
    public abstract void handleEvent(SettingValue setting);

    /**
     * Guava's EventBus calls this for each posted SettingValue, once the handler is registered.
     */
    @Subscribe
    public void onEvent(SettingValue setting) {
        handleEvent(setting);
    }
}
