/*
 * Decides whether a request and its response may be cached and, for POSTs, applies the per-URL
 * cache policy found in the account's app config. A matching policy can clear the connection's
 * freshness window and, in the intelligently-fresh cache mode, supply a max-age override that
 * callers read from maxAgeOverride after calling isCacheable.
 */
package com.velledex.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachePostConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpRequest;

import org.slf4j.Logger;

public class CachePostPolicy {
    private static final Logger logger = LoggerFactory2.INSTANCE
            .getLogger(CachePostPolicy.class.getName());

    private final Preferences cacheConfig;
    /**
     * Written only by isCacheable and never reset to null there, so a value set by an earlier call
     * stays until a later policy replaces it.
     */
    public Long maxAgeOverride = null;

    public CachePostPolicy(final Preferences cacheConfig) {
        this.cacheConfig = cacheConfig;
    }

    public final boolean isCacheable(ConnectionContext connectionContext, Account2 account2, String url,
                                     HttpRequest request, String cacheHashCode) {
        final boolean ok;

        // Without an account no config can be read, so nothing is cacheable.
        if (account2 == null) {
            ok = false;
        } else {
            AppConfig appConfig = AccountHelper
                    .getAppConfig(account2);
            // A one-element array used as an out-parameter: isCachedPost may store the matching
            // policy in slot 0.
            final CachePostConfig[] cpc = new CachePostConfig[1];
            cpc[0] = null;
            // Any non-POST method is cacheable without consulting the config. The slot then stays
            // null and the policy block is skipped.
            if (!request.requestLine.method.equals("POST")) {
                ok = true;
            } else if (appConfig.isCachedPost(url, request.toString(),
                    cacheHashCode, cpc)) {
                // Allow the request/response to be cached
                ok = true;
            } else {
                // Don't save this POST request

                logger.debug("Request not cachable, method = "
                        + request.requestLine.method + " url = " + url + " headers = "
                        + request.getHead(false));
                ok = false;
            }

            // Runs whenever isCachedPost filled the slot, independently of the ok result.
            if (cpc[0] != null) {
                // Handle the cache policy directive

                if (cpc[0].isClearFreshnessWindow()) {
                    // clear the cached freshness times

                    connectionContext.clearFreshnessWindow(account2);
                }

                // The max-age override is taken only in the INTELLIGENTLY_FRESH cache mode. In
                // other modes the field keeps its previous value.
                if (cacheConfig.cacheMode == Preferences.CacheMode.INTELLIGENTLY_FRESH) {
                    // set the configured max-age override

                    try {
                        // getMaxAge signals an unset max-age by throwing WrappedException, which
                        // leaves maxAgeOverride unchanged.
                        maxAgeOverride = cpc[0].getMaxAge();
                        logger.debug("Max-age override configured: request="
                                + url + " maxAgeOverride="
                                + maxAgeOverride.longValue());
                    } catch (WrappedException ex) {
                        // no max-age override configured
                    }
                }
            }
        }

        return ok;
    }
}
