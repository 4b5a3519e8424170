/*
 * Runs the blocked-traffic test on a new thread. It sends a GET to the config's test URL with a
 * no-cache header and automatic redirects turned off, waiting up to 60000 before giving up. The
 * callback fires, with null, only when the config classifies the response as blocked. A passing
 * test or any exception is just logged, and the callback is not called.
 */
package com.velledex.cacheengine.manager.blocktraffic;

import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache4.HttpUtils;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpClient;
import com.velledex.http.HttpResponse;

import org.slf4j.Logger;

public class BlockedTrafficTester implements StoreService {

    /**
     * Expands to a Cache-Control: no-cache header line followed by an empty line, which ends the
     * header block.
     */
    public static final String CACHE_CONTROL_HEADER = HttpHeaders.HeaderName.CACHE_CONTROL.toString() + ": no-cache\r\n\r\n";

    private static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(BlockedTrafficTester.class.getSimpleName());

    @Override
    public void test(final String packageName, final String appName, final String domain, final BlockedTrafficDetectionConfig config, final Callback<?> callback) {
        // test returns as soon as the thread starts, so the caller learns the outcome only through
        // the callback.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("testBlockedTraffic: testing URL " + config.getTestUrl());
                    }

                    // With redirects off, a redirect reply is itself what isBlockedTrafficResponse
                    // inspects.
                    HttpResponse response = HttpUtils.newRequest("GET", config.getTestUrl(), BlockedTrafficTester.CACHE_CONTROL_HEADER, null).
                            execute(60000L, HttpClient.RequestFlag.NO_AUTO_REDIRECT);
                    if (config.isBlockedTrafficResponse(response)) {
                        LOGGER.warn("testBlockedTraffic: detected blocked traffic, notifying for package=" + packageName + " app=" + appName + " domain=" + domain);
                        callback.callback(null);
                    } else {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("testBlockedTraffic: blocked traffic test passed, traffic not blocked " + response.getHead());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error testing for blocked traffic", e);
                }

            }
        }).start();
    }
}
