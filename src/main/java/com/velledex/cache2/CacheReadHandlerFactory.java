/*
 * Chooses the request handler for reading a cached entry by trying three handler kinds in a fixed
 * order. An offline response handler is tried first, then a transform handler, then a plain cache
 * request handler. Each step is attempted only when the previous one throws its checked failure.
 */
package com.velledex.cache2;

import com.velledex.cache.CacheRequestHandler;
import com.velledex.cache.OfflineResponseHandler;
import com.velledex.cache.ProxyContext;
import com.velledex.cache.RequestHandler;
import com.velledex.cache.TransformRequestHandler;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.extender.DefaultAppExtender;

import org.slf4j.Logger;

public class CacheReadHandlerFactory {
    private final static Logger logger = LoggerFactory2.INSTANCE
            .getLogger(CacheReadHandlerFactory.class.getSimpleName());

    public static RequestHandler create(final ProxyContext proxyContext,
                                        final Account2 account2, final OpenCacheRequest openCacheRequest) {
        final AppConfig appConfig = AccountHelper.getAppConfig(account2);
        final DefaultAppExtender appExtender = RequestUtils.getAppExtender(account2);
        // Whether the account is available on the current connection. Only the offline handler
        // uses it.
        final boolean isMobile = proxyContext.getAccountLookup().isAccountAvailable(account2,
                proxyContext.getConnectionContext().enabled);

        // A WrappedException here means no offline handler applies. A WrappedException or
        // AccountAuthException from the transform step falls through to the default handler.
        try {
            return OfflineResponseHandler.create(isMobile, appConfig, openCacheRequest,
                    proxyContext, appExtender);
        } catch (WrappedException wex1) {
            try {
                return TransformRequestHandler.createHandler(account2, appConfig, openCacheRequest,
                        proxyContext, appExtender);
            } catch (WrappedException | AccountAuthException ex1) {
                try {
                    return new CacheRequestHandler(proxyContext, openCacheRequest, appExtender);
                } catch (RuntimeException ex2) {
                    // A failure of the last fallback is logged and rethrown, so the caller
                    // receives the RuntimeException unchanged.
                    logger.warn("Error creating OpenCacheReadHandler", ex2);
                    throw ex2;
                }
            }
        }
    }
}
