/*
 * Runs a blocked-traffic test for the given app and domain under a config and reports through the
 * callback.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.core.Callback;

public interface StoreService {
    void test(String packageName, String appName, String domain, BlockedTrafficDetectionConfig config, Callback<?> callback);
}
