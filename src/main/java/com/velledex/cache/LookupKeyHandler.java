/*
 * Reports how the cache would key a given request. The target url comes from the request_url query
 * parameter, and the request to key arrives as raw HTTP text in the body. handle parses that text,
 * looks up the account for the url and builds its CacheKey. It reports as JSON the key, whether
 * its key file already exists, and the original versus filtered headers, POST body and url.
 * Without a target url or a body it echoes the incoming request line, and errors come back as
 * plain text rather than being thrown.
 */
package com.velledex.cache;

import com.velledex.extender.DefaultAppExtender;
import com.velledex.cache2.CacheEntry;
import com.velledex.cache2.RequestUtils;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.stats.CacheCounters;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.cache2.CacheKey;
import com.velledex.common.identity.Preferences;
import com.velledex.http.HttpRequest;
import com.velledex.core.logging.LoggerFactory2;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Map;

import org.slf4j.Logger;

public class LookupKeyHandler extends RequestHandler {
	private static final Logger	logger						= LoggerFactory2.INSTANCE.getLogger (LookupKeyHandler.class.getName ());
	/**
	 * Query parameter naming the url whose cache key is wanted.
	 */
	private final static Object	REQUEST_URL_KEY				= "request_url";

	@Override
	public final CacheResult handle (CacheCounters counter, Account2 account, Preferences prefs)
		throws
		FileNotFoundException,
		IOException,
		AccountAuthException
	{
		OpenCacheRequest req = request;
		assert req.url.startsWith ("http");
		Map<?, ?> params = parseQuery (new URL (req.url).getQuery ());
		// Decoded with the one-argument URLDecoder.decode, which uses the platform default
		// encoding. An absent parameter leaves requestUrl null.
		String requestUrl = params.get (REQUEST_URL_KEY) == null ? null : URLDecoder.decode ((String) params.get (REQUEST_URL_KEY));

		String response = null;
		if (requestUrl != null && req.hasBody ()) {
			try {
				// Turns bare newlines into CRLF line endings before HttpRequest parses the text.
				String reqBody = req.request.getBodyAsString ().replaceAll ("\n", "\r\n");
				HttpRequest httpReq = new HttpRequest (new ByteArrayInputStream (reqBody.getBytes ()));
				String method = httpReq.requestLine.method;
				org.json.JSONObject json = new org.json.JSONObject ();
				try {
					// The account is chosen from requestUrl alone, with no existing account passed
					// in.
					Account2 acct = context.getAccountLookup ().lookupAccount (null, requestUrl, prefs);
					AppConfig config = AccountHelper.getAppConfig (acct);
					CacheKey key = new CacheKey (acct, requestUrl, httpReq, acct.getLabel (),
						config);
					// Used here only to locate the key file, whose existence is reported as
					// cache_hit.
					CacheEntry cacheEntry = CacheEngine.createFileGroup (context.getFileFactory (), acct,
						key.toString (), requestUrl);

					json.put ("lookupkey", key.toString ());
					json.put ("cache_hit", cacheEntry.keyFile.exists ());
					org.json.JSONObject json2 = new org.json.JSONObject ();
					json2.put ("original", httpReq.getHead (false));
					json2.put ("filtered", key.getRequestHeaders ());
					json.put ("headers", json2);
					// Only POST requests get a postbody section, comparing the body as sent with
					// the form body the key uses.
					if (method.equalsIgnoreCase ("POST")) {
						org.json.JSONObject json3 = new org.json.JSONObject ();
						json3.put ("original", httpReq.getBodyAsString ());
						json3.put ("filtered", key.getFormBody ());
						json.put ("postbody", json3);
					}
					org.json.JSONObject json4 = new org.json.JSONObject ();
					json4.put ("original", requestUrl);
					json4.put ("filtered", key.getCacheKey ());
					json.put ("url", json4);
					// Wrapped in brackets, so the client receives a one-element JSON array.
					response = "[" + json.toString () + "]";
				}
				catch (Exception e) {
					// Failures after parsing, such as no account being found, become the response
					// text instead of propagating.
					String msg = "Error looking up key for " + requestUrl;
					response = msg + e.getMessage ();
					logger.error (response, e);
				}
			}
			catch (Exception e) {
				// Parsing failures report the message and echo the raw body between quotes.
				response = "Error creating httprequest " + e.getMessage ();
				response += "Request body: ' " + req.request.getBody ().toString () + " '";
				logger.error (response, e);

			}
		}
		else {
			// With no target url or no body, the request line itself is echoed.
			response = req.request.requestLine.toString ();
		}

		if (response == null)
			return RequestUtils.buildTextResponse (req, "no post data", prefs, context.getConnectionContext ().connectionCount,
				context.getCacheManager ());

		return RequestUtils.buildTextResponse (req, response, prefs, context.getConnectionContext ().connectionCount, context.getCacheManager ());
	}

	public LookupKeyHandler (OpenCacheRequest req, DefaultAppExtender extender, ProxyContext ctx, String path) {
		super (req, extender, ctx);
	}
}
