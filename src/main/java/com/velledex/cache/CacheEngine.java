package com.velledex.cache;

import com.velledex.common.cache.AccountAuthException;
import com.velledex.common.cache.AccountLookup;
import com.velledex.common.cache.IntSet;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.client.info.ClientType;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestResponseConfig;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.cache2.BackedValue;
import com.velledex.common.cache2.CacheDataFile;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.common.cache2.RecentUrlRegistry;
import com.velledex.common.cache2.SettingsMap;
import com.velledex.common.cache2.UrlCallback;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.identity.Preferences;
import com.velledex.core.DateFormatter;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Scheduler;
import com.velledex.core.TextUtils2;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.EntryReader;
import com.velledex.cache2.BackoffCounter;
import com.velledex.cache2.ByteBufferStringWriter;
import com.velledex.cache2.CacheEntry;
import com.velledex.cache2.CacheFileFactory;
import com.velledex.cache2.CacheFlags;
import com.velledex.cache2.CacheHeaderUpdater;
import com.velledex.cache2.CacheManager;
import com.velledex.cache2.CacheReadHandlerFactory;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ContentDispositionParser;
import com.velledex.cache2.ExpiredNoCacheResponse;
import com.velledex.cache2.FilteredCacheResponse;
import com.velledex.cache2.IndexedValueStore;
import com.velledex.cache2.NotModifiedResponse;
import com.velledex.cache2.ReadHandler;
import com.velledex.cache2.ReloadWindow;
import com.velledex.cache2.RequestMetadataResponse;
import com.velledex.cache2.RequestUtils;
import com.velledex.cache2.ResponseCacheIndex;
import com.velledex.cache3.ResponseCache;
import com.velledex.f.queue.PendingMessageQueue;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.responses.CannedResponses;
import com.velledex.f.stats.CacheCounters;
import com.velledex.f.stats.CacheStatisticsReporter;
import com.velledex.f.stats.ListenerTypes;
import com.velledex.f.stats.StatisticsObserver;
import com.velledex.common.logging.stats.MeasurementSeries;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpMessage;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.net.HttpHelper;
import com.velledex.net.UrlUtil;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.accountstore.AccountManager;
import com.velledex.mmcclient.LogPostScheduler;
import com.velledex.mmcclient.StatReporter;
import com.velledex.text.format.ValueFormatter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

public class CacheEngine implements ProxyContext {

	private final static boolean assertionsOff;

	final static Logger LOG = LoggerFactory2.INSTANCE
			.getLogger(CacheEngine.class.getName());

	private final CacheCounters stats = new CacheCounters();

	private final CacheManager handles = new CacheManager();

	private final CacheReadHandlerFactory responseWriter;

	private final RecentUrlRegistry urlMatcher;

	private final IndexedValueStore fileTracker;

	private final ConcurrentHashMap<Account2, String> userByAccount;

	private final BackoffCounter failureTracker;

	private final ConnectionContext context;

	private final AccountManager accountManager;

	private final AccountLookup accountLookup;

	private final BackedValue preferences;

	final ResponseHashStore responseHashSource;

	private final DynamicCacheAllocator allocator;

	private final CacheFileFactory cacheLookup;

	private final IntSet detectedAccounts;

	private final ResponseCacheIndex accountCache;

	private final Random random;

	private final ReloadWindow extensionWindow;

	private final PendingMessageQueue responseHashCollector;

	private final StatisticsObserver perfStats;

	private final List<String> noncachedLog;

	final StatReporter statistics;

	private final CacheStatisticsReporter requestThrottle;

	private final com.velledex.core.Preferences settings;

	private final NetworkProbe errorReporter;

	private final CacheAllocator usageReporter;

	static {

		assertionsOff = !CacheEngine.class.desiredAssertionStatus();

	}

	public CacheEngine(ConnectionContext context,
			AccountManager accountManager, AccountLookup accountLookup,
			BackedValue preferences, ResponseHashStore responseHashSource,
			DynamicCacheAllocator allocator, CacheFileFactory cacheLookup,
			IntSet detectedAccounts, ResponseCacheIndex accountCache, StatReporter statistics,
			Random random, com.velledex.core.Preferences configuration,
			NetworkProbe errorReporter, EntryReader entryReader,
			LogPostScheduler scheduler, ListenerTypes.ListenerFactoryBase factory, CacheAllocator usageReporter) {

		this.responseWriter = new CacheReadHandlerFactory();
		this.urlMatcher = new RecentUrlRegistry();
		this.fileTracker = new IndexedValueStore();
		this.userByAccount = new ConcurrentHashMap<Account2, String>(
				new HashMap());
		this.failureTracker = new BackoffCounter();

		if (context == null) {
			throw new NullPointerException(
					"CacheEngineContext cannot be null.");
		} else if (accountManager == null) {
			throw new NullPointerException(
					"AccountManager cannot be null.");
		} else if (accountLookup == null) {
			throw new NullPointerException(
					"AccountManagerLookup cannot be null.");
		} else if (preferences == null) {
			throw new NullPointerException("PreferencesCache cannot be null.");
		} else if (responseHashSource == null) {
			throw new NullPointerException(
					"ResponseHashDataSource cannot be null.");
		} else if (allocator == null) {
			throw new NullPointerException(
					"DynamicCacheAllocator cannot be null.");
		} else if (cacheLookup == null) {
			throw new NullPointerException("CacheLookup cannot be null.");
		} else if (detectedAccounts == null) {
			throw new NullPointerException(
					"AppDetectedAccounts cannot be null.");
		} else if (statistics == null) {
			throw new NullPointerException(
					"StatisticsResults cannot be null.");
		} else if (random == null) {
			throw new NullPointerException("Randomizer cannot be null.");
		} else if (configuration == null) {
			throw new NullPointerException(
					"SharedPreferences cannot be null");
		} else if (errorReporter == null) {
			throw new NullPointerException("ClientContext cannot be null");
		} else if (usageReporter == null) {
			throw new NullPointerException("CacheUsage cannot be null");
		} else {
			this.context = context;
			this.accountManager = accountManager;
			this.accountLookup = accountLookup;
			this.preferences = preferences;
			this.responseHashSource = responseHashSource;
			this.allocator = allocator;
			this.cacheLookup = cacheLookup;
			this.detectedAccounts = detectedAccounts;
			this.accountCache = accountCache;
			this.random = random;
			this.extensionWindow = new ReloadWindow();
			this.responseHashCollector = context.messageQueue;
			this.perfStats = factory
					.func(new ListenerTypes.ListenerParams(
							context, preferences));

			this.noncachedLog = context.history;
			this.statistics = statistics;
			this.requestThrottle = new CacheStatisticsReporter(this,
					allocator, entryReader, scheduler);
			this.settings = configuration;
			this.errorReporter = errorReporter;
			this.usageReporter = usageReporter;
			context.listeners.add(this.perfStats);
		}
	}

	@Override
	public final long connectCache(String hostname, int port)
			throws FileNotFoundException {
		if (LOG.isDebugEnabled()) {
			LOG.debug(new StringBuilder(
					"ENTER connectCache: " + hostname + ":" + port).toString());
		}

		long cacheHandle = context.sequence.getAndIncrement();
		this.accountLookup.prepare();
		if (LOG.isDebugEnabled()) {
			LOG.trace(new StringBuilder("EXIT connectCache: " + hostname + ":"
					+ port + " handle=" + Long.toHexString(cacheHandle)).toString());
		}

		return cacheHandle;
	}

	@Override
	public final CacheResult openCache(OpenCacheRequest req)
			throws IOException, WrappedException, StorageException {
		// request summary logging
		boolean infoEnabled = OpenCacheRequest.log.isInfoEnabled();
		if (!infoEnabled) {
			req.logged = true;
			Logger requestLog = OpenCacheRequest.log;
			String logUrl;
			if (!Diagnostics.isDebugEnabled() && OpenCacheRequest.log.isInfoEnabled()) {
				logUrl = "<url>";
			} else {
				logUrl = req.url;
			}
			StringBuilder builder = new StringBuilder(logUrl.length() + 120);
			int length;
			if (req.request.getBody() != null) {
				length = req.request.getBody().length;
			} else {
				length = 0;
			}
			builder.append("openCache(");
			builder.append(String.format("%08x", Long.valueOf(req.handle)));
			builder.append(", ");
			builder.append(req.timestamp);
			builder.append(", ");
			builder.append(req.request.requestLine.method);
			builder.append(" ");
			builder.append(logUrl);
			builder.append(", ");
			builder.append(req.cacheHeaders.user);
			builder.append(req.cacheHeaders.password.length() > 0 ? ", <pwd>" : "");
			builder.append(", hdrLen=");
			builder.append(req.request.getHead(false).length());
			builder.append(", bodyLen=");
			builder.append(length);
			builder.append(", cacheOptionFlags=");
			builder.append(req.flags);
			if (!OpenCacheRequest.log.isInfoEnabled()) {
				builder.append(", ");
				builder.append(req.request.getHead(false));
				builder.append(", ");
				if (OpenCacheRequest.log.isDebugEnabled() && length > 1024) {
					length = 1024;
				}
				if (length > 0) {
					builder.append(new String(req.request.getBody(), 0, length));
					if (length < req.request.getBody().length) {
						builder.append(" ...[");
						builder.append(req.request.getBody().length - length);
						builder.append(" more bytes]");
					}
				}
			}
			requestLog.debug(builder.append(")").toString());
		}

		Preferences prefs;

		try {
			prefs = this.preferences.getValue();
		} catch (WrappedException storageEx) {
			throw new IllegalStateException("Cannot retrieve Preferences.",
					storageEx);
		} catch (StorageException unknownEx) {
			throw new IllegalStateException("Cannot retrieve Preferences.",
					unknownEx);
		}

		if (prefs.isDisabled()) {
			return new CacheResult();
		}

		if (!assertionsOff && !req.url.startsWith("http")) {
			throw new AssertionError();
		}

		Preferences.CacheMode freshnessMode = Preferences.CacheMode.INTELLIGENTLY_FRESH;
		boolean cacheable = false;
		Account2 account = null;
		CacheResult result = null;
		// set when a stubbed response answers the request; that path skips the regular completion below
		CacheResult stubResult = null;

		try {
			if (this.context.cachingEnabled) {
				RequestResponseConfig stub = StubResponses
						.buildStubRequestConfig(req);
				if (stub != null) {
					LOG.warn("Stubbed request: " + req.toString());
					stubResult = StubResponses
							.buildResponse(req, stub, this, prefs);
				}
			}

			if (stubResult == null) {
				RequestResponseConfig stub2 = StubResponses
						.buildChromeCompressionStubConfig(req);
				if (stub2 != null) {
					stubResult = StubResponses
							.buildResponse(req, stub2, this, prefs);
				}
			}

			if (stubResult == null) {
				CacheFlags flags = new CacheFlags(req.flags);
				boolean anyFlag = flags.noStore || flags.mustRevalidate;
				boolean checkRecent = anyFlag
						&& this.urlMatcher.containsRecent(req.url, req.hasBody());

				account = this.accountLookup.resolveAccount(
						req.timestamp, req.cacheHeaders.user, req.url, req.request,
						this.context.enabled, checkRecent,
						this.urlMatcher, prefs, new UrlCallback() {
							@Override
							public final void onUrl(String urlStr) {
								CacheEngine.this.logNonCached(urlStr);
							}
						});

				RequestHandler internalHandler;
				if (MoboConfigInstance.get().getGlobal()
						.isEnableInternalMoboUrls()
						&& (internalHandler = HandlerType.createHandler(req, this)) != null) {
					result = internalHandler.handle(null, null, prefs);
					cacheable = false;
				} else if (account == null) {
					logNonCached(req.url);
					cacheable = false;
				} else {
					freshnessMode = prefs.cacheMode;
					cacheable = RequestUtils.isCacheEnabled(account, prefs);

					if (cacheable) {
						urlMatcher.containsRecent(req.url, req.hasBody());

						RequestHandler handler = CacheReadHandlerFactory
								.create(this, account,
										req);
						if (LOG.isDebugEnabled()) {
							LOG.debug(new StringBuilder("Handler: type=")
									.append(handler.getClass().getSimpleName())
									.append(" url=").append(req.url).append(" handle=")
									.append(Long.toHexString(req.handle)).toString());
						}

						if (isRequestExcluded(account, req)) {
							result = new CacheResult();
							cacheable = false;
						} else {
							result = handler.handle(this.stats, account, prefs);
						}

						if (LOG.isDebugEnabled() && ((result.contentLength > 0) && result.cacheFilePath != null)) {
							LOG.debug("cacheHandle: " + Long.toHexString(result.requestHandle)
									+ " URL: " + req.url + " body file: " + result.cacheFilePath);
						}

						result.ignoreNoStore = prefs.ignoreNoStore;
						result.validateResponses = !prefs.useCachedOnInvalid;
						result.alwaysCommitOnClose = RequestUtils.isAlwaysCommitOnClose(account, req);

						try {
							if (result.handled && (!result.needsRefresh)) {
								result.coAuthoring = AccountHelper.getAppConfig(account)
										.getCache().isOnlineOfficeCoAuthoring();
							}
						} catch (WrappedException ignored) {
						}

						CacheManager.CacheRequestHandle handle = null;
						try {
							handle = this.handles.getHandle(result.requestHandle);
						} catch (WrappedException ignored) {
						}

						if (handle != null) {
							AppConfig appConfig = handle.appConfig;
							try {
								WriteRequestConfig.ReplacementValuesConfig[] configs = handle.replacementValues = appConfig
										.getReplacementValuesConfig(req.url, req.request);
								LOG.warn("Using replacement config, url=" + req.url
										+ " replacements=" + Arrays.toString(configs));
								this.handles.restore(result.requestHandle, handle);
							} catch (WrappedException ignored) {
							} catch (ParseException parseEx) {
								LOG.warn("Error parsing request, url=" + req.url, parseEx);
							}
						}

						// request history for diagnostics
						if (Diagnostics.isDebugEnabled() || LOG.isDebugEnabled()) {
							if (handle != null && handle.requestInfo != null) {
								StringBuilder builder = new StringBuilder();
								builder.append(DateFormatter.formatDate(System.currentTimeMillis(),
										"hh:mm:ss,SSS "));
								builder.append(result.handled ? '1' : '0');
								builder.append((result.contentLength > 0) ? '1' : '0');
								builder.append(result.forwarded ? '1' : '0');
								builder.append((!result.needsRefresh) ? '1' : '0');
								builder.append(' ');
								builder.append(req.request.requestLine.method);
								builder.append(' ');
								builder.append(TextUtils2.truncateEnd(handle.requestInfo.getUrl(), 512));
								builder.append(' ');
								builder.append(TextUtils2.truncateEnd(handle.requestInfo.getHeaders(), 512));
								if (handle.requestInfo.getBody() != null) {
									builder.append(' ');
									builder.append(Diagnostics.isDebugEnabled()
											? handle.requestInfo.getBody()
											: TextUtils2.truncateEnd(handle.requestInfo.getBody(),
													MoboConfigInstance.get().getGlobal()
															.getMaxCacheInfoLength()));
								}
								builder.append(' ')
										.append(ValueFormatter.format(result.elapsed))
										.append(' ').append(handle.lookupKey);
								synchronized (this.context.history) {
									this.context.history.add(builder.toString());
								}
							} else if (!assertionsOff
									&& (result.handled && (!result.fromBrowserCache && !result.servedCanned))) {
								throw new AssertionError();
							}
						}
					}
				}

				result = result == null ? new CacheResult() : result;
			}
		} catch (AccountAuthException authEx) {
			result = new CacheResult(req, authEx.prompt);
			result.handled = true;
			ThrottleHelper.handleFileCache(authEx.account, result,
					CannedResponses.CannedResponse.CANNED_RESPONSE_NOTAUTHORIZED,
					req.url, this, prefs);
			LOG.info("Authentication failed, forcing 401 response");
			if (authEx.enabled && authEx.prompt) {
				result.forwarded = true;
			}
		} catch (WrappedException storageEx) {
			LOG.warn("Unexpected error", storageEx);
			throw storageEx;
		} catch (StorageException unknownEx) {
			LOG.warn("Unexpected error", unknownEx);
			throw unknownEx;
		} catch (RuntimeException rtEx) {
			LOG.warn("Unexpected error", rtEx);
			throw rtEx;
		} catch (IOException ioEx) {
			LOG.warn("Unexpected error", ioEx);
			throw ioEx;
		} finally {
			if (stubResult == null) {
				if (result == null) {
					result = new CacheResult();
				}

				if (cacheable) {
					if (!assertionsOff && account == null) {
						throw new AssertionError();
					}

					result.accountUid = account.accountId;
					this.notifyRequestStats(account,
							result.handled && !result.forwarded, (!result.needsRefresh),
							req.handle, req.url, freshnessMode, req.request);
					this.cacheRequestConfig(account, req);
					this.recordUserChange(account, req);
				} else {
					if (MoboConfigInstance.get().getGlobal()
							.isEnableNonMoboStats()) {
						result.requestHandle = req.handle;
						notifyNonMoboStats(req.handle, req.url,
								freshnessMode, req.request);
					}

					this.allocator
							.enableAccount(account);
				}

				if (LOG.isDebugEnabled()) {
					LOG.debug("EXIT openCache");
				}
			}
		}

		if (stubResult != null) {
			if (MoboConfigInstance.get().getGlobal()
					.isEnableNonMoboStats()) {
				stubResult.requestHandle = req.handle;
				notifyNonMoboStats(req.handle, req.url,
						freshnessMode, req.request);
			}

			this.allocator
					.enableAccount(null);
			if (LOG.isDebugEnabled()) {
				LOG.debug("EXIT openCache");
			}

			return stubResult;
		}

		return result;
	}

	private static boolean isRequestExcluded(Account2 account, OpenCacheRequest req) {
		AppConfig config = AccountHelper.getAppConfig(account);

		try {
			boolean isExcluded = config
					.getCache()
					.isRequestExcluded(
							config.isUrlIgnoreCase(),
							req.url,
							req.request.getHead(false),
							req.request.getBodyAsString());
			if (isExcluded) {
				LOG.info("Request excluded: {}", req);
			}

			return isExcluded;
		} catch (WrappedException ignored) {
			return false;
		}
	}

	private void recordUserChange(Account2 account,
			OpenCacheRequest req) {
		if (!assertionsOff && (account == null || req == null)) {
			throw new AssertionError();
		} else {
			if (req.cacheHeaders.user != null && req.cacheHeaders.user.length() > 0 && account.getLabel().length() == 0
					&& this.urlMatcher.containsRecent(req.url, req.hasBody())) {
				String existingUser = this.userByAccount
						.get(account);
				if (existingUser != null && !existingUser.equals(req.cacheHeaders.user)) {
					this.context.clearFreshnessWindow(account);
					LOG.warn("User for acct: " + account + " changed from " + existingUser + " to " + req.cacheHeaders.user + " setServerModified==true");
				}

				if (existingUser == null || !existingUser.equals(req.cacheHeaders.user)) {
					this.userByAccount.put(account, req.cacheHeaders.user);
				}
			}

		}
	}

	private void cacheRequestConfig(Account2 account,
			OpenCacheRequest req) {
		if (!assertionsOff && (account == null || req == null)) {
			throw new AssertionError();
		} else {
			AppConfig config = AccountHelper.getAppConfig(account);
			CachedRequestConfig matchConfig = null;

			try {
				matchConfig = config.getCachedRequestConfig(req.url,
						req.request.getHead(false), req.request.getBodyAsString());
			} catch (WrappedException notConfigured) {
				try {
					matchConfig = MoboConfigInstance.get().getGlobal().getInvalidResponseConfig(config.isUrlIgnoreCase(), req.url,
							req.request.getHead(false), req.request.getBodyAsString());
				} catch (WrappedException ignored) {
				}
			} catch (ParseException parseEx) {
				LOG.info("Unparseable request headers: " + req.request.getHead(false));
			}

			if (matchConfig != null) {
				try {
					CacheManager.CacheRequestHandle handle = this.handles.getHandle(req.handle);
					handle.cachedRequestConfig = matchConfig;
					handle.method = req.request.requestLine.method;
					this.handles.restore(req.handle, handle);
				} catch (WrappedException ignored) {
				}
			}

		}
	}

	@Override
	public final void closeCache(long cacheHandle, long objectSize, boolean closedWithError) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ENTER closeCache: handle=" + Long.toHexString(cacheHandle) +
					" objectSize=" + objectSize);
		}

		// push the reload window end time forward
		ReloadWindow window = this.extensionWindow;
		if (window.enabled) {
			synchronized (window.window) {
				window.window[0] = Long.valueOf(window.windowLength != 0L ?
						(System.currentTimeMillis() +
						TimeUnit.SECONDS.toMillis(window.windowLength)) : 0L);
				window.active = true;
			}

			if (ReloadWindow.logger.isDebugEnabled()) {
				ReloadWindow.logger.debug("extensionWindowSeconds=" + window.windowLength +
						" windowExtensionEndTime=" + window.window[0].longValue());
			}
		}

		ReadHandler reader = null;

		try {
			this.notifyBeforeClose(cacheHandle, objectSize, closedWithError);
			CacheManager.CacheRequestHandle handle = this.handles.getHandle(cacheHandle);
			reader = handle.bodySource;
			handle.flushHeaders();
			this.releaseResources(cacheHandle);

			try {
				this.preferences.getValue();
				if (this.context.forceRefresh && handle.checksum != null) {
					// queue the response hash info for upload
					PendingMessageQueue queue = this.responseHashCollector;
					SettingsMap value = new SettingsMap();

					try {
						int uid = handle.getAccount().accountId;
						value.values.put("ACCOUNT_UID", Integer.toString(uid));
						value.setString("REQUEST_URL", handle.requestUrl);
						if (handle.requestHeaders == null) {
							throw new WrappedException("No request headers stored");
						}
						value.setString("REQUEST_HEADERS", handle.requestHeaders);
						value.setString("RESPONSE_HASH", Long.toHexString(handle.checksum.getValue()));
						value.setLong("RESPONSE_SIZE", objectSize);
						synchronized (queue.messages) {
							queue.messages.add(value);
						}
					} catch (WrappedException storeEx) {
						if (!assertionsOff) {
							throw new AssertionError();
						}

						PendingMessageQueue.log.warn("Unable to store ResponseHashInfo", storeEx);
					}
				}
			} catch (Exception prefsEx) {
				LOG.error("Error getting preferences", prefsEx);
			}

			// drop the handle
			CacheManager manager = this.handles;
			CacheManager.CacheRequestHandle removed = manager.handles.remove(Long.valueOf(cacheHandle));
			if (removed != null) {
				if (manager.waitSet.remove(cacheHandle)) {
					manager.lastChange = System.currentTimeMillis();
				}
				removed.release();
			}
		} catch (WrappedException ignored) {
		} finally {
			if (reader != null) {
				reader.close();
			}

		}

		if (LOG.isDebugEnabled()) {
			LOG.trace(new StringBuilder("EXIT closeCache: handle=" + Long.toHexString(cacheHandle)).toString());
		}

	}

	@Override
	public final BufferSlice readHeader(long cacheHandle, String headerName, ByteBuffer buffer) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ENTER readHeader: handle=" + Long.toHexString(cacheHandle) + " header=" + headerName + " buffer.limit = " + buffer.limit() + " index=" + 0);
		}

		if (RequestUtils.isZero(cacheHandle)) {
			LOG.error("readHeader: invalid cacheHandle=" + Long.toHexString(cacheHandle));
		}

		this.stats.headerReads.incrementAndGet();
		ByteBufferStringWriter out = new ByteBufferStringWriter(buffer);
		HttpResponse responseHeaders = null;

		try {
			CacheManager.CacheRequestHandle handle = this.handles.getHandle(cacheHandle);
			if (handle.hasAccount() && handle.lookupKey != null) {
				this.context.addPendingRequest(handle.getAccount().accountId, handle.lookupKey, null, System.currentTimeMillis());
			}

			responseHeaders = handle.parsedHeaders;
			if (responseHeaders == null) {
				LOG.warn(new StringBuilder("No cached responseHeaders (cacheHandle=" + Long.toHexString(cacheHandle) + ")").toString());
			} else {
				GlobalConfig global = MoboConfigInstance.get().getGlobal();
				if (global.isMoboCachedResponseAsNotModified()) {
					responseHeaders = new NotModifiedResponse(responseHeaders);
				}

				if (global.isRemoveChunkedTransferEncodingHeader() && responseHeaders.isChunked()) {
					responseHeaders.getHeaders().remove(HttpHeaders.HeaderName.TRANSFER_ENCODING);
				}

				if (global.isAddContentLengthResponseHeader() && responseHeaders.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH) == null) {
					long length;
					if (handle != null && handle.cacheEntry != null && handle.cacheEntry.variantFile != null && handle.cacheEntry.variantFile.exists()) {
						length = handle.cacheEntry.variantFile.length();
					} else {
						length = 0L;
					}

					if (length > 0L) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Added Content Length Header: handle=" + Long.toHexString(cacheHandle) + " header=" + headerName + " buffer.limit = " + buffer.limit() + " index=" + 0 + " content length: " + length);
						}

						responseHeaders.getHeaders().set(HttpHeaders.HeaderName.CONTENT_LENGTH, Long.toString(length));
					} else if (LOG.isDebugEnabled()) {
						LOG.debug("Content Length Header missing: handle=" + Long.toHexString(cacheHandle) + " header=" + headerName + " buffer.limit = " + buffer.limit() + " index=" + 0 + " content length: " + length);
					}
				}

				if (headerName.equalsIgnoreCase("Status")) {
					int status = responseHeaders.statusLine.statusCode;
					if (ByteBufferStringWriter.logger.isDebugEnabled()) {
						ByteBufferStringWriter.logger.debug("putValue(value = " + status + ")");
					}
					out.putEncodedValue(String.valueOf(status), "US-ASCII");
				} else if (headerName.equalsIgnoreCase("Status-Text")) {
					out.putEncodedValue(responseHeaders.statusLine.reasonPhrase, HttpMessage.DEFAULT_CHARSET.name());
				} else if (headerName.equalsIgnoreCase("All_raw_CRLF")) {
					out.putEncodedValue(responseHeaders.getHead(), HttpMessage.DEFAULT_CHARSET.name());
				} else if (headerName.equalsIgnoreCase("All_raw")) {
					out.putEncodedValue(responseHeaders.getHead().replace("\r\n", "\u0000"), HttpMessage.DEFAULT_CHARSET.name());
				} else {
					List<String> values = responseHeaders.getHeaders().getValuesNamed(headerName);
					if (values != null) {
						try {
							String value = values.get(0);
							if (value != null) {
								out.putEncodedValue(value, HttpMessage.DEFAULT_CHARSET.name());
								if (LOG.isDebugEnabled()) {
									LOG.debug("**** Found header = " + headerName + " value = " + value);
								}
							}
						} catch (IndexOutOfBoundsException ignored) {
						}
					}
				}
			}
		} catch (WrappedException notFound) {
			LOG.warn("Handle not found: " + Long.toHexString(cacheHandle));
		} catch (Exception readEx) {
			LOG.warn(readEx.getMessage(), readEx);
		}

		if (LOG.isDebugEnabled()) {
			LOG.trace("EXIT readHeader: handle=" + Long.toHexString(cacheHandle));
		}

		this.notifyHeadersRead(cacheHandle, responseHeaders);
		return new BufferSlice(out.buffer, out.byteCount);
	}

	@Override
	public final Threshold writeHeaders(long cacheHandle, String headerText) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("ENTER writeHeaders: handle=" + Long.toHexString(cacheHandle) + " headers:\n" + headerText);
		}

		if (RequestUtils.isZero(cacheHandle)) {
			LOG.error("writeHeaders: invalid cacheHandle=" + Long.toHexString(cacheHandle));
		}

		CacheDataFile headerFile = null;
		Preferences prefs = null;

		try {
			prefs = this.preferences.getValue();
			if (isNeverCache(prefs)) {
				return new Threshold(headerText.length(), 0, true, null, "", false);
			}
		} catch (Throwable prefsEx) {
			LOG.warn("Error retrieving preferences: " + prefsEx.getMessage(), prefsEx);
		}

		this.stats.headerWrites.incrementAndGet();
		String filePath = "";
		CacheManager.CacheRequestHandle handle = null;
		HttpResponse clientResponse = null;
		int responseStatus = 0;
		int bytesWritten = 0;
		String contentLength = null;
		boolean isNoStore = false;
		boolean handled = false;

		try {
			handle = this.handles.getHandle(cacheHandle);
			Account2 account;
			try {
				account = handle.getAccount();
			} catch (WrappedException missing) {
				if (!assertionsOff) {
					throw new AssertionError();
				}

				throw new IllegalStateException("Unexpected missing account");
			}

			Threshold previous = handle.headerResult;
			if (previous != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Headers already processed, skipping: handle=" + Long.toHexString(cacheHandle) + " status=" + previous.maximum + " bytes=" + previous.minimum);
				}

				return previous;
			}

			clientResponse = new RequestMetadataResponse(handle.method, new ExpiredNoCacheResponse(new FilteredCacheResponse(account, headerText)), handle);
			isNoStore = this.hasNoStore(clientResponse);
			responseStatus = clientResponse.statusLine.statusCode;
			contentLength = clientResponse.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH);
			headerFile = handle.headerStore;
			GlobalConfig global = MoboConfigInstance.get().getGlobal();

			try {
				ContentDispositionParser parser = new ContentDispositionParser(handle.requestUrl, clientResponse);
				handle.bodyStore.rename(handle.lookupKey, parser.parseFileName(global.getEnableDatafileContentDisposition()));
				this.handles.restore(cacheHandle, handle);
				filePath = handle.bodyStore.file.getAbsolutePath();
			} catch (Throwable ignored) {
			}

			boolean useCached = this.shouldUseCachedResponse(handle, prefs, clientResponse);
			// whether the revalidation time of the response is recorded
			boolean markRevalidated;
			if (!useCached) {
				if (responseStatus == 304) {
					handle.notModified = true;
					if (handle.requestFlags != null && handle.requestFlags.isConditional() && RequestUtils.isIfModifiedSince(handle)) {
						if (LOG.isDebugEnabled()) {
							LOG.debug("Skipping writing headers, received 304 response for if-modified-since request");
						}

						if (handle.touch()) {
							this.handles.restore(cacheHandle, handle);
						}
					} else {
						CacheEntry entry = handle.cacheEntry;
						if (entry != null && !headerFile.readOnly) {
							try {
								CacheHeaderUpdater updater = new CacheHeaderUpdater(entry.keyFile, headerFile.file);
								bytesWritten = (int) updater.writeHeaderDiff(clientResponse);
								handle.pendingWrite = true;
								HttpResponse merged = updater.updatedHeaders;
								if (merged != null) {
									handle.parsedHeaders = merged;
								}

								this.handles.restore(cacheHandle, handle);
							} catch (FileNotFoundException notFoundEx) {
								LOG.warn("CacheEngine", notFoundEx);
							} catch (ParseException parseEx) {
								LOG.warn("CacheEngine", parseEx);
							} catch (IOException ioEx) {
								LOG.warn("CacheEngine", ioEx);
							}
						}
					}

					handled = true;
					this.accountLookup.recordResponse(account, prefs, this.detectedAccounts);
					markRevalidated = true;
				} else if (responseStatus >= 200 && responseStatus < 500 && responseStatus != 401) {
					if (responseStatus >= 300 && responseStatus < 400) {
						String location = clientResponse.getHeaders().getFirst("Location");
						if (!location.startsWith("http")) {
							location = UrlUtil.resolveUrl(handle.requestUrl, location);
						}

						String decodedUrl;
						try {
							decodedUrl = URLDecoder.decode(handle.requestUrl, HttpMessage.DEFAULT_CHARSET.name());
						} catch (UnsupportedEncodingException encodingEx) {
							decodedUrl = handle.requestUrl;
						}

						if (LOG.isDebugEnabled()) {
							LOG.debug("statusCode=" + responseStatus + " url= " + handle.requestUrl + " decodedUrl=" + decodedUrl + " location=" + location);
						}

						// redirect pointing back to the request url
						if (UrlUtil.urlsMatchCaseInsensitive(handle.requestUrl, location) || UrlUtil.urlsMatchCaseInsensitive(decodedUrl, location)) {
							LOG.info("Skipping writeHeaders (HTTP status code = " + responseStatus + " url = " + handle.requestUrl + " location = " + location);
							handled = true;
						} else {
							handled = false;
						}
					} else {
						handled = false;
					}

					if (!handled && responseStatus != 206 && responseStatus < 400 && !isNoStore) {
						handled = !RequestUtils.isCacheable(this, clientResponse);
						markRevalidated = true;
					} else {
						if (LOG.isInfoEnabled()) {
							LOG.info("Skipping writeHeaders (HTTP status code = " + responseStatus + ", no-store=" + isNoStore);
						}

						markRevalidated = false;
						handled = true;
					}

					if (!handled) {
						byte[] rawHeaders = clientResponse.getHead().getBytes();
						headerFile.write(rawHeaders, false);
						handle.pendingWrite = true;
						handle.parsedHeaders = clientResponse;
						this.handles.restore(cacheHandle, handle);
						bytesWritten = rawHeaders.length;
						handled = true;
					} else {
						bytesWritten = 0;
					}

					this.accountLookup.recordResponse(account, prefs, this.detectedAccounts);
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Skipping writeHeaders (HTTP status code = " + responseStatus + ")");
					}

					headerFile.deleteUnmapped();
					bytesWritten = 0;
					markRevalidated = false;
					handled = true;
				}
			} else {
				bytesWritten = 0;
				responseStatus = 304;
				markRevalidated = false;
				handled = true;
			}

			if (markRevalidated) {
				if (handle.requestFlags != null && handle.requestFlags.trackRevalidation && !ResponseCache.lacksValidators(clientResponse)) {
					ResponseCache responseCache = this.context.requestQueue;
					String url = handle.requestUrl;
					if (!assertionsOff && account == null) {
						throw new AssertionError();
					}

					synchronized (responseCache.lruCache) {
						responseCache.lruCache.put(ResponseCache.buildCacheKey(account, url), System.currentTimeMillis());
					}
				}
			}
		} catch (Exception writeEx) {
			LOG.warn("CacheEngine", writeEx);
			this.errorReporter.fail(writeEx);
		} finally {
			if (bytesWritten == 0 && headerFile != null && headerFile.file.exists()) {
				headerFile.deleteUnmapped();
			}

		}

		if (LOG.isDebugEnabled()) {
			LOG.trace("EXIT writeHeaders: handle" + Long.toHexString(cacheHandle));
		}

		this.notifyHeaders(cacheHandle, clientResponse);
		Threshold result = new Threshold(bytesWritten, responseStatus, handled, contentLength, filePath, isNoStore);
		if (handle != null && bytesWritten > 0 && responseStatus != 301 && responseStatus != 302) {
			handle.headerResult = result;
		}

		return result;
	}

	@Override
	public final BufferSlice readBody(long cacheHandle, int bodyOffset, ByteBuffer buffer) {
		int initialPosition = buffer.position();
		String enterMessage = "";
		if (!LOG.isInfoEnabled()) {
			enterMessage = "ENTER readBody: handle=" + Long.toHexString(cacheHandle) + " offset=" + bodyOffset + " buffer.limit = " + buffer.limit() + " buffer.position = " + buffer.position();
			if (bodyOffset == 0) {
				LOG.info(enterMessage);
			} else {
				LOG.debug(enterMessage);
			}
		}

		if (RequestUtils.isZero(cacheHandle)) {
			LOG.error("readBody: invalid cacheHandle=" + Long.toHexString(cacheHandle));
		}

		this.stats.bodyReads.incrementAndGet();
		long bodyLength = 0L;

		try {
			CacheManager.CacheRequestHandle handle = this.handles.getHandle(cacheHandle);
			if (handle.parsedHeaders != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Found " + handle.lookupKey + " in cache");
				}

				ReadHandler reader = handle.bodySource;
				if (reader != null && reader.isDone()) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Found " + reader.getValue() + " in cache");
					}

					bodyLength = reader.getLength();
					if (reader.getLength() > bodyOffset) {
						reader.write(buffer, bodyOffset);
						if ((long) (buffer.capacity() + bodyOffset - initialPosition) >= reader.getLength()) {
							LOG.info(enterMessage + ", file=" + reader.getName());
						}
					} else {
						reader.close();
					}
				}
			}
		} catch (Exception readEx) {
			LOG.warn(readEx.getMessage(), readEx);
		}

		if (LOG.isDebugEnabled()) {
			LOG.trace("EXIT readBody: handle" + Long.toHexString(cacheHandle));
		}

		this.notifyBodyRead(cacheHandle, bodyOffset, buffer.position(), bodyLength);
		return new BufferSlice(buffer, buffer.position());
	}

	@Override
	public final int write(long cacheHandle, ByteBuffer buffer) {
		if (!buffer.hasRemaining()) {
			LOG.debug("writeBody: empty buffer, skipping");
			return 0;
		} else {
			this.stats.bodyWrites.incrementAndGet();
			if (LOG.isDebugEnabled()) {
				LOG.trace("ENTER writeBody: handle=" + Long.toHexString(cacheHandle) + " buffer.capacity = " + buffer.capacity());
			}

			if (RequestUtils.isZero(cacheHandle)) {
				LOG.error("writeBody: invalid cacheHandle=" + Long.toHexString(cacheHandle));
			}

			this.notifyBodyWrite(cacheHandle);
			int bytesWritten = 0;

			try {
				if (isNeverCache(this.preferences.getValue())) {
					return buffer.capacity();
				}
			} catch (Throwable prefsEx) {
				LOG.warn("Error retrieving preferences: " + prefsEx.getMessage(), prefsEx);
			}

			try {
				CacheManager.CacheRequestHandle handle = this.handles.getHandle(cacheHandle);

				try {
					if (handle.bodyStore != null) {
						int remaining = buffer.remaining();
						handle.fileChannel = handle.bodyStore.writeChannel(buffer, handle.fileChannel);
						this.handles.restore(cacheHandle, handle);
						bytesWritten = remaining;
					}
				} catch (Exception writeEx) {
					LOG.warn(writeEx.getMessage(), writeEx);
					this.errorReporter.fail(writeEx);
				}
			} catch (Exception lookupEx) {
				LOG.error(lookupEx.getMessage(), lookupEx);
			}

			if (LOG.isDebugEnabled()) {
				LOG.trace("EXIT writeBody: handle" + Long.toHexString(cacheHandle));
			}

			return bytesWritten;
		}
	}

	@Override
	public final void commitBody(long cacheHandle) {
		try {
			CacheManager.CacheRequestHandle handle = this.handles.getHandle(cacheHandle);
			if (LOG.isDebugEnabled()) {
				LOG.debug("commitBody: handle=" + cacheHandle + " method=" + handle.method + " url=" + handle.requestUrl);
			}

			if (RequestUtils.isZero(cacheHandle)) {
				LOG.error("commitBody: invalid cacheHandle=" + Long.toHexString(cacheHandle));
			}

			CacheEntry entry = handle.cacheEntry;
			if (handle.fileChannel != null) {
				handle.fileChannel.close();
				handle.fileChannel = null;
				this.handles.restore(cacheHandle, handle);
			}

			if (entry != null && handle.bodyStore != null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("commitBody:  src=" + handle.bodyStore.file.getAbsolutePath() + " dst=" + entry.variantFile.getName());
				}

				if (handle.bodySource != null) {
					handle.bodySource.close();
				}

				try {
					handle.getAccount();
				} catch (WrappedException missing) {
					if (!assertionsOff) {
						throw new AssertionError();
					}

					throw new IllegalStateException("Unexpected missing account");
				}

				if (handle.pendingWrite) {
					long contentSize = handle.bodyStore.finalizeFile(entry.variantFile.getName(), true);
					if (contentSize != 0L) {
						try {
							this.context.addPendingRequest(handle.getAccount().accountId, handle.lookupKey, Long.valueOf(contentSize), System.currentTimeMillis());
						} catch (WrappedException ignored) {
						}
					}

					if (contentSize == 0L && handle.method != null) {
						handle.method.equals("GET");
					}

					handle.headerStore.finalizeFile(entry.keyFile.getName(), true);
					handle.pendingWrite = false;
					this.handles.restore(cacheHandle, handle);

					try {
						this.preferences.getValue();
					} catch (Exception prefsEx) {
						LOG.error("Error getting preferences", prefsEx);
					}
				} else {
					handle.bodyStore.deleteUnmapped();
				}
			}

			if (LOG.isDebugEnabled()) {
				LOG.trace("EXIT commitBody: handle" + Long.toHexString(cacheHandle));
			}
		} catch (WrappedException notFound) {
			LOG.warn("Handle not found: cacheHandle=" + cacheHandle, notFound);
		} catch (IOException ioEx) {
			LOG.warn("Error committing body for cacheHandle=" + cacheHandle, ioEx);
		}

	}

	@Override
	public final void clearPendingWrite(long cacheHandle) throws WrappedException {
		CacheManager.CacheRequestHandle handle = this.handles.getHandle(cacheHandle);
		handle.pendingWrite = false;
	}

	@Override
	public final Account2 lookupAccount(String requestedUrl, boolean[] accountDetected) throws FileNotFoundException, StorageException, WrappedException {
		try {
			Account2 account = this.findAccount(requestedUrl, accountDetected);
			this.failureTracker.reset();
			return account;
		} catch (FileNotFoundException notFoundEx) {
			this.logMobolizedError(notFoundEx);
			throw notFoundEx;
		} catch (StorageException storageEx) {
			this.logMobolizedError(storageEx);
			throw storageEx;
		} catch (WrappedException wrappedEx) {
			this.logMobolizedError(wrappedEx);
			throw wrappedEx;
		}
	}

	private void logMobolizedError(Exception ex) {
		if (this.failureTracker.advance()) {
			LOG.warn("Error calling isMobolized (failureCount=" + this.failureTracker.count + ")", ex);
		}

	}

	private Account2 findAccount(String requestedUrl, boolean[] accountDetected) throws StorageException, FileNotFoundException, WrappedException {
		Preferences prefs = this.preferences.getValue();
		if (prefs.isDisabled()) {
			throw new WrappedException("disabled in preferences");
		} else {
			Account2 account = null;

			try {
				Account2 found = this.accountLookup.lookupAccount(null, requestedUrl, prefs);
				if (RequestUtils.isCacheEnabled(found, prefs) && accountDetected != null && accountDetected.length > 0) {
					accountDetected[0] = this.accountLookup.markDetected(found, true);
				}

				account = found;
			} catch (StorageException storageEx) {
				LOG.warn("CacheEngine", storageEx);
				throw storageEx;
			} catch (WrappedException notFound) {
				if (RequestUtils.isInternalMoboUrl(requestedUrl)) {
					account = this.accountManager.getInternalUrlAccount();
				}
			} catch (ParseException parseEx) {
				if (!assertionsOff) {
					throw new AssertionError();
				}

				throw new WrappedException("Can't generate lookup key: url=" + requestedUrl);
			}

			return account;
		}
	}

	public static boolean isNeverCache(Preferences prefs) {
		return prefs.cacheMode == Preferences.CacheMode.NEVER;
	}

	// a configured invalid response may be answered from the cache instead
	private boolean shouldUseCachedResponse(CacheManager.CacheRequestHandle handle, Preferences prefs,
			HttpResponse clientResponse) {
		try {
			if (handle == null || handle.getAccount() == null || handle.parsedHeaders == null) {
				return false;
			}
		} catch (WrappedException missing) {
			if (!assertionsOff) {
				throw new AssertionError();
			}

			throw new IllegalStateException("Unexpected missing account");
		}

		try {
			AppConfig appConfig = handle.appConfig;
			if (handle.cachedRequestConfig == null) {
				throw new WrappedException("No CachedRequestConfig stored");
			}

			if (handle.cachedRequestConfig.isResponseMatch(appConfig.isUrlIgnoreCase(), clientResponse.getHead(),
					clientResponse.getBodyAsString())) {
				try {
					boolean useCached = (prefs == null ? this.preferences.getValue() : prefs).useCachedOnInvalid;
					if (useCached) {
						LOG.warn("Using cached response for invalid response:  url=" + handle.requestUrl
								+ " responseHeaders=" + clientResponse.getHead());
					}

					return useCached;
				} catch (Throwable prefsEx) {
					LOG.warn("Error retrieving preferences: " + prefsEx.getMessage(), prefsEx);
					return false;
				}
			}
		} catch (WrappedException ignored) {
		}

		return false;
	}

	private void notifyBeforeClose(long cacheHandle, long objectSize, boolean closedWithError) {

		for (TransferRecorder proxy : context.listeners) {
			proxy.onTransferComplete(this, cacheHandle, objectSize, false, false, closedWithError);
		}
	}

	private void notifyRequestStats(Account2 account, boolean miss, boolean notExpired,
											long cacheHandle, String url, Preferences.CacheMode freshness,
											HttpRequest request) {

		if (account == null) {
			if (!assertionsOff) {
				throw new AssertionError();
			}

		} else {
			if (url != null && url.length() > 0) {
				for (TransferRecorder proxy : context.listeners) {
					proxy.onOpenCacheMobilizedAccount(account, miss, notExpired, cacheHandle, url,
							freshness.toString(),
							ClientType.BROWSER.toString(),
							"IE Version",
							request, context.getCurrentConnectionInfo().connectionType);
				}
			} else {
				LOG.error("No url for request");
			}
		}
	}

	private void notifyNonMoboStats(long cacheHandle, String url, Preferences.CacheMode freshness, HttpRequest request) {
		for (TransferRecorder proxy : context.listeners) {
			proxy.onOpenCacheMobilized(cacheHandle, url, freshness.toString(), ClientType.BROWSER.toString(), "IE Version", request, this.context.getCurrentConnectionInfo().connectionType);
		}
	}

	private void notifyHeaders(long cacheHandle, HttpResponse headers) {

		if (headers != null) {
			RequestUtils.updateAppType(this, cacheHandle, headers);

			for (TransferRecorder proxy : context.listeners) {
				proxy.onResponse(cacheHandle, headers);
			}
		}

	}

	private void notifyHeadersRead(long cacheHandle, HttpResponse headers) {
		for (TransferRecorder proxy : context.listeners) {
			proxy.onResponseEnd(cacheHandle, headers);
		}

	}

	private void notifyBodyRead(long cacheHandle, int offset, int readOffset, long length) {
		for (TransferRecorder proxy : context.listeners) {
			proxy.onBytesTransferred(cacheHandle, offset, readOffset, length);
		}

	}

	private void notifyBodyWrite(long cacheHandle) {
		for (TransferRecorder proxy : context.listeners) {
			proxy.onFlagChanged(cacheHandle, false);
		}

	}

	@Override
	public final boolean hasNoStore(HttpResponse responseHeaders) {
		boolean containsNoStore = false;

		try {
			Preferences prefs = this.preferences.getValue();
			if (prefs != null && !prefs.ignoreNoStore) {
				containsNoStore = HttpHelper.isNotCacheable(responseHeaders);
				if (containsNoStore && LOG.isDebugEnabled()) {
					LOG.debug(new StringBuilder("Response has no-store header: ").append(responseHeaders).toString());
				}
			}
		} catch (Throwable prefsEx) {
			LOG.warn("Error retrieving preferences: " + prefsEx.getMessage(), prefsEx);
		}

		return containsNoStore;
	}

	@Override
	public final ConnectionContext getConnectionContext() {
		return this.context;
	}

	public final void logNonCached(String url) {
		if (!Diagnostics.isDebugEnabled() && !LOG.isDebugEnabled()) {
			return;
		}
		String noncached = new StringBuilder(16)
				.append(DateFormatter.formatDate(System.currentTimeMillis(), "hh:mm:ss"))
				.append(" NONCACHED ").append(TextUtils2.truncateEnd(url, 512)).toString();
		synchronized (this.noncachedLog) {
			this.noncachedLog.add(noncached);
		}
	}

	@Override
	public final boolean isDetectedAccount(Account2 account) {
		return this.detectedAccounts != null && account != null ? this.detectedAccounts.contains(account.accountId) : false;
	}

	@Override
	public final void markDetectedAccount(Account2 account) {
		if (account != null && this.detectedAccounts != null) {
			this.detectedAccounts.add(account.accountId);
		}
	}

	public static CacheEntry createFileGroup(CacheFileFactory lookup, Account2 account, String markerFile, String dupesFile) {
		return lookup.createEntry(account, markerFile, dupesFile, CacheDirectory.getAccountDirectory(account));
	}

	@Override
	public final void releaseResources(long cacheHandle) {
		CacheManager.CacheRequestHandle handle;
		try {
			handle = this.handles.getHandle(cacheHandle);
		} catch (WrappedException notFound) {
			if (LOG.isDebugEnabled()) {
				LOG.trace("CacheEngine", notFound);
			}

			return;
		}

		if (handle.headerStore != null) {
			handle.headerStore.deleteUnmapped();
		}

		if (handle.bodyStore != null) {
			handle.bodyStore.deleteUnmapped();
		}

	}

	@Override
	public final ReloadWindow getReloadWindow() {
		return this.extensionWindow;
	}

	@Override
	public final AccountManager getAccountManager() {
		return this.accountManager;
	}

	@Override
	public final AccountLookup getAccountLookup() {
		return this.accountLookup;
	}

	@Override
	public final BackedValue getPreferences() {
		return this.preferences;
	}

	@Override
	public final DynamicCacheAllocator getAllocator() {
		return this.allocator;
	}

	@Override
	public final CacheFileFactory getFileFactory() {
		return this.cacheLookup;
	}

	@Override
	public final ResponseCacheIndex getAccountCache() {
		return this.accountCache;
	}

	@Override
	public final CacheStatisticsReporter getRequestThrottle() {
		return this.requestThrottle;
	}

	@Override
	public final void initialize() {
		this.requestThrottle.start();
	}

	@Override
	public final void uninitialize(boolean quick) {
		this.requestThrottle.stop();
		this.reportStatistics(quick);
	}

	@Override
	public final void flushThrottle() {
		this.requestThrottle.flush();
	}

	@Override
	public final CacheManager getCacheManager() {
		return this.handles;
	}

	@Override
	public final void reportStatistics(boolean quick) {
		if (this.noncachedLog.size() > 0) {
			String[] entries;
			synchronized (this.noncachedLog) {
				entries = this.noncachedLog.toArray(new String[0]);
				this.noncachedLog.clear();
			}

			Logger requestLog = LoggerFactory2.INSTANCE
					.getLogger("REQUESTS");
			if (requestLog.isDebugEnabled()) {
				for (String entry : entries) {
					requestLog.debug(entry);
				}
			}
		}

		Map fileAccesses;
		synchronized (this.context.pendingRequests) {
			fileAccesses = new HashMap(this.context.pendingRequests);
			this.context.pendingRequests.clear();
		}

		for (Map.Entry entry : (Set<Map.Entry>) fileAccesses.entrySet()) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Notify file accesses: acct=" + entry.getKey() + " nfiles=" + ((LinkedHashSet) entry.getValue()).size());
			}

			try {
				this.usageReporter.applyLimit(this.accountManager, ((Integer) entry.getKey()).intValue(), (Set) entry.getValue());
			} catch (RuntimeException usageEx) {
				LOG.error("CacheEngine.reportUsage", usageEx);
			}
		}

		Map perfMap = this.perfStats.getHistory();
		if (perfMap.size() != 0) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Reporting performance statistics, mapSize: "
						+ perfMap.size());
			}

			Runnable reporter = new PerfStatsReporter(perfMap);

			try {
				if (quick) {
					Scheduler.INSTANCE.schedule(reporter, 0L, 0L);
				} else {
					reporter.run();
				}
			} catch (Throwable reportEx) {
				LOG.error("Error reporting performance statistics: " + reportEx.getMessage(), reportEx);

				if (this.settings.getBoolean(PreferenceKey.THROW_RUNTIME_EXCEPTION)) {
					throw reportEx;
				}

				LOG.warn("Restarting after error reporting stats");

				System.exit(-1);
			}
		}

		List responseHashes = this.responseHashCollector.drainMessages();

		try {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Reporting response hashes, count=" + responseHashes.size());
			}

			if (!responseHashes.isEmpty()) {
				Scheduler.INSTANCE.schedule(new ResponseHashReporter(responseHashes), 0L, 0L);
			}
		} catch (RuntimeException hashEx) {
			LOG.error("Error reporting response hashes", hashEx);
		}
	}

	private class PerfStatsReporter implements Runnable {

		final Map statsMap;

		PerfStatsReporter(Map stats) {
			this.statsMap = stats;
		}

		@Override
		public void run() {
			if (CacheEngine.this.statistics != null) {
				CacheEngine.this.statistics.addStats(new java.util.ArrayList<MeasurementSeries>(this.statsMap.values()));
			}
		}
	}

	private class ResponseHashReporter implements Runnable {

		final List responseHashes;

		ResponseHashReporter(List responseHashes) {
			this.responseHashes = responseHashes;
		}

		@Override
		public void run() {
			new ResponseHashSaveTask(CacheEngine.this, this.responseHashes).run();
		}
	}

}
