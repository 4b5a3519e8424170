/*
 * Decides once, at construction, whether a cached response may be served without revalidation, and
 * publishes the result in fresh. It reads the response's Expires, ETag, Last-Modified and
 * Cache-Control headers and the request's Cache-Control. It then picks one max-age from s-maxage,
 * max-age, a smaller request max-age or a configured override. Next it computes a lifetime in
 * seconds and adjusts it by min-fresh and max-stale. Finally it compares that lifetime with the
 * response's age. computeFreshnessLifetime depends on the maxAgeValue, expires and lastModified
 * fields already being set, so the constructor assigns them before calling it.
 */
package com.velledex.cache2;

import com.velledex.cache3.ResponseCache;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpDate;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import org.slf4j.Logger;

/**
 * Holds the intermediate calculations used for determing whether a cached
 * response is fresh.
 */
public class CacheFreshness {

    private static final Logger logger = LoggerFactory2
            .INSTANCE.getLogger(CacheFreshness.class.getSimpleName());

    /**
     * Request-side flags. onlyIfCached skips the freshness test entirely, while noTransform and
     * mustRevalidate can force the response to be stale.
     */
    private final CacheFlags requestCacheState;
    public final String expires;
    public final String etag;
    public final String lastModified;

    /**
     * True when any of Expires, ETag or Last-Modified is present. An empty header value still
     * counts as present here.
     */
    public final boolean hasValidator;

    /**
     * When non-null, this value replaces every max-age taken from headers. It also bypasses the
     * no-cache, must-revalidate and no-transform checks that would otherwise mark the response
     * stale.
     */
    public final Long overrideMaxAge;

    private final String maxAgeValue;
    private final boolean noCache;
    private final boolean mustRevalidate;

    /**
     * Filled in as side effects of computeFreshnessLifetime and left at 0 when that branch is not
     * taken.
     */
    private long expiresMillis = 0, dateMillis = 0, lastModifiedMillis = 0;
    /**
     * Set to true as soon as the Last-Modified heuristic branch is entered, even when it then
     * falls back to the response cache's remaining freshness.
     */
    public boolean heuristicUsed = false;

    private final GlobalConfig globalConfig = MoboConfigInstance.get().getGlobal();

    /**
     * Final answer of the constructor. It is true when onlyIfCached is set, when a bare max-stale
     * is present, or when the computed lifetime exceeds the current age.
     */
    public final boolean fresh;

    private final Account2 appConfig;
    private final String url;

    public CacheFreshness(HttpRequest request, HttpResponse response,
                          CacheFlags requestCacheState, long responseTime,
                          Account2 appConfig,
                          String url, Long overrideMaxAge, AppConfig config,
                          ResponseCache responseCache) {

        // record flags for later
        this.requestCacheState = requestCacheState;

        // Only the first value of each header is considered.
        expires = response.getHeaders().getFirst(HeaderName.EXPIRES);
        etag = response.getHeaders().getFirst(HeaderName.ETAG);
        lastModified = response.getHeaders().getFirst(HeaderName.LAST_MODIFIED);

        // presence of Expires, Etag or Last-Modified header implies cache
        // validation
        hasValidator = expires != null || etag != null || lastModified != null;

        this.overrideMaxAge = overrideMaxAge;
        if (this.overrideMaxAge != null)
            logger.debug("overrideMaxAge=" + overrideMaxAge.longValue());

        String maxAgeValue = null;

        boolean noCache = false;
        boolean mustRevalidate = false;

        /*
         * Extract "max-age" or "no-cache" values from cache-control response
         * headers
         */
        String responseCacheControl = response.getHeaders().getFirst(
                HeaderName.CACHE_CONTROL);
        // Held back so that s-maxage, when present, replaces max-age later whatever order the
        // directives appear in.
        String sMaxAgeVal = null;
        if (responseCacheControl != null) {
            final String[] subFields = responseCacheControl.split(",");
            // see if the max age was present
            // toggle no-cache to true if caching should be turned off
            for (int i = 0; i < subFields.length; ++i) {
                final String str = subFields[i].trim();
                // matches() tests the whole trimmed token. For example, "MAX-AGE=60" yields "60".
                // A later max-age token overwrites an earlier one.
                if (str.matches("(?i)max-age.*") && str.indexOf('=') != -1) {
                    // first substring is "max-age="
                    maxAgeValue = str.substring(str.indexOf('=') + 1);
                } else if (str.matches("(?i)no-cache")) {
                    noCache = true;
                } else if (str.matches("(?i)must-revalidate")) {
                    mustRevalidate = true;
                } else if (str.matches("(?i)s-maxage.*")
                        && str.indexOf('=') != -1) {
                    // Save the value of s-maxage but don't actually use
                    // it until we're sure it's passed the filtering below
                    sMaxAgeVal = str.substring(str.indexOf('=') + 1);
                }
            }
        }

        // check the request cache-control header for min-fresh or max-stale

        boolean maxStale = false;
        // Raw request directive values, converted with parseSeconds only where they are used.
        String requestMinFresh = null;
        String requestMaxStale = null;
        String requestMaxAge = null;

        /*
         * Extract "max-age" value from cache request and override cache
         * response's value if they're both present and request is less. Note
         * that typically only max-age=0 would be less than the response.
         */
        String requestCacheControl = request.getHeaders().getFirst(
                HeaderName.CACHE_CONTROL);

        // Request directives are split on commas and trimmed in the same way as the response
        // directives.
        if (requestCacheControl != null) {
            final String[] subFields = requestCacheControl.split(",");
            for (int i = 0; i < subFields.length; ++i) {
                final String str = subFields[i].trim();

                if (str.matches("(?i)max-age.*") && str.indexOf('=') != -1) {
                    // first substring is "max-age="
                    requestMaxAge = str.substring(str.indexOf('=') + 1);
                } else if (str.matches("(?i)min-fresh.*")
                        && str.indexOf('=') != -1) {
                    requestMinFresh = str.substring(str.indexOf('=') + 1);
                } else if (str.matches("(?i)max-stale.*")) {
                    // A bare max-stale means any staleness is acceptable, which later skips the
                    // age check. With a value, the value is added to the lifetime.
                    if (str.indexOf('=') != -1)
                        requestMaxStale = str.substring(str.indexOf('=') + 1);
                    else
                        maxStale = true;
                }
            }
        }

        // override response max-age with request max-age if max age is
        // lower
        if (sMaxAgeVal != null)
            maxAgeValue = sMaxAgeVal;

        // s-maxage has already replaced max-age at this point. parseSeconds turns null or
        // non-numeric text into 0, so with no response max-age only a request max-age of 0 or an
        // unparseable one wins. For example, request 30 with response 60 gives 30, and request 30
        // with no response max-age leaves null.
        if (requestMaxAge != null) {
            if (parseSeconds(requestMaxAge) <= parseSeconds(maxAgeValue)) {
                if (logger.isInfoEnabled()) {
                    logger.info("Overriding max-age with request max-age: "
                            + "request_maxAge=" + requestMaxAge + " "
                            + "response_maxAge=" + maxAgeValue + " url=" + url);
                }
                maxAgeValue = requestMaxAge;
            }
        }

        // The override wins over anything parsed from headers.
        if (this.overrideMaxAge != null) {
            this.maxAgeValue = this.overrideMaxAge.toString();

        } else {
            this.maxAgeValue = maxAgeValue;
        }

        this.noCache = noCache;
        this.mustRevalidate = mustRevalidate;

        this.appConfig = appConfig;
        this.url = url;

        // Debug-only dump for onlyIfCached POST requests. Reading the body happens only when debug
        // is enabled.
        if (logger.isDebugEnabled() && this.requestCacheState.onlyIfCached &&
                request.requestLine.method.equals("POST")) {
            final String requestBody = request.getBodyAsString();

            logger.debug(
                    "Forward/back button set\n" +
                            "forceReloadIfNoExpiration  ="
                            + this.requestCacheState.mustRevalidate + "\n" +
                            "expiresMissing             ="
                            + (expires == null || expires.length() == 0) + "\n" +
                            "lastModifiedMissing        ="
                            + (lastModified == null || lastModified.length() == 0)
                            + "\n" +
                            "request:\n" +
                            "method                     =" + request.requestLine.method + "\n" +
                            "path                       =" + request.requestLine.path + "\n" +
                            "requestBodyLen             ="
                            + (requestBody == null ? 0 : requestBody.length()));
        }

        // Starts as fresh, so an onlyIfCached request is always reported fresh.
        boolean fresh = true;

        // Freshness is not checked when onlyIfCached is set

        if (!this.requestCacheState.onlyIfCached) {

            // we should honor freshness if a max-age override is set or if
            // none of the cache-control policies are set that would prevent
            // caching

            // we won't honor freshness if the mustRevalidate flag is set
            // and there are no expiration or last modified dates

            if (this.overrideMaxAge != null || !(noCache || mustRevalidate
                    || this.requestCacheState.noTransform
                    || (this.requestCacheState.mustRevalidate &&
                            ((expires == null || expires.length() == 0) && (lastModified == null || lastModified
                                    .length() == 0))))) {
                // With a bare max-stale, fresh stays true regardless of age.
                if (!maxStale) {
                    // responseTime is passed as the method's requestTime, so the Date fallback and
                    // the heuristic both measure from when the response was stored.
                    long freshnessLifetime = computeFreshnessLifetime(url, request,
                            response, responseTime, config, true, responseCache);
                    // Elapsed milliseconds since storage. A negative value, for example from a
                    // clock change, is clamped to 0 before conversion to whole seconds.
                    long currentAge = System.currentTimeMillis() - responseTime;
                    if (currentAge < 0)
                        currentAge = 0;
                    currentAge /= 1000;

                    // min-fresh replaces the lifetime only when it is smaller. For example,
                    // lifetime 600 with min-fresh=100 becomes 100, and min-fresh=900 leaves 600.
                    if (requestMinFresh != null
                            && parseSeconds(requestMinFresh) < freshnessLifetime) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Request: min-fresh=" + requestMinFresh
                                    + " old freshnessLifetime=" + freshnessLifetime);
                        }
                        freshnessLifetime = parseSeconds(requestMinFresh);
                    }

                    // For example, a lifetime of 100 with max-stale=50 allows an age below 150.
                    if (requestMaxStale != null) {
                        if (logger.isInfoEnabled()) {
                            logger.info("Request: max-stale=" + requestMaxStale
                                    + " old freshnessLifetime=" + freshnessLifetime);
                        }
                        freshnessLifetime += parseSeconds(requestMaxStale);
                    }

                    // Equality counts as stale. A lifetime of 60 at an age of 60 seconds is not
                    // fresh.
                    if (freshnessLifetime <= currentAge)
                        fresh = false;
                }
            } else {
                // Reached when no-cache, must-revalidate or no-transform applies, or when the
                // request requires revalidation and the response has neither Expires nor
                // Last-Modified, with no override set.
                fresh = false;
            }
        }

        this.fresh = fresh;
    }

    /**
     * Returns the freshness lifetime of a response in seconds, or 0 if it
     * cannot be determined.
     */
    private long computeFreshnessLifetime(String requestUrl,
                                          HttpRequest request, HttpResponse response, long requestTime,
                                          AppConfig config, boolean isCacheable, ResponseCache responseCache) {

        // Precedence is max-age first, then Expires against Date, then the Last-Modified
        // heuristic. If none applies, the lifetime is 0.
        try {
            long freshnessLifetime = 0;

            // A value with stray spaces, such as " 60" from "max-age = 60", fails parsing, and the
            // catch below returns 0.
            if (maxAgeValue != null) {
                // lifetime interval is specified in the max-age cache-control
                // value
                freshnessLifetime = Long.parseLong(maxAgeValue);
            } else if (expires != null) {
                // For example, Expires 10:01:00 with Date 10:00:00 gives 60 seconds. An Expires
                // earlier than Date gives a negative lifetime, which is always stale.
                expiresMillis = HttpDate.parse2(expires);
                String date = response.getHeaders().getFirst(HeaderName.DATE);
                dateMillis = (date != null) ? HttpDate.parse2(date)
                        : requestTime;
                freshnessLifetime = (expiresMillis - dateMillis) / 1000;
            } else {
                // Config decides per URL, head and body whether the heuristic is allowed. When it
                // is not, the lifetime stays 0.
                if (globalConfig.getUseHeuristicCacheLifetime(
                        config.isUrlIgnoreCase(),
                        requestUrl,
                        request.getHead(false),
                        request.getBodyAsString())) {
                    try {
                        heuristicUsed = true;
                        // One tenth of the time since last modification. A response stored 10 days
                        // after Last-Modified gets 864000 / 10 = 86400 seconds, or one day.
                        lastModifiedMillis = HttpDate.parse2(lastModified);
                        // Extend shelf life by x10 rule:
                        freshnessLifetime = (requestTime - lastModifiedMillis) / 10 / 1000;
                    } catch (NullPointerException npe) {
                        // if lastModified isn't there use the default
                        int revalidationCaheIntervalHours = globalConfig.getSessionRevalidationIntervalHours();
                        // Falls back to a lifetime based on the account, the URL and the
                        // configured revalidation interval in hours.
                        freshnessLifetime = responseCache
                                .getRemainingFreshness(this.appConfig,
                                        this.url,
                                        revalidationCaheIntervalHours);
                    }
                }
            }

            // The result is in seconds and may be negative when Expires precedes Date.
            return freshnessLifetime;
        } catch (Throwable t) {
            // any failure yields a lifetime of 0
            return 0;
        }
    }

    /**
     * Returns 0 for null or for any text Long.parseLong rejects, such as "abc" or " 30". This
     * makes a missing value compare as zero seconds.
     */
    private static long parseSeconds(String seconds) {
        long value;

        try {
            value = Long.parseLong(seconds);
        } catch (Exception ex) {
            value = 0;
        }

        return value;
    }

    /**
     * An empty Last-Modified value counts as absent here, unlike in hasValidator.
     */
    public final boolean hasLastModified() {
        if (lastModified != null && lastModified.length() > 0) {

            return true;
        } else {

            return false;
        }
    }
}
