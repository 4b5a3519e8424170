/*
 * Carries one proxied request from the client connection to the server it names, then carries the
 * server's reply back. handleSelect resolves the target from the request, may redirect it through
 * a compression proxy or a cellular-forwarding CONNECT tunnel, and then reuses an open socket
 * channel or opens a new one. handleReady is then driven by selector events: it finishes the
 * connect, copies the queued request head and body from bufferDownstream to the server, and reads
 * the reply into bufferUpstream, through an SSL session when secure mode applies. closeChannel
 * recomputes the key's interest ops after each step. Byte counters build up until updateStats2
 * reports and zeroes them, and getSelectionKey tears down per-request state so initialize can
 * prepare the instance for another request.
 */
package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.TrafficListener;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.NonSecureDCPRetryPromptConfig;
import com.velledex.common.config.ProxyConfig;
import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.logging.TunnelType;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TextUtils2;
import com.velledex.q.error.CodedException;
import com.velledex.q.error.SpecificCodedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache.ProxyContext;
import com.velledex.cache2.ConnectionContext;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.http.HttpUtils;
import com.velledex.http.ParserState;
import com.velledex.http.ResponseListener;
import com.velledex.net.SocketCallbackSsl;
import com.velledex.nio.RateEstimator;
import com.velledex.nio.SocketManager;
import com.velledex.proxyserver.socket.SocketWrapper;
import com.velledex.cache4.AgentSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

public final class PassThroughHandler extends ProxyConnection implements ResponseListener {
    /**
     * Written into bufferUpstream, the client-facing buffer, when a connect fails and
     * configuration asks for a 502. It is a bare status line with an empty header block and no
     * body.
     */
    protected static final byte[] badGatewayResponse = "HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes();
    public static final AtomicInteger instanceCount = new AtomicInteger(0);

    /**
     * Counters for the current reporting period. The FromCache pair is copied from responseSource
     * by updateStats2. The Encrypted pair grows while secure mode is on. The NonEncrypted pair
     * grows only while the proxy link is configured for SSL but secure mode is off. updateStats2
     * zeroes all of them after each report.
     */
    protected long bytesInFromCache, bytesOutFromCache;
    protected long bytesInEncrypted, bytesOutEncrypted;
    protected long bytesInNonEncrypted, bytesOutNonEncrypted;
    protected boolean getRequest;
    /**
     * Taken from the forwarding config in setDcpState only while the compression proxy is in use;
     * getTimeoutId uses it as a connect timeout when the proxy is compressing.
     */
    protected Integer accessibilityTestTimeoutMS;
    protected boolean requestDone;
    /**
     * True if this serverChannel is on CONNECT
     */
    private boolean isTunnel;
    private DataCompressionProxyForwardingConfig dcpConfig;
    private ConnectionType activeConnectionType;
    /**
     * Time of the previous recordBytesIn call, handed to the request counter as the start of the
     * next sample interval; it stays 0 until the first read.
     */
    private long lastBytesInTime;
    /**
     * The three cache handles below are installed together by setCacheHandles and released by it
     * or by getSelectionKey, through onStatus for the two objects and closeCache for the handle.
     */
    protected ConnectionParser responseParser;
    protected ConnectionMetrics responseSource;
    protected Long cacheHandle;
    /**
     * Per-report flags passed to recordRequest and cleared right after each report, so each one
     * describes only the period being reported.
     */
    protected int overrideLevel;
    protected boolean connectedOnce, retriedFlag;
    protected int handlerId;
    /**
     * previousDownstream holds the client's real downstream buffer while a temporary buffer
     * carries a CONNECT to the forwarding proxy; handleConnectResponse puts it back.
     */
    protected ProxyBuffer2 bufferUpstream, bufferDownstream, previousDownstream;
    /**
     * Selection key of the current server channel. It is replaced in initialize, connectTo and
     * handleSelect; each replacement only logs a "Leaking key" warning when the old key's channel
     * is still open, differs from the new one and has no attachment.
     */
    protected SelectionKey ourKey;
    protected String host;
    protected InetSocketAddress serverAddress;
    /**
     * Request head and body not yet copied into bufferDownstream; fillBuffer copies them in order,
     * with writeOffset as the shared position into whichever array is being copied.
     */
    protected byte[] headerBytes, bodyBytes;
    protected int writeOffset;
    /**
     * True once the server connection is usable (set by onConnected). closeChannel recomputes read
     * and write interest only while it is true, and every change of it clears trafficSeen.
     */
    protected boolean writeInterest;
    protected boolean usedFallbackResponse;
    protected boolean cachingEnabled;
    public ConnectionType preferredConnectionType;
    protected long bytesIn, bytesOut;
    protected boolean isCellularForwarding = false;
    protected boolean cellularForwardingEnabled = false;
    protected boolean pendingUnwrap = false;
    protected long connectionStartTime = 0;
    protected long connectedAt = 0;
    protected boolean statsRecorded = false;
    protected long dormantAttempts = 0;
    protected boolean isOpeningDormant = false;
    protected boolean pipelined2 = false;
    /**
     * Three states: null means no forwarding decision has been made for this request, TRUE means
     * traffic goes through the compression proxy, and FALSE means forwarding was turned off (for
     * example after a proxy error). applyForwarding considers the proxy only while it is null.
     */
    protected Boolean dcpConnecting = null;
    protected boolean compressing = false;
    protected boolean errorChecked = false;
    /**
     * Original server address, kept while traffic is redirected to a proxy; a retry after a proxy
     * failure connects here instead.
     */
    protected InetSocketAddress fallbackAddress = null;
    protected SocketAddress connectedAddress = null;
    protected int optimizationLevel = 0;
    protected ConnectionType connectionType2 = null;
    protected String connectionKey = null;
    protected HttpResponse currentResponse = null;
    protected boolean readSomething = false;
    protected boolean sslRequest = false;
    protected SocketCallbackSsl sslSession = null;
    /**
     * Accumulated through setLastActivity and subtracted from the measured request duration in
     * updateStats2.
     */
    protected long pausedMillis = 0;
    protected long networkAccessPointId;
    protected long minVideoSize = 0;
    protected boolean bufferDownstreamReady = false;
    protected boolean boostedConnection = false;
    protected DomainStatisticTable.BondingMode bondMode = DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED;
    protected boolean trafficSeen = false;
    protected boolean pendingClose = false;
    protected boolean doubleTap = false;
    private int sslErrorCount = 0;
    /**
     * Lazily computed by isSecuringBytes from dcpConfig and reset to null in initialize, so it is
     * decided once per request.
     */
    protected Boolean securingBytes = null;

    protected final SocketManager channelFactory;
    protected final ConnectionContext requestMapper;
    protected final UsageRecorder statsRecorder;
    protected CacheSink nonSecureRetryChecker;
    protected final ProxyServerControl connectionLimiter;
    protected AgentSettings ssidPrefs;
    protected final ProxyConnectionManager connectionManager;
    protected final TrafficListener statsSink;
    protected final NetworkProbe errorReporter;
    protected final TunnelType connectionMode;
    protected final ProxyContext cacheEngine;
    private MitmDetector sslContext;
    protected final CacheManager bandwidthOverlay;

    /**
     * Each handler gets its own statsSink from the factory, and the tunnel type is read once from
     * errorReporter; everything per-request is set later in initialize.
     */
    public PassThroughHandler(SocketManager channelFactory,
                              ProxyServerContext context,
                              ConnectionContext requestMapper,
                              UsageRecorder statsRecorder,
                              CacheSink nonSecureDCPRetryCheckList,
                              ProxyServerControl connectionLimiter,
                              AgentSettings ssidPrefs,
                              ProxyConnectionManager connectionManager,
                              TrafficListenerFactory factory,
                              NetworkProbe errorReporter,
                              ProxyContext cacheEngine,
                              MitmDetector sslContext, CacheManager bandwidthOverlay) {
        this.channelFactory = channelFactory;
        this.context = context;
        this.requestMapper = requestMapper;
        this.statsRecorder = statsRecorder;
        this.nonSecureRetryChecker = nonSecureDCPRetryCheckList;
        this.connectionLimiter = connectionLimiter;
        this.ssidPrefs = ssidPrefs;
        this.connectionManager = connectionManager;
        this.statsSink = factory.createListener();
        this.errorReporter = errorReporter;
        this.connectionMode = errorReporter.getTunnelType();
        this.cacheEngine = cacheEngine;
        this.sslContext = sslContext;
        this.bandwidthOverlay = bandwidthOverlay;
    }

    /**
     * Prepares the instance for a new request by resetting per-request fields. host, sslSession,
     * cacheHandle, responseParser and responseSource are not reset here; getSelectionKey or
     * setCacheHandles clears them. The leftover check on bufferUpstream runs before the buffer is
     * stored so stale server bytes never reach the new request's client.
     */
    @Override
    public final void initialize(int handlerId,
                                 ClientConnection handler,
                                 ProxyBuffer2 bufferUpstream,
                                 ProxyBuffer2 bufferDownstream,
                                 HttpRequest httpRequest,
                                 InetSocketAddress address,
                                 SelectionKey key2,
                                 boolean isTunnel,
                                 boolean pipelined,
                                 boolean keepAlive,
                                 DomainStatisticTable.BondingMode bondMode,
                                 boolean doubleTap) {
        this.handler = handler;
        this.handlerId = handlerId;

        this.logger = LoggerFactory2.INSTANCE.getLogger(getClass().getSimpleName() + handlerId);
        this.attachHandler(handler);
        // Ensure the upstream buffer does not contain any data
        if (bufferUpstream.getReadableLength() > 0) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Leftover data in bufferUpstream (" + "bufferUpstream.getRemainingData=" + bufferUpstream.getReadableLength() + "), resetting");
            }
            bufferUpstream.reset();
        }
        this.bufferUpstream = bufferUpstream;
        this.bufferDownstream = bufferDownstream;
        this.request = httpRequest;
        this.serverAddress = address;

        this.bytesIn = 0;
        this.bytesOut = 0;
        this.bytesInFromCache = 0;
        this.bytesOutFromCache = 0;
        this.statsRecorded = false;

        this.bytesInEncrypted = 0;
        this.bytesOutEncrypted = 0;
        this.bytesInNonEncrypted = 0;
        this.bytesOutNonEncrypted = 0;

        this.getRequest = false;

        this.securingBytes = null;

        this.setWriteInterest(false);
        this.connectionStartTime = 0;
        this.connectedAt = 0;
        // Goes through setTunnel rather than a plain assignment so statsSink learns whether this
        // request is a tunnel.
        this.setTunnel(isTunnel);
        this.cachingEnabled = false;
        this.sslRequest = false;
        setRequestTime(0);
        // Setting the proxy state back to null lets applyForwarding make a fresh forwarding
        // decision for this request, and also clears compressing and the accessibility timeout.
        this.setDcpState(null, null);
        this.errorChecked = false;
        this.dcpConfig = null;
        this.fallbackAddress = null;
        this.currentResponse = null;
        // The previous key is only reported here, not closed; the check needs an open channel that
        // differs from the new key's channel and has no attachment.
        if (this.ourKey != null && this.ourKey.channel() != null && this.ourKey.channel().isOpen() && this.ourKey.channel() != key2.channel()
                && this.ourKey.attachment() == null) {
            this.logger.warn("Leaking key2: was {} now {}", this.ourKey.channel(), key2.channel());
        }
        this.ourKey = key2;
        this.logger.debug("init: ourKey={}", ourKey);
        this.requestDone = false;
        this.closed = false;
        this.pendingUnwrap = false;

        this.pausedMillis = 0;
        // Threshold that bytesIn must exceed before a throttled connection counts as processed in
        // updateStats2.
        this.minVideoSize = MoboConfigInstance.get().getGlobal().getMinVideoSizeThreshold();
        this.pipelined = pipelined;
        this.statsSink.onConfigChanged(context.getBlockingConfig());
        this.isCellularForwarding = false;
        // shouldForwardCellular needs this flag and also a context connection type of CELLULAR or
        // ROAMING, so the flag alone never enables forwarding.
        this.cellularForwardingEnabled = context.getNetworkInfo().isWifi();
        this.bufferDownstreamReady = false;
        this.connectionType = null;
        this.trafficSeen = false;
        this.keepAlive = keepAlive;
        this.doubleTap = doubleTap;
        if (this.doubleTap) {
            logger.debug("DT: id={} initializing doubletap handler", handlerId);
        }
        this.bondMode = bondMode;
        this.overrideLevel = 0;
        this.connectedOnce = false;
        this.retriedFlag = false;

        // The request clock starts when initialization ends; updateStats2 measures the request
        // duration from this value.
        setRequestTime(System.currentTimeMillis());
        this.logger.debug("PassThroughHandler.init: startSampling key={}", this.ourKey);
    }

    /**
     * Installs the cache handles for a new request. Any handle still present from earlier use is
     * released first, the cache with a byte count of 0 and the two objects through onStatus, so
     * replacing them never leaves the old ones open.
     */
    public final void setCacheHandles(Long cacheHandle,
                                      ConnectionParser responseParser,
                                      ConnectionMetrics responseSource) {
        if (this.cacheHandle != null) {
            this.logger.debug("cacheHandle not cleared");
            this.cacheEngine.closeCache(this.cacheHandle, 0L, false);
            this.cacheHandle = null;
        }
        if (this.responseParser != null) {
            this.logger.debug("Response parser not cleared");
            this.responseParser.onStatus(handlerId);
            this.responseParser = null;
        }
        if (this.responseSource != null) {
            this.logger.debug("Response source not cleared");
            this.responseSource.onStatus(handlerId);
            this.responseSource = null;
        }
        this.cacheHandle = cacheHandle;
        this.responseParser = responseParser;
        this.responseSource = responseSource;
    }

    /**
     * The returned callback marks the handler closed, completes the current request when the
     * client connection has pipelined requests waiting, and flushes the byte counters into the
     * stats.
     */
    public final Callback<Void> newRequestDoneCallback() {
        return new Callback<Void>() {
            @Override
            public final void callback(Void param) {
                PassThroughHandler.this.closed = true;
                if (PassThroughHandler.this.handler.hasPipelinedRequests()) {
                    PassThroughHandler.this.completeRequest();
                }
                PassThroughHandler.this.updateStats2();
            }
        };
    }

    /**
     * Clearing pendingUnwrap lets closeChannel go back to normal read and write interest instead
     * of keeping the key silent for SSL unwrapping.
     */
    public final Callback<Long> newUnwrapCallback() {
        return new Callback<Long>() {
            @Override
            public final void callback(Long param) {
                PassThroughHandler.this.pendingUnwrap = false;
            }
        };
    }

    private void setTunnel(boolean isTunnel) {
        this.isTunnel = isTunnel;
        this.statsSink.onEnabledChanged(isTunnel);
    }

    /**
     * Picks the host from the MOBO_IS_SSL header (which also switches sslRequest on), else from
     * the Host header, else from the request URL. It returns null when the request line or URL is
     * missing, or when the address cannot be built.
     */
    private InetSocketAddress resolveAddress(HttpRequest httpRequest) {
        int port = 80;
        String isSslHost = null;

        HttpHeaders headers = httpRequest.getHeaders();

        if (headers != null) {
            isSslHost = headers.getFirst(HttpHeaders.HeaderName.MOBO_IS_SSL);
            if (isSslHost != null) {
                this.sslRequest = true;
            }
        }

        if (httpRequest.requestLine == null) {
            this.logger.error("Requestline null");
            return null;
        }
        if (httpRequest.requestLine.url == null) {
            this.logger.error("getUrl null");
            return null;
        }
        if (sslRequest && isSslHost != null) {
            host = isSslHost;
        } else if (headers != null) {
            host = headers.getFirst(HttpHeaders.HeaderName.HOST);
        }

        if (host == null) {
            host = httpRequest.requestLine.url;
        }

        if (host == null) {
            this.logger.error("Can't get host");
            return null;
        } else {
            // With "example.org:8443" the host becomes "example.org" and the port 8443, with
            // "[::1]:8443" "::1" and 8443. A port that is not a number leaves the default of 80,
            // but the host has already been cut to the part before the colon.
            String[] hoststring = host.startsWith("[") ? host.substring(1).split("]:?") : host.split(":");
            String[] urlstring = httpRequest.requestLine.url.split(":");
            if (hoststring.length > 1) {
                try {
                    host = hoststring[0];
                    port = Integer.parseInt(hoststring[1]);
                } catch (NumberFormatException e) {
                }
            } else if (urlstring.length > 2) {
                try {
                    URL url = new URL(httpRequest.requestLine.url);
                    if (url.getPort() != -1) {
                        port = url.getPort();
                    } else {
                        port = url.getDefaultPort();
                    }
                } catch (MalformedURLException e) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Can't parse port: " + httpRequest.getHead(false), e);
                    }
                }
            } else if (urlstring.length > 1) {
                if (!urlstring[0].equalsIgnoreCase("http")) {
                    try {
                        port = Integer.parseInt(urlstring[1]);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            InetSocketAddress result = null;
            try {
                // This will throw an exception if the host is malformed
                result = new InetSocketAddress(this.host, port);

                logger.debug("HTTP Request: host={} isSWF={} request={}", this.host, this.sslRequest, logger.isTraceEnabled() ? httpRequest : httpRequest.requestLine);
                // Reached only when the address was built; the request addresses are registered
                // with the context under the client connection's id. A port outside 0 to 65535
                // makes the InetSocketAddress constructor throw IllegalArgumentException, which is
                // caught below and yields null.
                this.context.registerRequestAddresses(handler.getId(), handler.getLocalAddress(), result, httpRequest);
            } catch (Exception e) {
                logger.warn(host + ":" + port, e);
            }
            return result;
        }
    }

    /**
     * Returns true at once for a channel that is already connected. On a failed connect with a
     * distinct fallbackAddress, it reports a proxy error, turns proxy use off and connects
     * straight to the fallback, whose failure propagates. serverAddress itself is left unchanged
     * here.
     */
    private boolean connectWithRetries(SocketAddress address, SocketChannel serverChannel) throws Exception {
        boolean r = false;
        if (serverChannel.isConnected()) {
            return true;
        }

        try {
            r = connectChannel(address, serverChannel);
        } catch (Exception e) {
            if (fallbackAddress != null && !fallbackAddress.equals(address)) {
                logger.warn("Error connecting to " + address + " fallback to " + fallbackAddress);
                connectionLimiter.onDcpError(new CodedException(e.toString(), -1));
                this.setDcpState(false, null);
                r = connectChannel(fallbackAddress, serverChannel);
            } else {
                throw e;
            }
        }
        return r;
    }

    /**
     * Tries the nonblocking connect up to the configured retry count, pausing 10 ms after each
     * failure and reporting each failure to statsSink. A retry count of zero or less makes no
     * attempt and returns false, which connectTo treats as a pending connect. An interrupt during
     * the pause is swallowed.
     */
    private boolean connectChannel(SocketAddress address, SocketChannel serverChannel) throws Exception {
        int retries = MoboConfigInstance.get().getGlobal().getMaxConnectionRetries();
        Exception lastError = null;
        boolean r = false;
        for (int i = 0; i < retries; ++i) {
            try {
                r = serverChannel.connect(address);
                break;
            } catch (Exception e) {
                lastError = e;
                this.statsSink.onConnectionError(address, lastError);
                this.logger.info("Error connecting " + address.toString() + " error=" + lastError.toString());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
            }
        }
        if (lastError != null) {
            throw lastError;
        }
        return r;
    }

    public final boolean isIpv6() {
        return this.serverAddress.getAddress() instanceof Inet6Address;
    }

    /**
     * Chooses where to connect and may rewrite the request. dcpConfig is refetched on every call.
     * The compression proxy is considered only for a non-tunnel request with no forwarding
     * decision yet, whose address the context does not allow directly. Otherwise cellular
     * forwarding may turn a proxy-mode CONNECT into a tunnel and route the tunnel through the
     * proxy. Requests that are not forwarded pass through cleanNonDcpRequest.
     */
    private InetSocketAddress applyForwarding(InetSocketAddress address) {
        this.dcpConfig = this.context.getCompressionManager().getDcpConfig(this.requestMapper.getConnectionInfo(this.connectionType2), this.context.getDnsSettings(), this.context.getNetworkInfo());
        InetSocketAddress forwardAddress = address;
        // Send the request through dcp, redirect to appropriate host
        boolean forwardToDcp = false;
        if (dcpConnecting == null && !isTunnel && this.request != null && (address instanceof InetSocketAddress) && !this.context.isAllowedAddress(address)) {
            this.handler.getMaxBytesPerSecond();
            forwardToDcp = this.connectionLimiter.isDcpForwardingAllowed(this.handlerId, address.toString(), this.request.requestLine.url, this.getRequestId(), this.request, this.getHost(), dcpConfig, this.handler.getPort2(), this.preferredConnectionType);
        }
        // On the proxy path the original address is kept as fallbackAddress. The connect address
        // comes from the proxy port, and the request is rewritten for the proxy. If the proxy host
        // cannot be resolved, the original address is used and the configuration is reloaded.
        if (forwardToDcp) {
            this.setDcpState(true, dcpConfig);
            this.fallbackAddress = address;
            try {
                dcpConfig.getProxyHostname();
                forwardAddress = this.connectionLimiter.resolveAddress(dcpConfig.getProxyPort());
                if (logger.isDebugEnabled()) {
                    this.logger.debug("Changing address from " + address.toString() + " to " + forwardAddress.toString());
                }
                this.request = dcpConfig.updateDcpRequest(this.request);
                if (logger.isDebugEnabled()) {
                    this.logger.debug("Request headers:\n" + this.request.getHead(false));
                }
            } catch (UnknownHostException e) {
                forwardAddress = address;
                this.logger.warn("Unable to get to proxy " + dcpConfig.getProxyHostname(), e);
                this.context.reloadConfig();
            }
        } else {
            // The cellular path also requires no earlier forwarding decision and the limiter's
            // approval for this handler id. In plain proxy mode a CONNECT is sent on as a tunnel,
            // with the request rewritten for the proxy.
            boolean forward = this.shouldForwardCellular() && this.dcpConnecting == null && this.connectionLimiter.isForwardingAllowed(this.handlerId);
            if (forward && !isTunnel && connectionMode == TunnelType.PROXY && isConnectRequest()) {
                // Convert connect to tunnel request
                isTunnel = true;
                this.request = dcpConfig.updateDcpRequest(this.request);
                logger.debug("Updated request: httpRequest={}", this.request);
            } else {
                this.request = dcpConfig.cleanNonDcpRequest(this.request);
            }
            // A tunnel over a secure context is redirected to the proxy in the same way as above,
            // with the same fallback to the original address when the proxy name does not resolve.
            if (isTunnel && this.context.isSecure() && forward) {
                this.setDcpState(true, dcpConfig);
                this.logger.debug("isTunnel && isCellularForwardingEnabled, changing address from {} to {}", address, dcpConfig.getProxyHostname());
                this.fallbackAddress = address;
                try {
                    dcpConfig.getProxyHostname();
                    forwardAddress = this.connectionLimiter.resolveAddress(dcpConfig.getProxyPort());
                } catch (UnknownHostException e) {
                    this.logger.warn("Unable to get to proxy {}: {}", dcpConfig.getProxyHostname(), e.getMessage());
                    this.context.reloadConfig();
                    forwardAddress = address;
                }
            }
        }
        if (this.context.getDnsSettings().isDeveloperMode()) {
            this.logger.debug("{}Forwarding {}: {} from {} to {}:{}", this.useDataCompressionProxy() ? "" : "NOT ", this.isTunnel ? "HTTPS" : "HTTP", address, this.getHost(), dcpConfig.getProxyHostname(), dcpConfig.getProxyPort());
        }
        return forwardAddress;
    }

    /**
     * Compares the method case-sensitively, unlike the other CONNECT checks in this class, which
     * ignore case.
     */
    public final boolean isConnectRequest() {
        return this.request != null && this.request.requestLine != null && this.request.requestLine.method != null && this.request.requestLine.method.equals("CONNECT");
    }

    private boolean shouldForwardCellular() {
        this.logger.debug("isCellularForwardingEnabled: isCellularForwardingEnabled={}, address={}, hostName={}, connectType={}", this.cellularForwardingEnabled, this.serverAddress, this.host, this.context.getConnectionType());
        return this.cellularForwardingEnabled && this.serverAddress != null && this.host != null && (this.context.getConnectionType() == ConnectionType.CELLULAR || this.context.getConnectionType() == ConnectionType.ROAMING);
    }

    /**
     * Null type or key fall back to the current connection kind and its subtype. Each call takes a
     * fresh index from connectionManager, and the index is reported with the stats.
     */
    private void setConnectionInfo(SocketAddress address, ConnectionType type, String key) {
        this.connectedAddress = address;
        this.connectionType2 = (type == null) ? getConnectionKind() : type;
        this.connectionKey = (key == null) ? getSubType(connectionType2) : key;
        this.optimizationLevel = this.getNumericSetting();
        this.index = this.connectionManager.nextIndex();
        this.activeConnectionType = context.getConnectionType();
        this.networkAccessPointId = context.getDnsSettings().getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID);
    }

    /**
     * Opens a new server channel and registers it with interest 0, using the client connection as
     * the attachment, so selector events reach this handler through it. If the connect completes
     * at once, the SSL handshake (when needed) and onConnected run here, and closeChannel sets the
     * interest ops. Otherwise only OP_CONNECT is set and handleReady finishes the connect. It
     * returns true when the connection is made or pending, and false on failure or a null address.
     */
    private boolean connectTo(Selector selector, SocketAddress address) {
        if (address == null) return false;
        setConnectionInfo(address, null, null);
        this.logger.info("Connecting to {}, isOpeningDormant {}", address, this.isOpeningDormant);
        // The dormant flag is taken at most once until onConnected records the opened connection
        // and clears isOpeningDormant.
        if (!this.isOpeningDormant && this.statsRecorder.takeDormantFlag(getConnectionKind())) {
            this.logger.info("Connection is dormant: " + (++dormantAttempts));
            this.isOpeningDormant = true;
        }
        SocketChannel serverChannel = null;

        try {
            serverChannel = this.channelFactory.createChannel();
            this.logger.debug("Created new channel: {}, active {}", serverChannel, this.channelFactory.getOpenSockets());
            this.statsSink.onEvent(this.handler.getPort2(), this.getHost(), this.getPath(), this.getRequestId());
            if (this.handler.getPort2() > 0) {
                this.channelFactory.tagSocket(serverChannel, this.handler.getPort2());
            }
            SelectionKey key = serverChannel.register(selector, 0, this.handler);
            if (this.ourKey != null && this.ourKey.channel() != null && this.ourKey.channel().isOpen() && this.ourKey.channel() != key.channel()
                    && this.ourKey.attachment() == null) {
                this.logger.warn("Leaking key3: was {} now {}", this.ourKey.channel(), key.channel());
            }
            this.ourKey = key;
            this.logger.debug("connectTo: ourKey={}", ourKey);
            this.connectionManager.onRequestStarted(this, serverAddress, context);
            setConnectionInfo(address, null, null);

            long connectionStillStart = System.currentTimeMillis();
            this.connectionStartTime = connectionStillStart;
            boolean b = this.connectWithRetries(address, serverChannel);
            if (b) {
                if (isSecureMode() && this.sslSession == null) {
                    initSslSession();
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("Finish connecting " + serverChannel.socket().getLocalSocketAddress() + " to " + address);
                }
                this.logger.debug("PassThroughHandler connect() call time is at: " + (System.currentTimeMillis() - connectionStillStart));
                // Connection succeeded, forward any pending data
                onConnected(true);
                closeChannel();
            } else {
                this.logger.debug("PassThroughHandler connect() call time is at: " + (System.currentTimeMillis() - connectionStillStart));
                setWriteInterest(false);
                this.ourKey.interestOps(SelectionKey.OP_CONNECT);
            }
            return true;
        } catch (IllegalStateException e) {
            throw e;
        } catch (Exception e) {
            this.statsSink.onConnectionError(address, e);

            if (this.connectionManager.onConnectException(this, e)) {
                this.logger.warn("Exception " + e + " handled, resuming");
                this.closeKeyChannelOnError(false);
            } else {
                this.logger.warn("Can't connect to " + address + " error=" + e.toString());
                this.channelFactory.close(serverChannel);
                this.sslSession = null;

                // A failed CONNECT gets the 502 only when the tunnel-specific setting allows it;
                // any other request follows the general 502 setting. Either way bufferUpstream is
                // cleared first so only the 502 reaches the client.
                if (this.request != null && "CONNECT".equalsIgnoreCase(this.request.requestLine.method)) {
                    if (MoboConfigInstance.get().getGlobal().isSend502ResponseForTunnel()) {
                        this.bufferUpstream.clearData();
                        this.bufferUpstream.write(badGatewayResponse);
                    }
                } else if (MoboConfigInstance.get().getGlobal().getSend502Response()) {
                    this.bufferUpstream.clearData();
                    this.bufferUpstream.write(badGatewayResponse);
                }
            }
            return false;
        }
    }

    /**
     * Returns the time of the last completed connect, in epoch milliseconds, or 0 when not
     * connected, not a duration.
     */
    @Override
    public final long getIdleTime() {
        return this.connectedAt;
    }

    /**
     * Runs after a connect finishes (signalConnected true) or when an open channel is reused
     * (false, which leaves connectedAt as it was). It queues what must go to the server first and
     * returns the temporary CONNECT buffer only in the cellular-forwarding case, otherwise null.
     * It is synchronized with prepareForRequestRetry. writeInterest is raised even when the
     * handler has already been recycled, before the early return.
     */
    private synchronized ProxyBuffer2 onConnected(boolean signalConnected) {
        if (signalConnected) {
            this.connectedAt = System.currentTimeMillis();
        }
        this.setWriteInterest(true);
        ProxyBuffer2 result = null;

        if (this.recycled) {
            this.logger.warn("onConnected: already recycled");
            return null;
        }

        this.handler.markDone();
        this.connectionManager.onConnected(this);
        // A connection counts as boosted when bonding is active and it runs on a different
        // connection type from the context's current one; updateStats2 then marks the current SSID
        // as double-tapped.
        if (this.connectionManager.isBonding() && this.connectionType != null && this.connectionType != context.getConnectionType()) {
            this.boostedConnection = true;
            this.logger.debug("isBonding={}, boostedConnection={}, connectionType={}, activeConnectionType={}", this.connectionManager.isBonding(), this.boostedConnection, this.connectionType, context.getConnectionType());
        }
        this.connectedOnce = true;
        if (this.request != null && MoboConfigInstance.get().getProxy().isForceHttpConnectionClose() && this.request.getHeaders() != null) {
            this.logger.debug("id={} Forcing connection close", handlerId);
            this.request.getHeaders().remove(HttpHeaders.HeaderName.CONNECTION);
            this.request.getHeaders().set(HttpHeaders.HeaderName.CONNECTION, "close");
        }
        this.writeOffset = 0;

        prepareRequest:
        {
            if (this.isTunnel) {
                // VPN tunnel forwarded over cellular: a 1024-byte buffer temporarily replaces
                // bufferDownstream and carries a CONNECT for the original host. For example, host
                // "example.org" with fallback port 443 gives "CONNECT example.org:443", with the
                // same value in the Host header. The server's reply is checked by
                // handleConnectResponse before the client's own bytes flow.
                if (this.connectionMode == TunnelType.VPN && Boolean.TRUE.equals(dcpConnecting) && this.shouldForwardCellular() && this.fallbackAddress != null) {
                    // CONNECT to upstream
                    this.logger.debug("isCellularForwardingEnabled==true");
                    previousDownstream = this.bufferDownstream;
                    this.bufferDownstream = new ProxyBuffer2(this.handlerId, 1024);
                    this.isCellularForwarding = true;

                    ProxyBuffer2 buffer = this.bufferDownstream;
                    DataCompressionProxyForwardingConfig config = MoboConfigInstance.get().getGlobal().getDcpForwarding();
                    String hostname = this.host + ":" + this.fallbackAddress.getPort();
                    HttpRequest connectRequest = new HttpRequest("CONNECT", hostname);
                    connectRequest.getHeaders().add(HttpHeaders.HeaderName.HOST, hostname);
                    String requestHead = config.updateDcpRequest(connectRequest).getHead(false);

                    this.logger.trace("CONNECT request: {}", requestHead);
                    buffer.write(requestHead.getBytes());

                    result = this.bufferDownstream;
                    break prepareRequest;
                }
                // A tunnel without a parsed request has nothing to queue; its raw bytes already
                // sit in bufferDownstream. A tunnel with a request falls through and sends that
                // request's head and body.
                if (this.request == null) {
                    break prepareRequest;
                }
            } else {
                // In this branch request must be non-null. A CONNECT seen in proxy mode is
                // answered locally: the handler becomes a tunnel and the connect response is
                // queued for the client, and nothing is sent to the server yet.
                if ("CONNECT".equalsIgnoreCase(this.request.requestLine.method)) {
                    setTunnel(true);

                    this.bufferDownstream.clearData();
                    // send a response to client
                    ProxyConfig proxyConfig = MoboConfigInstance.get().getProxy();
                    byte[] connectResponseBytes = proxyConfig.getDefaultConnectResponseBytes();
                    // Hosts listed by nonSecureRetryChecker get the fallback connect response when
                    // configuration allows it; isReadable reports which response was used.
                    if (proxyConfig.isAllowFallbackConnectResponse() && this.nonSecureRetryChecker != null && this.nonSecureRetryChecker.contains(this.host)) {
                        this.usedFallbackResponse = true;
                        connectResponseBytes = MoboConfigInstance.get().getProxy().getFallbackConnectResponseBytes();
                        this.logger.warn("Using fallback connect response, request: " + this.request + "\nresponse: " + new String(connectResponseBytes));
                    } else {
                        this.usedFallbackResponse = false;
                    }
                    this.bufferUpstream.write(connectResponseBytes);
                    if (this.logger.isInfoEnabled()) {
                        this.logger.info("Tunneling: " + this.request.requestLine + "\nConnect response: " + new String(connectResponseBytes));
                    }
                    break prepareRequest;
                }
                if ("GET".equalsIgnoreCase(this.request.requestLine.method)) {
                    this.getRequest = true;
                }
                // Proxy-Connection is a hop-by-hop header for the proxy itself, so it is dropped
                // before the request goes to the server.
                if (this.request.getHeaders().getFirst(HttpHeaders.HeaderName.PROXY_CONNECTION) != null) {
                    this.request.getHeaders().remove(HttpHeaders.HeaderName.PROXY_CONNECTION);
                }
                if (this.logger.isDebugEnabled()) {
                    String requestLine = this.request.requestLine.toString();
                    HttpHeaders headers = this.request.getHeaders();
                    if (this.logger.isDebugEnabled()) {
                        this.logger.debug("\n" + "Request to server: " + " ********* Begin Headers *********\n");
                        this.logger.debug(requestLine);
                        this.logger.debug(headers.toString().replaceAll("\r", ""));
                        this.logger.debug("Request to server: " + " ********* End Headers *********\n");
                    }
                } else if (this.logger.isInfoEnabled()) {
                    String server = Boolean.TRUE.equals(this.dcpConnecting) ? "srv=" + fallbackAddress + ", dcp=" + serverAddress : "srv=" + serverAddress;
                    logger.info("Http request: {}/{}", server, request.requestLine);
                }
            }
            // The head and body are queued in byte arrays. clearData drops stale bytes, and
            // fillPendingBuffer copies what fits now; handleReady copies the rest as writes free
            // space.
            this.headerBytes = this.request.getHead(false).getBytes();
            this.bodyBytes = this.request.getBody();

            this.bufferDownstream.clearData();
            this.fillPendingBuffer();
        }

        // The first connection after a dormant period is reported once through openConnection. The
        // proxy host and port are reported only when the compression proxy is in use; otherwise an
        // empty region and port 0 are sent.
        if (this.isOpeningDormant) {
            String region;
            int port;

            if (this.useDataCompressionProxy() && this.connectedAddress != null) {
                region = ((InetSocketAddress) this.connectedAddress).getHostName();
                port = ((InetSocketAddress) this.connectedAddress).getPort();
            } else {
                region = "";
                port = 0;
            }
            String domain = this.getRequestId();
            this.logger.debug("openDormantConnection() - domain: {}, OptimizationLevel: {}, ServerRegionHost: {}, ServerRegionPort: {}", domain, this.optimizationLevel, region, port);
            long accessPointId = context.getDnsSettings().getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID);
            ConnectionType connection = getConnectionKind();
            this.statsRecorder.openConnection(getHost(), getPath(), getUserAgent(), domain, "", isTunnel, getAppName(), cachingEnabled, connection, getSubType(connection), optimizationLevel, region, port, accessPointId, this.index);
            this.context.setDomain(domain);
            // later connections on the same keep-alive are not dormant
            this.isOpeningDormant = false;
        }

        return result;
    }


    /**
     * Tears down per-request state and returns the server key so the caller can keep the channel;
     * it returns null when tryRecycle refuses. bytesIn is captured before updateStats2 zeroes it,
     * so closeCache still receives this request's byte count. The client handler gets the bond
     * mode and connection info before the reference is dropped.
     */
    @Override
    public final SelectionKey getSelectionKey() {
        this.connectionManager.onClosed(this);
        if (!tryRecycle()) {
            return null;
        }
        long bytesInNow = this.bytesIn;

        updateStats2();

        this.request = null;
        this.setWriteInterest(false);
        this.connectionStartTime = 0;
        this.connectedAt = 0;
        this.handler.setBondMode(this.bondMode);
        this.handler.setConnectionInfo(this.connectionType2, this.connectionKey);
        this.handler = null;
        this.sslRequest = false;
        this.currentResponse = null;

        SelectionKey k = ourKey;
        this.ourKey = null;
        this.host = null;
        this.bufferUpstream = null;
        this.bufferDownstream = null;
        this.isOpeningDormant = false;

        this.closed = true;
        if (this.sslSession != null) {
            channelFactory.recycle(this.sslSession);
            this.sslSession = null;
        }
        if (this.responseSource != null) {
            this.responseSource.onStatus(this.handlerId);
            this.responseSource = null;
        }
        if (this.responseParser != null) {
            this.responseParser.onStatus(this.handlerId);
            this.responseParser = null;
        }
        this.pendingUnwrap = false;
        if (this.cacheHandle != null) {
            this.cacheEngine.closeCache(this.cacheHandle, bytesInNow, false);
            this.cacheHandle = null;
        }
        return k;
    }

    /**
     * Only while compressing: reads the original size from the response header; Long.valueOf
     * throws NumberFormatException on a non-numeric value.
     */
    private Long getOriginalContentLength() {
        if (this.compressing && this.currentResponse != null) {
            String size = this.currentResponse.getHeaders().getFirst(HttpHeaders.HeaderName.ORIGINAL_CONTENT_LENGTH);
            if (size == null) {
                return null;
            }
            return Long.valueOf(size);
        }
        return null;
    }

    /**
     * Body bytes are estimated as bytesIn minus the length of the response head, clamped at 0. For
     * example, 1500 bytes read with a 300-character head gives 1200. The value is given only when
     * compressing and the headers are complete.
     */
    private Long getResponseBodyLength() {
        if (this.compressing && this.currentResponse != null && this.currentResponse.isHeadersComplete() && this.currentResponse.statusLine != null && this.currentResponse.getHeaders() != null) {
            long length = this.bytesIn - this.currentResponse.getHead().length();
            if (length < 0) {
                length = 0;
            }
            return length;
        }
        return null;
    }

    /**
     * Despite its name, this adds paused time to pausedMillis rather than recording activity.
     */
    @Override
    public final void setLastActivity(long pausedLength) {
        this.pausedMillis += pausedLength;
    }

    /**
     * Returns the smaller of two optional timeouts in milliseconds: the HTTPS override (tunnel,
     * blocked-traffic detection enabled, value above 0) and the accessibility timeout (compression
     * proxy compressing). For example, 15000 and 8000 give 8000. With neither present, null means
     * no timeout.
     */
    @Override
    public final Long getTimeoutId() {
        Long httpsTimeout = null;
        BlockedTrafficDetectionConfig config;

        if (this.isTunnel && (config = this.context.getBlockingConfig()) != null && config.isEnabled()) {
            long l = config.getOverrideHttpsConnectionTimeout();
            if (l > 0) {
                httpsTimeout = l;
            }
        }
        Long accessibilityTimeout = null;
        if (this.useDataCompressionProxy() && this.compressing && this.accessibilityTestTimeoutMS != null) {
            accessibilityTimeout = this.accessibilityTestTimeoutMS.longValue();
        }
        Long a = (httpsTimeout == null) ? Long.MAX_VALUE : httpsTimeout;
        Long b = (accessibilityTimeout == null) ? Long.MAX_VALUE : accessibilityTimeout;
        Long timeout = Math.min(a.longValue(), b.longValue());
        if (timeout == Long.MAX_VALUE) {
            return null;
        }
        return timeout;
    }

    /**
     * True only while a connect is still pending (writeInterest false and a start time set) and
     * has taken longer than getTimeoutId. For example, a start at 1000, now 9500 and a timeout of
     * 8000 give 8500 > 8000, so true.
     */
    @Override
    public final boolean isReady() {
        boolean isTimeout = false;
        if (!this.writeInterest && this.connectionStartTime != 0) {
            Long timeout = this.getTimeoutId();
            Long now = System.currentTimeMillis();
            if (timeout != null && (now - this.connectionStartTime) > timeout) {
                isTimeout = true;
            }
            if (isTimeout && logger.isDebugEnabled()) {
                logger.debug("isConnectionTimedOut=true connectionStartTime=" + this.connectionStartTime + " connectionTimeout=" + timeout);
            }
        }
        return isTimeout;
    }

    /**
     * Reaction to a timeout. Through the compression proxy, the request is retried directly to the
     * original server and false is returned. Otherwise a SocketTimeoutException is reported and
     * true is returned.
     */
    @Override
    public final boolean isPersistent() {
        if (this.useDataCompressionProxy()) {
            this.retryOnProxyError(new CodedException("Connection timeout", -1), this.ourKey);
            return false;
        } else {
            this.statsSink.onConnectionError(this.serverAddress, new SocketTimeoutException());
            return true;
        }
    }

    /**
     * In a tunnel that has read data, a positive write flushes the stats, so each exchange inside
     * a long tunnel is reported separately; readSomething is cleared so the next flush needs
     * another read.
     */
    private boolean closeKeyChannel(long length) {
        if (length > 0 && this.isTunnel && this.readSomething) {
            this.updateStats2();
            this.readSomething = false;
            return true;
        }
        return false;
    }

    /**
     * Accounts for bytes read from the server and feeds them to the session rate estimator and the
     * request counter. The throttle cap is converted with integer arithmetic to kilobits per
     * second with a floor of 100. For example, 50000 bytes/s gives 400, and 100 bytes/s gives 0,
     * raised to 100.
     */
    private void recordBytesIn(long length) {
        this.trafficSeen = true;

        long connectionCurrentlyEndedAt = System.currentTimeMillis();
        double bytesPerSecond = this.handler.getMaxBytesPerSecond() * 8 / 1000;
        if (bytesPerSecond < 100.0) {
            bytesPerSecond = 100.0;
        }
        this.bytesIn += length;

        if (this.isSecureMode()) {
            this.bytesInEncrypted += length;
        } else if (this.isSecuringBytes()) {
            this.bytesInNonEncrypted += length;
        }
        RateEstimator rateEstimator = this.context.getSession();
        ConnectionType type = this.connectionType2;
        SelectionKey key = this.ourKey;

        // Six one-second buckets rotate by second number. When the second changes, the bucket of
        // the previous update is closed: its distinct key count goes into errors, and its byte
        // total (windowEnd) goes into slowFilter. For example, an update at 12345 ms uses bucket
        // 0, and a previous update at 11900 ms used bucket 5, so bucket 5 is closed and bucket 0
        // restarts.
        if (key != null) {
            long now = System.currentTimeMillis();
            long seconds = now / 1000L;
            // one bucket per second, six buckets in rotation
            int bucketId = (int) (seconds % 6L);
            int prevBucketId = (int) (rateEstimator.lastUpdate / 1000L % 6L);
            rateEstimator.lastUpdate = now;
            RateEstimator.Bucket bucket = rateEstimator.buckets[bucketId];
            if (bucketId != prevBucketId) {
                rateEstimator.currentBucket = rateEstimator.buckets[prevBucketId];
                RateEstimator.Bucket finished = rateEstimator.currentBucket;
                finished.errors = finished.countsByKey.size();
                finished.countsByKey.clear();
                RateEstimator.LOG.debug("bucket @ {} bytes {} calls {} workers {}", finished.windowStart, finished.windowEnd, finished.hits, finished.errors);
                RateEstimator.LOG.debug("bucket bytes {}", rateEstimator.currentBucket.windowEnd);
                rateEstimator.slowFilter.addSample((double) rateEstimator.currentBucket.windowEnd);
                double kbps = rateEstimator.slowFilter.getAverage() * 8.0 / 1000.0;
                RateEstimator.LOG.debug("addBytesIn: bytes {} bucket avgkbps {}", rateEstimator.currentBucket.windowEnd, kbps);
                bucket.windowStart = 1000L * seconds;
                bucket.windowEnd = 0;
                bucket.hits = 0;
                bucket.errors = 0;
                bucket.countsByKey.clear();
            }
            // Only WIFI or unknown connection types add to the bucket; totalCount grows for every
            // type.
            if (type == null || type == ConnectionType.WIFI) {
                bucket.windowEnd += length;
                bucket.hits++;

                int count = (bucket.countsByKey.containsKey(key) ? bucket.countsByKey.get(key).intValue() : 0) + 1;
                bucket.countsByKey.put(key, count);
            }
            rateEstimator.totalCount += length;
            // The gap since the previous read is clamped to 2 to 500 ms before the rate is taken,
            // so kbps = bytes*8/gap. For example, 4000 bytes after 100 ms gives 320, and 1000
            // bytes after 0 ms uses 2 ms, giving 4000. A rate below the estimator's average is
            // only logged and is not added to the filters.
            long gap = now - rateEstimator.startTime;

            rateEstimator.startTime = now;
            long duration = Math.min(Math.max(gap, 2L), 500L);

            double bytes = length;
            double gapMillis = duration;
            double kbps = bytes * 8.0 / gapMillis;
            if (kbps < rateEstimator.average) {
                RateEstimator.LOG.error("addBytesIn return kbps " + kbps + " bytes " + length + " gap " + duration);
            } else {
                rateEstimator.mediumRate.addSample(bytes);
                rateEstimator.shortTermRate.addSample(gapMillis);
                double gapDev = rateEstimator.shortTermRate.getAverage() - gapMillis;
                rateEstimator.trendRate.addSample(gapDev * gapDev);
                rateEstimator.longTermRate.addSample(kbps);
                rateEstimator.fastFilter.addSample(kbps);

                if (RateEstimator.LOG.isDebugEnabled()) {
                    RateEstimator.LOG.debug("addBytesIn(" + length + ") connType " + type + " @ " + now + " gap " + duration + " kbps " + kbps + " avgKbps " + rateEstimator.mediumRate.getAverage() * 8.0 / rateEstimator.shortTermRate.getAverage() + " avgKbpsShort " + rateEstimator.longTermRate.getAverage() + " geoAvgKbps " + rateEstimator.fastFilter.getAverage() + " avgGap " + rateEstimator.shortTermRate.getAverage() + " aveBytes " + rateEstimator.mediumRate.getAverage() + " gapVar " + rateEstimator.trendRate.getAverage() + " gapDev " + Math.sqrt(rateEstimator.trendRate.getAverage()));
                }
            }
        }

        this.context.getRequestCounter().recordSample(length, this.lastBytesInTime, connectionCurrentlyEndedAt, bytesPerSecond, this.connectionType2);
        this.lastBytesInTime = connectionCurrentlyEndedAt;
        this.connectionManager.onDataRead(this.connectionType2);
    }

    /**
     * Reports the counters gathered since the last report and zeroes them; with all counters at
     * zero it only refreshes the bandwidth overlay. Cache byte counts are copied from
     * responseSource only until the first report, because statsRecorded stays set until
     * initialize. HEAD requests for simple hosts are not reported but their counters are still
     * cleared.
     */
    protected final void updateStats2() {
        if (this.responseSource != null && !this.statsRecorded) {
            this.bytesInFromCache = this.responseSource.getBytesOut();
            this.bytesOutFromCache = this.responseSource.getBytesIn();
        }

        if (this.logger.isDebugEnabled()) {
            this.logger.debug("updateStats: statSourceFqn={}, bytesIn={}, bytesOut={}, bytesInFromCache={}, bytesOutFromCache={}, bytesInEncrypted={}, bytesOutEncrypted={}", this.getHost(), this.bytesIn, this.bytesOut, this.bytesInFromCache, this.bytesOutFromCache, this.bytesInEncrypted, this.bytesOutEncrypted);
        }
        if (this.bytesOut > 0 || this.bytesIn > 0 || this.bytesOutFromCache > 0 || this.bytesInFromCache > 0 || this.bytesInEncrypted > 0 || this.bytesOutEncrypted > 0) {
            if (this.request != null && this.isHeadRequestForSimpleHost(this.request)) {
                this.logger.info("Head request will not be added to the stats: " + this.request.requestLine);
            } else {
                String domain;
                String url;
                // Without a request (a tunnel opened on the VPN path), the host or a fixed marker
                // stands in for the domain and URL.
                if (this.request == null) {
                    domain = (this.host == null) ? "!!HTTPS ON VPN!!" : this.host;
                    url = "!!HTTPS ON VPN!!";
                } else {
                    domain = this.request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST);
                    url = this.request.requestLine.url;
                }

                // The reported time is the span between the request time and the first-request
                // time minus paused time. For example, 10000 to 10750 with 150 ms paused gives
                // 600. When either timestamp is 0, a warning is logged and both are restarted at
                // the current time.
                long startTime = this.getRequestTime();
                long endTime = this.getFirstRequestTime();

                if (startTime == 0 || endTime == 0) {
                    long now = System.currentTimeMillis();
                    this.logger.warn("can't calculate time for this request, startTime: " + startTime + ", endTime: " + endTime);
                    this.setRequestTime(now);
                    this.startRequest(now);
                }

                long unthrottledDuration = endTime - startTime;
                long requestTime = unthrottledDuration - this.pausedMillis;

                if (this.logger.isDebugEnabled()) {
                    long now = System.currentTimeMillis();
                    this.logger.debug("updateStats() - domain: " + domain + " OptimizationLevel: " + this.getNumericSetting() + " ServerRegion: " + this.getServerRegion() + " connectionType: " + this.connectionType2 + " networkAccessPointID: " + this.networkAccessPointId + " bondMode: " + this.bondMode + " statSourceFqn: " + this.getHost() + "\ntimes: now " + now + " start " + (startTime - now) + " end " + (endTime - now) + " req " + unthrottledDuration + " sleep " + this.pausedMillis);
                }

                String region;
                int port;
                boolean useDcp;
                if (this.useDataCompressionProxy() && this.connectedAddress != null) {
                    region = ((InetSocketAddress) this.connectedAddress).getHostName();
                    port = ((InetSocketAddress) this.connectedAddress).getPort();
                    useDcp = true;
                } else {
                    region = "";
                    port = 0;
                    useDcp = false;
                }
                // The user agent falls back to the request id (the host), then to the fallback or
                // server address's host string, so stats rows get some identifier.
                String userAgentHeaderValue = this.getUserAgent();
                if (userAgentHeaderValue == null) {
                    userAgentHeaderValue = this.getRequestId();
                    if (userAgentHeaderValue == null) {
                        // getHostString() is not available on every runtime
                        try {
                            if (this.fallbackAddress != null) {
                                userAgentHeaderValue = this.fallbackAddress.getHostString();
                            } else if (this.serverAddress != null) {
                                userAgentHeaderValue = this.serverAddress.getHostString();
                            }
                        } catch (NoSuchMethodError e) {
                        }
                    }
                }

                boolean processed;
                int connectionSetting;
                long delay;
                int throttleCounted;
                // Throttle reporting: a non-tunnel request whose connection is not WIFI is
                // reported as unthrottled. Otherwise the cap is reported in kilobits per second
                // (125000 bytes/s gives 1000), and the request counts as processed only once
                // bytesIn exceeds minVideoSize. A delay is computed only for pipelined, processed
                // requests.
                if (this.handler.getMaxBytesPerSecond() > 0) {
                    if (!this.isTunnel && !this.requestMapper.getConnectionInfo(this.connectionType2).connectionType.equals(ConnectionType.WIFI)) {
                        throttleCounted = 0;
                        processed = true;
                        connectionSetting = 0;
                    } else {
                        connectionSetting = this.handler.getMaxBytesPerSecond() * 8 / 1000;
                        throttleCounted = 1;
                        processed = this.bytesIn > this.minVideoSize;
                    }
                    if (this.pipelined && processed) {
                        delay = WriteThrottle.getThrottleDelay(this.handler.getMaxBytesPerSecond(), this.context.getRequestCounter().getAverage(), this.bytesIn);
                        connectionSetting = this.handler.getMaxBytesPerSecond() * 8 / 1000;
                        throttleCounted = 1;
                    } else {
                        delay = 0L;
                    }
                } else {
                    processed = true;
                    throttleCounted = 0;
                    delay = 0L;
                    connectionSetting = 0;
                }

                String appNameForStats = this.getAppName();
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("updateStats() - domain={}, statSourceFqn={}, bytesIn={}, bytesInEncrypted={}, requestTime={}, throttledRequest?={}, networkAccessPointId={}", domain, this.getHost(), this.bytesIn, this.bytesInEncrypted, requestTime, this.pipelined && processed, this.networkAccessPointId);
                }
                this.statsRecorder.recordRequest(this.getHost(), this.getPath(), userAgentHeaderValue, domain, url, this.bytesOut, this.bytesOutFromCache, this.bytesIn, this.bytesInFromCache, this.getRequest, isTunnel, appNameForStats, this.cachingEnabled, this.connectionType2, connectionKey, this.optimizationLevel, region, port, this.pipelined2, requestTime, this.getOriginalContentLength(), this.getResponseBodyLength(), this.bytesInEncrypted, this.bytesOutEncrypted, this.bytesInNonEncrypted, this.bytesOutNonEncrypted, useDcp, this.compressing, throttleCounted, delay, connectionSetting, this.getProxyServerQuality(), this.networkAccessPointId, this.activeConnectionType, pendingClose, index, bondMode, overrideLevel, connectedOnce, retriedFlag);
                this.overrideLevel = 0;
                this.connectedOnce = false;
                retriedFlag = false;
            }
            // pendingClose is cleared whether or not the row was reported, so a double-tap win is
            // reported at most once.
            pendingClose = false;
            if (this.request != null && this.logger.isDebugEnabled()) {
                String info = new String("" + this.request.requestLine).replace("\r\n", "");
                this.logger.debug(request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST) + "," + info + ",false," + this.bytesIn);
            }

            // Reset byte counts so they are not counted twice
            this.bytesOut = 0;
            this.bytesIn = 0;
            this.bytesOutFromCache = 0;
            this.bytesInFromCache = 0;
            this.bytesInEncrypted = 0;
            this.bytesOutEncrypted = 0;
            this.bytesInNonEncrypted = 0;
            this.bytesOutNonEncrypted = 0;
            this.statsRecorded = true;

            // After the counters are zeroed, the request clock and paused time restart, so the
            // next report covers only what follows.
            this.setRequestTime(System.currentTimeMillis());
            this.pausedMillis = 0;

            // A boosted connection marks the SSID from ssidPrefs as double-tapped each time stats
            // are reported.
            if (this.boostedConnection) {
                if (this.ssidPrefs != null) {
                    String currentSSID = this.ssidPrefs.getHost();
                    this.logger.debug("Set SSID Doubledtapped=true, currentSSID={}", currentSSID);
                    this.ssidPrefs.markDoubleTapped(currentSSID);
                } else {
                    this.logger.error("ssidPrefs is null, cannot update boosted count for current SSID");
                }
            }
        }
        // The overlay shows the request counter's overall average and its WIFI and CELLULAR
        // speeds, truncated to whole numbers.
        if (this.context.getDnsSettings().getBoolean(PreferenceKey.SHOW_BANDWIDTH_OVERLAY)) {
            double kbps = this.context.getRequestCounter().getAverage();
            double kbpsWifi = this.context.getRequestCounter().getSpeed(ConnectionType.WIFI);
            double kbpsCellular = this.context.getRequestCounter().getSpeed(ConnectionType.CELLULAR);
            this.bandwidthOverlay.setBandwidthOverlayText("kbps (conn): " + ((int) kbps)
                    + "\nkbps (wifi): " + ((int) kbpsWifi)
                    + "\nkbps (cell): " + ((int) kbpsCellular)
            );
        }
    }

    /**
     * The speed tier the bandwidth estimator currently gives, as its ordinal (POOR is 0).
     */
    private int getProxyServerQuality() {
        return this.context.getRequestCounter().getTier().ordinal();
    }

    /**
     * Returns requestMapper.subType, or an empty string without a mapper.
     */
    private String getAppName() {
        if (this.requestMapper == null) {
            return "";
        } else {
            return this.requestMapper.subType;
        }
    }

    /**
     * Starts an SSL session on the current key: with the compression proxy on SSL it goes to the
     * proxy's host and port, otherwise to the origin server. bufferUpstream is reset before the
     * handshake. Any handshake status other than FINISHED throws SSLHandshakeException, which
     * handleReady counts as an SSLException. A successful handshake resets the SSL error count.
     */
    private void initSslSession() throws IOException, NoSuchAlgorithmException {
        this.logger.debug("SSL_Request, starting new session");
        this.sslSession = new SocketCallbackSsl(sslContext, this.context.getDnsSettings().getBoolean(PreferenceKey.MITM_SIMULATE));
        this.bufferUpstream.reset();
        if (this.isSslProxy()) {
            DataCompressionProxyForwardingConfig config = this.context.getCompressionManager().getDcpConfig(requestMapper.getConnectionInfo(connectionType2), context.getDnsSettings(), context.getNetworkInfo());
            this.logger.debug("SSL_Request, before init, host=" + config.getProxyHostname() + " port=" + config.getProxyPort());
            this.sslSession.init(config.getProxyHostname(), Integer.valueOf(config.getProxyPort()));
        } else {
            this.logger.debug("SSL_Request, before init, address=" + serverAddress);
            this.sslSession.init(this.serverAddress.getHostName(), Integer.valueOf(this.serverAddress.getPort()));
        }
        this.logger.debug("SSL_Request, handshaking");
        SSLEngineResult.HandshakeStatus hsStatus = this.sslSession.handshake(this.ourKey);
        if (hsStatus != SSLEngineResult.HandshakeStatus.FINISHED) {
            throw new SSLHandshakeException("Handshake failed: " + hsStatus);
        }
        this.logger.debug("SSL_Request, handshaking complete");
        this.sslErrorCount = 0;
    }

    /**
     * A reached quota surfaces as ClosedChannelException, so handleReady treats it like a channel
     * the peer closed, unless connectionManager takes the exception.
     */
    private void checkByteLimit() throws IOException {
        if (this.connectionLimiter.isQuotaReached()) {
            this.logger.warn("max allowed no. of bytes from/to the server reached.");
            throw new ClosedChannelException();
        }
    }

    /**
     * Checks the proxy's reply to the cellular-forwarding CONNECT once; the flag is cleared first
     * so later reads skip this. End of stream, an incomplete head or a status other than 200 raise
     * a CodedException (carrying the status code when there is one), which handleReady turns into
     * a retry. On success, bufferUpstream is cleared so the reply never reaches the client, and
     * the client's downstream buffer is restored.
     */
    private ProxyBuffer2 handleConnectResponse(int length) throws ParseException, CodedException, IOException {
        if (this.isCellularForwarding) {
            this.isCellularForwarding = false;
            this.logger.debug("Received the CONNECT response (read=={})", length);
            if (length == -1) {
                throw new CodedException("DCP closed connection, retrying", -1);
            } else {
                InputStream inputStream = this.bufferUpstream.getInputStream();
                if (inputStream != null) {
                    try {
                        HttpResponse response = new HttpResponse();
                        response.addIncrementalData(inputStream, new ParserState(), this.logger, ProxyNullListener.INSTANCE, null);
                        if (!response.isHeadersComplete()) {
                            this.logger.warn("CONNECT response not complete?");
                            throw new CodedException("Incomplete CONNECT response", -1);
                        } else {
                            this.logger.debug("CONNECT response: {}", response);
                            int statusCode = response.statusLine.statusCode;
                            if (statusCode != 200) {
                                throw new CodedException("Error connecting to DCP, status code=" + statusCode, statusCode);
                            }
                        }
                    } catch (Exception e) {
                        // The original downstream buffer is restored before any failure
                        // propagates, so the retry sends the client's bytes rather than the
                        // CONNECT buffer.
                        this.bufferDownstream = previousDownstream;
                        if (e instanceof CodedException) {
                            throw e;
                        }
                        this.logger.warn("Error parsing CONNECT response", e);
                        throw new CodedException(e.getMessage(), -1);
                    }
                }
                this.bufferUpstream.clearData();
                this.bufferDownstream = previousDownstream;
                return this.bufferDownstream;
            }
        } else {
            return null;
        }
    }

    /**
     * An explicit connectionType wins; otherwise the context's current connection type is used.
     */
    @Override
    public final ConnectionType getConnectionKind() {
        if (this.connectionType == null) {
            return context.getConnectionType();
        } else {
            return this.connectionType;
        }
    }

    /**
     * Handles one selector event. If SSL data is still waiting to be decrypted, it is unwrapped
     * without socket readiness. If the key is ours, the connect is finished or bytes are written
     * and read. A connectable key that is not ours marks the handler closed. closeChannel then
     * recomputes interest ops. Exceptions decide between resuming through connectionManager,
     * retrying without the proxy, and closing.
     */
    @Override
    public final void handleReady(SelectionKey downstreamKey) throws IOException {
        this.logger.debug("PassThroughHandler.process key={}", downstreamKey);

        try {

            if (downstreamKey.isValid()) {

                // More decrypted data may remain after a positive read, so pendingUnwrap is set
                // again and the key is deferred. The client connection then calls back here before
                // new socket data is read. A read of -1 skips all accounting.
                if (this.pendingUnwrap && this.isSecureMode() && this.sslSession != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Unwrapping more encrypted data");
                    }
                    this.pendingUnwrap = false;
                    int read = this.bufferUpstream.readSsl(this.sslSession, logger, handlerId, serverAddress, statsSink);
                    this.sslErrorCount = 0;
                    if (this.logger.isTraceEnabled()) {
                        this.logger.trace("SSL <- id=" + handlerId + ", read=" + read);
                    }
                    if (read > 0) {
                        this.pendingUnwrap = true;
                        this.handler.deferKey(downstreamKey);
                    }
                    if (read != -1) {
                        this.readSomething = true;
                        if (logger.isDebugEnabled()) {
                            logger.debug("unwrappingData - Incrementing bytesInEncrypted by {}, SSL <- id= {}, from={}", read, this.handlerId, this.serverAddress);
                        }
                        this.connectionLimiter.incrementServerBytes(read);
                        this.checkByteLimit();

                        this.recordBytesIn(read);
                        this.parseResponse(this.bufferUpstream);
                        if (this.useDataCompressionProxy()) {
                            this.checkDcpResponse();
                        }
                    }
                } else if (downstreamKey == this.ourKey) {
                    this.pendingUnwrap = false;

                    SocketChannel serverChannel = (SocketChannel) downstreamKey.channel();
                    // finishConnect returning false leaves the key on OP_CONNECT. A failure while
                    // a distinct fallback exists becomes a CodedException and leads to a direct
                    // retry.
                    if (downstreamKey.isConnectable()) {
                        if (this.finishConnect(serverChannel)) {
                            if (serverChannel.socket() != null) {
                                if (logger.isInfoEnabled()) {
                                    this.logger.info("Finish connecting " + serverChannel.socket().getLocalSocketAddress() + " to " + serverChannel.socket().getRemoteSocketAddress());
                                } else {
                                    this.logger.info("Finish connecting to serverChannel");
                                }
                            }
                            this.onConnected(true);
                        }

                    } else {
                        if (downstreamKey.isWritable()) {
                            // Write to server
                            if (this.logger.isDebugEnabled()) {
                                this.logger.debug("key.isWritable, SSL <- id={}, from={}", this.handlerId, this.serverAddress);
                            }
                            int wrote;
                            // Secure mode starts the SSL session lazily on first write.
                            // prepareBuffer sets the rewind mark before bytes leave, so a failed
                            // write can be repeated on a new connection. Quota bytes are counted
                            // only in secure mode or when the proxy link is configured for SSL.
                            if (this.isSecureMode()) {
                                if (this.sslSession == null) {
                                    this.initSslSession();
                                }
                                this.prepareBuffer(this.bufferDownstream);
                                wrote = this.bufferDownstream.writeSsl(downstreamKey, this.sslSession, logger, handlerId, serverAddress, statsSink);
                                this.sslErrorCount = 0;
                                this.closeKeyChannel(wrote);
                                if (this.logger.isTraceEnabled()) {
                                    this.logger.trace("SSL -> id=" + this.handlerId + ", wrote=" + wrote + ", to=" + this.serverAddress);
                                }
                                if (wrote != -1) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Incrementing bytesOutEncrypted by {}, SSL <- id={}, from={}", wrote, this.handlerId, this.serverAddress);
                                    }
                                    this.connectionLimiter.incrementServerBytes(wrote);
                                    this.checkByteLimit();
                                }
                            } else {
                                this.prepareBuffer(this.bufferDownstream);
                                wrote = this.bufferDownstream.writeTo(serverChannel, this.statsSink, logger);
                                this.closeKeyChannel(wrote);
                                if (this.logger.isDebugEnabled()) {
                                    this.logger.debug("Net -> id=" + this.handlerId + ", wrote=" + wrote + ", to=" + this.serverAddress + ", useDataCompressionProxy=" + this.useDataCompressionProxy());
                                }
                                if (this.isSecuringBytes() && wrote != -1) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Incrementing bytesOutNonEncrypted by {}, SSL <- id={}, from={}", wrote, this.handlerId, this.serverAddress);
                                    }
                                    this.connectionLimiter.incrementServerBytes(wrote);
                                    this.checkByteLimit();
                                }
                            }
                            // A write of -1 half-closes output. If input was already shut, both
                            // directions are gone and the handler is marked closed.
                            if (wrote == -1) {
                                if (this.logger.isDebugEnabled()) {
                                    this.logger.debug("wrote -1 on " + serverChannel.socket());
                                }
                                if (serverChannel.socket().isInputShutdown()) {
                                    this.closed = true;
                                }
                                serverChannel.socket().shutdownOutput();
                            }
                            if (wrote > 0) {
                                this.connectionManager.onIdle();
                            }
                            this.bytesOut += wrote;

                            if (this.isSecureMode()) {
                                this.bytesOutEncrypted += wrote;
                            } else if (this.isSecuringBytes()) {
                                this.bytesOutNonEncrypted += wrote;
                            }
                            // Freed space is refilled from the pending head and body; once nothing
                            // is left to send, the client connection is told the server side is
                            // idle.
                            if (this.bufferDownstream.getFreeSpace() > 0) {
                                this.fillBuffer();
                            }
                            if (this.bufferDownstream.getReadableLength() == 0) {
                                this.handler.onIdle();
                            }

                        }
                        // A SocketException while reading is treated as end of stream. The plain
                        // path passes each read through handleConnectResponse so the
                        // cellular-forwarding CONNECT reply is checked before any data is parsed.
                        if (downstreamKey.isReadable()) {
                            // Read from server
                            int read;
                            try {
                                if (this.isSecureMode()) {
                                    if (this.sslSession == null) {
                                        this.initSslSession();
                                    }
                                    read = this.bufferUpstream.readSslFrom(downstreamKey, this.sslSession, logger, handlerId, serverAddress);
                                    this.sslErrorCount = 0;
                                    if (this.logger.isTraceEnabled()) {
                                        this.logger.trace("SSL <- id=" + this.handlerId + ", read=" + read);
                                    }
                                    if (read > 0) {
                                        this.pendingUnwrap = true;
                                        this.handler.deferKey(downstreamKey);
                                    }
                                    if (read != -1) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Incrementing bytesInEncrypted by {}, SSL <- id={}, from={}", read, this.handlerId, this.serverAddress);
                                        }
                                        this.readSomething = true;
                                        this.connectionLimiter.incrementServerBytes((long) read);
                                        this.checkByteLimit();
                                    }
                                } else {
                                    read = this.bufferUpstream.readFrom(serverChannel, this.statsSink);
                                    if (this.logger.isInfoEnabled()) {
                                        this.logger.debug("Net <- id=" + this.handlerId + ", read=" + read + ", from=" + this.serverAddress + ", useDataCompressionProxy=" + this.useDataCompressionProxy());
                                    }

                                    this.handleConnectResponse(read);

                                    if (this.isSecuringBytes() && read != -1) {
                                        if (logger.isDebugEnabled()) {
                                            logger.debug("Incrementing bytesInNonEncrypted by {}, SSL <- id={}, from={}", read, this.handlerId, this.serverAddress);
                                        }
                                        this.connectionLimiter.incrementServerBytes((long) read);
                                        this.checkByteLimit();
                                    }
                                }
                            } catch (SocketException e) {
                                read = -1;
                            }
                            // End of stream with output already shut closes the handler; otherwise
                            // only input is shut down, and unsent request bytes in
                            // bufferDownstream are logged.
                            if (read == -1) {
                                if (serverChannel.socket().isOutputShutdown()) {
                                    this.closed = true;
                                } else {
                                    if (this.bufferDownstream.getReadableLength() > 0) {
                                        this.logger.warn("Server closed input with bufferDownstream: " + serverChannel.socket().getInetAddress());
                                    }
                                }
                                serverChannel.socket().shutdownInput();
                            } else {
                                if (this.logger.isTraceEnabled()) {
                                    this.logger.trace("Incrementing bytesIn={}, id={}, address={}", read, this.handlerId, this.serverAddress);
                                }
                                // Data read is counted, handed to the response parser and then
                                // checked for proxy error statuses; that check can throw a
                                // CodedException, which leads to a direct retry.
                                this.recordBytesIn(read);
                                this.readSomething = true;
                                this.parseResponse(this.bufferUpstream);
                                if (this.useDataCompressionProxy()) {
                                    this.checkDcpResponse();
                                }
                            }
                        }

                    }

                    this.fillPendingBuffer();
                } else if (downstreamKey.isConnectable()) {
                    this.logger.debug("Key connectable but channel is not ours! Key.channel: " + downstreamKey.channel());
                    closed = true;
                }
                this.closeChannel();
            } else {
                this.logger.debug("PassThroughHandler.process Key in NOT VALID! key={}", downstreamKey);
            }
        } catch (NotYetConnectedException e) {
            this.logger.warn("Channel not connected.", e);
        } catch (SSLException ex) {
            this.sslErrorCount += 1;
            if (this.sslErrorCount > 5) {
                this.closed = true;
            }

            this.logger.warn("Error from SSLEngine (error count=" + this.sslErrorCount + ", connectionClosed=" + this.closed + ")", ex);
        } catch (IOException ex) {
            // When connectionManager accepts the exception, the write buffer may be rewound and
            // the channel is closed and detached so the request can resume elsewhere. Otherwise,
            // closed channels and sockets simply close the handler. Other errors are reported and
            // close it only when the channel is gone or disconnected, or the message starts with
            // "Broken pipe".
            if (this.connectionManager.onProcessException(this, ex, this.trafficSeen, this.bufferDownstream.isMarkEnabled())) {
                this.logger.warn("Exception " + ex + " handled, resuming");
                this.closeKeyChannelOnError(true);
            } else {
                if (ex instanceof ClosedChannelException) {
                    this.logger.info("Channel was closed by client or server (" + ex + ")");
                    closed = true;
                } else if (ex instanceof SSLHandshakeException) {
                    this.logger.warn("Closing: " + ex.getMessage());
                    closed = true;
                } else if (ex instanceof SocketException) {
                    this.logger.info("Socket was closed by client or server (" + ex + ")");
                    this.closed = true;
                } else {
                    this.logger.error("Could not process: app={} server={}/{} cause={}", this.getPath(), this.getRequestId(), this.fallbackAddress == null ? this.serverAddress : this.serverAddress + "->" + this.fallbackAddress, ex.getMessage());
                    this.errorReporter.fail(ex);
                    if (downstreamKey.channel() == null ||
                            !downstreamKey.channel().isOpen() ||
                            (downstreamKey.channel() instanceof SocketChannel && !((SocketChannel) downstreamKey.channel()).isConnected()) ||
                            (ex.getMessage() != null && ex.getMessage().startsWith("Broken pipe"))
                            ) {
                        this.closed = true;
                    }
                }
            }
        } catch (CodedException ex) {
            // Coded errors come from the proxy path; unless connectionManager takes them, the
            // request is retried straight to the original server.
            if (this.connectionManager.onProcessException(this, ex, this.trafficSeen, this.bufferDownstream.isMarkEnabled())) {
                this.logger.warn("Exception " + ex + " handled, resuming");
                this.closeKeyChannelOnError(true);
            } else {
                this.logger.warn("Error from Data Compression Proxy, retrying to " + this.fallbackAddress + " error=" + ex.getMessage());
                this.retryOnProxyError(ex, downstreamKey);
            }
        } catch (Exception e) {
            if (this.connectionManager.onProcessException(this, e, this.trafficSeen, this.bufferDownstream.isMarkEnabled())) {
                this.logger.warn("Exception " + e + " handled, resuming");
                this.closeKeyChannelOnError(true);
            } else {
                this.logger.warn("Unexpected error", e);
                throw new IOException(e);
            }
        }

        if (this.logger.isDebugEnabled()) {
            this.logger.debug("PassThroughHandler.process done: " + downstreamKey);
        }
    }

    /**
     * Switches to the original server, closes and detaches the current channel, and connects anew
     * on the same selector. Without a fallbackAddress, serverAddress becomes null, connectTo
     * returns false and the handler is marked closed.
     */
    private void retryOnProxyError(CodedException ex, SelectionKey downstreamKey) {
        this.prepareForRequestRetry(ex);
        Selector selector = downstreamKey.selector();
        this.channelFactory.close(downstreamKey.channel());
        this.logger.debug("Detaching self from key, key: {} parent: {} attachment: {}", downstreamKey, this.handler, downstreamKey.attachment());
        downstreamKey.attach(null);
        this.closed = !this.connectTo(selector, this.serverAddress);
    }

    /**
     * For tunnels, outgoing bytes are checked for a DNS-block response first. The buffer's mark is
     * enabled only when connectionManager says the write may be retried, which decides whether
     * rewindBuffer can restore it.
     */
    private void prepareBuffer(ProxyBuffer2 bufferDownstream) {
        if (this.isTunnel) {
            String[] referer = {this.handler.getHost(), this.handler.getPath()};
            DnsBlockNotifier.checkDnsBlockResponse(this.host, this.serverAddress, bufferDownstream, referer, handler.isForceClose(), this.context, this.bandwidthOverlay);
        }
        bufferDownstream.setMarkEnabled(connectionManager.canRetryWrite(this, trafficSeen, this.request, this.keepAlive));
        this.logger.debug("allowRewind={}", bufferDownstream.isMarkEnabled());
    }

    /**
     * writeInterest goes false in every case, so closeChannel stops changing interest ops until
     * the next connect. The snapshot is restored only when a rewind is allowed.
     */
    private void rewindBuffer(boolean allowRewind) {
        this.setWriteInterest(false);
        if (allowRewind) {
            try {
                if (this.bufferDownstream != null) {
                    this.bufferDownstream.restoreSnapshot();
                }
            } catch (NullPointerException e) {
                this.logger.warn("bufferUpstream rewind NPE", e);
            }
        }
    }

    /**
     * Requires a non-null ourKey. Detaching the key stops later events for the closed channel from
     * reaching the client connection.
     */
    private void closeKeyChannelOnError(boolean allowRewind) {
        this.rewindBuffer(allowRewind);
        this.channelFactory.close(this.ourKey.channel());
        this.ourKey.attach(null);
    }

    /**
     * Prepares a direct retry after a proxy failure and is synchronized with onConnected. A
     * proxy-mode CONNECT that applyForwarding turned into a tunnel goes back to non-tunnel, so
     * onConnected answers it locally again. The partial proxy reply in bufferUpstream and the
     * current response are dropped, throttling resets, and serverAddress becomes the fallback. The
     * SSL session is discarded so a new one is started if needed. A recycled handler is left
     * untouched and false is returned.
     */
    private synchronized boolean prepareForRequestRetry(CodedException ex) {
        this.logger.debug("id={}, prepareForRequestRetry: fallbackToOriginalServer={}", this.handlerId, Boolean.TRUE);

        if (this.recycled) {
            this.logger.warn("prepareForRequestRetry: already recycled");
            return false;
        }
        if (this.connectionMode == TunnelType.PROXY && this.isConnectRequest()) {
            this.isTunnel = false;
        }

        this.connectionLimiter.onDcpError(ex);
        this.bufferUpstream.clearData();
        this.currentResponse = null;
        this.handler.resetThrottle();
        this.setDcpState(false, null);
        this.serverAddress = this.fallbackAddress;
        this.sslSession = null;
        return true;
    }

    /**
     * A failed connect while a distinct fallback exists becomes a CodedException so handleReady
     * retries directly; otherwise the error is reported and rethrown.
     */
    private boolean finishConnect(SocketChannel serverChannel) throws IOException, CodedException {
        try {
            return serverChannel.finishConnect();
        } catch (IOException e) {
            if (this.serverAddress != null && this.fallbackAddress != null && !this.fallbackAddress.equals(this.serverAddress)) {
                throw new CodedException(e.toString(), -1);
            }
            this.statsSink.onConnectionError(this.serverAddress, e);
            throw e;
        }
    }

    /**
     * Only an explicit TRUE counts; null and FALSE both mean no proxy.
     */
    private boolean useDataCompressionProxy() {
        return this.dcpConnecting != null && this.dcpConnecting;
    }

    /**
     * Runs once per request, after the response headers are complete, and only through the proxy.
     * A status of 400 or above other than 404 fails the proxy attempt: with a validate header or a
     * retryable response it throws a SpecificCodedException, and otherwise a CodedException unless
     * a non-secure prompt is configured. With a prompt, bufferUpstream is replaced by the prompt
     * page. For example, a 502 with no prompt throws CodedException(502). Any other outcome counts
     * as proxy success.
     */
    private void checkDcpResponse() throws CodedException, ParseException {
        if (!this.useDataCompressionProxy() || this.errorChecked || this.currentResponse == null || !this.currentResponse.isHeadersComplete()) {
            return;
        }
        this.errorChecked = true;
        int httpCode = this.currentResponse.statusLine.statusCode;
        if (httpCode >= 400 && httpCode != 404) {
            this.logger.warn("Error response from DCP: {}", this.currentResponse);
            DataCompressionProxyForwardingConfig cfgCheck = this.context.getCompressionManager().getDcpConfig(requestMapper.getConnectionInfo(connectionType2), context.getDnsSettings(), context.getNetworkInfo());
            if (!TextUtils2.nullToEmpty(this.currentResponse.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_PROXY_VALIDATE)).isEmpty() || this.connectionLimiter.isRetryableResponse(this.currentResponse, cfgCheck)) {
                throw new SpecificCodedException("Error from origin server: " + httpCode, httpCode);
            }
            NonSecureDCPRetryPromptConfig config;
            if (this.request == null || (config = cfgCheck.getNonSecureRetryPromptConfig(this.request.requestLine.url, this.request)) == null || config.getPromptHtml() == null) {
                throw new CodedException("Error returned from DCP: " + httpCode, httpCode);
            }
            this.currentResponse = config.getPromptHtml(this.request.requestLine.url, this.request);
            this.bufferUpstream.clearData();
            this.logger.warn("Sending non-secure prompt");
            byte[] headers = this.currentResponse.getHead().getBytes();
            this.bufferUpstream.write(headers);
            this.bufferUpstream.write(this.currentResponse.getBody());
        }
        this.connectionLimiter.onDcpSuccess();
    }

    /**
     * The parser runs only when needed: its earlier state is complete, the proxy is in use, a
     * throttled non-tunnel request is active, statsSink is active, or pipelined requests wait.
     * Tunnels also check the incoming bytes for a DNS-block response. bufferDownstreamReady is set
     * in every case, which isCompleted reports.
     */
    private void parseResponse(ProxyBuffer2 bufferUpstream) {
        boolean hasPipelined = this.handler.hasPipelinedRequests();

        if (this.responseParser != null &&
                ((this.responseParser.isComplete() ||
                        this.useDataCompressionProxy() ||
                        !this.isTunnel
                        && (this.handler.getMaxBytesPerSecond() > 0 || this.handler.hasThrottleConfig())
                        || this.statsSink.isActive()
                )
                ||
                hasPipelined)) {
            if (hasPipelined) {
                this.logger.debug("Pipelined request, parsing headers");
            }
            try {
                this.responseParser.parseRequest(this.handlerId, bufferUpstream);
            } catch (IOException | ParseException e) {
                this.logger.error("Can't parse " + e);
            }
        } else {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Not parsing response headers, isConnectingToDataCompressionProxy=" + this.dcpConnecting + " handler type=" + getClass().getSimpleName());
            }
        }
        if (this.isTunnel) {
            String[] referer = {this.handler.getHost(), this.handler.getPath()};
            DnsBlockNotifier.checkDnsBlockResponse(this.host, this.serverAddress, bufferUpstream, referer, handler.isForceClose(), context, this.bandwidthOverlay);
        }
        this.bufferDownstreamReady = true;
    }

    /**
     * Parser callback for a complete response head: traffic info and content-type throttling are
     * applied, proxy-bypass blocking is checked, and the response is kept for checkDcpResponse and
     * the length helpers.
     */
    @Override
    public final void onResponse(HttpResponse httpResponse) {
        this.statsSink.onTrafficInfo(httpResponse);
        this.handler.applyContentTypeThrottle(httpResponse, this);
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Response headers:\n" + httpResponse.getHead());
        } else if (this.logger.isInfoEnabled()) {
            int statusCode = httpResponse.statusLine.statusCode;
            String server = Boolean.TRUE.equals(this.dcpConnecting) ? "srv=" + fallbackAddress + ", dcp=" + serverAddress : "srv=" + serverAddress;
            String bodyLength = HttpUtils.describeBodyLength(httpResponse);
            this.logger.info("Http response: " + server + ", httpCode=" + statusCode + ", bodyLen=" + bodyLength);
        }
        String[] referer = {this.handler.getHost(), this.handler.getPath()};
        DnsBlockNotifier.checkProxyBypassBlock(this.host, this.serverAddress, this.request, httpResponse, referer, this.dcpConfig, this.context, this.bandwidthOverlay);
        this.currentResponse = httpResponse;
    }

    /**
     * While the client has pipelined requests queued, each progress report completes the current
     * request so the next one can proceed.
     */
    @Override
    public final void onResponseProgress(HttpResponse httpResponse, int dataLength) {
        if (this.handler.hasPipelinedRequests()) {
            this.completeRequest();
        }
    }

    /**
     * Copies the pending head and then the body into bufferDownstream, sharing writeOffset. For
     * example, a 600-byte head into a buffer with 400 free leaves writeOffset 400. The next call
     * copies the last 200, clears headerBytes and resets the offset to 0, so the body then starts
     * at its first byte. The body step runs only while free space remains.
     */
    private void fillBuffer() {
        if (this.headerBytes != null) {
            // Still preparing the buffer
            this.writeOffset += this.bufferDownstream.writeBytes(this.headerBytes, this.writeOffset, this.headerBytes.length - this.writeOffset);
            if (this.logger.isInfoEnabled()) {
                this.logger.info("id={} Filled out buffer with headers " + this.writeOffset + "|" + this.headerBytes.length, this.handlerId);
            }
            if (this.writeOffset == this.headerBytes.length) {
                this.headerBytes = null;
                this.writeOffset = 0;
            } else if (this.writeOffset > this.headerBytes.length) {
                this.logger.error("id={} Wrote more than headers.length", this.handlerId);
                this.headerBytes = null;
                this.writeOffset = 0;
            }
        }
        if (this.bodyBytes != null && this.bufferDownstream.getFreeSpace() > 0) {
            int bytesAvailable = this.bufferDownstream.writeBytes(this.bodyBytes, this.writeOffset, this.bodyBytes.length - Math.min(this.writeOffset, this.bodyBytes.length));
            this.writeOffset += bytesAvailable;
            this.logger.info("id={} Filled out buffer with body " + this.writeOffset, this.handlerId);
            if (this.writeOffset == this.bodyBytes.length) {
                this.bodyBytes = null;
                this.writeOffset = 0;
            } else if (bytesAvailable > this.bodyBytes.length) {
                this.logger.error("id={} Wrote more than body.length", this.handlerId);
                this.bodyBytes = null;
                this.writeOffset = 0;
            }
        }
    }

    /**
     * bufferDownstream is null after getSelectionKey, so late events do nothing.
     */
    private void fillPendingBuffer() {
        if (this.bufferDownstream == null) {
            return;
        }
        if (this.bufferDownstream.getFreeSpace() > 0) {
            this.fillBuffer();
        }
    }

    /**
     * Recomputes the key's interest ops rather than closing anything. While unwrapping, interest
     * is cleared. Once bufferUpstream is empty, the client connection is made ready and the
     * selector is woken. Otherwise, a connected channel gets OP_READ only when bufferUpstream is
     * empty, which holds back reads until the client drains it, and OP_WRITE while request bytes
     * wait. For example, an empty upstream and 120 pending bytes give READ|WRITE.
     */
    @Override
    public final void closeChannel() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException {
        int interest = 0;
        if (this.pendingUnwrap) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("Unwrapping encrypted data");
            }
            if (this.ourKey != null && this.ourKey.isValid()) {
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Clearing ourKey.interestOps");
                }
                this.ourKey.interestOps(0);
            }
            if (this.bufferUpstream.getDataEnd() == 0) {
                this.handler.makeReady();
                if (this.ourKey != null && this.ourKey.isValid()) {
                    this.ourKey.selector().wakeup();
                }
            }
        } else if (this.writeInterest && this.ourKey != null && this.ourKey.isValid() && this.ourKey.channel() instanceof SocketChannel) {
            if (this.logger.isDebugEnabled()) {
                this.logger.debug("ourKey.interestOps=" + this.ourKey.interestOps());
            }
            SocketChannel channel = (SocketChannel) this.ourKey.channel();
            if (this.bufferUpstream.getDataEnd() == 0) {
                // Needing a direction that is already shut down means the exchange cannot finish,
                // so the channel is reported closed.
                if (channel.socket().isInputShutdown()) {
                    throw new ClosedChannelException();
                } else {
                    interest = SelectionKey.OP_READ;
                }
            }
            if (this.bufferDownstream.getReadableLength() > 0) {
                if (channel.socket().isOutputShutdown()) {
                    throw new ClosedChannelException();
                } else {
                    interest |= SelectionKey.OP_WRITE;
                }
            }
            // Interest ops are changed, and the selector woken, only when they differ, which
            // avoids needless wakeups.
            if (interest != this.ourKey.interestOps()) {
                this.ourKey.interestOps(interest);
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("serverChannel registered for: " + interest);
                }
                this.ourKey.selector().wakeup();
            }
        }
    }

    @Override
    public final void setRemoteHost(String host) {
        this.host = host;
    }

    /**
     * Returns host, filling it lazily from the request's Host header and caching it there.
     */
    @Override
    public final String getRequestId() {
        if (this.host != null) {
            return this.host;
        } else if (this.request != null && this.request.getHeaders() != null) {
            this.host = this.request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST);
            return this.host;
        }
        return null;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + this.handlerId;
    }

    /**
     * True without a cache source, or while the cache source is still active.
     */
    @Override
    public final boolean isUsed() {
        return this.responseSource == null || this.responseSource.isActive();
    }

    /**
     * Entry point after initialize. It resolves the address once, picks the preferred connection
     * type, and applies forwarding, which can swap serverAddress for a proxy address. With the
     * proxy on SSL, it reuses a pooled SSL session and that session's key. An open channel is
     * reused only when connected in both directions to exactly serverAddress; otherwise it is
     * closed and a new connect is made. A null address leads to connectTo returning false.
     */
    @Override
    public final boolean handleSelect(Selector selector) throws IOException {
        if (this.logger.isDebugEnabled()) {
            this.logger.debug("Register");
        }
        if (this.serverAddress == null) {
            this.serverAddress = this.resolveAddress(this.request);
        }
        this.preferredConnectionType = this.connectionManager.selectConnectionType(this);
        this.logger.debug("preferredConnectionType={}", this.preferredConnectionType);
        this.serverAddress = this.applyForwarding(this.serverAddress);
        if (this.isSslProxy()) {
            this.sslSession = this.channelFactory.getSession((this.ourKey != null && this.ourKey.channel() instanceof SocketChannel) ? (SocketChannel) this.ourKey.channel() : null);
            if (this.sslSession != null) {
                this.ourKey = this.sslSession.key;
                this.logger.debug("register1: ourKey={}", ourKey);
                if (logger.isDebugEnabled()) {
                    this.logger.info("Reusing ssl session: " + this.dcpConfig.getProxyHostname() + ", key: " + this.ourKey);
                }
            }
        }
        if (this.ourKey != null && this.ourKey.channel() instanceof SocketChannel) {
            SocketChannel serverChannel = (SocketChannel) this.ourKey.channel();
            if (serverChannel.isConnected() && serverChannel.socket() != null && !serverChannel.socket().isOutputShutdown() && !serverChannel.socket().isInputShutdown() && serverChannel.socket().getRemoteSocketAddress() != null && serverChannel.socket().getRemoteSocketAddress().equals(this.serverAddress)) {
                // A proxied SSL link cannot be reused without its session, so the channel is
                // closed and reconnected.
                if (this.isSslProxy() && this.sslSession == null) {
                    this.logger.warn("resetting serverChannel due to no corresponding secureio session");
                    return this.resetChannel(serverChannel, selector);
                }

                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("Reusing serverChannel: " + serverChannel.socket());
                }
                // On reuse, the client's request duration is counted as paused time, and
                // connection info comes from the client connection so stats match the persistent
                // link.
                this.setLastActivity(this.handler.getRequestDuration());
                if (this.logger.isDebugEnabled() && this.getConnectionKind() != this.handler.getConnectionKind()) {
                    this.logger.debug("LB: Fixing up stats for persistent connection to {} was={} using parent={}", this.serverAddress, this.getConnectionKind(), this.handler.getConnectionKind());
                }
                this.setConnectionInfo(this.serverAddress, this.handler.getConnectionKind(), this.handler.getConnectionDetail());
                try {
                    SelectionKey key = serverChannel.register(selector, 0, this.handler);
                    if (this.ourKey != null && this.ourKey.channel() != null && this.ourKey.channel().isOpen() && this.ourKey.channel() != key.channel()
                            && this.ourKey.attachment() == null) {
                        this.logger.warn("Leaking key4: was {} now {}", this.ourKey.channel(), key.channel());
                    }
                    this.ourKey = key;
                    this.logger.debug("register2: ourKey={}", ourKey);
                    if (this.ourKey.channel() != serverChannel) {
                        this.logger.warn("key.channel() not our channel: {}", serverChannel);
                    }
                    // Reuse skips connectedAt (false) but still queues the request and sets
                    // interest ops; a cancelled key falls back to a fresh connect.
                    this.onConnected(false);
                    this.closeChannel();
                    return true;
                } catch (CancelledKeyException e) {
                    this.logger.debug("Key was canceled, reconnecting");
                    return this.connectTo(selector, this.serverAddress);
                }
            } else {
                this.ourKey = null;
                this.boostedConnection = false;
                if (this.logger.isDebugEnabled()) {
                    this.logger.debug("serverChannel not connected");
                }
                return this.resetChannel(serverChannel, selector);
            }
        } else {
            return this.connectTo(selector, this.serverAddress);
        }
    }

    /**
     * Only for cache-served responses: bufferDownstreamReady stays false until the cache source is
     * ready for metrics, and then the bytes it computes as buffered are credited to the client
     * connection.
     */
    @Override
    public final void attachBuffer(ProxyBuffer2 bufferDownstream2) {
        if (this.responseSource != null) {
            this.bufferDownstreamReady = false;
            if (this.responseSource.isReadyForMetrics()) {
                long bytesCached = this.responseSource.computeBytesBuffered(bufferDownstream2);
                this.handler.onBytesFilled(bytesCached);
                this.bufferDownstreamReady = true;
            }
        }
    }

    private boolean resetChannel(SocketChannel serverChannel, Selector selector) {
        this.channelFactory.close(serverChannel);
        this.sslSession = null;
        return this.connectTo(selector, this.serverAddress);
    }

    /**
     * The following overrides return fields directly: the handler id, whether this is a tunnel,
     * whether the fallback connect response was used, whether a key is ours, and the key itself.
     */
    @Override
    public final int getConnectionId() {
        return this.handlerId;
    }

    @Override
    public final boolean isAlive() {
        return this.isTunnel;
    }

    @Override
    public final boolean isReadable() {
        return this.usedFallbackResponse;
    }

    @Override
    public final boolean handleKey(SelectionKey key) {
        return key == this.ourKey;
    }

    @Override
    public final SelectionKey getChannelKey() {
        return this.ourKey;
    }

    /**
     * The proxy's host name, reported only while the proxy is in use;
     * InetSocketAddress.getHostName may do a reverse lookup when only an IP is known.
     */
    private String getServerRegion() {
        if (this.useDataCompressionProxy() && this.connectedAddress != null) {
            return ((InetSocketAddress) this.connectedAddress).getHostName();
        }
        return "";
    }

    private boolean isSslProxy() {
        return this.useDataCompressionProxy() && this.isSecuringBytes();
    }

    /**
     * The first call after initialize fixes the result for the rest of the request, so it must
     * come after applyForwarding has set dcpConfig; before that, dcpConfig is null and false would
     * be cached.
     */
    private boolean isSecuringBytes() {
        if (this.securingBytes == null) {
            this.securingBytes = this.dcpConfig != null && this.dcpConfig.isUseSSL();
            this.logger.debug("isSecuringBytes={}", this.securingBytes);
        }
        return this.securingBytes;
    }

    /**
     * Secure when the request asked for SSL through the MOBO_IS_SSL header, or when the proxy link
     * itself uses SSL.
     */
    private boolean isSecureMode() {
        return this.sslRequest || this.isSslProxy();
    }

    /**
     * True once any response byte has arrived from the network or the cache.
     */
    @Override
    public final boolean isWritable() {
        long networkBytes = this.bytesIn;
        long cacheBytes;
        if (this.responseSource == null) {
            cacheBytes = 0;
        } else {
            cacheBytes = this.responseSource.getBytesOut();
        }
        this.logger.debug("responseStarted: bytesInFromNetwork={}, bytesInFromCache={}", networkBytes, cacheBytes);
        return networkBytes > 0 || cacheBytes > 0;
    }

    /**
     * Compression and the accessibility timeout come from the config only with a TRUE state and a
     * config; any other state clears them.
     */
    private void setDcpState(Boolean dcpConnecting, DataCompressionProxyForwardingConfig config) {
        this.dcpConnecting = dcpConnecting;
        if (this.useDataCompressionProxy() && config != null) {
            this.compressing = config.isCompressing();
            this.accessibilityTestTimeoutMS = config.getAccessibilityTestTimeoutMS();
        } else {
            this.compressing = false;
            this.accessibilityTestTimeoutMS = null;
        }
    }

    /**
     * No response parser means there is nothing to wait for, so it reports complete.
     */
    @Override
    public final boolean isCompleted() {
        this.logger.trace("isBufferDownstreamReady: responseParser={}, bufferDownstreamReady={}", this.responseParser, this.bufferDownstreamReady);
        if (this.responseParser == null) {
            return true;
        }
        return this.bufferDownstreamReady;
    }

    @Override
    public final String getRequestLine() {
        if (this.serverAddress == null) {
            return "<unknown>";
        } else {
            return this.serverAddress.toString();
        }
    }

    @Override
    public final boolean isBufferUpstreamReady() {
        return this.responseSource != null && this.responseSource.isReadyForMetrics();
    }

    /**
     * A change in writeInterest starts a new phase, so trafficSeen is cleared; retry decisions
     * then see no traffic yet for the new connection.
     */
    private void setWriteInterest(final boolean writeInterest) {
        if (writeInterest != this.writeInterest) {
            this.trafficSeen = false;
        }
        this.writeInterest = writeInterest;
    }

    /**
     * Reports writeInterest, which is true once the server connection is usable.
     */
    @Override
    public final boolean isSecureConnection() {
        return this.writeInterest;
    }

    /**
     * Records a double-tap win; pendingClose goes into the next stats row and is then cleared.
     */
    @Override
    public final void resetConnection() {
        this.connectionManager.onDoubleTapWin(this);
        this.pendingClose = true;
    }

    public final void setBondMode(DomainStatisticTable.BondingMode bondMode) {
        this.logger.debug("LB: next bonding mode {}", bondMode);
        this.bondMode = bondMode;
    }

    public final void setOverrideLevel(int overrideLevel) {
        this.overrideLevel = overrideLevel;
    }

    public final void markRetried() {
        this.retriedFlag = true;
    }

    /**
     * Wraps the server channel's socket, or null when there is no channel.
     */
    public final ProxyConnectionManager.ProxySocketProvider getSocketInfo() {
        Socket socket = null;
        if (this.ourKey != null && this.ourKey.channel() != null) {
            if (this.ourKey.channel() instanceof SocketChannel && ((SocketChannel) this.ourKey.channel()).socket() != null) {
                socket = ((SocketChannel) this.ourKey.channel()).socket();
            }
        }
        return new SocketWrapper(socket);
    }

    public final boolean isDoubleTap() {
        return this.doubleTap;
    }

    public final String getUserAgent2() {
        if (this.request != null && this.request.getHeaders() != null) {
            return this.request.getHeaders().getFirst(HttpHeaders.HeaderName.USER_AGENT);
        } else {
            return null;
        }
    }

}
