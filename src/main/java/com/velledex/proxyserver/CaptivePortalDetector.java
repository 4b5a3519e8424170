package com.velledex.proxyserver;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Detects a captive portal by fetching the configured check URLs and matching the responses.
 **/
public class CaptivePortalDetector {
    private final static Logger logger = LoggerFactory2.INSTANCE.getLogger(CaptivePortalDetector.class.getSimpleName());

    private static HttpFetcher fetcher;

    public static void setFetcher(HttpFetcher f) {
        fetcher = f;
    }

    /**
     * Maps fetcher failures onto IOException so that callers handle every failed fetch through one
     * path, with timeouts kept distinguishable as SocketTimeoutException.
     */
    private static HttpResponse fetch(URL url, HttpRequest request, int connectTimeout, int requestTimeout) throws IOException, WrappedException {
        try {
            return fetcher.fetch(url, request, connectTimeout, requestTimeout);
        } catch (HttpFetcher.FetchTimeoutException t) {
            throw new SocketTimeoutException(t.getMessage());
        } catch (HttpFetcher.FetchException e) {
            throw new IOException(e);
        }
    }

    /**
     * Tell whether there is a captive portal running
     * Note: All code must be suitable for a background thread!
     */
    public static boolean isCaptive() {
        // Starts true, so an empty check list reports a captive portal.
        boolean isCP = true;
        // Run the configured HTTP checks in order and compare the responses
        // to determine if we are behind a captive portal
        GlobalConfig.CaptivePortalCheckConfig[] captivePortalChecks = MoboConfigInstance.get().getGlobal().getCaptivePortalChecks();

        for (GlobalConfig.CaptivePortalCheckConfig check : captivePortalChecks) {
            try {
                isCP = checkCaptivePortal(check);
                // Checks run in order until one reports captive or one marked stop-on-match has
                // run; otherwise the last check's result wins.
                if (isCP || check.isStopOnMatch()) break;
            } catch (WrappedException e) {
                logger.warn("No wifi, treating as not captive: {}", e.getMessage());
                // A WrappedException ends all checks at once with a not-captive result, even if an
                // earlier check had failed.
                return false;
            } catch (IOException e) {
                // An expected IOException: block or CP, treat as CP
                logger.warn("Captive check failed IOException: {}", e.getMessage());
                // A failed check counts as captive, but the loop still goes on to the next check,
                // which may overturn it.
                isCP = true;
            } catch (Exception e) {
                // An unexpected exception, treat as CP and report
                logger.warn("Unexpected error for captive check: " + check.getUrl(), e);
                isCP = true;
            }
        }
        logger.warn("isCaptive: " + isCP);
        return isCP;
    }

    private static boolean checkCaptivePortal(final GlobalConfig.CaptivePortalCheckConfig check) throws IOException, WrappedException {
        URL url = new URL(check.getUrl());
        HttpRequest request = new HttpRequest("GET", check.getUrl());
        request.getHeaders().add(HttpHeaders.HeaderName.HOST, url.getHost());
        // add any configured headers
        if (check.getRequestHeaders() != null) {
            for (Map.Entry<String, String> h : check.getRequestHeaders().entrySet()) {
                request.getHeaders().add(h.getKey(), h.getValue());
            }
        }
        logger.info("Testing captive portal using request: {}", request);
        HttpResponse response;
        // Null means no answer yet and keeps the retry loop running.
        Boolean isCP = null;
        // 4 attempts total
        for (int i = 0; isCP == null; i++) {
            try {
                response = fetch(url, request, check.getConnectTimeout(), check.getRequestTimeout());
                // A response that fails the configured match means the request was intercepted.
                isCP = !check.isMatch(response);
                logger.debug("CP test: status={} isCP={} url={}", response.statusLine.statusCode, isCP, url);
            } catch (IOException | WrappedException e) {
                logger.warn("Captive check error {}: {}", i, e.getMessage());

                // Attempts 0 to 3 make four fetches; the fourth failure is rethrown to isCaptive.
                if (i == 3) throw e;

                final long backoff = 500;
                logger.warn("CP test error: url={} error={}, retrying after {} ms", url, e.getMessage(), backoff);

                try {
                    // Fixed 500 ms wait between attempts, so a check fails after at most three
                    // waits of 1.5 s beyond the fetch timeouts.
                    Thread.sleep(backoff);
                } catch (InterruptedException unlikely) {
                    // Interrupted while waiting: log it and retry
                    logger.warn("Unexpected interrupt: {}", e.getMessage());
                }
            }
        }
        return isCP;
    }

}
