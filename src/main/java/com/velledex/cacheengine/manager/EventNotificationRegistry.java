package com.velledex.cacheengine.manager;

import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import java.util.Set;

/**
 * Keeps the registered event notification listeners in the EVENT_NOTIFICATION_LISTENERS preference.
 */
public class EventNotificationRegistry implements Database {
    private final Preferences preferences;

    public EventNotificationRegistry(Preferences preferences) {
        this.preferences = preferences;
    }

    @Override
    public Set<String> getNotificationRecipients() {
        // Reads the same preference that EventNotificationManagerProvider writes, so apps
        // registered there become the recipients here.
        return preferences.getStringSet(PreferenceKey.EVENT_NOTIFICATION_LISTENERS);
    }
}
