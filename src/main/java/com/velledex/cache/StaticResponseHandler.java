/*
 * Answers a request with a file response built from a fixed path given at construction, with no
 * account or counters involved.
 */
package com.velledex.cache;

import com.velledex.extender.DefaultAppExtender;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.cache2.RequestUtils;
import com.velledex.f.stats.CacheCounters;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.account.Account2;
import com.velledex.common.identity.Preferences;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class StaticResponseHandler extends RequestHandler {

	/**
	 * The path passed to the constructor, handed unchanged to RequestUtils.buildFileResponse.
	 */
	private String	content;

	@Override
	public final CacheResult handle (CacheCounters counter, Account2 account, Preferences preferences)
		throws
		FileNotFoundException,
		IOException,
		AccountAuthException
	{
		// Callers are expected to pass neither an account nor counters. This is checked only when
		// assertions are enabled.
		assert account == null && counter == null;
		try {
			return RequestUtils.buildFileResponse (request, this.content, context, preferences);
		}
		catch (MalformedURLException e) {
			// A malformed request url is reported as a missing file, so callers only see the
			// exceptions this method declares.
			throw new FileNotFoundException ("Bad URL: " + request.url);
		}
	}

	public StaticResponseHandler (OpenCacheRequest req, DefaultAppExtender extender, ProxyContext ctx, String path) {
		super (req, extender, ctx);
		this.content = path;
	}
}
