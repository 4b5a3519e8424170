/*
 * Turns traffic events into blocked-traffic notifications. onEvent records the current package,
 * app name and domain, and whether the uid filter accepts that uid. onConfigChanged must run
 * before any other callback, since every check reads the config. A response the config calls
 * blocked is notified at once. A matching exception is notified at once only if something is
 * already pending; otherwise an asynchronous test must confirm it first. Before sending,
 * notifyBlocked checks the pending store so the same package and domain is not notified again,
 * then records the entry and sends to each recipient.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import com.velledex.cacheengine.manager.Database;
import com.velledex.cacheengine.manager.TrafficListener;
import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.notify.AppIdentity;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;

import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;

import org.slf4j.Logger;

public class BlockedTrafficDetector implements TrafficListener {

    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(BlockedTrafficDetector.class.getSimpleName());

    private final Database recipients;
    private final StoreService tester;
    private final CacheStore uidFilter;
    private final AccountStore pendingStore;
    private final CacheEventNotifier notifier;
    /**
     * Null until onConfigChanged; shouldInspect dereferences it, so any earlier event or error
     * call would fail.
     */
    private BlockedTrafficDetectionConfig config;
    /**
     * Set by onEnabledChanged and used only by the exception check, never for responses.
     */
    private boolean strictMode = false;
    private boolean ignoredApp = false; // indicates whether app should be detected or ignored
    /**
     * These three hold the values from the latest onEvent; responses and errors carry no app
     * information, so they are attributed to whatever app was seen last.
     */
    private String packageName;
    private String appName;
    private String domain;

    public BlockedTrafficDetector(Database recipients, AccountStore pendingStore, CacheEventNotifier notifier,
                                  StoreService tester, CacheStore uidFilter) {
        this.recipients = recipients;
        this.pendingStore = pendingStore;
        this.notifier = notifier;
        this.tester = tester;
        this.uidFilter = uidFilter;
    }

    @Override
    public final void onConfigChanged(BlockedTrafficDetectionConfig config) {
        this.config = config;
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("initialize: inspectionEnabled=" + this.config.isEnabled());
        }
        // A config change also re-enables inspection for an app that was ignored earlier.
        ignoredApp = false;
    }

    @Override
    public final void onEvent(int uid, String packageName, String appName, String domain) {
        if (!uidFilter.isCandidate(uid)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Ignored app: " + packageName);
            }
            // ignoredApp is set for a non-candidate uid and cleared again by a later candidate uid.
            ignoredApp = true;
        } else {
            ignoredApp = false;
        }
        // Stored even for an ignored uid, so a later candidate event simply overwrites them.
        this.packageName = packageName;
        this.appName = appName;
        this.domain = domain;
        if (config.isEnabled() && LOGGER.isDebugEnabled()) {
            LOGGER.debug("inspectionEnabled=" + true + " packageName=" + packageName + " appName=" + appName + " domain=" + domain + " ignoredApp=" + ignoredApp);
        }
    }

    @Override
    public final void onEnabledChanged(boolean strictMode) {
        this.strictMode = strictMode;
    }

    private boolean shouldInspect() {
        return config.isEnabled() && !ignoredApp;
    }

    @Override
    public final boolean isActive() {
        return shouldInspect();
    }

    @Override
    public final void onTrafficInfo(final HttpResponse response) {
        // The response is passed along so that a pending notification for its Referer host can
        // also suppress this one.
        if (shouldInspect() && config.isBlockedTrafficResponse(response)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Blocked traffic response: " + response.getHead());
            }
            notifyBlocked(response, packageName, appName, domain);
        }
    }

    @Override
    public final void onConnectionError(SocketAddress address, Exception ex) {
        handleException(ex);
    }

    @Override
    public final void onError(Exception ex) {
        handleException(ex);
    }

    @Override
    public final void onWarning(Exception ex) {
        handleException(ex);
    }

    private void handleException(Exception ex) {
        // All three error callbacks arrive here with the same rules; strictMode lets the config
        // widen or narrow which exceptions count.
        if (shouldInspect() && config.isBlockedTrafficException(strictMode, ex)) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Blocked traffic exception: " + ex.toString());
            }
            if (!pendingStore.hasPendingNotifications()) {
                // No pending notifications yet: run the blocked traffic test first.
                testTraffic(packageName, appName, domain);
            } else {
                // Notifications already pending: notify immediately.
                notifyBlocked(null, packageName, appName, domain);
            }
        }
    }

    private boolean isReferrerPending(HttpResponse response) {
        if (response != null && response.getHeaders() != null) {
            String referrer = response.getHeaders().getFirst(HttpHeaders.HeaderName.REFERER);
            if (referrer != null) {
                URL referrerUrl;
                try {
                    referrerUrl = new URL(referrer);
                    final AppIdentity notification = new AppIdentity(packageName, appName, referrerUrl.getHost());
                    return pendingStore.isNotificationPending(notification);
                } catch (MalformedURLException mfe) {
                    // Ignore
                } catch (IllegalArgumentException e) {
                    LOGGER.warn("Invalid notification " + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * The entry is added to the store before any recipient is notified, so a second call for the
     * same package and domain takes the skip branch. Each address from getNotificationRecipients
     * gets one notify call. An IllegalArgumentException raised anywhere in the try is logged and
     * stops the rest of the sends.
     */
    private void notifyBlocked(final HttpResponse response, final String packageName, final String appName, final String domain) {
        try {
            final AppIdentity notification = new AppIdentity(packageName, appName, domain);
            if (!pendingStore.isNotificationPending(notification) && !isReferrerPending(response)) {
                pendingStore.addPendingNotification(notification);
                for (String addr : recipients.getNotificationRecipients()) {
                    notifier.notify(addr, notification);
                }
            } else {
                LOGGER.warn("Skipping notification, already pending, notification=" + notification.toString());
            }
        } catch (IllegalArgumentException e) {
            LOGGER.error("Invalid notification: " + e.getMessage());
        }
    }

    /**
     * The callback captures these arguments, not the fields, so an onEvent that arrives while the
     * test runs does not change which app the notification names. The callback may fire on another
     * thread, as BlockedTrafficTester's does.
     */
    private void testTraffic(final String packageName, final String appName, final String domain) {
        this.tester.test(packageName, appName, domain, this.config, new Callback() {
            @Override
            public void callback(Object o) {
                notifyBlocked(null, packageName, appName, domain);
            }
        });
    }
}
