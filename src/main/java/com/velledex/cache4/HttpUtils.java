/*
 * Static helpers for queueing accounts through a CacheAllocator, fetching over HTTP, forcing a
 * process exit and describing memory. Every request is built by newRequest, which stamps the user
 * agent, the client version and the no-alias header onto a SimpleRequest. downloadToFile turns
 * every failure into an HTTP status code. fetchText and fetchBytes go through requestOrThrow and
 * fetchOkResponse, which turn failures and non-200 statuses into IOException. All fetches use a
 * 60000 ms value with the FORCE_ORIGIN and REFRESH_SETTINGS flags.
 */
package com.velledex.cache4;

import com.velledex.accountstore.AccountManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.storage.base.StorageException;
import com.velledex.q.error.LoadException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.http.Call;
import com.velledex.http.HttpCall;
import com.velledex.http.HttpClient;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;
import com.velledex.http.SslHostnameCheck;
import com.velledex.http.request.SimpleRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.ParseException;

import org.slf4j.Logger;

public final class HttpUtils {
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger( HttpUtils.class.getName() );

	public static void queueAccount( Account2 account, CacheAllocator allocator ) {
		queueAccounts( new Account2[] {account}, allocator );
	}

	/**
	 * A StorageException from reading the accounts is rethrown unchecked, as
	 * IllegalStateException.
	 */
	public static void queueAllAccounts( AccountManager manager, CacheAllocator allocator) {
		try {
			Account2 [] accounts = manager.getAll();
			queueAccounts(accounts, allocator);
		} catch (StorageException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Hands the accounts to allocator.hasAny with false and ignores its return value.
	 */
	private static void queueAccounts( Account2[] objects, CacheAllocator allocator ) {
		allocator.hasAny(objects, false);
	}

	/**
	 * The steps run in order: create, back up, then queue. If creation or backup throws, the
	 * account is not queued.
	 */
	public static void createObjectAndBackup(AccountManager manager, Account2 account, CacheAllocator allocator)
			throws StorageException, LoadException
	{
		manager.createObject(account);
		manager.backupAccounts();
		queueAccount(account, allocator);
	}

	/**
	 * Returns a status code instead of throwing. It is 200 once the body is written, the server's
	 * own code for a non-200 response, and 404 for an unparsable or malformed URL, an exception
	 * during the request, a null response or a failed write.
	 */
	public static int downloadToFile(String inputURL, String writeToFileName) {
		final Call post;
		try {
			post = newRequest("GET", inputURL, null, null);
		} catch (ParseException e) {
			log.error("ParseException reading " + inputURL, e);
			return HttpURLConnection.HTTP_NOT_FOUND;
		} catch (MalformedURLException e) {
			log.error( "Malformed URL " + inputURL, e );
			return HttpURLConnection.HTTP_NOT_FOUND;
		}

		HttpResponse response;
		try {
			response = post.execute(60000L, HttpClient.RequestFlag.FORCE_ORIGIN, HttpClient.RequestFlag.REFRESH_SETTINGS);
		} catch (Exception e) {
			log.error( "Exception requesting " + inputURL, e );
			return HttpURLConnection.HTTP_NOT_FOUND;
		}

        if (response != null && response.statusLine.statusCode == HttpURLConnection.HTTP_OK) {
			// Starts at 404, so a failure before the write finishes is reported as not found.
			int result = HttpURLConnection.HTTP_NOT_FOUND;
			try {
				byte[] objectBytes = response.getBody();
				// FileOutputStream replaces any existing file at this path, and try-with-resources
				// closes it even when the write throws.
				try (FileOutputStream fos = new FileOutputStream(writeToFileName)) {
					fos.write(objectBytes);
					fos.flush();
					result = HttpURLConnection.HTTP_OK;
				}
				return HttpURLConnection.HTTP_OK;
			} catch (Exception e) {
				log.error( "Exception writing response from " + inputURL + " to" + writeToFileName, e );
				return result;
			}
		} else {
			log.warn((response == null ? "No response" : response.statusLine) +
					" returned for " + inputURL);
			// For example, a 503 response returns 503, while a null response returns 404.
			return response != null ? response.statusLine.statusCode : HttpURLConnection.HTTP_NOT_FOUND;
		}
	}

  public static String fetchText(String urlString) throws IOException {
    return fetchOkResponse(urlString).getBodyAsString();
  }

  @SuppressWarnings("SameReturnValue")
	public static byte[] fetchBytes(String urlString) throws IOException {
    return fetchOkResponse(urlString).getBody();
  }

	/**
	 * 200 returns the response. 404 throws FileNotFoundException so callers can tell a missing
	 * resource apart. Any other code throws a plain IOException carrying the reason phrase.
	 */
	private static HttpResponse fetchOkResponse(String urlString) throws IOException {
		final HttpResponse response = requestOrThrow("GET", urlString);
		final HttpResponse.StatusLine status = response.statusLine;
		if (status.statusCode == HttpURLConnection.HTTP_OK) {
			return response;
		} else {
			if (status.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(status.reasonPhrase);
			} else {
				throw new IOException(status.reasonPhrase);
			}
		}
	}

	private static HttpResponse requestOrThrow(String method, String urlString) throws IOException {
		Call request;
		try {
			request = newRequest(method, urlString.toString(), null, null);
		} catch (ParseException e) {
			throw new IOException(e);
		}

		HttpResponse response;
		// An IOException is rethrown unchanged, and any other exception is wrapped, so callers
		// only need to handle IOException.
		try {
			response = request.execute(
				60000L,
				HttpClient.RequestFlag.FORCE_ORIGIN, HttpClient.RequestFlag.REFRESH_SETTINGS
			);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}

		if (response == null) {
			throw new IOException("No http response from: " + urlString);
		}
		return response;
	}

	/**
	 * Logs, then ends the JVM with exit status 2. Control does not return to the caller.
	 */
	public static void forceRestart() {
		log.error("Forcing restart: rval=2");
		System.exit(2);
	}

	public static String describeMemory() {
		final Runtime runtime = Runtime.getRuntime();
		final long maxMemSize = runtime.maxMemory();
		final long memSize = runtime.totalMemory();
		final long freeMemSize = runtime.freeMemory();
		// Reads total and free memory again, separately from the values above, so "Used" may
		// differ slightly from current minus free.
		final long usedMemSize = runtime.totalMemory() - runtime.freeMemory();

		// Free bytes on the partition holding the cache directory. File.getFreeSpace returns 0
		// when the path names no partition.
		final long freeDiskSpace = new File(AppDirectory.CACHE_DIR.getDir()).getFreeSpace();

		return "VM max heap size: " + maxMemSize + "\n" +
			"VM current heap size: " + memSize + "\n" +
			"Free memory: " + freeMemSize + "\n" +
			"Used VM memory: " + usedMemSize + "\n" +
			"Free disk space: " + freeDiskSpace;
	}

	private HttpUtils() {}

	/**
	 * host and body may be null, as every caller here passes them.
	 */
	public static Call newRequest(final String method, String url, String host, byte[] body)
			throws MalformedURLException, ParseException {
		final HttpCall post = new SimpleRequest(method, url, host, body);
		post.request.getHeaders().setUserAgent( MoboConfigInstance.get().getGlobal().getUserAgent() );
		post.request.getHeaders().set(HttpHeaders.HeaderName.MOBO_CLIENT_VERSION, SoftwareUpdater.getCurrentVersion().toString());
		post.request.getHeaders().set(HttpHeaders.HeaderName.MOBO_CLIENT_NO_ALIAS, "yes");
		return post;
	}

	/*
	 * Like newRequest, but also installs the given client as the shared default
	 * and attaches the given host name check to this request.
	 */
	public static Call newRequestWithCallback(
		final String method,
		String url,
		byte[] body,
		HttpClient client,
		SslHostnameCheck hostCheckCallback
	) throws MalformedURLException, ParseException {

		final HttpCall post = new SimpleRequest(method, url, null, body);
		post.request.getHeaders().setUserAgent( MoboConfigInstance.get().getGlobal().getUserAgent() );
		post.request.getHeaders().set(HttpHeaders.HeaderName.MOBO_CLIENT_VERSION, SoftwareUpdater.getCurrentVersion().toString());
		post.request.getHeaders().set(HttpHeaders.HeaderName.MOBO_CLIENT_NO_ALIAS, "yes");
		HttpCall.DEFAULT_TRANSPORT = client;
		// The host name check applies only to this request.
		post.certValidator = hostCheckCallback;
		return post;
	}
}
