/*
 * Captures one cache request: its handle, timestamp, method and URL, an HttpRequest built from the
 * method with the supplied bytes as body, and a fresh AccountMatcher. The URL is query-encoded at
 * construction when it contains a space, and the accessors read from the stored request.
 */
package com.velledex.f.request;

import com.velledex.common.cache.AccountMatcher;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpRequest;
import com.velledex.net.UrlUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.slf4j.Logger;

@SuppressWarnings("unused")
public class OpenCacheRequest {
	public static final Logger log = LoggerFactory2.INSTANCE.getLogger(OpenCacheRequest.class.getSimpleName());
	public final String url;
	public final HttpRequest request;
	public final AccountMatcher cacheHeaders;
	public final String method;
	public final int flags = 0;
	public final long handle;
	public final long timestamp;
	public boolean closed = false;
	public boolean logged = false;
	
	public OpenCacheRequest(long handle, long timestamp, String url, String method, byte[] headers) throws ParseException {
		this.handle = handle;
		this.timestamp = timestamp;
		/*
		 * Check if encodeQuery is needed: URL containing space should be encoded
		 */
		String query_encoded = url;
		// Encoding happens only when a space appears after the first character; a leading space
		// alone, or a failed encoding, leaves the URL as passed.
		if (query_encoded.indexOf(' ') > 0) {
			try {
				query_encoded = UrlUtil.encodeQuery(url);
			} catch (UnsupportedEncodingException e) {
				log.debug("openCacheRequest", e);
			}
		}
		this.url = query_encoded;
		if (log.isDebugEnabled()) {
			log.trace("openCacheRequest:  " + this.url);
		}
		this.method = method;
		this.request = new HttpRequest(method, (byte) 0);
		// The header bytes are stored as the request body, which is what hasBody and getBody later
		// read.
		this.request.setBody(headers);
		this.cacheHeaders = new AccountMatcher();
	}

	@Override
	public String toString() {
		return "OpenCacheRequest: " + request.requestLine.method + " " + url;
	}
	
	public final String getUrl() {
		return url;
	}

	/** The request head as sent by the client. */
	public final String getHeaders() {
		return request.getHead(false);
	}

	/** The request body, or null when there is none. */
	public final String getBody() {
		return hasBody() ? request.getBodyAsString() : null;
	}

	public final boolean hasBody() {
		// A null or empty body both count as no body, so getBody returns null rather than an empty
		// string.
		return request.getBody() != null && request.getBody().length > 0;
	}
}
