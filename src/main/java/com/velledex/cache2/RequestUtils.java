/*
 * Static helpers used while the cache proxy handles a request. They look up an account's app
 * extender and decide whether a request is forwardable, cacheable or always committed on close.
 * They also build locally served byte, text and file responses and reclassify a generic account
 * from a response. Each build method creates a handled CacheResult and passes the response to
 * ThrottleHelper.handleLocalBytes. The file builder falls back to handleFileCache with a canned
 * not-found response when loading fails.
 */
package com.velledex.cache2;

import com.velledex.cache.CacheResult;
import com.velledex.cache.HandlerType;
import com.velledex.cache.ProxyContext;
import com.velledex.cache.ThrottleHelper;
import com.velledex.f.responses.CannedResponses.CannedResponse;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.identity.Preferences;
import com.velledex.common.storage.base.StorageException;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.extender.AppExtenderRegistry;
import com.velledex.extender.DefaultAppExtender;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;
import com.velledex.net.HttpHelper;
import com.velledex.cache4.AgentSettings;

import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

public class RequestUtils {

    private static final Logger log = LoggerFactory2.INSTANCE.getLogger(RequestUtils.class.getName());
    private RequestUtils () {}

    /**
     * Returns null for a null account or a missing extender config. Checked reflection errors are
     * logged and also give null, while runtime errors are logged and rethrown.
     */
    public static DefaultAppExtender getAppExtender(Account2 account) {
        DefaultAppExtender extender = null;

        if (account != null) {
            try {
                AppConfig config = AccountHelper.getAppConfig(account);
                AppConfig.ExtenderConfig extenderConfig = config.getExtender();

                if (extenderConfig != null) {
                    extender = AppExtenderRegistry.getExtender(extenderConfig.getImportName());
                }
            } catch (IllegalAccessException ex) {
                log.warn("Util.getAppExtender", ex);
            } catch (ClassNotFoundException ex) {
                log.warn("Util.getAppExtender", ex);
            } catch (InstantiationException ex) {
                log.warn("Util.getAppExtender", ex);
            } catch (RuntimeException ex) {
                // log, then rethrow so the request still errors
                log.error("Util.getAppExtender", ex);
                throw ex;
            }
        }

        return extender;
    }



    /**
     * While the global switch is off, every url counts as external and no handler is checked.
     */
    public static boolean isInternalMoboUrl(String url) {
        boolean enableInternalMoboParms = MoboConfigInstance.get().getGlobal().isEnableInternalMoboUrls();

        if(enableInternalMoboParms)
            return HandlerType.matchesAny(url);

        return false;
    }

    /**
     * Forwarding needs an enabled account plus preferences that are present but not enabled.
     */
    public static boolean isForwardable(final Account2 account, final Preferences prefs) {
        return account != null && account.enabled && prefs != null && !prefs.isEnabled();

    }

    /**
     * A method of exactly "GET" uses the GET config, and any other uses the POST config with the
     * body as a string. If that lookup throws, the cache-wide setting is used, and if that throws
     * too, the result is false.
     */
    public static boolean isAlwaysCommitOnClose(final Account2 account, final OpenCacheRequest cacheRequest) {
        AppConfig app = AccountHelper.getAppConfig(account);
        boolean isGET = cacheRequest.request.requestLine.method.equals("GET");
        try {
            return isGET ?
                        app.getCache().getGetConfig(app.isUrlIgnoreCase(), cacheRequest.url, cacheRequest.method).isAlwaysCommitOnClose() :
                        app.getCache().getPostConfig(app.isUrlIgnoreCase(), cacheRequest.url, cacheRequest.method, cacheRequest.request.getBodyAsString()).isAlwaysCommitOnClose();
        } catch(WrappedException e) {
            try {
                return app.getCache().isAlwaysCommitOnClose();
            } catch(WrappedException qq) {
                //ignore
            }
        }
        return false;
    }

    /**
     * False when the app is disabled or when reading preferences or headers throws. Only a bare
     * no-cache directive makes a response uncacheable, not max-age=0 or a quoted no-cache field
     * list.
     */
    public static boolean isCacheable(final ProxyContext ctx, final HttpResponse res) {
        boolean responseCacheable = false;

        try {
            boolean appDisabled = ctx.getPreferences().getValue().disabled;

            if (!appDisabled) {
                CacheControlHeader chdr = new CacheControlHeader(res);
                // The result is the inverse of the no-cache directive.
                responseCacheable = !chdr.noCache;
            }
        } catch (Throwable t) {
            log.warn("Error retrieving preferences: " + t.getMessage(), t);
        }

        return responseCacheable;
    }

    public static CacheResult buildResponse(final OpenCacheRequest req, final HttpResponse res, final Preferences preferences, final int maxCacheSize, final CacheManager cacheManager) {
        CacheResult resultSet = new CacheResult(req, true);
        resultSet.handled = true;
        ThrottleHelper.handleLocalBytes(null, resultSet, res, req.url, preferences, maxCacheSize, cacheManager);
        return resultSet;
    }

    public static CacheResult buildTextResponse(final OpenCacheRequest req, final String text, final Preferences preferences, final int maxCacheSize, final CacheManager cacheManager) {
        CacheResult resultSet = new CacheResult(req, true);
        resultSet.handled = true;
        HttpResponse res;
        try {
            // Only status and headers; the body and Cache-Control are added below.
            res = new HttpResponse("HTTP/1.1 200 OK\r\nServer: CacheProxy\r\nAccess-Control-Allow-Origin: *\r\n");
        } catch (ParseException e) {
            // Canned response is sane and won't throw parse exception.
            throw new IllegalStateException("Bad header");
        }
        // getBytes uses the platform default charset.
        res.setBody(text.getBytes());
        // Marks the generated text as private and immediately stale under HTTP caching rules.
        res.getHeaders().add(HttpHeaders.HeaderName.CACHE_CONTROL, "private,max-age=0");
        ThrottleHelper.handleLocalBytes(null, resultSet, res, req.url, preferences, maxCacheSize, cacheManager);
        return resultSet;
    }

    public static CacheResult buildFileResponse(final OpenCacheRequest req, String filePath, final ProxyContext ctx, final Preferences preferences) throws IOException {
        CacheResult resultSet = new CacheResult(req, true);
        resultSet.handled = true;
        try {
            ThrottleHelper.handleLocalBytes(null, resultSet, HttpHelper.loadFile(filePath), req.url, preferences, ctx.getConnectionContext().connectionCount, ctx.getCacheManager());
            // Set only after the file loaded and was handed on. A load failure leaves it unset and
            // serves the not-found response.
            resultSet.cacheFilePath = filePath;
        } catch (WrappedException e) {
            ThrottleHelper.handleFileCache(null, resultSet, CannedResponse.CANNED_RESPONSE_NOTFOUND, req.url, ctx, preferences);
        }
        return resultSet;
    }


    /**
     * Acts when the request url is in the account cache or the account is not yet detected, and
     * then marks the account detected. Only a GENERIC account is switched, to the config matched
     * from the response, then saved and its handle restored. A WrappedException from any step ends
     * the method silently.
     */
    public static void updateAppType(ProxyContext context, long handleId, HttpResponse response) {
        try {
            CacheManager.CacheRequestHandle handle = context.getCacheManager().getHandle(handleId);
            if(context.getAccountCache().isCached(handle.requestUrl) || !context.isDetectedAccount(handle.getAccount())) {

                context.markDetectedAccount(handle.getAccount());
                AppConfig appConfig = AccountHelper.getAppConfig(handle.getAccount());
                // Example: an account already set to a named app type stops here, although it has
                // just been marked detected.
                if (!AppConfig.AppConfigName.GENERIC.getName().equals(appConfig.getName())) {
                    return;
                }

                final AppConfig config = AccountHelper.findAppConfigForResponse(handle.getAccount(), response);
                // Identity comparison: getting the same config object back means there is nothing
                // to change.
                if (config == appConfig) {
                    return;
                }

                log.warn("Updating acct appType: acct=" + handle.getAccount() + " appType=" + config.getName());
                AccountHelper.applyAppConfig(handle.getAccount(), config);

                // The new config is already applied in memory here, so a storage error is only
                // logged.
                try {
                    context.getAccountLookup().add(handle.getAccount());
                    context.getCacheManager().restore(handleId, handle);
                } catch (StorageException ex) {
                    log.warn("Error updating account: " + handle.getAccount(), ex);
                }
            }
        } catch (WrappedException e) {

        }
    }

    /**
     * Both the request-url and request-method headers must be present.
     */
    public static boolean hasMoboRequestHeaders(CacheManager.CacheRequestHandle handle) {
        return handle.parsedHeaders != null && handle.parsedHeaders.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_REQUEST_URL) != null && handle.parsedHeaders.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_REQUEST_METHOD) != null;
    }

    /**
     * All four must hold: forwarding on, SSL on, the flag set for this content kind, and not
     * excluded.
     */
    public static boolean shouldForward(final DataCompressionProxyForwardingConfig proxyConfig, final AgentSettings agentSettings, final String flag, final boolean excluded, final boolean is_html) {
        return proxyConfig.isEnableForwarding() &&
               proxyConfig.isUseSSL() &&
               agentSettings.hasFlag(flag, is_html) &&
               !excluded;
    }

    /** Caching applies when the account exists, is enabled and caches, and the preferences allow caching. */
    public static boolean isCacheEnabled(final Account2 account, final Preferences prefs) {
        return account != null && account.enabled && account.cacheEnabled && prefs != null && prefs.cacheEnabled;
    }

    /** True when the handle's stored client request carries If-Modified-Since. */
    public static boolean isIfModifiedSince(CacheManager.CacheRequestHandle handle) {
        return handle.requestInfo != null
                && handle.requestInfo.request.getHeaders().getFirst(HttpHeaders.HeaderName.IF_MODIFIED_SINCE) != null;
    }

    public static boolean isZero(long num) { return num == 0; }
}
