/*
 * Reads HTTP requests from one client socket channel, parses them incrementally and hands each one
 * to a ProxyConnection handler from the factory, which relays data between client and upstream
 * through the shared read and write buffers. The selector first calls register, then handleKey on
 * each readiness event. handleKey drains pending output, reads and parses client data or passes
 * events on other channels to the primary or second handler, and then recomputes the interest ops.
 * A request that arrives while the current handler cannot take output waits in pipelineQueue until
 * isStopRequested starts it. Throttle rules are chosen per request through ThrottleRuleSelector
 * and applied on writes by WriteThrottle, and resetState clears per-request state before the
 * connection is reused.
 */
package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.schema.DomainStatisticTable;
import org.apache.commons.lang3.StringUtils;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.http.ParserState;
import com.velledex.net.HttpHelper;
import com.velledex.nio.ChannelEndpoint;
import com.velledex.nio.SelectableWorker;
import com.velledex.nio.SelectionKeyRegistry;
import com.velledex.nio.SocketManager;
import com.velledex.nio.TaskScheduler;
import com.velledex.core.logging.LoggerFactory2;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

/**
 * Representation of an applications connection
 * Typically has a header included when received.
 */
public abstract class ClientConnection extends ChannelEndpoint implements SelectableWorker {

    /**
     * ISO-8859-1 maps each byte to exactly one char, so header text converts both ways without
     * loss.
     */
    public static final Charset LATIN1 = Charset.forName("ISO-8859-1");

    /**
     * Canned reply that parseRequest writes instead of forwarding when proxyPolicy.isHttps() is
     * true; getBytes() encodes it once with the platform default charset.
     */
    protected static final byte[] SERVICE_UNAVAILABLE_RESPONSE = "HTTP/1.1 503 Service Unavailable\r\n\r\n\r\n".getBytes();

    /**
     * Reply to a request carrying the MOBO_PROXY_VALIDATE header; parseRequest puts it straight
     * into the write buffer and does not forward the request, and the header names are joined in
     * through their string form.
     */
    protected static final byte[] PROXY_TEST_RESPONSE = ("HTTP/1.1 200 OK\r\n" + HttpHeaders.HeaderName.MOBO_PROXY_VALIDATE
            + ": POLO\r\n" + HttpHeaders.HeaderName.MOBO_PROXY_TYPE + ": false\r\n\r\n").getBytes();

    // initial read/write buffer size
    private static int readBufferSize = 8192;
    /**
     * Both sizes are static and read only in the constructor, so enlargeReadBuffer and
     * enlargeWriteBuffer affect only connections created afterwards; existing buffers keep their
     * size.
     */
    private static int writeBufferSize = 32768;

    /** The configured proxy server settings. */
    protected final ProxyServerContext proxyPolicy;

    /** The http request/response handler. */
    protected ProxyConnection requestHandler;
    /** The http request handler for a the second network connection */
    protected ProxyConnection requestHandler2;
    /** Selector the client channel is registered with. */
    protected Selector selector;
    /** The second request handler still has to be registered with the selector. */
    protected boolean pendingRegistration;

    /** Closes the channels. */
    protected SocketManager channelCloser;
    /** Selection key of the client channel. */
    protected SelectionKey clientKey;
    /** Selection key of the server channel. */
    protected SelectionKey serverKey;
    /**
     * Three states, reset to null by resetState; isForceClose is true only for Boolean.TRUE, and
     * the value is passed to WriteThrottle.write on every buffered write.
     */
    protected Boolean keepAlive;
    /** Is the current content type throttled? */
    protected Boolean throttled;
    protected boolean closing;
    /** Registry of deferred selection keys. */
    protected SelectionKeyRegistry deferredQueue;

    /** Client's channel. */
    protected SocketChannel clientChannel;
    /** Client requested an upgrade. */
    protected boolean upgradeRequested;
    /** The request could not be parsed. */
    protected boolean parseFailed;

    /** Time of last client's activity. */
    protected long lastActivityMillis;
    /** The http request received from the client. */
    protected HttpRequest request = null;
    /**
     * Requests parsed while the current handler could not take output, kept in arrival order;
     * isStopRequested polls one at a time once the previous response is flushed, and as a
     * ConcurrentLinkedQueue it rejects null elements.
     */
    protected Queue<HttpRequest> pipelineQueue = new ConcurrentLinkedQueue<>();
    /** Parser state. */
    protected ParserState parseState = null;
    /** There are no more requests for this client. */
    protected boolean finished = false;
    /** Number of tunneled bytes client has read. */
    protected long tunnelBytesRead = 0;
    /** Number of tunneled bytes client has written. */
    protected long tunnelBytesWritten = 0;
    /** Receives the tunnelled byte counts. */
    protected CacheSink trafficListener = null;
    /** Close connection after the response is sent. */
    protected boolean closeAfter = false;
    /** Referer of the request, or its host or url. */
    protected String referer = null;
    /** Source is done. */
    protected boolean done = false;
    /** Client channel is suspended? */
    protected boolean suspended = false;
    /** Client channel is paused? */
    protected boolean paused = true;
    /** Cancel? */
    protected boolean cancelled = false;
    /** Throttle warning logged? */
    protected boolean throttleWarned = false;
    /** The pipelined request is complete. */
    protected boolean pipelineComplete = false;

    public boolean ready = false;
    /** Source identifier. */
    protected final int id;
    /**
     * Named after the concrete class plus the id, so connection 7 of a subclass logs under its
     * simple name followed by 7.
     */
    protected final Logger logger;

    /** Writes throttled? */
    protected WriteThrottle relay;
    /**
     * doubleTap schedules this connection here so that register runs again and attaches the second
     * handler.
     */
    protected final TaskScheduler registry;
    protected final CacheManager cacheManager;
    /**
     * Holds bytes read from the client until parseRequest consumes them; every handler created
     * here is also given this buffer.
     */
    protected ProxyBuffer2 readBuffer;
    /**
     * Holds bytes waiting for the client; updateInterestOps asks for OP_WRITE whenever it has
     * readable bytes, and handlers refill it once it empties.
     */
    protected ProxyBuffer2 writeBuffer;
    /**
     * Shared with the throttle selector and the write throttle; recycleRequestHandler clears this
     * id's account on every recycle.
     */
    protected CacheUsageStore sessionTracker;
    /**
     * isOpen2 compares it with the milliseconds since lastActivityMillis; resetState sets it to
     * 300000, five minutes.
     */
    protected long idleTimeoutMillis;

    /**
     * Host header of the most recent complete request, used as the first fallback for referer.
     */
    protected String host2;
    /**
     * Creates and releases ProxyConnection handlers; closeQuietly also hands this whole connection
     * to it through dispatch.
     */
    protected final ProxyConnectionFactory handlerFactory;
    /**
     * Chooses throttle rules per request; a positive rate from getThrottleBytesPerSecond is what
     * marks a request as throttled throughout this class.
     */
    protected final ThrottleRuleSelector throttler;

    /**
     * Both buffers are allocated here at the current static sizes and reused for every request,
     * since resetState only empties them; WriteThrottle receives the inherited port value as it is
     * at construction time.
     */
    public ClientConnection(int id, ProxyServerContext proxyPolicy, ProxyConnectionFactory handlerFactory, SocketManager channelCloser,
            CacheSink trafficListener, CacheUsageStore sessionTracker, TaskScheduler registry, CacheManager cacheManager) {
        super();
        this.id = id;
        this.proxyPolicy = proxyPolicy;
        this.handlerFactory = handlerFactory;
        this.channelCloser = channelCloser;
        this.readBuffer = new ProxyBuffer2(this.id, readBufferSize);
        this.writeBuffer = new ProxyBuffer2(this.id, writeBufferSize);
        this.logger = LoggerFactory2.INSTANCE.getLogger(getClass().getSimpleName() + id);
        this.trafficListener = trafficListener;
        this.sessionTracker = sessionTracker;
        this.throttler = new ThrottleRuleSelector(proxyPolicy, sessionTracker);
        this.relay = new WriteThrottle(logger, id, port, sessionTracker);
        this.registry = registry;
        this.cacheManager = cacheManager;
    }

    /**
     * Smaller of the two static sizes: with the defaults 8192 and 32768 it returns 8192, and 16384
     * once enlargeReadBuffer has run.
     */
    public static int getBufferSize() {
        return Math.min(readBufferSize, writeBufferSize);
    }

    /**
     * Only raises the size to 16384 and never lowers it, so repeated calls change nothing further.
     */
    public static void enlargeReadBuffer() {
        if (16384 > readBufferSize) {
            readBufferSize = 16384;
        }
    }

    /**
     * With the default of 32768 the condition is false and the write size stays as it is.
     */
    public static void enlargeWriteBuffer() {
        if (16384 > writeBufferSize) {
            writeBufferSize = 16384;
        }
    }

    /** Initialize a new handler to read a request. */
    protected final void resetState() {
        this.port = -2;
        readBuffer.reset();
        writeBuffer.reset();
        request = null;
        requestHandler = null;
        // A second handler is expected to be gone already; here it is only logged and dropped
        // without being released to the factory.
        if (requestHandler2 != null) {
            logger.error("Init: requestHandler2 left around!!!");
        }
        requestHandler2 = null;
        pendingRegistration = false;
        // A fresh ParserState per request, given the same starting position that parseRequest sets
        // after each request.
        parseState = new ParserState();
        parseState.position = 8192;
        idleTimeoutMillis = 300000L;
        tunnelBytesRead = 0;
        tunnelBytesWritten = 0;
        finished = false;
        done = false;
        host2 = null;
        upgradeRequested = false;
        parseFailed = false;
        suspended = false;
        // Connections start paused; resume, cancel and clearPaused are the calls that clear the
        // flag.
        paused = true;
        cancelled = false;
        throttled = null;
        throttleWarned = false;
        // Pipelined requests queued for an earlier client are discarded along with the rest of the
        // state.
        pipelineQueue.clear();
        pipelineComplete = false;
        selector = null;
        ready = false;
        keepAlive = null;
        closing = false;
        // The write throttle is reset and the activity clock restarted, so a reused connection
        // does not at once count as idle in isOpen2.
        relay.reset();
        touchActivity();
    }

    /**
     * Warns at most once per request, and only while the selected rate is positive; resetState and
     * resetThrottle clear throttleWarned so it can warn again. maxKbps uses integer math, so
     * 125000 bytes per second logs as 1000.
     */
    protected final void logThrottled(String host, HttpRequest request1) {
        int bytesPerSecond = throttler.getThrottleBytesPerSecond();
        if (!this.throttleWarned && bytesPerSecond > 0) {
            logger.warn("id=" + id + " Throttled request: maxKbps=" + (bytesPerSecond * 8 / 1000) + " maxBytesPerSecond="
                    + bytesPerSecond + " source=" + getPort2() + "/" + getHost() + " hostname=" + host + " request="
                    + (request1 == null ? "<null>" : (request1.requestLine == null ? "<null>" : request1.requestLine.toString())));
            this.throttleWarned = true;
        }
    }

    public final int getMaxBytesPerSecond() {
        return throttler.getThrottleBytesPerSecond();
    }

    /**
     * True only when candidate rules exist but the selector has not settled on one of them yet.
     */
    public final boolean hasThrottleConfig() {
        return (!throttler.candidateRules.isEmpty() && throttler.selectedRule == null);
    }

    /**
     * Settles throttling once per request: throttled stays null until a response with a
     * Content-Type makes the selector change its choice, then records whether the new rate is
     * positive and sets the handler's pipelined mode to match. Later responses are ignored until
     * resetState or resetThrottle sets throttled back to null.
     */
    public final void applyContentTypeThrottle(HttpResponse response, ProxyConnection requestHandler) {
        if (response == null || response.getHeaders() == null) {
            return;
        }
        String contentType = response.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_TYPE);
        if (contentType != null && this.throttled == null) {
            boolean changed = throttler.contentTypeChanged(contentType);
            if (changed) {
                this.throttled = throttler.getThrottleBytesPerSecond() > 0;
                logger.info("id={} content-type: {} throttled: {}", id, contentType, this.throttled);
                requestHandler.setPipelined(throttled);
            }
        }
    }

    /**
     * Delegates to the current handler, and is null while no handler is attached.
     */
    @Override
    public final Long getTimeout() {
        if (requestHandler == null) {
            return null;
        } else {
            return requestHandler.getTimeoutId();
        }
    }

    @Override
    public final boolean isRunning() {
        return requestHandler != null && requestHandler.isReady();
    }

    /**
     * Sets finished, which isDone reports, but only when the current handler is persistent.
     */
    @Override
    public final void processPending() {
        if (requestHandler != null && requestHandler.isPersistent()) {
            finished = true;
        }
    }

    public final String getReferer() {
        return referer;
    }

    /**
     * Tears the connection down: handlers are recycled first, so the server key a handler leaves
     * in serverKey is closed here as well, then the client key is detached, both channels are
     * closed through channelCloser and both buffers are emptied.
     */
    @Override
    public void wakeup2() {
        recycleRequestHandler();
        if (clientKey != null) {
            logger.debug("Detach key");
            clientKey.attach(null);
            clientKey = null;
        }

        if (clientChannel != null) {
            channelCloser.close(clientChannel);
            clientChannel = null;
        }

        if (serverKey != null) {
            channelCloser.close(serverKey.channel());
            serverKey.attach(null);
            serverKey = null;
            logger.debug("Closed serverChannel,serverKey");
        }
        readBuffer.reset();
        writeBuffer.reset();
    }

    @Override
    public boolean isDone() {
        return finished;
    }

    /**
     * Returns this connection to the factory and leaves the deferred-key registry; with
     * deferredQueue null afterwards, deferKey and makeReady do nothing.
     */
    @Override
    public void closeQuietly() {
        if (handlerFactory != null) {
            handlerFactory.dispatch(this);
        }
        if (deferredQueue != null) {
            deferredQueue.deregister(this);
            deferredQueue = null;
        }
    }

    /**
     * The first call registers the client channel with this object as its attachment; a call made
     * after doubleTap set pendingRegistration registers the second handler on the saved selector
     * instead.
     */
    @Override
    public void register(Registration registration) throws IOException {
        if (this.pendingRegistration) {
            registerOtherHandler();
        } else {
            logger.debug("Attach key");
            if (clientChannel == null) {
                logger.error("Register null channel");
                return;
            }
            selector = registration.selector;
            // Registered with no interest ops at first, so updateInterestOps alone decides read
            // and write interest from the buffer state.
            clientKey = clientChannel.register(registration.selector, 0, this);
            if (clientKey.channel() != clientChannel) {
                logger.error("key.channel() not our channel!");
            }
            deferredQueue = registration.handler;
            updateInterestOps();
        }
    }

    /**
     * OP_READ only while the read buffer has room and client input is open, OP_WRITE only while
     * output is pending and client output is open; with a full read buffer and 100 bytes pending
     * the result is OP_WRITE alone. A missing or invalid key throws ClosedChannelException, which
     * handleKey treats as a reason to close.
     */
    protected void updateInterestOps() throws ClosedChannelException, CancelledKeyException, ClosedSelectorException {
        if (clientKey == null || !clientKey.isValid() || clientChannel == null) {
            logger.debug("register null key");
            throw new ClosedChannelException();
        }
        int interestOps = 0;
        if (readBuffer.getFreeSpace() > 0 && !clientChannel.socket().isInputShutdown()) {
            interestOps += SelectionKey.OP_READ;
        }
        if (writeBuffer.getReadableLength() > 0 && !clientChannel.socket().isOutputShutdown()) {
            interestOps += SelectionKey.OP_WRITE;
        }
        clientKey.interestOps(interestOps);
        if (logger.isDebugEnabled()) {
            logger.debug("clientChannel registered for: " + String.valueOf(interestOps));
        }
    }

    /**
     * Returns true when the connection should close. On the client channel it drains pending
     * output first, then reads and either parses a new request or counts tunnelled bytes. Events
     * on other channels go to the primary handler, then to the second; whichever accepts the key
     * first is kept and the other is released. Each exception caught below also ends the
     * connection.
     */
    @Override
    public boolean handleKey(SelectionKey key) {
        touchActivity();
        try {
            if (logger.isDebugEnabled()) {
                logger.debug("Key ops: " + key.readyOps());
            }
            if (!key.isValid()) {
                // An invalid key closes the connection only when neither a channel nor a handler
                // is left.
                return (this.clientChannel == null && this.requestHandler == null);
            }
            if (key.channel() == clientChannel) {
                // Check to see our write buffer must be drained first
                if (key.isWritable()) {
                    // True on end of stream, or when all output is written and no handler remains,
                    // so the connection closes.
                    boolean done = writeBuffer(writeBuffer);
                    if (done) {
                        return true;
                    }
                }
                if (key.isReadable()) {
                    logger.debug("Reading");
                    int bytesRead = readBuffer.readChannel(clientChannel);
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Read %d from client", bytesRead));
                    }
                    boolean done = false;
                    // The client closed its side: byte counts are reported for a live handler that
                    // has tunnelled output, and the connection closes.
                    if (bytesRead == -1) {
                        long tunneledBytes = tunnelBytesWritten;
                        if (requestHandler != null && requestHandler.isAlive() && trafficListener != null && tunneledBytes > 0) {
                            trafficListener.store(tunnelBytesRead, requestHandler.getRequestId(), requestHandler.isReadable());
                        }
                        // if reader closed we don't want to mess with it further.
                        // we don't want to attempt further writes. for
                        // simplicity we just stop)
                        done = true;
                    } else {
                        if (requestHandler == null || !requestHandler.isAlive()) {
                            // Without a live handler the bytes form a request; parseRequest
                            // returns true after creating a handler, and that handler is recycled
                            // if its handleSelect returns false.
                            if (parseRequest() && !requestHandler.handleSelect(key.selector())) {
                                recycleRequestHandler();
                            }
                        } else {
                            // A live handler means the connection is tunnelling, so the bytes are
                            // counted rather than parsed.
                            tunnelBytesRead += readBuffer.getReadableLength();
                            if (logger.isDebugEnabled()) {
                                logger.debug("Tunnelled bytes read: " + tunnelBytesRead);
                            }
                        }
                    }
                    if (done) {
                        return true;
                    }
                }
            } else if (requestHandler != null && requestHandler.handleKey(key)) {
                // The primary handler answered this event, so the second connection made by
                // doubleTap is closed and released.
                if (requestHandler2 != null) {
                    releaseOtherHandler(requestHandler2);
                    requestHandler2 = null;
                }
                // After handleReady a closed handler is recycled; the connection then closes if
                // the client key is gone, if the handler had been alive, or if closing was asked
                // for and no output is left.
                requestHandler.handleReady(key);
                if (requestHandler.isClosed()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Complete RequestHandler " + requestHandler);
                    }
                    boolean wasAlive = requestHandler.isAlive();
                    this.closeAfter = requestHandler.isClosed();
                    recycleRequestHandler();
                    if (clientKey == null) {
                        return true;
                    }
                    if (wasAlive) {
                        return true;
                    }
                    if (closeAfter && writeBuffer.getReadableLength() == 0) {
                        return true;
                    }
                }
            } else if (requestHandler2 != null && requestHandler2.handleKey(key)) {
                // The second handler answered first: the primary is closed and released, and the
                // second takes its place for the rest of the request.
                if (requestHandler != null) {
                    releaseOtherHandler(requestHandler);
                }
                requestHandler = requestHandler2;
                requestHandler2 = null;
                requestHandler.handleReady(key);
            } else {
                logger.error("Orphan key: channel " + key.channel());
                // No handler owns this key; with its attachment cleared it no longer leads back to
                // this connection.
                key.attach(null);
            }
            // Reads, writes and handler changes all alter buffer state, so interest ops are
            // recomputed after every event.
            updateInterestOps();
        } catch (ClosedChannelException ex) {
            logger.warn("Channel was closed by client or server.");
            return true;
        } catch (SocketException ex) {
            logger.warn("Socket was closed by client or server.", ex);
            return true;
        } catch (CancelledKeyException ex) {
            logger.warn("Key was cancelled.");
            return true;
        } catch (IOException ex) {
            logger.error("Could not process: app={} server={} cause={}", getPath(), getTargetHost(), ex.getMessage());
            return true;
        } catch (ParseException ex) {
            logger.warn("Could not parse Http Request.", ex);
            return true;
        }
        // With no exception, the connection closes only once both the client channel and the
        // handler are gone.
        return (this.clientChannel == null && this.requestHandler == null);
    }

    /**
     * Written bytes count only while the handler is alive, that is, while the connection is
     * tunnelling.
     */
    protected void addTunnelBytesWritten(int bytesWritten) {
        if (this.requestHandler != null && requestHandler.isAlive()) {
            this.tunnelBytesWritten += bytesWritten;
        }
    }

    /**
     * Returns true to close, either on -1 or when the buffer has emptied and no handler is left.
     * Each other write stamps the handler's first request time, and an emptied buffer with a
     * handler present is attached to the handler again so it can be refilled.
     */
    private boolean handleWriteResult(int bytesWritten) {
        if (bytesWritten == -1) {
            if (logger.isDebugEnabled()) {
                logger.debug("wrote -1 on " + this.clientChannel.socket());
            }
            return true;
        }
        if (requestHandler != null) {
            requestHandler.setFirstRequestTime(System.currentTimeMillis());
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Wrote %d to client", bytesWritten));
        }
        if (writeBuffer.getReadableLength() == 0) {
            if (requestHandler == null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Done with request");
                }
                return true;
            } else {
                requestHandler.attachBuffer(writeBuffer);
            }
        }
        addTunnelBytesWritten(bytesWritten);
        return false;
    }

    /**
     * Moves buffered bytes out to the client channel through doWrite; WriteThrottle reaches it
     * through the callback in writeBuffer, so subclasses can override how the transfer is done.
     */
    protected int readFromClient(ProxyBuffer2 buffer, long maxBytes) throws IOException {
        return buffer.doWrite(clientChannel, logger);
    }

    /**
     * WriteThrottle decides how much to send from the current rule's rate and keepAlive, moves it
     * through readFromClient via the anonymous callback, and handleWriteResult turns the count
     * into the close decision.
     */
    protected final boolean writeBuffer(final ProxyBuffer2 buffer) throws IOException {
        final int wrote = relay.write(buffer, requestHandler, throttler.getThrottleBytesPerSecond(), keepAlive,
                new WriteThrottle.ThrottledWriter() {
            @Override
            public final int write(ProxyBuffer2 buffer2, long maxBytes) throws IOException {
                return readFromClient(buffer2, maxBytes);
            }
        });
        if (logger.isTraceEnabled()) {
            logger.trace("id={} wrote={} remaining={}", id, wrote, buffer.getReadableLength());
        }
        return handleWriteResult(wrote);
    }

    /**
     * Feeds the read buffer to the incremental parser. It returns false when there is no input
     * stream, when the parser needs more data, when the request is queued behind a busy handler,
     * or when a canned reply was written instead of forwarding.
     */
    protected final boolean parseRequest() throws ParseException, IOException {
        // A partly parsed request is kept across reads until the parser reports a result.
        if (request == null) {
            request = new HttpRequest();
        }
        InputStream inputStream = readBuffer.getInputStream();
        if (inputStream != null) {
            boolean handled = true;
            boolean parsed;
            try {
                parsed = request.addIncrementalData(inputStream, parseState, logger);
                // Consumed bytes leave the read buffer only when the parse call returned without
                // throwing.
                readBuffer.clearData();
            } catch (ParseException e) {
                // A request that can't be parsed passes through
                // to the upstream source.
                logger.warn("Error parsing request, passing through " + e);
                parseState.finished = true;
                parseFailed = true;
                // A request line is set so later steps that read requestLine.url have a value; the
                // handler is given null rather than this request, which makes createRequestHandler
                // choose bonding.
                request.requestLine = new HttpRequest.RequestLine("GET /failedRequest HTTP 1.1\r\n");
                parsed = true;
            }
            if (parsed) {
                // Unless the parse failed, a handler that can't take output yet means this request
                // has to wait in the pipeline queue, so the handler is left in place.
                boolean pipelineBusy = (!parseFailed && requestHandler != null && !requestHandler.isWritable());
                if (!pipelineBusy) {
                    // The previous handler is released here, before a new one is created further
                    // down.
                    recycleRequestHandler();
                }
                parseState.headersDone = true;
                // Upgrade is found by a case-insensitive substring match, so a Connection value of
                // "keep-alive, Upgrade" counts.
                if (parseState.finished || request.isHeadersComplete()) {
                    if (StringUtils.containsIgnoreCase(request.getHeaders().getFirst(HttpHeaders.HeaderName.CONNECTION),
                            "upgrade")) {
                        upgradeRequested = true;
                    }
                    // Proxy-Connection: close asks to close after the reply; the header is removed
                    // in every case so it is not passed on with the request.
                    String proxyConnection = request.getHeaders().getFirst(HttpHeaders.HeaderName.PROXY_CONNECTION);
                    if (proxyConnection != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("PROXY-CONNECTION: " + String.valueOf(proxyConnection));
                        }
                        if (proxyConnection.equalsIgnoreCase("close")) {
                            closeAfter = true;
                        }
                        request.getHeaders().remove(HttpHeaders.HeaderName.PROXY_CONNECTION);
                    }
                    //
                    // Normal clients, just look at the first
                    // connection header.
                    //
                    if (!closeAfter) {
                        String connection = request.getHeaders().getFirst(HttpHeaders.HeaderName.CONNECTION);
                        if (connection != null) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("CONNECTION: " + String.valueOf(connection));
                            }
                            if (connection.equalsIgnoreCase("close")) {
                                closeAfter = true;
                            }
                        }
                    }
                    // With the proxy settings disabled, the User-Agent is copied into host and
                    // path, cut to 40 characters, so a 55-character agent keeps only its first 40.
                    if (!proxyPolicy.getSettings().isEnabled()) {
                        // Keep the user agent, cut to 40 characters
                        String userAgent = request.getHeaders().getFirst(HttpHeaders.HeaderName.USER_AGENT);
                        if (userAgent != null) {
                            if (userAgent.length() > 40) {
                                this.host = this.path = userAgent.substring(0, 40);
                            } else {
                                this.path = userAgent;
                                this.host = userAgent;
                            }
                        }
                    }
                    // referer falls back to the Host header, and then to the request URL.
                    this.host2 = request.getHeaders().getFirst(HttpHeaders.HeaderName.HOST);

                    referer = request.getHeaders().getFirst(HttpHeaders.HeaderName.REFERER);
                    referer = referer != null ? referer : host2;
                    if (referer == null) {
                        referer = request.requestLine.url;
                    }
                    if (logger.isInfoEnabled()
                            && request.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_CAPTIVE_CHECK) != null) {
                        logger.info("Got X-Mobo-Captive-Check header on request to url: {}", request.requestLine.url);
                    }
                    if (request.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_PROXY_VALIDATE) != null) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("Got Proxy Test Header...");
                        }
                        writeBuffer.write(PROXY_TEST_RESPONSE);
                        request = null; // Frees up memory
                        return false; // once we get the test we don't care
                                      // anything else
                    }

                    // When proxyPolicy.isHttps() is true, every complete request is answered with
                    // the 503 reply and nothing is forwarded.
                    if (proxyPolicy.isHttps()) {
                        logger.warn("Traffic blocked");
                        writeBuffer.write(SERVICE_UNAVAILABLE_RESPONSE);
                        request = null; // Frees up memory
                        return false;
                    }
                    // With persistent connections disabled globally, Connection: close is forced,
                    // except when an upgrade was asked for, because the upgrade needs its own
                    // Connection value.
                    if (!MoboConfigInstance.get().getGlobal().getUsePersistentConnections() && !upgradeRequested) {
                        request.getHeaders().set(HttpHeaders.HeaderName.CONNECTION, "close");
                    }
                    // Attach the request handler to this source.
                    HttpRequest requestForServer = parseFailed ? null : request;
                    MoboConfigInstance.get().getGlobal().getOptimizeAppsWhitelist();

                    // A busy handler leaves the request in the queue and makes this method return
                    // false, so handleKey does not select a handler for it.
                    if (pipelineBusy) {
                        pipelineQueue.add(requestForServer);
                        // A failed parse never gets here, so the queued request is never null.
                        logger.debug("Pipelined request: {}", requestForServer.getHead(false));
                        handled = false;
                    } else {
                        requestHandler = createRequestHandler(requestForServer, false);
                    }

                    touchActivity();
                }
                // Request and parser state are replaced for the next request on the same
                // connection once the parser has reported a result.
                request = null; // Frees up memory
                parseState = new ParserState(); // Frees up buffer memory
                parseState.position = 8192;
                return handled;
            }
        }
        return false;
    }

    /**
     * Builds a handler for request1, selects throttle rules for its host and initializes it with
     * both shared buffers and the saved serverKey. Bonding is used when there is no parsed
     * request, when an upgrade was asked for or when the parse failed; second is true only for the
     * extra connection made by doubleTap. getTargetHost is read before the new handler is stored,
     * so it reflects the previous handler or null.
     */
    private ProxyConnection createRequestHandler(HttpRequest request1, boolean second) {
        ProxyConnection connection = handlerFactory.createConnection(getTargetHost(), request1, port);
        if (logger.isDebugEnabled()) {
            logger.debug("Init RequestHandler {} reqHandlerHttpRequest {}", connection, request1);
        }
        boolean useBonder = (request1 == null || upgradeRequested || parseFailed);
        // Without a request, the host used for throttle rules comes from getTargetHost instead of
        // the request.
        String hostname = request1 == null ? getTargetHost() : HttpHelper.resolveHost(null, request1);
        throttler.selectRules(getPort2(), hostname, useBonder);
        logThrottled(hostname, request1);
        connection.initialize(this.id, this, writeBuffer, readBuffer, request1, null, serverKey, useBonder,
                throttler.getThrottleBytesPerSecond() > 0, false, this.upstreamHandle, second);
        // The write buffer is attached at once, as handleWriteResult does again each time the
        // buffer empties.
        connection.attachBuffer(writeBuffer);
        return connection;
    }

    @Override
    public InetSocketAddress getLocalAddress() {
        return null;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return (InetSocketAddress) this.clientChannel.socket().getLocalSocketAddress();
    }

    /**
     * Milliseconds taken from System.nanoTime, a monotonic clock, so only differences such as the
     * one in isOpen2 mean anything and wall-clock changes do not affect them.
     */
    protected final void touchActivity() {
        lastActivityMillis = System.nanoTime() / 1000000L;
    }

    /**
     * Returns the primary handler to the factory and keeps its selection key in serverKey with the
     * attachment cleared, so the next handler is given that key or wakeup2 closes its channel; the
     * second handler is only dropped. Any exception is logged and not rethrown, so callers inside
     * handleKey go on.
     */
    protected void recycleRequestHandler() {
        try {
            sessionTracker.clearAccount(id);
            if (this.requestHandler != null) {
                logger.debug("id={} recycling requestHandler", id);
                SelectionKey oldKey = requestHandler.getSelectionKey();
                // Logs when a different server channel, still open and unattached, is about to be
                // replaced in serverKey.
                if (serverKey != null && serverKey.channel() != null && serverKey.channel().isOpen() && oldKey != null
                        && serverKey.channel() != oldKey.channel() && serverKey.attachment() == null) {
                    logger.warn("Leaking key1: was {} now {}", serverKey.channel(), oldKey.channel());
                }
                this.serverKey = oldKey;
                if (serverKey != null && serverKey.isValid()) {
                    serverKey.attach(null);
                }
                ProxyConnection oldRequestHandler = this.requestHandler;
                this.requestHandler = null;
                if (handlerFactory != null) {
                    handlerFactory.releaseConnection(oldRequestHandler);
                }
            }
            if (this.requestHandler2 != null) {
                logger.debug("id={} recycling requestHandler2", id);
                requestHandler2.getSelectionKey();
                requestHandler2 = null;
            }
            if (readBuffer != null) {
                readBuffer.reset();
            }
        } catch (Exception e) {
            logger.info("Error recycling RequestHandler", e);
        }
    }

    private void releaseOtherHandler(ProxyConnection handler) {
        SelectionKey key = handler.getSelectionKey();
        if (key != null) {
            key.attach(null);
            channelCloser.close(key.channel());
        }
        if (handlerFactory != null) {
            handlerFactory.releaseConnection(handler);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + this.id;
    }

    /**
     * True when more than idleTimeoutMillis have passed since the last activity; with 300000, a
     * connection idle for 300001 ms reports true.
     */
    @Override
    public final boolean isOpen2() {
        long currentTime = System.nanoTime() / 1000000L;
        long age = currentTime - this.lastActivityMillis;
        final boolean timedOut = age > this.idleTimeoutMillis;
        return timedOut;
    }

    /**
     * isIdle reports this flag; onRequestDone and resetState clear it again.
     */
    public final void markDone() {
        this.done = true;
    }

    @Override
    public final boolean isIdle() {
        return done;
    }

    /**
     * Clears both flags, so isSuspended and isPaused report false afterwards.
     */
    public final void resume() {
        logger.warn("Resume");
        this.suspended = false;
        this.paused = false;
        return;
    }

    /**
     * Cancelling also clears suspension and pause, so isCancelled is true while isSuspended and
     * isPaused are false.
     */
    public final void cancel() {
        logger.warn("Cancel");
        this.cancelled = true;
        this.suspended = false;
        this.paused = false;
        return;
    }

    public final boolean isCancelled() {
        return cancelled;
    }

    public final boolean isSuspended() {
        return suspended;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void clearPaused() {
        paused = false;
        return;
    }

    /**
     * The current handler's request id, or null without a handler; createRequestHandler and
     * isStopRequested pass it to the factory.
     */
    public final String getTargetHost() {
        if (this.requestHandler != null) {
            return requestHandler.getRequestId();
        }
        return null;
    }

    public final boolean hasPipelinedRequests() {
        return !this.pipelineQueue.isEmpty();
    }

    public final void markPipelineComplete() {
        logger.debug("Pipelined request: complete");
        pipelineComplete = true;
    }

    /**
     * Reports only whether markPipelineComplete has run; cancelKeys clears it.
     */
    @Override
    public final boolean isReady() {
        return this.pipelineComplete;
    }

    /**
     * Clears pipeline completion and releases the current handlers through recycleRequestHandler.
     */
    @Override
    public final void cancelKeys() {
        pipelineComplete = false;
        recycleRequestHandler();
    }

    /**
     * Starts the next queued request once the previous response is fully flushed and its handler
     * recycled, and returns true only when it did. Each call polls at most one request, selects
     * rules without bonding and initializes the handler like createRequestHandler, but without
     * attaching the write buffer.
     */
    @Override
    public final boolean isStopRequested() {
        boolean more = false;
        int out = writeBuffer.getReadableLength();
        if (out == 0 && requestHandler == null && !pipelineQueue.isEmpty()) {
            HttpRequest req = pipelineQueue.poll();
            if (req != null) {
                logger.debug("Pipelined request complete, next request {}", req.getHead(false));
                requestHandler = handlerFactory.createConnection(getTargetHost(), req, getPort2());
                logger.debug("Init RequestHandler {}", requestHandler);
                String hostname = HttpHelper.resolveHost(null, req);
                throttler.selectRules(getPort2(), hostname, false);
                logThrottled(null, req);
                requestHandler.initialize(this.id, this, this.writeBuffer, this.readBuffer, req, null, serverKey, false,
                        throttler.getThrottleBytesPerSecond() > 0, false, this.upstreamHandle, false);
                touchActivity();
                more = true;
            }
        }
        return more;
    }

    /**
     * Lets applyContentTypeThrottle decide again and logThrottled warn again for the next
     * response.
     */
    public final void resetThrottle() {
        this.throttled = null;
        this.throttleWarned = false;
    }

    /**
     * Zero without a handler, otherwise the handler's request time.
     */
    public final long getRequestDuration() {
        if (requestHandler == null) {
            return 0;
        }
        return requestHandler.getRequestTime();
    }

    /**
     * Creates a second upstream handler for the current request when a primary exists, a selector
     * is known, no second handler exists and the primary is not secure. It takes the primary's
     * remote host, and registration is deferred: pendingRegistration is set and the scheduler
     * makes register run again, which calls registerOtherHandler. Returns true when no exception
     * occurred, including when the conditions did not hold.
     */
    public final boolean doubleTap() {
        boolean ok = false;
        try {
            logger.debug("DT: id={} requestHandler={} selector={} requestHandler.isConnected={} requestHandler2={}", id, requestHandler,
                    selector, requestHandler == null ? false : requestHandler.isSecureConnection(), requestHandler2);
            if ((this.requestHandler != null && selector != null && requestHandler2 == null && !requestHandler.isSecureConnection())) {
                try {
                    requestHandler2 = createRequestHandler(requestHandler.request, true);
                    requestHandler2.setRemoteHost(requestHandler.getRequestId());
                    pendingRegistration = true;
                    registry.schedule(this);
                    logger.debug("DT: id={} connectOtherNetwork: Double tap ********************************************************", id);
                } catch (Exception e) {
                    logger.error("Can't register {} {}", requestHandler2, e);
                    try {
                        requestHandler2.getSelectionKey();
                        return ok;
                    } catch (Exception e2) {
                        return ok;
                    }
                }
            }
            ok = true;
        } catch (NullPointerException e) {
        }
        return ok;
    }

    /**
     * Registers the second handler with the selector saved in register; the flag is cleared even
     * when no second handler exists.
     */
    protected final void registerOtherHandler() throws IOException {
        if (requestHandler2 != null) {
            logger.warn("id={} registering other request handler", id);
            requestHandler2.handleSelect(selector);
        }
        pendingRegistration = false;
    }

    /**
     * NONE while no handler is attached, otherwise the handler's own kind.
     */
    public final ConnectionType getConnectionType() {
        if (requestHandler == null) {
            return ConnectionType.NONE;
        }
        return this.requestHandler.getConnectionKind();
    }

    /**
     * Stores key in the registry under the worker attached to it, so a later makeReady by that
     * worker can add it to the ready keys; a key without an attachment, or a call made without a
     * registry, is ignored.
     */
    public final void deferKey(SelectionKey key) {
        if (deferredQueue != null) {
            SelectionKeyRegistry queue = deferredQueue;
            boolean found = false;
            SelectableWorker handler = (SelectableWorker) key.attachment();
            if (handler != null) {
                queue.keysByHandler.put(handler, key);
                found = true;
            }
            if (found) {
                logger.debug("Deferred self, key={}", key);
            }
        }
    }

    /**
     * Looks up the key deferred for this connection and adds it to the registry's ready keys;
     * nothing happens when no key was deferred.
     */
    public final void makeReady() {
        if (deferredQueue != null) {
            SelectionKeyRegistry queue = deferredQueue;
            SelectionKey key = queue.keysByHandler.get(this);
            if (key != null) {
                SelectionKeyRegistry.SelectionKeySet.addKey(queue.readyKeys, key);
            }
            if (key != null) {
                logger.debug("Made ready: {}", this);
            }
        }
    }

    /**
     * True only when a handler exists and reports its upstream buffer ready.
     */
    @Override
    public final boolean canAccept() {
        return requestHandler != null && requestHandler.isBufferUpstreamReady();
    }

    /**
     * Reports whether the current handler uses a secure connection; false with no handler.
     */
    @Override
    public final boolean hasSelector() {
        return requestHandler != null && requestHandler.isSecureConnection();
    }

    public final int getId() {
        return id;
    }

    /**
     * Set through setBondMode and passed to every handler's initialize call, both here and in
     * isStopRequested.
     */
    protected DomainStatisticTable.BondingMode upstreamHandle;
    protected ConnectionType connectionType;
    protected String connectionDetail;

    /**
     * Does nothing here; register stores the selector instead.
     */
    @Override
    public void bindSelector(Selector selector) {

    }

    public final void setBondMode(DomainStatisticTable.BondingMode mode) {
        upstreamHandle = mode;
    }

    public final DomainStatisticTable.BondingMode getUpstreamHandle() {
        return upstreamHandle;
    }

    public final void setConnectionInfo(ConnectionType type, String detail) {
        connectionType = type;
        connectionDetail = detail;
    }

    public final ConnectionType getConnectionKind() {
        return connectionType;
    }

    public final String getConnectionDetail() {
        return connectionDetail;
    }

    public final ProxyConnection getRequestHandler() {
        return requestHandler;
    }
    
    /**
     * Only traces the reported byte difference.
     */
    public void onBytesFilled(long bytesDiff) {
        logger.trace("onResponseSourceFilled: bytes={}", bytesDiff);
    }

    public void onIdle() {

    }

    /**
     * True only when keepAlive is Boolean.TRUE; null counts as false.
     */
    protected final boolean isForceClose() {
        return keepAlive != null && keepAlive;
    }

    /**
     * Clears done, so isIdle reports false once a handler finishes a request.
     */
    public void onRequestDone(ProxyConnection connection) {
        this.done = false;
    }

	/**
	 * The same value, 6, for every connection of this class.
	 */
	public int getPriority() {
		return 6;
	}
}
