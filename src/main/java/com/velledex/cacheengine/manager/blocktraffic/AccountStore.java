/*
 * Declares the store of pending blocked-traffic notifications: checking, adding, acknowledging by
 * package and domain, clearing all, and testing for any pending.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import com.velledex.notify.AppIdentity;
import com.velledex.notify.PackageDomain;

public interface AccountStore {
    boolean isNotificationPending(AppIdentity notification);

    void addPendingNotification(AppIdentity notification);

    void acknowledgeNotification(PackageDomain acknowledgement);

    void clearAll();

    boolean hasPendingNotifications();
}
