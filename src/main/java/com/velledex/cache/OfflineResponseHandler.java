/*
 * Builds handlers that answer a GET from the offline response configured in an application's cache
 * settings. create is the only way to get one. It checks the request and configuration and throws
 * WrappedException when no offline response applies, which lets callers fall back to other
 * handling. handle then asks the configured response for bytes for this url, request and account
 * and hands them to ThrottleHelper. It falls back to the canned not-found response when a
 * ParseException occurs.
 */
package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.responses.CannedResponses.CannedResponse;
import com.velledex.f.stats.CacheCounters;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheResponseConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.identity.Preferences;
import com.velledex.extender.DefaultAppExtender;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Serves the offline response configured in the cache strategy of a GET request. Falls back to the canned "not found"
 * response if the configured response cannot be built.
 */
public class OfflineResponseHandler extends RequestHandler {
	private static final Logger		logger	= LoggerFactory2.INSTANCE.getLogger (OfflineResponseHandler.class.getName ());
	/**
	 * Never null after construction, since create passes only a non-null value.
	 */
	private final CacheResponseConfig	offlineConfig;

	// @formatter:off
	public static RequestHandler create(boolean skipCache, AppConfig config, OpenCacheRequest req, ProxyContext proxyContext, DefaultAppExtender app) throws WrappedException {
		// skipCache requests, and any method other than GET, never get an offline response.
		if( ! skipCache && req.request.requestLine.method.equals("GET") ) {
			// The GET rule is chosen by url, using the config's url case setting, and by the
			// request headers.
			CacheResponseConfig offlineConfig = config.getCache ().getGetConfig(config.isUrlIgnoreCase(), req.url, req.request.getHead(false)).getOfflineResponse();
			if( offlineConfig != null ) {
				return new OfflineResponseHandler(req, app, proxyContext, offlineConfig);
			}
		}
		// Also reached when the matching GET rule has no offline response.
		throw new WrappedException("No offline response configured for url=" + req.url);
	}
	// @formatter:on

	private OfflineResponseHandler (OpenCacheRequest req, DefaultAppExtender app, ProxyContext proxyContext,
		CacheResponseConfig offlineConfig) {
		super (req, app, proxyContext);
		this.offlineConfig = offlineConfig;
		assert this.offlineConfig != null;
	}

	@Override
	public final CacheResult handle (CacheCounters counter, Account2 account, Preferences prefs)
		throws
		FileNotFoundException,
		IOException,
		AccountAuthException
	{
		assert offlineConfig != null;

		// Logged at warn on every call.
		logger.warn ("Offline response configured for URL: " + request.url);
		// The result's flag records whether the account is available given the connection's
		// enabled state. The offline bytes are attached either way.
		boolean offlineAllowed = context.getAccountLookup ().isAccountAvailable (account,
			context.getConnectionContext ().enabled);
		CacheResult result = new CacheResult (request, offlineAllowed);
		try {
			ThrottleHelper.handleLocalBytes (account, result,
				offlineConfig.getResponse (request.url, request.request, account.accountId), request.url, prefs,
				context.getConnectionContext ().connectionCount, context.getCacheManager ());
		}
		catch (ParseException e) {
			// Only a ParseException from the configured response is turned into the canned
			// not-found response.
			logger.error ("Error creating offline response: url=" + request.url, e);
			ThrottleHelper.handleFileCache (account, result, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url,
				context, prefs);
		}
		return result;
	}
}
