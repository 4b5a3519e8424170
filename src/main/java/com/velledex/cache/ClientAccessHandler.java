/*
 * Serves the client access policy response held in the global configuration. handle passes the
 * request url, the raw request and the id of the account manager's sync-pending account to the
 * policy. It wraps what the policy returns as the response. Any Throwable along the way, such as a
 * missing policy or account, yields the canned not-found response instead.
 */
package com.velledex.cache;

import com.velledex.extender.DefaultAppExtender;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.cache2.RequestUtils;
import com.velledex.f.responses.CannedResponses.CannedResponse;
import com.velledex.f.stats.CacheCounters;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;

public class ClientAccessHandler extends RequestHandler {
	private static final Logger	logger		= LoggerFactory2.INSTANCE.getLogger (ClientAccessHandler.class.getName ());

	public ClientAccessHandler (OpenCacheRequest req, DefaultAppExtender extender, ProxyContext ctx, String path) {
		super (req, extender, ctx);
	}

	@Override
	public final CacheResult handle (CacheCounters counter, Account2 account, Preferences prefs)
		throws
		FileNotFoundException,
		IOException,
		AccountAuthException
	{
		CacheResult handled = null;
		try {
			// Fetched on every call rather than kept in the handler.
			GlobalConfig g = MoboConfigInstance.get ().getGlobal ();
			handled = RequestUtils.buildResponse (request, g.getClientAccessPolicy ().getResponse (request.url,
				request.request, context.getAccountManager ().getSyncPendingAccount ().accountId), prefs,
				context.getConnectionContext ().connectionCount, context.getCacheManager ());
		}
		catch (Throwable e) {
			// WrappedException is logged at info as an expected miss. Other failures are logged at
			// warn with the stack trace.
			if (e instanceof WrappedException) {
				logger.info ("URL not mobolized, url=" + request.url);
			}
			else {
				logger.warn ("Error handling request, url=" + request.url, e);
			}
			// The fallback result is marked handled before the canned not-found response is
			// attached to it.
			handled = new CacheResult (request, true);
			handled.handled = true;
			ThrottleHelper.handleFileCache (null, handled, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url,
				context, prefs);
		}

		return handled;
	}
}
