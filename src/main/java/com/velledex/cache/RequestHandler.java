/*
 * Base class for the handlers that HandlerType.createHandler builds. It keeps the request,
 * extender and proxy context passed at construction, and each subclass produces a CacheResult from
 * them in handle. parseQuery is a static helper for splitting query strings.
 */
package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.stats.CacheCounters;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.account.Account2;
import com.velledex.common.identity.Preferences;
import com.velledex.extender.DefaultAppExtender;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class RequestHandler {
	final OpenCacheRequest request;
	private final DefaultAppExtender extender;
	protected final ProxyContext context;

	public RequestHandler(OpenCacheRequest req, DefaultAppExtender extender, ProxyContext ctx) {
		this.request = req;
		this.extender = extender;
		this.context = ctx;
	}
	
	

	/**
	 * Handles a specific request
	 */
	public abstract CacheResult handle(CacheCounters counters, Account2 mother, Preferences localConfig) throws FileNotFoundException, IOException, AccountAuthException;
		
	/**
	 * Splits "a=1&b=2" into {a=1, b=2}. A later duplicate key overwrites an earlier one, and
	 * "a=b=c" keeps only b. Each pair needs an "=" with text after it, or indexing [1] throws.
	 */
	public static Map<String, String> parseQuery(String query) {
		String args[] = query.split("&");
		Map<String, String> parsed =new HashMap<String, String>();
		for(String tmp : args) {
			parsed.put(tmp.split("=")[0], tmp.split("=")[1]);
		}		
		return parsed;
	}
}
