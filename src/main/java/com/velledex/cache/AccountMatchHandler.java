/*
 * Tells a client whether the url in the request's url query parameter maps to an account, and
 * whether that match was fuzzy. getTargetUrl pulls out and decodes the parameter. handle passes it
 * to the context's account lookup and answers with the text "true" or "false", taken from the
 * lookup's fuzzy flag. A missing parameter or an unmatched url raises WrappedException and ends in
 * the canned not-found response.
 */
package com.velledex.cache;

import com.velledex.extender.DefaultAppExtender;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.cache2.RequestUtils;
import com.velledex.f.responses.CannedResponses.CannedResponse;
import com.velledex.f.stats.CacheCounters;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.account.Account2;
import com.velledex.common.identity.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.slf4j.Logger;

public class AccountMatchHandler extends RequestHandler {
	private static final Logger	logger		= LoggerFactory2.INSTANCE.getLogger (AccountMatchHandler.class.getSimpleName ());

	public AccountMatchHandler (OpenCacheRequest req, DefaultAppExtender extender, ProxyContext ctx, String path) {
		super (req, extender, ctx);
	}

	@Override
	public final CacheResult handle (CacheCounters counter, Account2 account, Preferences prefs)
		throws
		FileNotFoundException,
		IOException,
		AccountAuthException
	{
		CacheResult handled;
		try {
			String url = getTargetUrl ();
			// One-element array used as an out parameter: lookupAccount can set its single slot to
			// report a fuzzy match.
			boolean fuzzyMatch[] = new boolean[] { false };
			// With no account there is nothing to report. The exception is caught below and logged
			// at info level.
			if (context.lookupAccount (url, fuzzyMatch) == null) {
				throw new WrappedException ("No account match for URL=" + url);
			}

			Boolean ret = fuzzyMatch[0];
			handled = RequestUtils.buildTextResponse (request, ret.toString (), prefs, context.getConnectionContext ().connectionCount,
				context.getCacheManager ());
		}
		catch (Throwable e) {
			// WrappedException covers the expected no-match and missing-parameter cases and is
			// logged at info. Anything else, including Errors since Throwable is caught, is logged
			// as a warning with its stack trace.
			if (e instanceof WrappedException) {
				logger.info ("URL not mobolized, url=" + request.url);
			}
			else {
				logger.warn ("Error handling request, url=" + request.url, e);
			}
			handled = new CacheResult (request, true);
			handled.handled = true;
			ThrottleHelper.handleFileCache (null, handled, CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url,
				context, prefs);
		}
		return handled;
	}

	/**
	 * Decodes with the platform default charset. A query without a url parameter hands null to
	 * URLDecoder, and the resulting NullPointerException becomes WrappedException so that handle
	 * treats it as an expected miss.
	 */
	private String getTargetUrl ()
		throws
		MalformedURLException,
		WrappedException,
		UnsupportedEncodingException
	{

		URL parsedURI = new URL (request.url);
		try {
			return URLDecoder
				.decode (parseQuery (parsedURI.getQuery ()).get ("url"), Charset.defaultCharset ().name ());
		}
		catch (NullPointerException e) {
			throw new WrappedException ("url not found, url=" + request.url);
		}
	}
}
