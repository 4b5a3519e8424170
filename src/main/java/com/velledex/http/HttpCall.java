/*
 * Holds one HTTP request and its target, and sends it through the shared static transport. The
 * constructor parses the URL, resolving a missing port to the scheme default, and builds the
 * request from the URL's path and query. execute first opens a session once per call object, which
 * hands the transport the protocol, host and port. It then sends the request with a body length
 * taken from the HEAD override or from the body itself.
 */
package com.velledex.http;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

/**
 * Encapsulates an HTTP transaction (a single request/reply pair).
 * 
 */
public class HttpCall implements Call {

	/**
	 * Static and shared by every HttpCall, so replacing it changes the transport that all later
	 * execute calls use.
	 */
	public static HttpClient DEFAULT_TRANSPORT = new UrlConnectionTransport();

	private HttpClient.UnexpectedCallback listener = null;
	private HttpResult session;
	public HttpRequest request;
	private String label;
	private String cacheKey;

	private URL url;
	private int port;

	/**
	 * -1 means the length is taken from the request body; HEAD sets 0 so no body is sent.
	 */
	private int bodyLengthOverride = -1;

	public SslHostnameCheck certValidator;

	/**
	 * Default constructor which does not initialize the request.
	 */
	public HttpCall() {

	}

	/**
	 * Builds a request for the given method and URL.
	 */
	public HttpCall(String method, String urlStr, String cacheKeyOut,
			byte[] body) throws MalformedURLException, ParseException {

		setUrl(urlStr);

		HttpRequest request = new HttpRequest(method, url.getFile(),
				cacheKeyOut, body);

		releaseSession();
		setUrl(urlStr);
		this.request = request;

		if (method.equalsIgnoreCase("HEAD")) {
			bodyLengthOverride = 0;
		}
	}

	private synchronized void releaseSession() {
		if (this.session != null) {
			this.session = null;
		}

	}

	private void setUrl(String urlStr) throws MalformedURLException {

		this.url = new URL(urlStr);
		if (this.url.getPort() == -1) {

			this.port = this.url.getDefaultPort();
		} else {
			this.port = this.url.getPort();
		}

	}

	@Override
	public String toString() {
		return this.request.toString();
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			releaseSession();
		} finally {
			super.finalize();
		}
	}

	private synchronized void openSession() throws IOException {
		// Only the first execute on this object reaches sendProxied; later calls reuse the stored
		// session.
		if (this.session == null) {

			this.session = DEFAULT_TRANSPORT.sendProxied(url.getProtocol(),
					url.getHost(), port, label, cacheKey);
		}
	}

	@Override
	public final HttpResponse execute(long timeout, HttpClient.RequestFlag... flags)
			throws IOException, ParseException, TimeoutException {
		assert this.request != null;
		openSession();

		// A set override wins, otherwise the body length is used, or 0 when there is no body; e.g.
		// a POST with a 12-byte body sends 12 and a HEAD sends 0.
		HttpResponse result = DEFAULT_TRANSPORT
				.sendRequest(
						this.request,
						timeout,
						HttpClient.RequestFlag.combine(flags),
						bodyLengthOverride != -1 ? bodyLengthOverride
								: (this.request.getBody() == null ? 0
										: this.request.getBody().length),certValidator);

		return result;
	}

}
