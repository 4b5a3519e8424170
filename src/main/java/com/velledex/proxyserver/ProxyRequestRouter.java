/*
 * Chooses, for each proxied HTTP request, how a pooled PassThroughHandler will serve it: straight
 * pass-through, a fresh cache hit, revalidation of a stale entry, or a fetch that writes to the
 * cache, based on a lookup in the ProxyContext cache engine. createConnection first refreshes the
 * server quota state, then filters out requests that cannot be cached, then looks the URL up and
 * maps the CacheResult flags to one of the handler builders, all of which take a handler from the
 * recycle queue or create one. Finished handlers return to that queue through releaseConnection.
 * The same object also tracks server quota bytes, keeps host whitelist and blacklist sets, and
 * decides data compression proxy forwarding, with a time backoff driven by onDcpError and
 * onDcpSuccess. initCacheEngine must run before any request can reach the cache; until then every
 * request passes through.
 */
package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.CacheResult;
import com.velledex.cache.HandlerType;
import com.velledex.cache.ProxyContext;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.CacheMode2;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.Region;
import com.velledex.core.TextUtils2;
import com.velledex.q.error.CodedException;
import com.velledex.q.error.SpecificCodedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.nio.SelectableWorker;
import com.velledex.nio.SocketManager;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Serves as cache sink, server control and connection factory at once, so handlers created here
 * receive this same instance for more than one collaborator role.
 */
public class ProxyRequestRouter implements CacheSink, ProxyServerControl, ProxyConnectionFactory {
	/**
	 * Static and mutable, so one setting applies to every router. createConnection checks
	 * PASSTHROUGH_ONLY, WRITE_TO_CACHE and READ_FROM_CACHE, and any other value takes the normal
	 * cache decisions.
	 */
	public static CacheMode2 debugMode = CacheMode2.NORMAL;
	private static final Logger logger;

	static {
		logger = LoggerFactory2.INSTANCE.getLogger(ProxyRequestRouter.class
		    .getSimpleName());
	}

	private final ProxyServerContext handlerFactory;
	private final SocketManager requestContext;
	private final UsageRecorder handlerSupport;
	private final AgentSettings engineListener;
	private final CacheUsageStore settings;
	/**
	 * Taken from the context's getDnsSettings in the constructor, and read for quota expiration,
	 * WiFi privacy, server region and developer mode.
	 */
	private final Preferences preferences;
	private final NetworkCallbacks forwardingPolicy;
	protected final ProxyConnectionManager forwardingRules;
	private TrafficListenerFactory cacheConfig;
	private final NetworkProbe sharedResources;
	private final MmcReporter metrics;

	/**
	 * createConnection skips caching when this is null or reports onWifi, and each new
	 * PassThroughHandler is given it.
	 */
	protected MitmDetector handlerResources;

	protected final CacheManager poolConfig;

	/**
	 * Filled by dispatch. The synchronized contains-then-add keeps a connection from being queued
	 * twice.
	 */
	private final Queue<ClientConnection> recycledClientHandlers = new ConcurrentLinkedQueue<ClientConnection>();
	/**
	 * Pool of reusable PassThroughHandlers: obtainRequestHandler polls it and releaseConnection
	 * refills it, both under a lock on the queue itself.
	 */
	private final Queue<PassThroughHandler> recycledRequestHandlers = new ConcurrentLinkedQueue<PassThroughHandler>();
	/**
	 * Holds handlers only while debug logging is on, because both the add and the remove happen
	 * only then.
	 */
	private final Queue<ProxyConnection> deployedRequestHandlers = new ConcurrentLinkedQueue<ProxyConnection>();

	private final AtomicInteger clientHandlersCreated = new AtomicInteger();
	/**
	 * Counts PassThroughHandlers built because the pool was empty; only debug logs read it.
	 */
	private final AtomicInteger handlersCreated = new AtomicInteger();
	/**
	 * Set true by isDcpEnabledNow when a backoff deadline has passed, and cleared by every
	 * onDcpError and onDcpSuccess. isForwardingAllowed grants forwarding if this is set or the
	 * context is secure.
	 */
	private final AtomicBoolean tryDcpEnable = new AtomicBoolean(false);
	/**
	 * Length of the current streak of non-specific DCP errors; onDcpSuccess resets it to zero.
	 */
	private final AtomicLong consecutiveDcpErrors = new AtomicLong(0);
	private final ConcurrentSkipListSet<String> pendingUrls = new ConcurrentSkipListSet<String>();
	/**
	 * Both host sets are plain HashSets. store changes the whitelist, and contains requires the
	 * whitelist and rejects the blacklist.
	 */
	private final HashSet<String> whitelist = new HashSet<String>();
	private final HashSet<String> blacklist = new HashSet<String>();
	/**
	 * Epoch milliseconds until which DCP forwarding stays off, where 0 means no backoff; always
	 * read and written under backoffLock.
	 */
	private long dcpBackoffUntil = 0;
	private final Object backoffLock = new Object();
	/**
	 * Stays null until initCacheEngine opens it successfully, and every cache path in
	 * createConnection needs it.
	 */
	protected ProxyContext cacheEngine;
	/**
	 * Recomputed at the start of every createConnection, so the last request decides what
	 * isQuotaReached and incrementServerBytes see.
	 */
	private boolean serverQuotaInEffect = false;

	/**
	 * Gates the per-request forwarding warning at the end of isDcpForwardingAllowed.
	 */
	private boolean forwardingLogEnabled = true;

	public ProxyRequestRouter(
	    SocketManager requestContext,
	    UsageRecorder handlerSupport,
	    ProxyServerContext handlerFactory,
	    AgentSettings engineListener,
	    NetworkCallbacks forwardingPolicy,
	    ProxyConnectionManager forwardingRules,
	    TrafficListenerFactory cacheConfig,
	    NetworkProbe sharedResources,
	    MmcReporter metrics,
	    MitmDetector handlerResources,
	    CacheManager poolConfig) {
		this.handlerFactory = handlerFactory;
		this.requestContext = requestContext;
		this.handlerSupport = handlerSupport;
		this.engineListener = engineListener;
		// The cache store and preferences both come from handlerFactory, so it must be non-null.
		// cacheEngine is not set here.
		this.settings = handlerFactory.getCache();
		this.preferences = handlerFactory.getDnsSettings();
		this.forwardingPolicy = forwardingPolicy;
		this.forwardingRules = forwardingRules;
		this.cacheConfig = cacheConfig;
		this.sharedResources = sharedResources;
		this.metrics = metrics;
		this.handlerResources = handlerResources;
		this.poolConfig = poolConfig;
	}

	/**
	 * Accepts only ClientConnection instances; the cast throws for any other worker type.
	 */
	@Override
	public final void dispatch(SelectableWorker handler) {
		if (logger.isDebugEnabled())
			logger.debug("Recycling: " + handler);

		synchronized (recycledClientHandlers) {
			if (recycledClientHandlers.contains(handler)) {
				logger.warn("Handler already recycled: " + handler);
			} else {
				recycledClientHandlers.add((ClientConnection) handler);
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug(String.format("ClientHandlers created: %d, queued: %d",
			    clientHandlersCreated.intValue(), recycledClientHandlers.size()));
		}
	}

	@Override
	public final void releaseConnection(ProxyConnection handler) {
		if (logger.isDebugEnabled())
			logger.debug("Recycling: " + handler);
		// Only PassThroughHandlers go back into the pool; a null or any other type is logged and
		// dropped.
		if (handler instanceof PassThroughHandler) {
			synchronized (recycledRequestHandlers) {
				if (recycledRequestHandlers.contains((PassThroughHandler) handler)) {
					logger.warn("Handler already recycled: " + handler);
				} else {
					recycledRequestHandlers.add((PassThroughHandler) handler);
				}
			}
		} else if (handler == null) {
			logger.warn("Tried to recycle NULL handler! ");
		} else {
			logger.warn("Tried to recycle UNKNOWN handler: "
			    + handler.getClass().getName());
		}
		if (logger.isDebugEnabled()) {
			// Removal happens only under debug logging, matching obtainRequestHandler, which adds
			// to this queue only under debug logging.
			if (!deployedRequestHandlers.remove(handler)) {
				logger.debug("Unable to remove handler from deployedRequestHandlers: "
				    + handler);
			}
		}

	}

	/**
	 * Decision order: quota refresh, PASSTHROUGH_ONLY, cacheability filters, cache lookup,
	 * validator stripping, then the CacheResult flags. The first matching branch decides the
	 * handler. A null request is allowed only on the paths that pass through before the header
	 * checks.
	 */
	@Override
	public final ProxyConnection createConnection(String clientAddress,
	    HttpRequest request, int routeId) {
		if (logger.isDebugEnabled() && request != null) {
			logger.debug("REQUEST_URL:"
			    + request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST)
			    + request.requestLine.path);
			// This flush of the pending statistics runs only when debug logging is on.
			handlerSupport.closeConnection();
			logger.debug("passHandlers: created (" + handlersCreated.get()
			    + ") in Queue (" + recycledRequestHandlers.size()
			    + ")  deployedRequestHandlers: (" + deployedRequestHandlers.size()
			    + ")  deployed handlers: "
			    + Arrays.toString(deployedRequestHandlers
			        .toArray(new ProxyConnection[0])));
		}

		long serverQuotaRemaining;
		try {
			// A SQLException counts as zero remaining, which turns the server quota off for this
			// request.
			serverQuotaRemaining = handlerFactory.getTimer().getRemaining();
		} catch (final SQLException e) {
			logger.warn("Error getting server quota remaining", e);
			serverQuotaRemaining = 0;
		}

		// Example: remaining 5000 sets the flag true, while remaining 0 or a read error clears it.
		if (serverQuotaRemaining > 0) {
			if (logger.isDebugEnabled()) {
				logger.debug("Server quota in effect, quotaRemaining={}",
				    serverQuotaRemaining);
			}
			serverQuotaInEffect = true;
		} else {
			serverQuotaInEffect = false;
		}

		if (serverQuotaInEffect) {
			final long expirationDate = preferences
			    .getLong(PreferenceKey.SERVER_QUOTA_EXPIRATION_DATE);
			final long now = System.currentTimeMillis();
			if (logger.isDebugEnabled()) {
				logger.debug("handleServerQuotaExpiration: expirationDate={} now={}",
				    expirationDate, now);
			}

			// An expiration of 0 means no date is set. Otherwise, once now reaches it (expiration
			// 1000, now 2000), the remaining value is read, the date is cleared, the timer is
			// reset and the old remaining value goes to setTimestamp.
			if (expirationDate != 0 && expirationDate <= now) {
				try {
					final long a3rdPartyRemaining = handlerFactory.getTimer()
					    .getRemaining();
					preferences.setLong(PreferenceKey.SERVER_QUOTA_EXPIRATION_DATE, 0L);
					handlerFactory.getTimer().reset();
					handlerFactory.setTimestamp(a3rdPartyRemaining);
				} catch (final SQLException e) {
					logger.error("Unable to update server quota", e);
				}
			}
		}

		// Checked before any null test on request, so this mode passes everything through,
		// including requests without headers.
		if (debugMode == CacheMode2.PASSTHROUGH_ONLY) {
			return passThroughHandler(request, "DebugMode.PASSTHROUGH_ONLY");
		}

		final HttpHeaders headers = request != null ? request.getHeaders() : null;
		final boolean hasHeaders = request != null && request.requestLine != null
		    && headers != null;
		// The URL is the Host header plus the path; for example Host "example.com" and path
		// "/a.png" give "example.com/a.png". It is empty when the request line or headers are
		// missing.
		final String url = hasHeaders ? headers
		    .getFirst(HttpHeaders.HeaderName.HOST) + request.requestLine.path : "";

		// Caching proceeds if the engine and detector exist, the detector is not on WiFi and
		// forwardingPolicy.onRequest agrees, or if the URL contains the ASSETS data directory.
		// onRequest runs only when the three checks before it hold.
		if (!(cacheEngine != null && handlerResources != null
		    && !handlerResources.onWifi
		    && forwardingPolicy.onRequest(routeId, clientAddress, request)
		    || url.contains(HandlerType.ASSETS.dataDirectory))) {
			return passThroughHandler(request, "Caching disabled");
		}

		if (!hasHeaders) {
			return passThroughHandler(request, "DEFAULT return");
		}
		// CONNECT tunnels and upgraded connections carry no cacheable HTTP exchange, so they pass
		// through.
		if (request.requestLine.method.equalsIgnoreCase("CONNECT")) {
			return passThroughHandler(request, "METHOD_CONNECT");
		}
		if ("upgrade".equalsIgnoreCase(headers
		    .getFirst(HttpHeaders.HeaderName.CONNECTION))) {
			return passThroughHandler(request, "CONNECTION_UPGRADE");
		}
		// Returns null when the lookup throws anything, including when cacheEngine is null or no
		// URL can be built.
		final CacheResult openCacheResponse = safeCheckInCache(request);
		// Never forward the client's own conditional validators
		headers.remove(HttpHeaders.HeaderName.IF_NONE_MATCH);
		headers.remove(HttpHeaders.HeaderName.IF_MODIFIED_SINCE);
		// The validators were already stripped above, so even this pass-through path forwards the
		// request without them.
		if (openCacheResponse == null) {
			return passThroughHandler(request, "openCacheResponse == null");
		}
		// A request carrying this header is fetched normally with its cache handle attached, and
		// is neither written to nor served from the cache.
		if (headers.getFirst(HttpHeaders.HeaderName.MOBO_NO_STORE) != null) {
			return buildResponseHandler(openCacheResponse, request, "Contains header: "
			    + HttpHeaders.HeaderName.MOBO_NO_STORE.toString());
		}
		if (debugMode == CacheMode2.WRITE_TO_CACHE) {
			return writeToCacheHandler(request, openCacheResponse);
		}
		if (debugMode == CacheMode2.READ_FROM_CACHE) {
			// In READ_FROM_CACHE mode any storable entry is served from the cache, whether or not
			// it needs a refresh.
			if (openCacheResponse.storable) {
				return serveFromCacheHandler(request, openCacheResponse);
			}
			return buildResponseHandler(openCacheResponse, request,
			    "DebugMode.READ_FROM_CACHE & !CacheResponseExists");
		}
		// A fresh hit needs storable and handled both true and needsRefresh false.
		if (openCacheResponse.storable && openCacheResponse.handled
		    && !openCacheResponse.needsRefresh) {
			if (logger.isDebugEnabled()) {
				logger.debug("Cache HIT Using ServeFromCacheHandler:  cacheHandle: "
				    + Long.toHexString(openCacheResponse.requestHandle) + " URL: "
				    + request.requestLine.url + " body file: "
				    + openCacheResponse.cacheFilePath);
			}
			return serveFromCacheHandler(request, openCacheResponse);
		}
		// A stale entry with at least one validator is revalidated against the origin instead of
		// being fetched in full.
		if (openCacheResponse.storable && openCacheResponse.handled
		    && hasCacheValidators(openCacheResponse) && openCacheResponse.needsRefresh) {
			if (debugMode == CacheMode2.READ_FROM_CACHE) {
				return buildResponseHandler(openCacheResponse, request,
				    "DebugMode.READ_FROM_CACHE & NormalCacheHandler");
			}
			final PassThroughHandler buildHandler = obtainRequestHandler("Serve from cache if valid");
			// The cast holds because addRequestObserver returns the object it was given. The
			// validating handler is built on buildHandler's done and unwrap callbacks, so it
			// completes through that connection.
			final ValidatingResponseHandler cachedHandler = (ValidatingResponseHandler) addRequestObserver(new ValidatingResponseHandler(
			    request, buildHandler, cacheEngine, openCacheResponse, buildHandler
			        .newRequestDoneCallback(), buildHandler.newUnwrapCallback(),
			    new ResponseObserver() {
				    @Override
				    public void onResponse(CacheResult openCacheResponse) {
					    if (logger.isDebugEnabled()) {
						    final StringBuilder sb = new StringBuilder();
						    sb.append("Cache PUT :");
						    sb.append(" URL: " + openCacheResponse.requestUrl);
						    sb.append(" body file: " + openCacheResponse.cacheFilePath
						        + " size: " + openCacheResponse.contentLength);
						    logger.debug(sb.toString());
					    }
					    // Reports the cached size as served by CACHE. The last argument is true
					    // only when the request's host is whitelisted and not blacklisted.
					    handlerFactory.onServiced(ProxyServerContext.ServedBy.CACHE, null,
					        openCacheResponse.contentLength, 0,
					        contains(request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST)));
				    }
			    }));
			// The validating handler is installed as both the fetch side and the cached side of
			// the connection.
			buildHandler.setCacheHandles(openCacheResponse.requestHandle,
			    cachedHandler, cachedHandler);
			return buildHandler;
		}
		// An entry with no validators cannot be revalidated, so it is refetched and written to the
		// cache. Unlike the branches above, this one does not require storable.
		if (openCacheResponse.handled && !hasCacheValidators(openCacheResponse)
		    && openCacheResponse.needsRefresh) {
			if (debugMode == CacheMode2.READ_FROM_CACHE) {
				return buildResponseHandler(openCacheResponse, request,
				    "DebugMode.READ_FROM_CACHE & WriteToCacheHandler");
			}

			final ProxyConnection handler = writeToCacheHandler(request,
			    openCacheResponse);
			return handler;
		}

		// Reached for everything else, for example a result that is not handled, and fetches with
		// the cache handle attached.
		return buildResponseHandler(openCacheResponse, request, "DEFAULT");
	}

	private CacheResult safeCheckInCache(final HttpRequest request) {
		CacheResult openCacheResponse = null;
		try {
			openCacheResponse = checkInCache2(request);
		} catch (final Throwable e) {
			try {
				// The inner catch keeps logging itself from throwing when the request line cannot
				// be read.
				logger.error("CheckInCache ERROR Failed for URL "
				    + request.requestLine.url, e);
			} catch (final NullPointerException npe) {
				logger.error("CheckInCache ERROR failed", e);
			}
			openCacheResponse = null;
		}
		return openCacheResponse;
	}

	/**
	 * Reuses a pooled handler when one is queued, otherwise builds one with the current
	 * collaborators. A pooled handler keeps the cacheEngine it was built with, and one built
	 * before initCacheEngine gets a null connection context.
	 */
	private PassThroughHandler obtainRequestHandler(String logString) {

		PassThroughHandler obHandler = null;
		synchronized (recycledRequestHandlers) {
			obHandler = recycledRequestHandlers.poll();
		}
		if (obHandler == null) {
			obHandler = new PassThroughHandler(requestContext,
			    handlerFactory,
			    cacheEngine == null ? null : cacheEngine.getConnectionContext(),
			    handlerSupport,
			    this,
			    this,
			    engineListener,
			    forwardingRules,
			    cacheConfig,
			    sharedResources,
			    cacheEngine,
			    handlerResources,
			    poolConfig);
			handlersCreated.incrementAndGet();
			if (logger.isDebugEnabled())
				logger.debug(logString + " Created: " + obHandler);
		} else {
			if (logger.isDebugEnabled())
				logger.debug(logString + " Reusing: " + obHandler);
		}
		// deployed handlers are only tracked for debug logging
		if (logger.isDebugEnabled())
			deployedRequestHandlers.add(obHandler);
		return obHandler;
	}

	/**
	 * Sets the cache request handle with a plain fetch handler and no cached-response side.
	 */
	private PassThroughHandler buildResponseHandler(
	    CacheResult openCacheResponse, HttpRequest request, String logString) {
		final PassThroughHandler obHandler = obtainRequestHandler(logString);

		obHandler.setCacheHandles(openCacheResponse.requestHandle,
		    createFetchHandler(request, obHandler), null);
		return obHandler;
	}

	/**
	 * Passes a null cache handle, so nothing here ties the connection to a cache entry; the
	 * request may be null.
	 */
	private PassThroughHandler passThroughHandler(HttpRequest request,
	    String logString) {
		final PassThroughHandler obHandler = obtainRequestHandler(logString);
		obHandler.setCacheHandles(null, createFetchHandler(request, obHandler), null);
		return obHandler;
	}

	/**
	 * The body handler gets the same request handle that the connection receives, so the fetched
	 * body is written under that entry.
	 */
	private ProxyConnection writeToCacheHandler(HttpRequest request,
	    CacheResult openCacheResponse) {
		final PassThroughHandler obHandler = obtainRequestHandler("Write to cache");
		obHandler.setCacheHandles(openCacheResponse.requestHandle,
		    createCachedWriteHandler(request, obHandler,
		        openCacheResponse.requestHandle), null);
		return obHandler;
	}

	/**
	 * No fetch handler is set; the CachedResponse, wired to this handler's done and unwrap
	 * callbacks, produces the reply.
	 */
	private ProxyConnection serveFromCacheHandler(HttpRequest request,
	    CacheResult openCacheResponse) {
		final PassThroughHandler obHandler = obtainRequestHandler("Serve from cache");
		obHandler.setCacheHandles(
		    openCacheResponse.requestHandle,
		    null,
		    new CachedResponse(cacheEngine, request, openCacheResponse, obHandler
		        .newRequestDoneCallback(), obHandler.newUnwrapCallback()));
		return obHandler;
	}

	/**
	 * Does nothing once cacheEngine is set. On any failure the error is logged and cacheEngine
	 * stays null, so a later call tries again, and getFilters runs again too.
	 */
	public final void initCacheEngine() {
		if (cacheEngine == null) {
			try {
				cacheEngine = handlerFactory.openResource(
				    AppDirectory.BIN_DIR.toString(), "PROXY");
			} catch (final FileNotFoundException e) {
				logger
				    .error(
				        "getCacheEngine (FileNotFoundException) error initializing cacheEngine ",
				        e);
			} catch (final Throwable t) {
				logger.error("getCacheEngine error getting cacheEngine", t);
			}
			if (engineListener != null) {
				engineListener.getFilters();
			}
		}
	}

	/**
	 * Builds an absolute URL, opens a cache connection to its host and port, and asks the engine
	 * to open a cache entry under a new handle. Any exception reaches safeCheckInCache.
	 */
	private CacheResult checkInCache2(HttpRequest request) throws Throwable {
		CacheResult openCacheResponse = null;

		if (logger.isDebugEnabled())
			logger.debug("checkInCache() BEGIN: ");
		final String strURL = request.requestLine.url;
		if (logger.isDebugEnabled())
			logger.debug("checkInCache() URI: " + strURL);
		URL targetUrl = null;
		try {
			if (strURL.startsWith("/"))
				throw new MalformedURLException("Not fully qualified URL");
			targetUrl = new URL(strURL);
		} catch (final MalformedURLException mue) {
			final String host = request.getHeaders().getFirst(
			    HttpHeaders.HeaderName.HOST);
			if (host != null)
				targetUrl = new URL("http://" + host + strURL);
		}
		if (logger.isDebugEnabled())
			logger.debug("targetUrl=" + targetUrl);
		final int port = targetUrl.getPort();
		final int portNumber = port < 0 ? 80 : port;

		long connectionHandle = -1;
		final ProxyContext clientEngine = cacheEngine;
		connectionHandle = clientEngine.connectCache(targetUrl.getHost(),
		    portNumber);
		if (logger.isDebugEnabled())
			logger.debug("checkInCache() connectionHandle = " + connectionHandle
			    + " URI: " + targetUrl);

		// Each lookup takes the next value from the connection context's shared sequence as its
		// cache handle.
		final long cacheHandle = clientEngine.getConnectionContext().sequence
		    .getAndIncrement();
		if (logger.isDebugEnabled())
			logger.debug("checkInCache() cacheHandle = " + cacheHandle + " URI: "
			    + targetUrl);
		// The request head from getHead(false) and the body are passed along, so the engine sees
		// the headers as they stand before createConnection strips the validators.
		final OpenCacheRequest cacheOpenRequest = new OpenCacheRequest(cacheHandle,
		    connectionHandle, targetUrl.toString(), request.getHead(false),
		    request.getBody());
		openCacheResponse = clientEngine.openCache(cacheOpenRequest);

		if (logger.isDebugEnabled())
			logger.debug("END: checkInCache");

		return openCacheResponse;
	}

	/**
	 * Acts only for timestamp 0. A blacklisted host is left as is; otherwise a successful cache
	 * result removes the host from the whitelist and a failed one adds it. The whitelist is
	 * published through setBlockedHosts in every timestamp-0 case.
	 */
	@Override
	public final void store(long timestamp, String hostname,
	    boolean cachedSuccessfully) {
		if (timestamp == 0L) {
			logger.warn("Client closed after connect response: " + hostname);
			if (blacklist.contains(hostname)) {
				logger.warn("Blacklisted: " + hostname);
			} else {
				if (cachedSuccessfully) {
					logger.warn("Removing from whitelist: " + hostname);
					whitelist.remove(hostname);
				} else {
					logger.warn("Whitelisting: " + hostname);
					whitelist.add(hostname);
				}
			}
			handlerFactory.setBlockedHosts(whitelist);
			logger.warn("White: " + whitelist);
			logger.warn("Black: " + blacklist);
		}
	}

	@Override
	public final boolean contains(String hostName) {
		if (hostName == null) {
			return false;
		}
		assert hostName != null;
		// Example: " Example.COM " is looked up as "example.com"; store adds hostnames without
		// this normalisation.
		final String searchString = hostName.trim().toLowerCase(Locale.US);
		return !blacklist.contains(searchString)
		    && whitelist.contains(searchString);
	}

	private static boolean useChromeDcpByDefault() {
		return MoboConfigInstance.get().getGlobal()
		    .getDcpForwardingEnabledDefaultUserSetting();
	}

	/**
	 * Rebuilds the forwarding config from the current settings, preferences and network info on
	 * every call.
	 */
	private boolean isCellularOnlyForwarding() {
		final Preferences preferences = this.preferences;
		final DataCompressionProxyForwardingConfig dcpForwardingConfig = handlerFactory
		    .getCompressionManager().getDcpConfig(
		        handlerFactory.getDefaultSettings(), preferences,
		        handlerFactory.getNetworkInfo());
		return dcpForwardingConfig.isEnableForwardingCellularOnly();
	}

	/**
	 * Forwarding is enabled when no deadline is set or the current time is past it. Example: with
	 * a deadline of 5000 and a current time of 6000, the result is true and the deadline is
	 * cleared.
	 */
	private boolean isDcpEnabledNow() {
		long backoffTime;
		boolean enabled;
		synchronized (backoffLock) {
			backoffTime = dcpBackoffUntil;
		}
		enabled = !(backoffTime != 0) || !(System.currentTimeMillis() <= backoffTime);
		if (enabled && backoffTime > 0) {
			synchronized (backoffLock) {
				// Re-read under the lock because onDcpError may set a new deadline after the first
				// read; a later deadline leaves it and the flag untouched.
				if (System.currentTimeMillis() > dcpBackoffUntil) {
					dcpBackoffUntil = 0;
					tryDcpEnable.set(true);
					if (logger.isDebugEnabled())
						logger.debug("tryDcpEnable=true");
				}
			}
		}
		return enabled;
	}

	@Override
	public final boolean isQuotaReached() {
		boolean reachedQuota = false;
		try {
			// True only while the quota is in effect and exactly zero remains; a read error
			// reports false.
			if (serverQuotaInEffect && handlerFactory.getTimer().getRemaining() == 0) {
				reachedQuota = true;
			}
		} catch (final SQLException e) {
			logger.warn("Error getting server quota", e);
		}
		logger.debug("reachedQuota={}", reachedQuota);
		return reachedQuota;
	}

	@Override
	public final void incrementServerBytes(long bytes) {
		logger.debug("incrementServerBytes: bytes={}", bytes);
		// Bytes count against the quota only while the last createConnection found quota
		// remaining.
		if (!serverQuotaInEffect) {
			return;
		}
		try {
			final long quotaRemaining = handlerFactory.getTimer().getRemaining();
			final long quotaAfter = Math.max(0, quotaRemaining - bytes);
			logger
			    .debug(
			        "handleServerQuotaBytes: quotaRemaining={}, quotaAfter={}, bytes={}",
			        quotaRemaining, quotaAfter, bytes);
			// Example: remaining 1000 and bytes 300 give quotaAfter 700, so the timer consumes
			// -300. With zero bytes, or nothing remaining, the timer is not touched.
			if (quotaRemaining > 0 && quotaAfter != quotaRemaining) {
				final long updateRemaining = handlerFactory.getTimer().consume(-bytes);
				// When the timer reports nothing left, the expiration date is cleared, the timer
				// is reset and the context reloads its config.
				if (updateRemaining == 0) {
					preferences.setLong(PreferenceKey.SERVER_QUOTA_EXPIRATION_DATE, 0L);
					handlerFactory.getTimer().reset();
					handlerFactory.reloadConfig();
				}
			}
		} catch (final SQLException e) {
			logger.warn("Error updating server quota", e);
		}
	}

	@Override
	public final boolean isRetryableResponse(HttpResponse response,
	    DataCompressionProxyForwardingConfig compressionConfig) {
		// A null response or status line is never retryable; otherwise the config decides by
		// status code.
		return (response != null && response.statusLine != null && compressionConfig
		    .isRetryableStatusCode(response.statusLine.statusCode));
	}

	@Override
	public final boolean isForwardingAllowed(int routeId) {
		// routeId only appears in the log; the answer depends on the context being secure or on a
		// just-expired backoff.
		final boolean allowed = handlerFactory.isSecure() || tryDcpEnable.get();
		logger.debug("isForwardingAllowed: id={}, allowed={}", routeId, allowed);
		return allowed;
	}

	/**
	 * Combines global, local and per-request rules into one yes or no, with later stages that can
	 * only turn a yes into a no. The HEAD exclusion, the primary rule match, the bypass list, the
	 * exclusion list and the blocked-address list are applied after the main condition.
	 */
	@Override
	public final boolean isDcpForwardingAllowed(int routeId, String requestPath,
	    String requestHost, String requestUrl, HttpRequest request,
	    String clientAddress, DataCompressionProxyForwardingConfig res,
	    int requestId, ConnectionType dcpConnType) {
		boolean eligibleForForwarding = true;
		final String forwardingUrl = requestPath;
		final ConnectionType connType = handlerFactory.getConnectionType();

		int socketPort;
		try {
			socketPort = handlerFactory.getPort();
		} catch (final NumberFormatException nfe) {
			// A port that cannot be parsed becomes 0, which skips the blocked-address check below.
			socketPort = 0;
		}

		// Computed before isForwardingAllowed is called, so an expired backoff sets tryDcpEnable
		// in time for this same request.
		final boolean locallyEnabled = isDcpEnabledNow();

		// Forwarding is refused if any required input or local switch is missing, if none of the
		// compression, WiFi-privacy-with-SSL, non-AUTO region or non-WiFi-on-WiFi-policy cases
		// holds, if cellular-only mode meets a WiFi connection, or for CONNECT. A null request
		// stops at the first group, so the method check never sees it.
		if (!(isForwardingAllowed(routeId) && res.isEnableForwarding()
		    && forwardingUrl != null && requestHost != null && request != null
		    && locallyEnabled && useChromeDcpByDefault()) || !(forwardingPolicy
		    .onResponse(requestId, requestUrl, request)
		    || preferences.getBoolean(PreferenceKey.WIFI_PRIVACY) && res.isUseSSL()
		    || Region.fromCode(preferences
		        .getString(PreferenceKey.DCP_SERVER_REGION)) != Region.AUTO
		    || forwardingPolicy.isWifi() && connType != ConnectionType.WIFI)
		    || isCellularOnlyForwarding() && connType == ConnectionType.WIFI
		    || request.requestLine.method.equals("CONNECT")) {
			eligibleForForwarding = false;
		} else if (res.requestHasBypassCookie(request)) {
			eligibleForForwarding = false;
		}

		boolean httpHeadReq = false;
		if (eligibleForForwarding && request != null && request.requestLine != null
		    && request.requestLine.method.equals("HEAD")) {
			if (request.getHeaders() != null) {
				final String requestHostHeader = TextUtils2.nullToEmpty(request
				    .getHeaders().getFirst(HttpHeaders.HeaderName.HOST));
				final String requestUserAgent = TextUtils2.nullToEmpty(request
				    .getHeaders().getFirst(HttpHeaders.HeaderName.USER_AGENT));
				// Example: a HEAD request with Host "intranet" (no dot) and a user agent matching
				// the Chrome pattern is excluded; Host "example.com" is not.
				if (!requestHostHeader.isEmpty() && !requestHostHeader.contains(".")
				    && !requestUserAgent.isEmpty()
				    && requestUserAgent.matches(MoboConfigInstance.get().getGlobal()
				        .getChromeUserAgentRegEx())) {
					httpHeadReq = true;
					if (logger.isDebugEnabled()) {
						logger.debug("Excluding Chrome HEAD request\n"
						    + request.getHead(false));
					}
				}
			}
		}

		// Even an eligible request needs the forwarding rules to match the DCP connection type
		// against the current one.
		if (eligibleForForwarding && !httpHeadReq
		    && forwardingRules.matchesPrimary(dcpConnType, connType)) {
			eligibleForForwarding = true;
		} else {
			eligibleForForwarding = false;
		}

		if (eligibleForForwarding) {
			String reqAddr = forwardingUrl;
			final int lastSlash = reqAddr.lastIndexOf('/');
			if (lastSlash != -1) {
				reqAddr = reqAddr.substring(lastSlash + 1);
			}

			final int posColon = reqAddr.lastIndexOf(':');
			if (posColon != -1) {
				reqAddr = reqAddr.substring(0, posColon);
			}

			boolean blockedAddress = false;
			// Compares the address against every regional entry in the global blocked-address map
			// and stops at the first match.
			if (socketPort > 0
			    && MoboConfigInstance.get().getGlobal().getBlockedAddresses() != null) {
				for (final String blockedAddressForRegion : MoboConfigInstance.get()
				    .getGlobal().getBlockedAddresses().values()) {
					if (blockedAddressForRegion.equals(reqAddr)) {
						blockedAddress = true;
						logger.warn("Blocked address: " + reqAddr);
						break;
					}
				}
			}

			final boolean isBypass = res.isProxyBypassAddress(reqAddr);
			final boolean isExcluded = res.isExcludedRequest(requestHost, request,
			    clientAddress);

			if (eligibleForForwarding && !isBypass && !isExcluded && !blockedAddress) {
				eligibleForForwarding = true;
			} else {
				eligibleForForwarding = false;
			}

			// The debug line calls onResponse, useChromeDcpByDefault and isCellularOnlyForwarding
			// again, so those checks run a second time when debug logging is on.
			if (logger.isDebugEnabled()) {
				logger.debug("isDCPForwardingAllowed:\n\t" + "id="
				    + routeId
				    + "\n\t"
				    + "isDCPEnabled="
				    + locallyEnabled
				    + "\n\t"
				    + "useChromeDataCompressionProxyForwardingAllowed="
				    + useChromeDcpByDefault()
				    + "\n\t"
				    + "isCompressionEnabled="
				    + forwardingPolicy.onResponse(requestId, requestUrl, request)
				    + "\n\t"
				    + "isWifiPrivacyEnabled="
				    + preferences.getBoolean(PreferenceKey.WIFI_PRIVACY)
				    + "\n\t"
				    + "useChromeDataCompressionProxyForwardingCellularOnly="
				    + isCellularOnlyForwarding() + "\n\t" + "connectionType="
				    + connType + "\n\t" + "isBypass=" + isBypass + "\n\t" + "isExcluded="
				    + isExcluded + "\n\t" + "isDCPForwardingAllowed="
				    + eligibleForForwarding);
			}
		} else if (logger.isDebugEnabled()) {
			logger.debug("isDCPForwardingAllowed:\n\t" + "id="
			    + routeId
			    + "\n\t"
			    + "isDCPEnabled="
			    + locallyEnabled
			    + "\n\t"
			    + "useChromeDataCompressionProxyForwardingAllowed="
			    + useChromeDcpByDefault()
			    + "\n\t"
			    + "isCompressionEnabled="
			    + forwardingPolicy.onResponse(requestId, requestUrl, request)
			    + "\n\t"
			    + "isWifiPrivacyEnabled="
			    + preferences.getBoolean(PreferenceKey.WIFI_PRIVACY)
			    + "\n\t"
			    + "useChromeDataCompressionProxyForwardingCellularOnly="
			    + isCellularOnlyForwarding() + "\n\t" + "connectionType="
			    + connType + "\n\t" + "isDCPForwardingAllowed="
			    + eligibleForForwarding);
		}

		// Logs each decision as a warning only when the WiFi policy applies and developer mode is
		// on.
		if (forwardingLogEnabled && forwardingPolicy.isWifi()
		    && preferences.isDeveloperMode()) {
			logger.warn("{}Forwarding URL: {}{} from {}", eligibleForForwarding ? ""
			    : "NOT ", requestUrl, requestHost, clientAddress);
		}

		return eligibleForForwarding;
	}

	@Override
	public final void onDcpError(CodedException ce) {
		// A SpecificCodedException changes nothing: no count, no backoff, and tryDcpEnable stays
		// as it is.
		if (!(ce instanceof SpecificCodedException)) {
			final Preferences preferences = this.preferences;
			final DataCompressionProxyForwardingConfig dcpForwardingConfig = handlerFactory
			    .getCompressionManager().getDcpConfig(
			        handlerFactory.getDefaultSettings(), preferences,
			        handlerFactory.getNetworkInfo());
			final long errorCount = consecutiveDcpErrors.incrementAndGet();
			logger.debug("Disabling DCP, consecutiveDcpErrors={}", errorCount);
			// The streak must exceed the configured count. Example: with a setting of 3, the
			// fourth consecutive error starts the backoff and shuts the context down.
			if (errorCount > dcpForwardingConfig.getConsecutiveErrorsForBackoff()) {
				if (logger.isDebugEnabled()) {
					logger.debug("Disabling DCP, consecutiveDcpErrors="
					    + String.valueOf(errorCount));
				}
				synchronized (backoffLock) {
					// An active deadline is never extended by further errors; only isDcpEnabledNow
					// clears it once it has passed.
					if (dcpBackoffUntil == 0) {
						dcpBackoffUntil = System.currentTimeMillis()
						    + dcpForwardingConfig.getForwardingErrorBackoffMS();
					}
				}
				logger.info(
				    "DCP forwarding disabled: streak={} until={}",
				    errorCount,
				    dcpBackoffUntil);
				handlerFactory.shutdown();
			}

			// Cleared on every counted error, so an error right after a backoff expires withdraws
			// the trial permission from isForwardingAllowed.
			tryDcpEnable.set(false);
			if (logger.isDebugEnabled())
				logger.debug("tryDcpEnable=false");
		}
	}

	@Override
	public final InetSocketAddress resolveAddress(int socketPort)
	    throws UnknownHostException {
		return handlerFactory.resolveAddress(socketPort);
	}

	@Override
	public final void onDcpSuccess() {
		if (logger.isDebugEnabled()) {
			if (tryDcpEnable.get()) {
				logger.debug("tryDcpEnable=false");
			}
		}
		// A success ends the trial and the error streak but leaves any backoff deadline in place.
		tryDcpEnable.set(false);
		if (logger.isDebugEnabled()) {
			logger.debug("Success, clearing consecutiveDcpErrors, was="
			    + consecutiveDcpErrors.get());
		}
		consecutiveDcpErrors.set(0);
	}

	private ProxyObservableHandler addRequestObserver(
	    ProxyObservableHandler newHandler) {
		// The TransferObserver is attached only when the WiFi load-balancing license feature is
		// on. The same object is returned so callers can cast it back.
		if (LicenseFeatures.isWifiLoadBalancingEnabled(handlerFactory
		    .getDnsSettings())) {
			newHandler.addObserver(new TransferObserver(forwardingRules));
		}
		return newHandler;
	}

	private ProxyObservableHandler createFetchHandler(HttpRequest request,
	    PassThroughHandler obHandler) {
		return addRequestObserver(new ProxyObservableHandler(request, obHandler));
	}

	private ProxyObservableHandler createCachedWriteHandler(HttpRequest request,
	    PassThroughHandler obHandler, long cacheHandle) {
		return addRequestObserver(new CacheWritingBodyHandler(request, obHandler,
		    cacheEngine, cacheHandle));
	}

	/**
	 * True when either validator of the cached entry is present; a missing validators pair counts
	 * as none.
	 */
	private static boolean hasCacheValidators(final CacheResult openCacheResponse) {
		boolean hasDataCopy = false;
		if (openCacheResponse.validators != null) {
			if (openCacheResponse.validators.first != null) {
				hasDataCopy = true;
			}
			if (openCacheResponse.validators.second != null) {
				hasDataCopy = true;
			}
		}
		return hasDataCopy;
	}

}
