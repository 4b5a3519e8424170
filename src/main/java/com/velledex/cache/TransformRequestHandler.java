/*
 * Answers a request from the cached response stored under its cache key, passing it through a list
 * of header sources before handing it to ThrottleHelper. createHandler first enforces access rules
 * as if the account were down. It then builds the transform list, throwing when it is empty, and
 * loads the cached response through CachedResponseLoader, which throws when nothing is cached.
 * handle then marks the result handled and sends the resulting headers, so this handler never asks
 * for an origin refresh.
 */
package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.stats.CacheCounters;
import com.velledex.cache2.CacheEntry;
import com.velledex.cache2.CacheFileFactory;
import com.velledex.cache2.HeadersSource;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.cache2.CacheKey;
import com.velledex.common.identity.Preferences;
import com.velledex.extender.DefaultAppExtender;
import com.velledex.http.HttpResponse;
import com.velledex.q.error.WrappedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Serves a cached response passed through a list of transforms
 */
public class TransformRequestHandler extends RequestHandler {
    private final HttpResponse response;
    private final List<HeadersSource> transforms;

    /**
     * Constructs the handler.
     *
     * @param response Cached response to transform
     * @param extender Plugin for intercepting request/response workflow
     */
    private TransformRequestHandler(ProxyContext context, OpenCacheRequest request, HttpResponse response,
            DefaultAppExtender extender, List<HeadersSource> transforms) {
        // The response must already be loaded; createHandler obtains it through
        // CachedResponseLoader before calling this constructor.
        super(request, extender, context);
        assert response != null;
        this.response = response;
        this.transforms = transforms;
    }

    @Override
    public final CacheResult handle(CacheCounters counters, Account2 session, Preferences preferences)
            throws FileNotFoundException, IOException, AccountAuthException {
        boolean isUp = context.getAccountLookup().isAccountAvailable(session,
                context.getConnectionContext().enabled);
        CacheResult cacheResult = new CacheResult(request, isUp);
        // Marked handled immediately; needsRefresh keeps its default of false.
        cacheResult.handled = true;

        HttpResponse outgoingHeaders = response;
        // Each source's headers replace the previous value, so only the last transform's headers
        // are sent; with an empty list the cached response itself is sent.
        for (HeadersSource transformer : transforms) {
            outgoingHeaders = transformer.getHeaders();
        }

        ThrottleHelper.handleLocalBytes(session, cacheResult, outgoingHeaders, request.url, preferences,
                context.getConnectionContext().connectionCount, context.getCacheManager());

        return cacheResult;
    }

    /**
     * Creates a new TransformRequestHandler based on the specified request parameters
     *
     * @param request Open request metadata
     * @return New TransformRequestHandler
     * @throws WrappedException If no transforms are available or the cached response is missing
     */
    public static RequestHandler createHandler(Account2 account, AppConfig config,
            OpenCacheRequest request, ProxyContext context,
            DefaultAppExtender extender) throws WrappedException, AccountAuthException {
        // Passes isUp as false and a null out-array, so no server-auth result is collected here.
        RequestAccessChecker.enforceAccess(account, config, request.cacheHeaders, request.url,
                false, null, context.getConnectionContext().scheduler);
        // The loader builds the same cache key as CacheRequestHandler, so both handlers locate the
        // same file group.
        CachedResponseLoader source = new CachedResponseLoader(account, config, request);
        List<HeadersSource> transforms = new LinkedList<HeadersSource>();
        if (transforms.size() == 0) {
            throw new WrappedException("No transforms available for request: "
                    + request.toString());
        }
        // getResponse throws when nothing is cached, so no handler is created for a missing entry.
        return new TransformRequestHandler(context, request, source.getResponse(context
                .getFileFactory()), extender, transforms);
    }

    /**
     * Loads response (headers/message) body for a cached item
     */
    public static final class CachedResponseLoader {
        private final Account2 session;
        private final OpenCacheRequest request;
        private final AppConfig config;
        private HttpResponse cachedResponse = null;

        public CachedResponseLoader(Account2 session, AppConfig config,
                OpenCacheRequest request) {
            this.session = session;
            this.config = config;
            this.request = request;
        }

        /**
         * Loads lazily and keeps the first successful result. Synchronization ensures concurrent
         * callers load at most once.
         */
        public synchronized HttpResponse getResponse(CacheFileFactory cacheFileFactory)
                throws WrappedException {
            if (cachedResponse == null) {
                // Try to find the item in cache
                CacheKey cacheKey = new CacheKey(session, request.url, request.request,
                        session.getLabel(), config);
                CacheEntry fileGroup = CacheEngine.createFileGroup(cacheFileFactory, session,
                        cacheKey.toString(), request.url);
                // The key headers are loaded first, and the variant is then loaded from them.
                HttpResponse cachedResponse = fileGroup.loadVariant(fileGroup.loadKeyHeaders());
                if (cachedResponse != null) {
                    this.cachedResponse = cachedResponse;
                } else {
                    // A null variant throws and leaves the field null, so a later call retries the
                    // load.
                    throw new WrappedException("No cached response");
                }
            }
            return cachedResponse;
        }
    }
}
