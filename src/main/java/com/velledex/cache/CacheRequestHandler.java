/*
 * Decides, for one proxied request, whether the answer comes from the on-disk cache, from a
 * configured or canned local response, or from the origin server, and records that decision in a
 * CacheResult. handle is the entry point. It checks account availability and cacheability, and
 * serves canned POST replies while the account is down. It then builds the cache key and file
 * group, registers a CacheRequestHandle with the cache manager, and runs a labelled lookup block
 * that sets needsRefresh from miss handling, reload flags, cache mode, freshness, file consistency
 * and minimum fresh time. hasResponseBody also stores the parsed Content-Length in an instance
 * field that the later length check reads, so it must run before that check. Store and config
 * errors are logged, and the partly filled result is still returned.
 */
package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.responses.CannedResponses;
import com.velledex.f.stats.CacheCounters;
import com.velledex.cache2.CacheEntry;
import com.velledex.cache2.CacheFlags;
import com.velledex.cache2.CacheFreshness;
import com.velledex.cache2.CacheHeaderUpdater;
import com.velledex.cache2.CachePostPolicy;
import com.velledex.cache2.CannablePostCheck;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.FileResponseBody;
import com.velledex.cache2.ReloadWindow;
import com.velledex.cache2.RequestHeaderWriter;
import com.velledex.cache2.RequestMetadataResponse;
import com.velledex.cache2.RequestUtils;
import com.velledex.cache2.CacheManager.CacheRequestHandle;
import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CacheGetConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.logging.Logger2;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.cache2.CacheKey;
import com.velledex.common.identity.Preferences;
import com.velledex.extender.DefaultAppExtender;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;
import com.velledex.net.UrlUtil;
import com.velledex.core.TextUtils2;
import com.velledex.q.error.StoreException;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * Tries to satisfy a cachable request out of the cache. If it can be served from cache, the
 * result says so; otherwise it is marked as needing a refresh from the origin server.
 */
public class CacheRequestHandler extends RequestHandler {
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(CacheRequestHandler.class.getName());
	private static final Logger2 errorLogger = com.velledex.common.logging.LoggerFactory2.getLogger(CacheRequestHandler.class);
	/**
	 * Set by hasResponseBody on every call: null when the header is absent or not an integer,
	 * otherwise the parsed value. The body-length check in handle reads it, so it holds state
	 * between those two steps.
	 */
	private Integer contentLength = null;

	/**
	 * Constructs the handler.
	 * @param context Proxy context
	 * @param request Open request metadata
	 * @param extender Plugin for intercepting request/response workflow
	 */
	public CacheRequestHandler(ProxyContext context, OpenCacheRequest request, DefaultAppExtender extender) {
		super(request, extender, context);
	}

	/**
	 * Returns true if the response (headers) should have a message body. This is true if the
	 * content-length header is present, non-zero, non-null, this is not a redirect response (these may
	 * contain a body, but that body should be ignored) and the request is not a HEAD request.
	 *
	 * @param response Headers from the HTTP response
	 * @return True if response should have a body
	 */
	private boolean hasResponseBody(HttpResponse response) {
		// Only the first Content-Length value is used.
		String contentLengthHeader = response.getHeaders().getFirst(
				HttpHeaders.HeaderName.CONTENT_LENGTH);
		contentLength = null;
		// A missing or non-numeric header makes valueOf throw, leaving contentLength null, which
		// then counts as "no body".
		try {
			contentLength = Integer.valueOf(contentLengthHeader);
		} catch (NumberFormatException e) {
			// NOP
		}
		// Examples: Content-Length "0" gives false; "abc" gives false; "512" on a 301 or 304 gives
		// false because all 3xx codes count as redirects; "512" on a 200 for a HEAD request gives
		// false; "512" on a 200 GET gives true.
		return !(contentLengthHeader == null || contentLength == null
				|| contentLength.intValue() == 0 || isRedirect(response) || request.request.requestLine.method
				.equals("HEAD"));
	}

	/**
	 * Gets any configured max-age override based on the current source URL
	 *
	 * @param config Application configuration
	 * @param session Current user session
	 * @param maxAgeOverride Value returned when no override applies
	 * @param preferences Cache mode settings
	 * @return Configured override, or the given value if no override applies
	 */
	private Long getMaxAgeOverride(AppConfig config, Account2 session, Long maxAgeOverride, Preferences preferences) {
		// Only GET requests consult the per-URL get config; any other method returns the caller's
		// value untouched.
		if (!request.request.requestLine.method.equals("GET"))
			return maxAgeOverride;

		try {
			// A WrappedException from this lookup means no config matches the URL, and the
			// caller's value is returned.
			CacheGetConfig getConfig = config.getCache().getGetConfig(config.isUrlIgnoreCase(),
					request.url, request.request.getHead(false));
			// Clearing the freshness window is a side effect that happens whenever a matching
			// config asks for it, whatever the cache mode.
			if (getConfig.isClearFreshnessWindow()) {
				context.getConnectionContext().clearFreshnessWindow(session);
			}
			// The configured max-age replaces the passed value only in INTELLIGENTLY_FRESH mode;
			// in other modes the policy's value is returned.
			if (preferences.cacheMode == Preferences.CacheMode.INTELLIGENTLY_FRESH) {
				Long maxAgeOverrideLookup = getConfig.getMaxAge();
				if (log.isDebugEnabled()) {
					log.debug("Max-age override configured: request=" + request.url + " maxAgeOverride="
							+ (maxAgeOverrideLookup).longValue());
				}
				maxAgeOverride = maxAgeOverrideLookup;
			}
		} catch (WrappedException e) {
			// No config for this URL
		}

		return maxAgeOverride;
	}

	@Override
	public final CacheResult handle(CacheCounters counters, Account2 session,
			Preferences preferences) throws IOException, AccountAuthException {

		// isUp reflects whether the account is reachable under the connection's enabled flag. It
		// selects offline behaviour (canned replies, allowStale) throughout this method.
		boolean isUp = context.getAccountLookup().isAccountAvailable(session,
				context.getConnectionContext().enabled);

		// The result starts with the request handle, URL and isUp; later steps fill in the other
		// fields.
		CacheResult outcome = new CacheResult(request, isUp);

		CachePostPolicy postPolicy = new CachePostPolicy(preferences);
		// Until the uncachable branch below, handled holds the cacheability verdict rather than
		// "fully served".
		outcome.handled = postPolicy.isCacheable(context.getConnectionContext(), session, request.url,
				request.request, request.request.getBodyAsString());
		// The policy's max-age is only a default; getMaxAgeOverride may replace it for GET
		// requests.
		Long maxAgeOverride = postPolicy.maxAgeOverride;

		try {
			boolean isPost = CannablePostCheck.isCannablePost(session, request.url, request.request,
					request.request.getBodyAsString());

			AppConfig config = AccountHelper.getAppConfig(session);

			// Canned POST replies are used only while the account is down and the POST qualifies.
			// This path returns before any cache lookup, so no cache key or handle is created for
			// it.
			if (!isUp && isPost) {
				if (RequestUtils.getAppExtender(session) == null) {
					throw new WrappedException("No AppExtender for acct=" + session);
				}
				WriteRequestConfig.WriteResponseConfig writeResponseConfig = config.getCannedPostConfig(
						request.url, request.request.toString(), request.request.getBodyAsString());
				if (writeResponseConfig == null) {
					throw new StoreException("Missing WriteResponseConfig for acct: "
							+ session
							+ " url: "
							+ request.url);
				} else if (writeResponseConfig.getHandler() == null) {
					throw new StoreException("No Canned Post response handler for acct="
							+ (session));

				} else if (!writeResponseConfig.getHandler().startsWith("@")) {
					// The handler name must start with "@"; the marker is stripped before lookup,
					// so "@login" is looked up as "login".
					throw new StoreException("Unhandled extender: "
							+ writeResponseConfig.getHandler() + " for url=" + request.url);
				}
				writeResponseConfig.getReplacementValues(request.url, request.request, session.accountId);
				HttpResponse response = DefaultAppExtender.findExtender(writeResponseConfig
						.getHandler().substring(1));
				if (response == null) {
					throw new StoreException("Unable to create response for acct: " + session
							+ " url: " + request.url);
				}

				// The canned response goes to ThrottleHelper together with outcome, the connection
				// count and the cache manager.
				ThrottleHelper.handleLocalBytes(session, outcome, response, request.url, preferences,
						context.getConnectionContext().connectionCount, context.getCacheManager());
				context.getConnectionContext().resetResponseTime(session);
				return outcome;
			}

			// Set baseline cacheable state
			if (!outcome.handled) {
				counters.uncachables.incrementAndGet();
				context.getConnectionContext().resetResponseTime(session);

				// With the account down, an uncachable request is answered with the canned
				// not-found reply and marked handled, so it is not forwarded.
				if (!isUp) {
					log.warn("Request not cachable: acct=" + session + " handle="
							+ Long.toHexString(request.handle) + " url=" + request.url + " isUp=" + isUp);

					ThrottleHelper.handleFileCache(session, outcome,
							CannedResponses.CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, context,
							preferences);
					outcome.handled = true;
				}
				return outcome;
			} else {
				counters.cachables.incrementAndGet();
			}

			// Try to find the item in cache
			log.trace("build key...");
			// The key combines the account, URL, request, account label and config; its string
			// form names the file group on disk.
			CacheKey key = new CacheKey(session, request.url, request.request, session.getLabel(), config);

			final String cacheKey = key.toString();
			// The variant file may be null or may not exist yet. Both cases are handled below
			// before its length is trusted.
			CacheEntry fileGroup = CacheEngine.createFileGroup(context.getFileFactory(), session,
					cacheKey, request.url);

			// Store the pointer to cached file
			if (fileGroup.variantFile != null) {
				outcome.cacheFilePath = fileGroup.variantFile.getAbsolutePath();
				// Store the known file size
				if (fileGroup.variantFile.exists()) {
					if (!CacheEngine.isNeverCache(preferences)) {
						// contentLength is the body file's size in bytes, and the Content-Length
						// check in the validation block compares against it. In never-cache mode
						// it is 0.
						outcome.contentLength = fileGroup.variantFile.length();
					} else {
						outcome.contentLength = 0;
					}
				}
			}

			// Create a request handle
			final CacheRequestHandle cacheHandle = new CacheRequestHandle(session, key, fileGroup,
					new FileResponseBody(fileGroup.variantFile), context.getConnectionContext().connectionCount,
							outcome.requestHandle,
							request.url, context.getConnectionContext().forceRefresh
									? request.request.getHead(false)
									: null);
			// Registered under the outcome's request handle; the restore calls further down reuse
			// the same handle id.
			context.getCacheManager().register(outcome.requestHandle, cacheHandle);

			// Write the request headers for the handle
			RequestHeaderWriter.writeRequestHeaders(request.url, cacheHandle);

			// Check auth spec against access list
			boolean[] needServerAuth = { false };

			// The one-element array is an out-parameter through which enforceAccess can report
			// that server authentication is needed. It is read later in the freshness decision and
			// the min-fresh check.
			RequestAccessChecker.enforceAccess(session, config, request.cacheHeaders, request.url, isUp,
					needServerAuth, context.getConnectionContext().scheduler);

			Long maxAge = getMaxAgeOverride(config, session, maxAgeOverride, preferences);

			// Every branch leaves this block by break or by falling off its end. Afterwards
			// resources are released if a refresh is needed, and cachePending is copied.
			lookup: {
				// Request not cached: return not found
				if (cacheHandle.parsedHeaders == null) {
					// Miss: no stored headers were parsed for this key.
					counters.cachableMisses.incrementAndGet();
					final String message = "Cache MISS: acct=" + session + " handle="
							+ Long.toHexString(request.handle) + " key=" + cacheKey + " url="
							+ (log.isDebugEnabled() ? request.url : TextUtils2.truncateEnd(request.url, 256))
							+ " isUp=" + isUp;
					if (isUp) {
						log.info(message);
					} else {
						log.warn(message);
						log.warn("Request headers: " + request.request.getHead(false));
					}
					// This availability check passes false instead of the connection's enabled
					// flag. If the account is available, the miss is sent to the origin; otherwise
					// a local not-found reply is built.
					if (context.getAccountLookup().isAccountAvailable(session, false)) {
						outcome.needsRefresh = true;
						break lookup;
					}
					try {
						try {
							// A non-GET request is thrown into the catch to try the POST config
							// instead. The GET config's not-found response is used first, for GET
							// only.
							if (!request.request.requestLine.method.equals("GET")) {
								throw new WrappedException("Request not a GET");
							}
							HttpResponse handleRequest = config.getCache().getGetConfig(config.isUrlIgnoreCase(),
									request.url, request.request.getHead(false)).getNotFoundResponse().getResponse(
									request.url, request.request, session.accountId);
							ThrottleHelper.handleLocalBytes(session, outcome, handleRequest, request.url,
									preferences, context.getConnectionContext().connectionCount,
									context.getCacheManager());

							if (log.isDebugEnabled()) {
								log.debug("Returning custom response: url=" + request.url + " resp="
										+ handleRequest);
							}
						} catch (WrappedException e1) {
							// no get config
							try {
								// A GET request that reached this catch had no usable GET config,
								// so it is thrown on to the canned reply. Only non-GET requests
								// try the POST config.
								if (request.request.requestLine.method.equals("GET")) {
									throw new WrappedException("No config for request");
								}
								HttpResponse handleRequest = config.getCache().getPostConfig(
										config.isUrlIgnoreCase(), request.url, request.request.getHead(false),
										request.request.getBodyAsString()).getNotFoundResponse().getResponse(
										request.url, request.request, session.accountId);
								ThrottleHelper.handleLocalBytes(session, outcome, handleRequest, request.url,
										preferences, context.getConnectionContext().connectionCount,
										context.getCacheManager());

								if (log.isDebugEnabled()) {
									log.debug("Returning custom response: url=" + request.url + " resp="
											+ handleRequest);
								}
							} catch (WrappedException e2) {
								// no post config
								ThrottleHelper.handleFileCache(session, outcome,
										CannedResponses.CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url,
										context, preferences);
							}
						}
					} catch (ParseException e) {
						// A ParseException while building a configured reply falls back to the
						// same canned not-found reply.
						log.error("Error constructing response: url=" + request.url, e);

						ThrottleHelper.handleFileCache(session, outcome,
								CannedResponses.CannedResponse.CANNED_RESPONSE_NOTFOUND, request.url, context,
								preferences);
					}
					break lookup;
				}

				// Stored headers are copied into the result only when the global setting asks for
				// them.
				if (MoboConfigInstance.get().getGlobal().isReturnCachedHeaders()) {
					final HttpResponse responseHeaders = cacheHandle.parsedHeaders;
					if (responseHeaders != null) {
						outcome.cachedHeaders = new CacheResult.CachedHeaders(
								responseHeaders);
					}
				}

				// Storable unless in measure-only mode
				outcome.storable = !CacheEngine.isNeverCache(preferences);

				// Check flags cache control settings
				CacheFlags flags = new CacheFlags(request.flags);
				// The reload window is shared through the context, so changes made here outlive
				// this request.
				ReloadWindow reloadWindow = context.getReloadWindow();
				// The noTransform flag opens or extends the reload window, using the configured
				// extension seconds or the window length when no config exists. Without the flag,
				// an active window is reset.
				if (flags.noTransform) {

					try {
						reloadWindow.windowStart = config.getCache().getReloadExtensionWindowSeconds();
					} catch (WrappedException e) {
						// ignore, no config
						reloadWindow.windowStart = reloadWindow.windowLength;
					}
				} else if (reloadWindow.active) {
					if (ReloadWindow.logger.isDebugEnabled() && reloadWindow.isInReloadWindow()) {
						ReloadWindow.logger
								.debug("Clearing reload window, no force reload flag inside session");
					}
					reloadWindow.reset();
				}

				// Example: account up and noTransform set gives a refresh. Account down and
				// noTransform set passes this check unless never-cache mode is on. Never-cache
				// mode forces a refresh even when the account is down.
				if ((isUp && (flags.noTransform || reloadWindow.isInReloadWindow()))
						|| CacheEngine.isNeverCache(preferences)) {
					if (log.isDebugEnabled()) {
						log.debug("Force reload: " + request.url + " isUp=" + isUp + " getForceReload="
								+ flags.noTransform + " measure-only mode="
								+ CacheEngine.isNeverCache(preferences) + " inReloadWindow="
								+ reloadWindow.isInReloadWindow());
					}
					outcome.needsRefresh = true;
					break lookup;
				}

				// Check for always fresh cache setting
				if (preferences.cacheMode == Preferences.CacheMode.ALWAYS_FRESH
						|| (!isUp && preferences.allowStale)) {
					// ALWAYS_FRESH, or an unreachable account with allowStale, serves the cached
					// copy without any freshness, consistency or body-file check.
					counters.foundForceCaches.incrementAndGet();
					outcome.needsRefresh = false;
					if (log.isDebugEnabled()) {
						log.debug("needRefresh=false, isUp=" + isUp + " readCacheMode="
								+ preferences.cacheMode);
					}
					break lookup;
				}

				// Check cache state for freshness
				final HttpResponse responseHead = cacheHandle.parsedHeaders;

				// A missing key file gives a last-modified time of 0.
				CacheFreshness cacheFreshness = new CacheFreshness(request.request, responseHead, flags,
						fileGroup.keyFile == null ? 0L : fileGroup.keyFile.lastModified(), session,
						request.url, maxAge, config, context.getConnectionContext().requestQueue);
				cacheHandle.requestWriter = cacheFreshness;

				// Stale entries refresh. So do fresh ones when access checks required server
				// authentication and the config forces it while online.
				boolean needRefresh = !cacheFreshness.fresh
						|| (needServerAuth[0] && config.isForceServerAuthOnline());
				if (isUp) {
					needRefresh = needRefresh || flags.noTransform
							|| reloadWindow.isInReloadWindow();
				}
				if (log.isDebugEnabled()) {
					log.debug("CacheValidation: isFresh=" + cacheFreshness.fresh
							+ " needServerAuth=" + needServerAuth[0] + " isForceServerAuthOnline="
							+ config.isForceServerAuthOnline());
				}

				boolean isResponseBodyAndHeaderConsistent = true;

				// Guards against a header file and body file written at different times. Example:
				// threshold 1000 ms, body modified at 5000, headers at 3500; the gap of 1500
				// exceeds 1000, so the entry is reloaded.
				if (CacheRequestHandle.shouldCheckAgeDifference(true)) {
					if (cacheHandle.isCompleted()
							&& cacheHandle.cacheEntry != null
							&& cacheHandle.cacheEntry.keyFile != null) {
						final long bodyLastModified = cacheHandle.getBodyLastModified();
						final long headerLastModified = cacheHandle.cacheEntry.keyFile.lastModified();
						if (log.isDebugEnabled()) {
							log.debug("isResponseBodyAndHeaderConsistent: lookupKey="
									+ cacheHandle.lookupKey + " headerLastMod=" + headerLastModified
									+ " bodyLastMod=" + bodyLastModified);
						}
						final long ageDifferenceThreshold = MoboConfigInstance.get().getGlobal()
								.getCachedResponseFilesAgeDifferenceThreshold();
						if (Math.abs(bodyLastModified - headerLastModified) > ageDifferenceThreshold) {
							isResponseBodyAndHeaderConsistent = false;
							log.warn("Force reload: lookup_key=" + cacheHandle.lookupKey
									+ " url=" + cacheHandle.requestUrl
									+ " header_last_modified=" + headerLastModified
									+ " body_last_modified=" + bodyLastModified
									+ " age_threshold=" + ageDifferenceThreshold);
						}
					}
				}

				if (isResponseBodyAndHeaderConsistent) {
					// Leaving this block early by break skips storing validators. Validators are
					// set only when the checks run to the end.
					validation: {
						// Check the cached body file against the cached headers
						if (!hasResponseBody(responseHead)
								&& (!cacheFreshness.hasValidator && !isRedirectAllowed(session,
										responseHead))) {
							// Nothing to check
						} else {
							// Check for an non-empty, unexpired diskfile
							if (!fileGroup.variantFile.exists()) {
								needRefresh = true;
								break validation;
							} else if (contentLength != null
									&& (contentLength).intValue() != outcome.contentLength) {
								// Example: stored headers say Content-Length 1024 but the body
								// file holds 1000 bytes, so the entry is refreshed.
								needRefresh = true;
								break validation;
							}
						}

						// A pending refresh can still be cancelled inside the minimum fresh time.
						// This needs a mode other than BROWSER_FRESH, no Expires value, and either
						// no server auth or no config forcing auth during fresh time.
						if (needRefresh) {
							// Within the minimum fresh time the cached copy is served without a refresh
							ConnectionContext connCtx = context.getConnectionContext();
							File keyFile = fileGroup.keyFile;
							boolean serverAuth = needServerAuth[0];
							boolean withinMinFresh = false;
							if (preferences.cacheMode != Preferences.CacheMode.BROWSER_FRESH
									&& cacheFreshness.expires == null) {
								AppConfig appConfig = AccountHelper.getAppConfig(session);
								if (!serverAuth || !appConfig.isForceServerAuthDuringFreshTime()) {
									// A per-account override in the connection context takes
									// precedence over the config's minimum fresh time.
									Long minFreshOverride = connCtx.minFreshTimes.get(session.accountId);
									long minFreshTime = minFreshOverride == null ? appConfig.getMinFreshTime()
											: minFreshOverride;
									long lastModified = keyFile.lastModified();
									// A key-file time of 0 (file missing) never qualifies.
									// Example: minFreshTime 60000 and key file written 30 s ago
									// qualifies, unless the account's last recorded response is
									// less than 60 s old, in which case the refresh goes ahead.
									if (lastModified != 0L
											&& lastModified + minFreshTime > System.currentTimeMillis()) {
										Long lastResponseTime = connCtx.responseTimes.get(session.accountId);
										boolean recentResponse = lastResponseTime != null
												&& lastResponseTime > System.currentTimeMillis() - minFreshTime;
										withinMinFresh = !recentResponse;
									}
								}
							}
							if (withinMinFresh) {
								counters.foundMinFreshes.incrementAndGet();
								needRefresh = false;
								break validation;
							}
						}

						// Validators are recorded whether or not a refresh is needed, so a refresh
						// can be made conditional.
						outcome.validators = new TextPair(cacheFreshness.etag, cacheFreshness.lastModified);
					}
				} else {
					// Inconsistent header and body timestamps always force a refresh, and no
					// validators are stored.
					needRefresh = true;
				}

				outcome.needsRefresh = needRefresh;

				if (log.isDebugEnabled()) {
					log.debug("needRefresh = " + needRefresh + " eTag = " + cacheFreshness.etag
							+ " lastModifiedDate = " + cacheFreshness.lastModified);
				}

				// The handle is re-registered under the same request handle whenever the cached
				// entry carries Last-Modified.
				if (cacheFreshness.hasLastModified()) {
					context.getCacheManager().restore(outcome.requestHandle, cacheHandle);
				}

				// Rewrite the stored headers when the header store is not complete
				if (!needRefresh
						&& cacheHandle.parsedHeaders != null
						&& !RequestUtils.isAlwaysCommitOnClose(session, request)
						&& cacheHandle.headerStore != null
						&& !cacheHandle.headerStore.readOnly) {

					// The header diff is written only when the cached copy is served and the
					// header store is writable, and not in always-commit-on-close mode. The handle
					// is then marked dirty and restored. A ParseException only logs and leaves the
					// result unchanged.
					try {
						final CacheHeaderUpdater updater = new CacheHeaderUpdater(
								fileGroup.keyFile, cacheHandle.headerStore.file);
						updater.writeHeaderDiff(new RequestMetadataResponse(
								request.request.requestLine.method, cacheHandle.parsedHeaders, cacheHandle));
						cacheHandle.headersDirty = true;
						context.getCacheManager().restore(outcome.requestHandle, cacheHandle);
					} catch (ParseException e) {
						log.warn("Error parsing headers: " + cacheHandle.parsedHeaders.toString(), e);
					}
				}
			}

			// Release resources when a refresh is needed
			if (outcome.needsRefresh) {
				// Resources tied to the request handle are released whenever the origin must be
				// contacted, including misses.
				context.releaseResources(outcome.requestHandle);
			}

			// cachePending copies the file group's truncated marker on every path that reaches
			// here, misses included.
			log.trace("set resp...");
			// Copy forward the truncated file marker
			outcome.cachePending = fileGroup.truncated;
		} catch (StoreException e) {
			// Store errors go to both loggers; config errors (WrappedException) only to the class
			// log. In both cases the partly filled outcome is returned.
			log.error("OCRH.handleRequest", e);
			errorLogger.log(e.getMessage(), e);
		} catch (WrappedException e) {
			log.error("OCRH.handleRequest", e);
		}

		return outcome;
	}

	/**
	 * Returns whether or not a redirect response points to an allowed destination
	 *
	 * @param sess Current account
	 * @param response Headers containing the redirect header
	 * @return True if the redirect destination matches the request URL
	 */
	private boolean isRedirectAllowed(Account2 sess, HttpResponse response) {
		// Any non-redirect, a redirect without Location, or a Location that cannot be resolved
		// yields false.
		boolean allowed = false;

		if (isRedirect(response)) {
			String location = response.getHeaders().getFirst(HttpHeaders.HeaderName.LOCATION);
			if (location != null) {
				// Rebuild full URL
				try {
					new URL(location);
				} catch (MalformedURLException e) {
					try {
						location = new URL(new URL(request.url), location).toString();
					} catch (MalformedURLException e1) {
						return false;
					}
				}

				// Check destination matches source
				allowed = UrlUtil.urlsMatch(request.url, sess.getHostAliasList(), location);
			}
		}

		return allowed;
	}

	private static boolean isRedirect(HttpResponse response) {
		// Every status from 300 to 399 counts, including 304.
		int statusCode = response.statusLine.statusCode;
		return statusCode >= 300 && statusCode < 400;
	}
}
