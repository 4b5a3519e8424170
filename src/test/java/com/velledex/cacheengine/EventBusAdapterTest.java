package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;

import com.velledex.cacheengine.manager.AbstractEventHandler;
import com.velledex.core.SettingValue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The engine's event bus behind ReportCallback: onSuccess registers, onCancel posts, onFailure
 * unregisters.
 */
public class EventBusAdapterTest {
    private final EventBusAdapter bus = new EventBusAdapter();

    private static final class RecordingHandler extends AbstractEventHandler {
        final List<String> seen = new ArrayList<String>();

        @Override
        public void handleEvent(SettingValue setting) {
            seen.add(setting.name);
        }
    }

    @Test
    public void registeredHandlersGetPostedSettingsUntilUnregistered() {
        final RecordingHandler handler = new RecordingHandler();
        bus.onSuccess(handler);
        bus.onCancel(new SettingValue("dcp", Boolean.TRUE, 1));
        // A post that is not a SettingValue never reaches the handler, and it does not throw.
        bus.onCancel("not a setting");
        bus.onFailure(handler);
        // After unregistering, the handler sees no later posts.
        bus.onCancel(new SettingValue("later", Boolean.TRUE, 1));
        assertEquals(java.util.Collections.singletonList("dcp"), handler.seen);
    }

    @Test(expected = IllegalArgumentException.class)
    public void unregisteringAnUnknownHandlerFails() {
        // Unregistering a handler that was never registered throws IllegalArgumentException.
        bus.onFailure(new RecordingHandler());
    }
}
