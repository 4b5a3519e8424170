package com.velledex.f.stats;

import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.net.HttpHelper;

/**
 * Contains data necessary for cache statistical analysis
 * and logging.
 */
public final class CacheStatisticsContext {
	private final long handle;
	HttpRequest requestHeaders = null;
	Long endStatisticTimestamp = null;
	boolean cacheAllowed = true;
	
	public CacheStatisticsContext(long handle) {
		this.handle = handle;
	};
	
	/**
	 * Determines whether the statistic for this response can end now.
	 */
	public final boolean shouldEnd(HttpResponse responseHeaders) {
		/*
		 * 1. Content-length is 0
		 * 2. Request method is HEAD
		 */
		try {
			int contentLength = HttpHelper.parseContentLength(responseHeaders);
			if (contentLength == 0) {
				return true;
			}
		} catch (WrappedException ex) {
		}

		try {
			HttpRequest req = this.requestHeaders;
			if (req == null) throw new WrappedException("No requestHeaders set");
			String method = req.requestLine.method;
			if (method.equals("HEAD")) {
				return true;
			}
		} catch (WrappedException ex) {
		}

		return false;
	}
}
