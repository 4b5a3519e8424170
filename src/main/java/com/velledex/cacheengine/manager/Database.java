package com.velledex.cacheengine.manager;

import java.util.Set;

/**
 * The broadcast actions of the apps that asked to be told of engine events (blocked traffic,
 * restricted SIM, needed permissions).
 */
public interface Database {
    /**
     * Each string is a broadcast action; an empty set means no app is told.
     */
    Set<String> getNotificationRecipients();
}
