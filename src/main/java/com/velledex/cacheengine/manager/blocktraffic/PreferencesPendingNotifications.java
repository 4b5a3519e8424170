/*
 * Keeps pending notifications as a string set in preferences, one key per package and domain, with
 * all access under one lock. A key is the trimmed, lower-cased domain and package, each
 * URL-encoded and joined by '&', so the app name plays no part and case or stray spaces make no
 * new entry. Add and acknowledge copy the stored set into a new HashSet, change the copy, and
 * write it back only when it actually changed.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.notify.AppIdentity;
import com.velledex.notify.PackageDomain;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class PreferencesPendingNotifications implements AccountStore {

    /**
     * Platform default charset name, given to URLEncoder for every key.
     */
    private static final String charset = Charset.defaultCharset().name();

    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(PreferencesPendingNotifications.class.getSimpleName());

    private final Object lock = new Object();
    private final Preferences prefs;

    public PreferencesPendingNotifications(Preferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Drops the app name, so two identities that differ only in app name share one key.
     */
    private static String keyOf(AppIdentity notification) {
        return encodeKey(new PackageDomain(notification.packageName, notification.domain));
    }

    private static String encodeKey(PackageDomain key) {
        String encodedKey;
        try {
            // Example: domain " Ads.Example.com " and package "Com.App" give
            // "ads.example.com&com.app". URLEncoder turns any '&' inside a part into %26, so the
            // separator stays unambiguous.
            encodedKey = URLEncoder.encode(key.domain.trim().toLowerCase(), charset) + "&" +
                    URLEncoder.encode(key.packageName.trim().toLowerCase(), charset);
        } catch (UnsupportedEncodingException e) {
            // Can't actually get here because the encoding is the default encoding
            LOGGER.warn("Error encoding string " + e.getMessage());
            encodedKey = key.packageName + "&" + key.domain;
        }
        return encodedKey;
    }

    @Override
    public final boolean isNotificationPending(AppIdentity notification) {
        boolean pending;
        synchronized (lock) {
            // Read under the lock so it cannot interleave with a read-modify-write in add or
            // acknowledge.
            Set<String> pendingNotifications = prefs.getStringSet(PreferenceKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS);
            pending = pendingNotifications.contains(keyOf(notification));
        }
        LOGGER.warn("isNotificationPending: notification=" + notification + " isPending=" + pending);
        return pending;
    }

    @Override
    public final void addPendingNotification(AppIdentity notification) {
        boolean added;
        // The set read from preferences is only copied, never changed in place; the copy is what
        // gets written.
        Set<String> set = new HashSet<String>();
        synchronized (lock) {
            set.addAll(prefs.getStringSet(PreferenceKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS));
            added = set.add(keyOf(notification));
            // A key that is already present leaves preferences untouched.
            if (added) {
                prefs.setStringSet(PreferenceKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, set);
            }
        }
        LOGGER.warn("addPendingNotification: notification=" + notification.toString() + " added=" + added);
    }

    @Override
    public final void acknowledgeNotification(PackageDomain acknowledgement) {
        boolean removed;
        Set<String> set = new HashSet<String>();
        synchronized (lock) {
            set.addAll(prefs.getStringSet(PreferenceKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS));
            // Keyed straight from the PackageDomain, so it removes the entry keyOf made whenever
            // package and domain match after trim and lower-casing.
            removed = set.remove(encodeKey(acknowledgement));
            if (removed) {
                prefs.setStringSet(PreferenceKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, set);
            }
        }
        LOGGER.warn("acknowledgeNotification: acknowledgement=" + acknowledgement.toString() + " removed=" + removed);
    }

    @Override
    public final void clearAll() {
        synchronized (lock) {
            // Stores an empty set, after which hasPendingNotifications reports false.
            prefs.setStringSet(PreferenceKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS, new HashSet<String>());
        }
        LOGGER.warn("Cleared all pending notifications");
    }

    @Override
    public final boolean hasPendingNotifications() {
        boolean hasPending;
        synchronized (lock) {
            Set<String> pending = prefs.getStringSet(PreferenceKey.BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS);
            hasPending = !pending.isEmpty();
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("havePendingNotifications=" + hasPending);
        }
        return hasPending;
    }
}
