/*
 * Fetches an MMC value asynchronously and delivers the string through the callback.
 */
package com.velledex.cacheengine.manager;

import com.velledex.core.Callback;

public interface MmcReporter {
    void fetchMmcValue(boolean z, Callback<String> callback);
}
