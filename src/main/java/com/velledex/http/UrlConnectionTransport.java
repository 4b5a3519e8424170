/*
 * Sends HTTP requests through HttpURLConnection, making up to three attempts. sendProxied records
 * the protocol, host and port in instance fields and returns an empty result, and sendRequest
 * builds each URL from those fields plus the request path, so sendProxied must be called first.
 * Each attempt opens a connection, copies the request headers, optionally checks the server
 * certificate and writes the body. It then turns the status line and header fields into an
 * HttpResponse and reads the body into it. Failures while opening or reading are logged and
 * retried; when no attempt yields a response, a TimeoutException is thrown.
 */
package com.velledex.http;

import com.velledex.core.J2ObjcEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import javax.net.ssl.HttpsURLConnection;

/**
 * Sends requests through {@link HttpURLConnection}, retrying failed attempts
 * up to three times.
 */
public class UrlConnectionTransport implements HttpClient {

	private static final Logger LOGGER = Logger
			.getLogger(UrlConnectionTransport.class.getName());

	/**
	 * Number of attempts sendRequest makes before it gives up.
	 */
	private final int maxRetries = 3;

	private Proxy proxy;

	private String host, file, protocol, tag;

	private int port;

	{
		proxy = Proxy.NO_PROXY;

	}

	@Override
	public final HttpResult sendProxied(String protocol, String host, int port,
			String file, String tag) throws HttpException {

		// sendRequest and describe read these fields, which keep their values until the next
		// sendProxied call.
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.file = file;
		this.tag = tag;

		return new HttpResult() {
		};

	}

	@Override
	public final HttpResponse sendRequest(HttpRequest request, long timeout,
			int flags, int requestContentLength, SslHostnameCheck certValidator)
			throws IOException, TimeoutException, ParseException {

		HttpURLConnection conn = null;
		OutputStream requestBody = null;
		URL url = null;
		InputStream responseBody = null;
		HttpResponse response = null;

		for (int fails = 0; fails < maxRetries; ++fails) {
			// Each pass first closes the previous attempt's connection and streams, which are
			// still held in these locals.
			closeAll(conn, requestBody, responseBody);
			try {
				// The request line's url is the path and query, joined to the stored protocol,
				// host and port.
				url = new URL(protocol, host, port,
						request.requestLine.url);

				// Under J2ObjC the plain connection is used; otherwise HttpUtils opens it, with
				// the HTTPS choice taken from the stored protocol.
				conn = J2ObjcEnvironment.isJ2objc() ? (HttpURLConnection) url
						.openConnection() : HttpUtils.openConnection(url,
						protocol.equalsIgnoreCase("HTTPS"));

				conn.setRequestMethod(request.requestLine.method);
				// HttpURLConnection read timeouts are in milliseconds, and 0 means no timeout.
				conn.setReadTimeout((int) timeout);

				if ((flags & RequestFlag.NO_AUTO_REDIRECT.mask) != 0) {
					conn.setInstanceFollowRedirects(false);
				}


			} catch (MalformedURLException ex) {
				// This catch must come before IOException, its superclass; a bad URL becomes a
				// ParseException and is not retried.
				throw new ParseException("Error building URL, ("
						+ describeError(ex) + ") " + describe()+ " file=" + request.requestLine.url, 0);
			} catch (IOException e) {
				// Connection failures move on to the next attempt; after the third, the loop ends
				// with no response.
				if (fails < maxRetries) {
					LOGGER.warning("HttpURLConnection.openConnection "
							+ describe() + " - IOException ("
							+ describeError(e) + ") Try " + (fails + 1)
							+ " of " + maxRetries);
					continue;
				}
				throw e;
			} catch (NoSuchAlgorithmException e) {
				LOGGER.warning("HttpURLConnection.openConnection "
						+ describe() + " - NoSuchAlgorithmException ("
						+ describeError(e));
				// SSL setup failures end the call at once, without a retry.
				throw new IOException("Error configuring SSLSocketFactoryEx ("
						+ describeError(e) + ") " + describe());

			} catch (KeyManagementException e) {
				LOGGER.warning("HttpURLConnection.openConnection "
						+ describe() + " - KeyManagementException ("
						+ describeError(e));
				throw new IOException("Error configuring SSLSocketFactoryEx ("
						+ describeError(e) + ") " + describe());
			}

			// A request with a body gets a default Content-Type when none is set
			if ((requestContentLength) > 0
					&& request.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_TYPE) == null) {
				// This changes the caller's request headers, so the default stays in place on
				// later attempts and after return.
				request.getHeaders().set(HttpHeaders.HeaderName.CONTENT_TYPE,
						"text/html; charset=utf-8");
			}

			// Headers must be applied before connect or getOutputStream, because a connected
			// HttpURLConnection rejects new request properties.
			applyHeaders(conn, request);

			if (requestContentLength > 0) {
				assert request.getBody() != null
						&& request.getBody().length == requestContentLength;

				conn.setDoOutput(true);

				// Fixed-length mode streams exactly this many bytes, so the body array must match
				// this length.
				conn.setFixedLengthStreamingMode(requestContentLength);

				// Connect before writing the body so the server certificate
				// can be verified first
				if (protocol.equalsIgnoreCase("HTTPS") && certValidator != null) {

					// A certificate failure here is thrown outside any try, so it ends sendRequest
					// at once without a retry.
					conn.connect();
					if (!certValidator.verify((HttpsURLConnection) conn)) {
						LOGGER.severe("Certificate not valid for "
								+ url.getHost());
						throw new IOException("Certificate not valid for "
								+ url.getHost());
					}
				}

				try {
					requestBody = conn.getOutputStream();
					requestBody
							.write(request.getBody(), 0, requestContentLength);
					requestBody.flush();
				} catch (IOException e) {
					LOGGER.severe("Request body cannot be written to the output stream "
							+ describe() + e);
					// Body write failures are logged and rethrown, also without a retry.
					throw e;
				}

			} else if (protocol.equalsIgnoreCase("HTTPS") && certValidator != null) {
				// Connect explicitly so the server certificate can be verified
				conn.connect();
				if (!certValidator.verify((HttpsURLConnection) conn)) {
					LOGGER.severe("Certificate not valid for " + url.getHost());
					throw new IOException("Certificate not valid for "
							+ url.getHost());
				}

			}


			try {
				// The input stream is read for statuses below 400; any other status reads the error
				// stream, which may be null when there is no body.
				responseBody = conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST ? conn
						.getInputStream() : conn.getErrorStream();

				response = parseResponse(request, conn);
				if (responseBody != null) {
					response.readBody(responseBody);
				}
				// On success the body has already been read into the response, so the connection
				// is closed and the loop ends.
				closeAll(conn, requestBody, responseBody);
				break;

			} catch (ParseException e) {
				// A malformed status line or header set is retried like a connection failure.
				if (fails < maxRetries) {
					LOGGER.warning("HttpURLConnection.getResponseHeaders "
							+ describe() + " - ParseException ("
							+ describeError(e) + ") Try " + (fails + 1)
							+ " of " + maxRetries);
					continue;
				}

				throw e;
			} catch (IOException e) {
				if (fails < maxRetries) {
					LOGGER.warning("HttpURLConnection.getInputStream "
							+ describe() + " - IOException ("
							+ describeError(e) + ") Try " + (fails + 1)
							+ " of " + maxRetries);
					continue;
				}

				closeAll(conn, requestBody, responseBody);
				break;

			}

		}

		// A null here means no attempt got as far as building a response.
		if (response == null) {
			throw new TimeoutException("No response for: url=" + describe());
		}

		return response;
	}

	/**
	 * Disconnects first, then closes each stream, logging close failures instead of throwing, so
	 * cleanup does not end the retry loop.
	 */
	private static void closeAll(HttpURLConnection conn,
			OutputStream requestBody, InputStream responseBody) {

		if ( conn != null ) {
			conn.disconnect();
		}

		if (requestBody != null) {
			try {
				requestBody.close();
			} catch (IOException e) {
				LOGGER.severe("Closing Output Stream - IOException "+e);
			}
		}

		if (responseBody != null) {
			try {
				responseBody.close();

			} catch (IOException e) {
				LOGGER.severe("Closing Input Stream - IOException "+e);
			}
		}

	}

	private String describe() {
		return protocol + "://" + host + ":" + port;
	}

	private static String describeError(Exception ex) {
		// Uses the first available of a non-empty localized message, the cause's toString, or the
		// exception's simple class name.
		return ex.getLocalizedMessage() != null
				&& ex.getLocalizedMessage().length() > 0 ? ex
				.getLocalizedMessage() : ex.getCause() != null ? ex.getCause()
				.toString() : ex.getClass().getSimpleName();
	}

	private static HttpResponse parseResponse(HttpRequest request,
			HttpURLConnection conn) throws ParseException {
		Map<String, List<String>> hdrs = conn.getHeaderFields();

		assert hdrs.get(null) != null;

		if (hdrs == null || hdrs.get(null) == null) {
			throw new ParseException("Missing Status Line", 0);
		}
		// HttpURLConnection stores the status line under the null key, e.g. "HTTP/1.1 404 Not
		// Found", from which StatusLine gives the code and reason.
		HttpResponse.StatusLine statusLine = new HttpResponse.StatusLine(hdrs.get(null).get(0));

		HttpResponse response = new HttpResponse(request, statusLine.statusCode,
				statusLine.reasonPhrase);

		for (Map.Entry<String, List<String>> entry : hdrs.entrySet()) {
			// The null key holds the status line, which has already been used.
			if (entry.getKey() == null) {
				continue;
			}

			for (String val : entry.getValue()) {
				// Each repeated value is added on its own, and add lowercases the name, so e.g.
				// Set-Cookie lands in the SET_COOKIE slot.
				response.getHeaders().add(entry.getKey(), val);
			}
		}

		return response;
	}

	private static void applyHeaders(HttpURLConnection conn, HttpRequest request) {
		assert request.getHeaders() != null;
		// toMap joins repeated values with ", ", so each header becomes one request property; e.g.
		// two Accept values a and b become "a, b".
		for (Map.Entry<String, String> entry : request.getHeaders().toMap()
				.entrySet()) {

			conn.addRequestProperty(entry.getKey(), entry.getValue());
		}

	}

}
