/*
 * Sends one notification about an app identity to a single recipient address.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import com.velledex.notify.AppIdentity;

public interface CacheEventNotifier {
    void notify(String to, final AppIdentity notification);
}
