package com.velledex.cacheengine.manager;

import android.content.Context;

import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Enables and disables the client through the service's state commands.
 */
public class ScheduledTaskManager implements CacheFront {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ScheduledTaskManager.class.getSimpleName());
    private final Context context;
    private final Preferences preferences;

    @Inject
    public ScheduledTaskManager(Context context, Preferences preferences) {
        this.context = context;
        this.preferences = preferences;
    }

    @Override
    public final void activate() {
        LOG.warn("activate");
        // Only asks the service; ENABLED is not set here, so isActive can stay false until the
        // command is handled.
        ServiceManager.sendStateCommand(context, true);
    }

    @Override
    public final boolean isActive() {
        return preferences.getBoolean(PreferenceKey.ENABLED);
    }

    @Override
    public final void autoReenable() {
        // Reads the stored flag, so a re-enable requested but not yet handled is sent again.
        if (!isActive()) {
            LOG.warn("auto re-enable");
            activate();
        }
    }

    @Override
    public final void stop() {
        LOG.warn("stop");
        ServiceManager.sendStateCommand(context, false);
    }
}
