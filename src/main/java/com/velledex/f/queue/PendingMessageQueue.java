/*
 * Holds pending settings messages in a public list. drainMessages takes all of them out in
 * insertion order and empties the list while holding the list's monitor.
 */
package com.velledex.f.queue;

import com.velledex.common.cache2.SettingsMap;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

public class PendingMessageQueue {

    public static final Logger log = LoggerFactory2.INSTANCE.getLogger(PendingMessageQueue.class.getSimpleName());

    public final List<SettingsMap> messages = new LinkedList<SettingsMap>();

    /**
     * Returns a new list, empty when nothing is pending. Producers must lock messages too for the
     * copy and clear to act as one step.
     */
    public final List<SettingsMap> drainMessages() {
        synchronized(messages) {
            List<SettingsMap> copiedMessages = new ArrayList<SettingsMap>(messages.size());

            for (SettingsMap message : messages) {
                copiedMessages.add(message);
            }

            messages.clear();

            return copiedMessages;
        }
    }

}
