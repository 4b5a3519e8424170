/*
 * Ends a client's TCP connection in user space. processPacket takes each parsed segment from the
 * client, tracks sequence and acknowledgement numbers through a TCP state machine, and writes
 * SYN-ACK, ACK, FIN and RST segments back through the PacketHandler, with the remote address as
 * their source. Client payload is queued in readBuffer and routed to a request handler, either
 * through HTTP parsing or as a passthrough connection named by the TLS SNI when one is found. Data
 * bound for the client waits in writeBuffer and leaves through sendPayload in MSS-sized segments
 * limited by the client's window; repeated ACKs trigger resends. Selector events arrive through
 * handleKey, and lock serialises key handling with packet processing.
 */
package com.velledex.dns;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.core.CacheMode2;
import com.velledex.core.PreferenceKey;
import com.velledex.nio.SelectableWorker;
import com.velledex.nio.SocketManager;
import com.velledex.nio.TaskScheduler;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpPacket;
import com.velledex.packet.TcpSegment;
import com.velledex.packet.TcpSynPacket;
import com.velledex.packet.TcpTimestampPacket;
import com.velledex.packet.TlsUtils;
import com.velledex.proxyserver.CacheSink;
import com.velledex.proxyserver.ClientConnection;
import com.velledex.proxyserver.DnsBlockNotifier;
import com.velledex.proxyserver.ProxyBuffer;
import com.velledex.proxyserver.ProxyBuffer2;
import com.velledex.proxyserver.ProxyConnection;
import com.velledex.proxyserver.ProxyConnectionFactory;
import com.velledex.proxyserver.ProxyRequestRouter;
import com.velledex.proxyserver.ProxyServerContext;

import java.io.Closeable;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

import org.slf4j.Logger;

public final class TcpHandler extends ClientConnection {

	/**
	 * Set when the client's SYN carries a sender timestamp; it then picks packetTimestamps over
	 * packetBasic as the template for later segments built by sendPayload, handleWriteResult and
	 * sendFlagsAt.
	 */
	protected boolean timestampsEnabled;
	/**
	 * Starts in LISTEN. isClosedState treats only ESTABLISHED, CLOSE_WAIT, FIN_WAIT_1 and
	 * FIN_WAIT_2 as open, and sendPayload sends payload only in ESTABLISHED or CLOSE_WAIT.
	 */
	protected TcpSegment.TcpState state = TcpSegment.TcpState.LISTEN;
	/**
	 * Reusable outgoing segment templates from initConnection; window, checksum and sequence
	 * fields are refilled before each write, and the timestamp variant also gets the echoed client
	 * timestamp.
	 */
	protected TcpPacket packetBasic;
	protected TcpTimestampPacket packetTimestamps;
	protected InetSocketAddress localAddress;
	/**
	 * processPacket can replace this with an address that carries the TLS SNI host name over the
	 * same IP bytes.
	 */
	protected InetSocketAddress remoteAddress;
	/**
	 * Next sequence number expected from the client; a segment below it is handled as a repeat at
	 * the end of processPacket.
	 */
	protected volatile long rcvNext;
	/**
	 * Sequence number of the next byte sent to the client. initConnection sets it to 0, and each
	 * SYN or FIN sent advances it by one.
	 */
	protected volatile long sendSeq;
	/**
	 * Sequence number of the last accepted client segment, also the base describePacket uses to
	 * show relative numbers.
	 */
	protected volatile long clientSeq;
	/**
	 * Previous acknowledgement number from the client, compared with each new ACK to spot
	 * duplicates.
	 */
	protected volatile long lastAckReceived;
	/**
	 * Sequence number at which all data then queued for the client is acknowledged; 0 means unset.
	 * Example: sendSeq 100 with 400 bytes pending gives 500, and onBytesFilled pushes it further
	 * as data is added.
	 */
	protected volatile long sendBufferEnd;
	/**
	 * The client's SYN sequence number, subtracted in debug logs to show offsets within the
	 * stream.
	 */
	protected volatile long initialClientSeq;
	/**
	 * Largest payload per outgoing segment, taken from the SYN, or 536 when the SYN gave none.
	 */
	protected volatile int mss;
	/**
	 * Left shift applied to the raw window field the client sends.
	 */
	protected volatile int windowScale;
	protected volatile int clientWindow;
	/**
	 * Bytes the client will still accept beyond sendSeq; recalculated on in-order ACKs, clamped at
	 * 0, and reduced by each payload send.
	 */
	protected volatile int sendWindow;
	protected int ipVersion;
	private int peerPort;

	/**
	 * Held true only while a flush writes, so a second flush running at the same time logs and
	 * skips instead of interleaving segments.
	 */
	protected volatile boolean writingPayload = false;
	/**
	 * Raised when a request handler is created or a request is parsed; consumeSelectorNeeded reads
	 * and clears it.
	 */
	protected volatile boolean selectorNeeded = false;

	/**
	 * True once traffic is forwarded without HTTP parsing; cleared by initConnection and by the
	 * RST sent for a non-SYN packet in LISTEN.
	 */
	protected volatile boolean passthrough = false;
	private boolean httpOpenLogged;
	/**
	 * Holds Direction.RECEIVING or Direction.SENDING for the latest data movement; isIdleTooLong
	 * uses it to shorten the idle limit.
	 */
	protected int phase;
	/**
	 * Guards registration, key handling, packet processing and handler recycling. Java monitors
	 * are reentrant, so a thread that already holds it can re-enter through
	 * closeHandlerInternal(true) without blocking itself.
	 */
	protected Object lock = new Object();
	/**
	 * Taken around segment writes and the sequence updates tied to them; it is acquired inside
	 * lock on the packet and key paths.
	 */
	private Object sendLock = new Object();
	private PacketHandler packetWriter;
	/**
	 * Exists only while throttling is configured; its sink end is registered as clientKey.
	 */
	private Pipe wakePipe;
	/**
	 * Wall-clock time of the last processed packet.
	 */
	long lastActivity = 0;
	/**
	 * Counts duplicate ACKs in a row; reset when an ACK matches sendSeq.
	 */
	private int reackCount = 0;
	/**
	 * Reused for each SNI extraction and emptied before each use.
	 */
	private StringBuilder sniBuilder = new StringBuilder();

	/** Direction of the last data transfer, as reported by getPhase(). */
	public static final class Direction {
		public static final int RECEIVING = 1;
		public static final int SENDING = 2;

		protected Direction() {
		}
	}

	public TcpHandler(int connectionNumber, ProxyServerContext serverContext,
			PacketHandler packetWriter, ProxyConnectionFactory handlerFactory,
			SocketManager socketManager, CacheSink cacheSink,
			CacheUsageStore usageStore, TaskScheduler taskScheduler,
			CacheManager cacheManager) {
		// Shared collaborators go to ClientConnection; only packetWriter, the output for built
		// segments, is kept here.
		super(connectionNumber, serverContext, handlerFactory, socketManager,
				cacheSink, usageStore, taskScheduler, cacheManager);
		this.packetWriter = packetWriter;
	}

	/**
	 * Logs only on a real change and only at trace level; the assignment happens on every call.
	 */
	private void setState(TcpSegment.TcpState value) {
		if (this.state != value) {
			if (logger.isTraceEnabled()) {
				logger.warn("id={}, state={}", getId(), value);
			}
		}

		this.state = value;
	}

	/**
	 * Must run for a new flow before processPacket, which relies on the templates and addresses
	 * built here. The templates take the remote endpoint first, the same order processPacket uses
	 * for its SYN-ACK, whose second pair is the sender of the client's SYN. ipVersion is 6 for an
	 * IPv6 local address and 4 otherwise.
	 */
	public void initConnection(InetAddress localAddr, int localPort,
			InetAddress remoteAddr, int remotePort) {
		resetState();
		this.ipVersion = localAddr instanceof Inet6Address ? 6 : 4;

		rcvNext = 0;
		sendSeq = 0;
		clientSeq = 0;
		lastAckReceived = 0;
		reackCount = 0;
		clientWindow = 0;
		sendWindow = 0;
		setState(TcpSegment.TcpState.LISTEN);
		packetBasic = new TcpPacket(remoteAddr, remotePort, localAddr,
				localPort);
		packetTimestamps = new TcpTimestampPacket(remoteAddr, remotePort,
				localAddr, localPort);
		localAddress = new InetSocketAddress(localAddr, localPort);
		remoteAddress = new InetSocketAddress(remoteAddr, remotePort);

		this.peerPort = remotePort;
		passthrough = false;
		httpOpenLogged = false;
		sendBufferEnd = 0;
	}

	/**
	 * Runs under lock. With a pending registration it defers to registerOtherHandler. Otherwise it
	 * stores the selector, opens the wake pipe when throttling is set, and lets a handler already
	 * in use register with the selector before keeping the session's handler as deferredQueue.
	 */
	@Override
	public void register(SelectableWorker.Registration session)
			throws IOException {
		synchronized (lock) {
			if (pendingRegistration) {
				registerOtherHandler();
			} else {
				selector = session.selector;

				if (throttler.getThrottleBytesPerSecond() > 0) {
					openPipe(session.selector);
				}

				if (requestHandler == null)
					logger.warn("requestHandler null");
				else if (requestHandler.isUsed()) {
					requestHandler.handleSelect(session.selector);
					deferredQueue = session.handler;
				}
			}
		}
	}

	/**
	 * Replaces any earlier pipe and registers its sink end for OP_WRITE (4), with this handler
	 * attached, so clientKey becomes the pipe key. A pipe sink with room is writable, so while
	 * updateInterestOps keeps OP_WRITE set the selector keeps returning this key and processKey
	 * flushes writeBuffer. Errors are only logged.
	 */
	private void openPipe(Selector selector) {
		closePipe();
		try {
			this.wakePipe = Pipe.open();
			SelectableChannel sink = this.wakePipe.sink();
			sink.configureBlocking(false);
			this.clientKey = sink
					.register(selector, 4, this);
			logger.trace("Registered pipe, pipe={}, ourKey={}", wakePipe,
					clientKey);

		} catch (Exception e) {
			logger.error("Error creating pipe", e);
		}
	}

	/**
	 * Does nothing for a missing or cancelled key. It asks for write readiness only while
	 * writeBuffer holds readable bytes; otherwise it sets interest to 0 so the pipe key stops
	 * firing.
	 */
	@Override
	public void updateInterestOps() throws ClosedChannelException {
		if (clientKey == null || !clientKey.isValid()) {
			return;
		}

		if (writeBuffer.getReadableLength() > 0)
			clientKey.interestOps(4);
		else {
			clientKey.interestOps(0);
		}
	}

	@Override
	public boolean handleKey(SelectionKey key) {
		synchronized (lock) {
			return processKey(key);
		}
	}

	/**
	 * After the handler processes the ready key, a closed handler ends the client side: a FIN from
	 * ESTABLISHED moves to FIN_WAIT_1, or from CLOSE_WAIT to LAST_ACK. The handler is then
	 * recycled, and the client channel and server-key channel are closed and cleared. If data is
	 * still pending and sendBufferEnd is unset, it becomes sendSeq plus the pending length.
	 */
	private void closeOnKey(SelectionKey key) throws IOException {
		requestHandler.handleReady(key);

		if (requestHandler.isClosed()) {
			if (state == TcpSegment.TcpState.ESTABLISHED)
				sendFin(TcpSegment.TcpState.FIN_WAIT_1);
			else if (state == TcpSegment.TcpState.CLOSE_WAIT) {
				sendFin(TcpSegment.TcpState.LAST_ACK);
			}
			closeHandlerInternal(true);

			if (clientChannel != null) {
				channelCloser.close(clientChannel);
				clientChannel = null;
			}
			if (serverKey != null) {
				channelCloser.close(serverKey.channel());
				serverKey.attach(null);
				serverKey = null;
			}
		}

		if ((sendBufferEnd == 0) && (writeBuffer.getReadableLength() > 0)) {
			sendBufferEnd = sendSeq + writeBuffer.getReadableLength();
			if (logger.isDebugEnabled()) {
				logger.debug("seqOutBufferEnd=" + sendBufferEnd);
			}
		}
	}

	/**
	 * Returns true when the caller should drop this handler: it was cancelled, the state is
	 * closed, an error reset an established connection, or the key belongs to nobody here. The key
	 * is offered first to requestHandler, then to requestHandler2, and a claim promotes that
	 * handler through onRequestConnected.
	 */
	private boolean processKey(SelectionKey key) {
		touchActivity();
		boolean done = false;

		if (!isClosedState(this.state)) {
			if (cancelled) {
				logger.warn("Cancelled request");
				done = true;
			} else if (key.isValid()) {
				try {

					if ((requestHandler != null)
							&& (requestHandler.handleKey(key))) {
						if (logger.isDebugEnabled()) {
							try {
								logger.debug("Key ops: " + key.readyOps());
							} catch (Exception ex) {
								logger.debug("Error from key.readyOps", ex);
							}
						}
						onRequestConnected(requestHandler);
						closeOnKey(key);
					} else if ((requestHandler2 != null)
							&& (requestHandler2.handleKey(key))) {
						onRequestConnected(requestHandler2);
						closeOnKey(key);

					} else if (key == clientKey && wakePipe != null) {
						flushWriteBuffer();
					} else {

						int available = flushWriteBuffer();
						if (logger.isTraceEnabled()) {
							logger.trace("requestHandler==null, remaining="
									+ available);
						}
						// A key no handler claims, with nothing left to flush, is detached and
						// cancelled, and the connection is marked finished.
						if (available == 0) {
							logger.warn("Key without handler! key={}", key);
							key.attach(null);
							key.cancel();
							finished = true;
						}
					}

				} catch (Exception ex) {
					logger.error("RequestHandler threw", ex);
					// An established connection is reset and returned as done at once, skipping
					// the flush and interest update below.
					if (this.state == TcpSegment.TcpState.ESTABLISHED) {
						logger.error("Resetting");
						sendRst(true);
						setState(TcpSegment.TcpState.TIME_WAIT);
						return true;
					}
				}

				// After any branch, pending data is flushed and interest ops recomputed so the
				// pipe key matches what remains.
				flushWriteBuffer();
				try {
					updateInterestOps();
				} catch (ClosedChannelException ex) {
					logger.error("Can't update ops", ex);
				}
			}
		} else {
			done = true;
		}

		// A key that is not the pipe key but still has an attachment is logged and reported done
		// when no handler claims it.
		if ((clientKey != key) && (key.attachment() != null)
				&& ((requestHandler == null) || (!requestHandler
						.handleKey(key)))) {
			logger.warn(
					"Unknown key, ourKey={}, key={}, requestHandler={}, key.attachment={}",
					new Object[] { this.clientKey, key, requestHandler,
							key.attachment() });
			return true;
		}
		return done;
	}

	/**
	 * True for every state except the four in which data can still flow. LISTEN and SYN_RECEIVED
	 * count as closed, so processKey ignores keys and flushWriteBuffer refuses to send before the
	 * handshake completes.
	 */
	private static boolean isClosedState(TcpSegment.TcpState state) {
		return (state != TcpSegment.TcpState.ESTABLISHED)
				&& (state != TcpSegment.TcpState.CLOSE_WAIT)
				&& (state != TcpSegment.TcpState.FIN_WAIT_1)
				&& (state != TcpSegment.TcpState.FIN_WAIT_2);
	}

	/**
	 * A finished request counts as a connected one, so a completed handler also wins the race with
	 * the other handler.
	 */
	@Override
	public void onRequestDone(ProxyConnection handler) {
		super.onRequestDone(handler);
		onRequestConnected(handler);
	}

	/**
	 * Two handlers can race for one client connection, and the first to report keeps it. If
	 * requestHandler wins, requestHandler2's key is detached, cancelled and its channel closed. If
	 * requestHandler2 wins, the same is done to requestHandler and requestHandler2 takes its
	 * place. The survivor's resetConnection is then called. A winning requestHandler with no
	 * second handler changes nothing.
	 */
	private void onRequestConnected(ProxyConnection handler) {
		if (handler == requestHandler) {
			if (requestHandler2 != null) {
				logger.warn(
						"DT: id={} first request connected, closing requestHandler2 (failed on {} to {})",
						new Object[] { Integer.valueOf(id),
								requestHandler2.getConnectionKind(),
								requestHandler2.getRequestLine() });
				SelectionKey key2 = requestHandler2.getChannelKey();
				if (key2 != null) {
					key2.attach(null);
					key2.cancel();
					channelCloser.close(key2.channel());
				}
				requestHandler2.getSelectionKey();

				requestHandler2 = null;
				requestHandler.resetConnection();
			}
		} else if (handler == requestHandler2) {
			logger.warn(
					"DT: id={} second request connected, setting requestHandler to requestHandler2 (failed on {} to {})",
					new Object[] { Integer.valueOf(id),
							requestHandler.getConnectionKind(),
							requestHandler.getRequestLine() });
			SelectionKey key1 = requestHandler.getChannelKey();
			if (key1 != null) {
				key1.attach(null);
				key1.cancel();
				channelCloser.close(key1.channel());
			}
			requestHandler.getSelectionKey();

			requestHandler = requestHandler2;
			requestHandler2 = null;
			requestHandler.resetConnection();
		}
	}

	@Override
	public void recycleRequestHandler() {
		closeHandlerInternal(true);
	}

	/**
	 * With sync true the recycle runs under lock; with false it runs without taking lock.
	 */
	private void closeHandlerInternal(boolean sync) {
		if (sync)
			synchronized (lock) {
				super.recycleRequestHandler();
			}
		else
			super.recycleRequestHandler();
	}

	/**
	 * Closes both ends and clears wakePipe. Closing the sink also cancels its key, so
	 * updateInterestOps then sees an invalid clientKey and returns.
	 */
	private void closePipe() {
		if (this.wakePipe != null) {
			logger.trace("Closing pipe={}", this.wakePipe);
			closePipeEnd(this.wakePipe.sink());
			closePipeEnd(this.wakePipe.source());
			this.wakePipe = null;
		}
	}

	/**
	 * Drops the pipe under lock before the superclass call. Then an established connection sends a
	 * FIN and moves to FIN_WAIT_1, and any other state is simply marked finished.
	 */
	@Override
	public void wakeup2() {
		synchronized (this.lock) {
			closePipe();
			super.wakeup2();
		}

		if (this.state == TcpSegment.TcpState.ESTABLISHED)
			sendFin(TcpSegment.TcpState.FIN_WAIT_1);
		else
			this.finished = true;
	}

	/**
	 * Errors are logged so that closePipe still closes the second end.
	 */
	private void closePipeEnd(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ex) {
			logger.info("Error closing pipe: {}", ex);
		}
	}

	@Override
	public boolean isDone() {
		return this.finished;
	}

	public void closeConnection(boolean closeChannel) {
		closeHandlerInternal(closeChannel);
	}

	/**
	 * The sync variant runs under lock and lets exceptions propagate; the async variant logs them.
	 * Both do nothing without clientKey.
	 */
	private void wakeSelector(boolean sync) {
		if (sync)
			synchronized (this.lock) {
				selectorWakeup();
			}
		else {
			try {
				selectorWakeup();
			} catch (Exception ex) {
				logger.warn("Error waking selector", ex);
			}
		}
	}

	private void selectorWakeup() {
		if (clientKey != null)
			clientKey.selector().wakeup();
	}

	public final int getIpVersion() {
		return ipVersion;
	}

	/**
	 * Runs under lock; a null segment only refreshes the activity time. A reset is handled first,
	 * then timestamps. A segment at or beyond rcvNext drives the state switch, and one below
	 * rcvNext goes to the repeat handling at the end.
	 */
	public void processPacket(TcpSegment segment, IpPacketParser parser) {
		synchronized (lock) {

			touchActivity();

			if (logger.isTraceEnabled()) {
				logger.trace("Packet: " + this.localAddress + " -> "
						+ this.remoteAddress + " " + describePacket(segment));
			}
			lastActivity = System.currentTimeMillis();
			if (segment != null) {
				long seq = segment.getSequenceNumber();
				long ack = segment.getAckNumber();

				// Flag bit 4 is TCP's RST bit. The client reset drops the handler, empties both
				// buffers and moves to TIME_WAIT without sending any reply.
				if (segment.hasFlag(4)) {
					logger.info("Client reset: id={} state={} {}", new Object[] {
							Integer.valueOf(id),
							state,
							logger.isDebugEnabled() ? "packet: "
									+ describePacket(segment) : "" });
					closeHandlerInternal(true);
					if (readBuffer != null) {
						readBuffer.reset();
					}
					if (writeBuffer != null) {
						writeBuffer.reset();
					}
					setState(TcpSegment.TcpState.TIME_WAIT);
					return;
				}

				long clientTimestamp = segment.getSenderTimestamp();

				// The client's timestamp is stored for echoing, and ours is stamped with the
				// current millis, so the next timestamp segment carries the latest pair.
				if (clientTimestamp > 0) {
					this.packetTimestamps.setEchoTimestamp(clientTimestamp);
					this.packetTimestamps.setTimestampValue(System
							.currentTimeMillis());
				}

				if (seq >= rcvNext) {
					// An in-order segment refreshes the window. Example: ack 101, raw window 500,
					// scale 2 and sendSeq 601 give 101 + 2000 - 601 = 1500 sendable bytes, and
					// pending data is flushed when that is positive.
					if (seq == rcvNext) {
						int consumed = writeBuffer.getReadableLength();
						clientWindow = segment.getWindow();

						if (logger.isTraceEnabled()) {
							logger.trace(
									"id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}",
									new Object[] { Integer.valueOf(id),
											Integer.valueOf(clientWindow),
											Integer.valueOf(windowScale),
											Long.valueOf(ack),
											Long.valueOf(seq),
											Long.valueOf(rcvNext),
											Long.valueOf(sendSeq) });
						}

						sendWindow = Math.max(
								0,
								(int) (ack + (clientWindow << windowScale) - sendSeq));
						if ((consumed > 0) && (sendWindow > 0)) {
							flushWriteBuffer();
						}
					} else if (state != TcpSegment.TcpState.LISTEN) {
						logger.warn("Unexpected forward packet. client: "
								+ describeState()
								+ (logger.isInfoEnabled() ? ", packet: "
										+ describePacket(segment) : ""));
					}

					switch (state) {
					case LISTEN:
						// A SYN fixes the client's initial sequence: a SYN with seq 1000 makes
						// rcvNext 1001. The SYN-ACK (18, SYN plus ACK) goes out at sendSeq with
						// ack 1001 and advertises free read-buffer space. sendSeq advances by one
						// only when the write succeeds.
						if (segment.hasFlag(2)) {
							this.initialClientSeq = (this.clientSeq = segment
									.getSequenceNumber());
							rcvNext = (this.initialClientSeq + 1L);
							this.mss = segment.getMss();
							if (this.mss <= 0) {
								logger.debug("Mss < 0, using default, mss:"
										+ this.mss);
								this.mss = 536;
							}

							this.timestampsEnabled = (segment
									.getSenderTimestamp() > 0L);

							InetAddress destAddr = parser.getSource();
							int destPort = segment.getSourcePort();
							long timestamp = segment.getSenderTimestamp();
							synchronized (this.sendLock) {
								TcpSynPacket outPacket;
								if (timestamp > 0L)
									outPacket = new TcpSynPacket(
											this.remoteAddress.getAddress(),
											this.peerPort, destAddr, destPort,
											timestamp);
								else {
									outPacket = new TcpSynPacket(
											this.remoteAddress.getAddress(),
											this.peerPort, destAddr, destPort);
								}
								outPacket.setWindow(getFreeBuffer());
								outPacket.fillChecksum(this.sendSeq, rcvNext,
										18);
								if (logger.isTraceEnabled()) {
									logger.trace("Packet: "
											+ this.localAddress
											+ " < "
											+ this.remoteAddress
											+ " seq="
											+ this.sendSeq
											+ ", ack="
											+ rcvNext
											+ ", flags[18]="
											+ TcpSegment.toFlagString(18));
								}
								try {
									this.packetWriter.write(outPacket, null);
									this.sendSeq += 1L;
								} catch (IOException ex) {
									logger.error("Error writing packet", ex);
								}
							}
							// The state moves on even if the SYN-ACK write failed.
							setState(TcpSegment.TcpState.SYN_RECEIVED);
							this.clientWindow = segment.getWindow();
							this.sendWindow = (this.clientWindow << this.windowScale);
						} else {
							logger.info(
									"Unexpected packet while in LISTEN. dst="
											+ this.remoteAddress
											+ ", packet: "
											+ describePacket(segment));

							// Moving rcvNext past any payload lets the RST acknowledge it. sendRst
							// leaves the state at TIME_WAIT, and the return skips the switch.
							this.rcvNext = (seq + segment.getDataLength());
							this.clientSeq = seq;
							sendRst(true);
							passthrough = false;
							return;
						}
						break;
					case SYN_RECEIVED:
						// The ACK completes the handshake. For ports other than 80 and 443, or in
						// passthrough-only mode, a handler is created and initialised at once,
						// named by the target host or the literal IP, and the ACK is answered. On
						// 80 and 443 routing waits for the first payload.
						if (segment.hasFlag(16)) {
							setState(TcpSegment.TcpState.ESTABLISHED);
							clientWindow = segment.getWindow();
							sendWindow = (clientWindow << windowScale);

							if ((peerPort != 80) && (peerPort != 443)
									|| (ProxyRequestRouter.debugMode == CacheMode2.PASSTHROUGH_ONLY)) {
								passthrough = true;
								String host = getTargetHost();

								requestHandler = handlerFactory
										.createConnection(host, null,
												getPort2());

								requestHandler
										.setRemoteHost(host == null ? remoteAddress
												.getAddress().getHostAddress()
												: host);

								logger.debug(
										"id={}, Client opening non-http session. dst={}",
										id, remoteAddress);

								requestHandler.initialize(id, this,
										writeBuffer, readBuffer, null,
										remoteAddress, null, true, false, false,
										upstreamHandle, false);

								selectorNeeded = true;

								sendAck(segment);
							}

							if (logger.isDebugEnabled()) {
								logger.debug("Connection established");
							}
						} else {
							logger.info(
									"Unexpected packet while in SYN_RECEIVED. dst="
											+ this.remoteAddress
											+ ", packet: "
											+ describePacket(segment));
						}
						break;

					case ESTABLISHED:

						// Payload is taken only when the read buffer has free space; otherwise it
						// is dropped and rcvNext stays where it was.
						if (this.readBuffer.getFreeSpace() > 0) {
							int offset = segment.getEndOffset();
							int payloadLength = segment.getDataLength();
							if (payloadLength > 0) {
								this.rcvNext = (seq + payloadLength);
								this.clientSeq = seq;

								this.clientWindow = segment.getWindow();
								if (logger.isTraceEnabled()) {
									logger.trace(
											"id={}, clientWin={}, scale={}, ack={}, lastSeq={} seqIn={} seqOut={}",
											new Object[] {
													Integer.valueOf(id),
													Integer.valueOf(clientWindow),
													Integer.valueOf(windowScale),
													Long.valueOf(ack),
													Long.valueOf(clientSeq),
													Long.valueOf(rcvNext),
													Long.valueOf(sendSeq) });
								}

								sendWindow = Math
										.max(0,
												(int) ((clientWindow << windowScale)
														+ ack - sendSeq));
								if (logger.isTraceEnabled()) {
									logger.trace("Transferring buffer "
											+ segment.getPacket().bufferId
											+ " to handler" + id);
								}
								// The segment's own buffer is narrowed to the payload slice,
								// queued in readBuffer, and then marked finished.
								ProxyBuffer packet = segment.getPacket();
								phase = Direction.RECEIVING;
								((Buffer) packet.data).position(offset);
								((Buffer) packet.data).limit(offset + payloadLength);
								this.readBuffer.enqueue(packet);
								packet.finished = true;
								if (logger.isDebugEnabled()) {
									logger.debug(
											"Vpn -> id={}, read={}, free={}, seq={} ({}), bufferId={}",
											new Object[] {
													Integer.valueOf(id),
													Integer.valueOf(payloadLength),
													Integer.valueOf(readBuffer
															.getFreeSpace()),
													Long.valueOf(seq),
													Long.valueOf(seq
															- initialClientSeq),
													Integer.valueOf(segment
															.getPacket().bufferId) });
								}
								try {

									// keepAlive starts null. The first payload sets it to whether
									// that segment is a TLS handshake. While it is true, each
									// later payload sets it to whether that segment is TLS
									// application data, and once false it never changes again.
									if (this.keepAlive == null) {
										this.keepAlive = Boolean
												.valueOf(TlsUtils
														.isHandshake(segment));
										this.closing = this.keepAlive;
									} else if (this.keepAlive.booleanValue()) {
										this.keepAlive = Boolean
												.valueOf(TlsUtils
														.isApplicationData(segment));
										if (!this.keepAlive.booleanValue())
											logger.debug("Handshake done (can throttle)");
									}

									byte firstByte = segment.getPacket().data
											.get(segment.getEndOffset());
									// Two specific first-byte values mark the stream for TLS
									// handling in the handler's initialize call.
									boolean httpOverTls = (firstByte == 80)
											|| (firstByte == 112);
									// Routing happens only while not in passthrough and with no
									// live handler.
									if ((!this.passthrough)
											&& ((this.requestHandler == null) || (!this.requestHandler
													.isAlive()))) {
										boolean parseHttp = false;
										// HTTP parsing is considered only for the first request of
										// a stream that did not start with a TLS handshake, and
										// only when the first payload byte is one of the listed
										// values.
										if ((this.request == null)
												&& (!this.keepAlive.booleanValue())) {
											switch (segment.getPacket().data
													.get(segment
															.getEndOffset())) {
											case 67:
											case 68:
											case 71:
											case 72:
											case 79:
											case 80:
											case 84:
											case 99:
											case 100:
											case 103:
											case 104:
											case 111:
											case 112:
											case 116:
												parseHttp = true;
												break;
											default:
												parseHttp = false;
											}
										}

										// Without a parsed request, bytes that don't look like
										// HTTP, or that match the TLS marker, switch the
										// connection to passthrough.
										if ((this.request == null)
												&& ((!parseHttp) || (httpOverTls))) {
											this.passthrough = true;
											this.requestHandler = this.handlerFactory
													.createConnection(
															getTargetHost(),
															null,
															getPort2());

											String fakeHost = null;

											if (this.keepAlive
													.booleanValue()) {
												this.sniBuilder
														.setLength(0);
												int length = 0;
												try {
													// extractSni appends the host name to sniBuilder and
													// returns its length; a parse failure leaves length
													// at 0 and no SNI.
													length = TlsUtils
													.extractSni(
															segment.getPacket().data.array(),
															offset,
															payloadLength,
															this.sniBuilder);
												} catch (Exception e) {
													// unparsable ClientHello: no SNI
												}
												if (logger.isInfoEnabled()) {
													logger.info(
															"SNI: {} id={} result={} RH.hostname={}",
															new Object[] {
																	this.sniBuilder,
																	Integer.valueOf(id),
																	Integer.valueOf(length),
																	getTargetHost() });
												}
												if (length > 0) {
													fakeHost = this.sniBuilder
															.toString();

													// getByAddress attaches the SNI as host name to the
													// same raw address without a DNS lookup, so later
													// uses of remoteAddress show the SNI.
													InetAddress fakeAddr = InetAddress
															.getByAddress(
																	fakeHost,
																	this.remoteAddress
																			.getAddress()
																			.getAddress());

													this.remoteAddress = new InetSocketAddress(
															fakeAddr,
															this.remoteAddress
																	.getPort());
												} else if (logger
														.isTraceEnabled()) {
													logger.trace("Can't parse TLS for SNI: " +
															offset
															+ ", "
															+ payloadLength);
													logger.trace(TlsUtils
															.toHex(segment.getPacket().data
																	.array(),
																	offset,
																	payloadLength));
												}
											}

											this.requestHandler
													.setRemoteHost(fakeHost == null ? this.remoteAddress
															.getAddress()
															.getHostAddress()
															: fakeHost);

											logger.debug(
													"id={}, Client opening non-http session. dst={}",
													this.id,
													this.remoteAddress);

											DnsBlockNotifier
													.checkDnsBlockBuffer(
															fakeHost,
															this.remoteAddress,
															segment.getPacket().data,
															offset,
															new String[] {
																	getHost(),
																	getPath() },
															this.keepAlive
																	.booleanValue(),
															proxyPolicy,
															cacheManager);

											// Rules are chosen from port and SNI before
											// initialize, so the throttle flag passed there
											// reflects them.
											this.throttler.selectRules(
													getPort2(),
													fakeHost, true);

											this.host2 = fakeHost;

											this.requestHandler
													.initialize(
															this.id,
															this,
															this.writeBuffer,
															this.readBuffer,
															null,
															this.remoteAddress,
															null,
															true,
															this.throttler
																	.getThrottleBytesPerSecond() > 0,
															httpOverTls,
															this.upstreamHandle,
															false);

											this.selectorNeeded = true;

											// Attaching writeBuffer and then flushing sends
											// anything already queued for the client.
											this.requestHandler
													.attachBuffer(this.writeBuffer);
											flushWriteBuffer();
										} else if (parseRequest()) {
											this.selectorNeeded = true;
											if (!this.httpOpenLogged) {
												this.httpOpenLogged = true;
												logger.debug(
														"id={}, Client opening http session. dst={}",
														new Object[] {
																Integer.valueOf(this.id),
																this.host2
																		+ "/"
																		+ this.remoteAddress
																				.getAddress()
																				.getHostAddress()
																		+ ":"
																		+ this.remoteAddress
																				.getPort() });
											}
										}
									} else if (this.requestHandler == null) {
										logger.warn("Request handler null");

										this.readBuffer.clearData();
										throw new ClosedChannelException();
									} else {
										this.requestHandler.closeChannel();
									}
								} catch (Exception ex) {
									logger.warn("TCPHandler.processSycned", ex);
									// Any routing failure resets the client and empties both
									// buffers.
									sendRst(true);
									this.readBuffer.reset();
									this.writeBuffer.reset();
								}
							}
						}
						flushWriteBuffer();
						if (segment.hasFlag(16)) {
							long currentSeq = this.sendSeq;

							// An ACK equal to sendSeq means every byte sent so far is
							// acknowledged.
							if (ack == currentSeq) {
								this.reackCount = 0;

								// Once the client has acknowledged up to sendBufferEnd,
								// writeBuffer is emptied and attached to the handler again.
								// Example: with an end of 500, an ack of 500 clears it.
								if ((this.sendBufferEnd > 0L)
										&& (ack >= this.sendBufferEnd)) {
									this.sendBufferEnd = 0L;
									if (logger.isDebugEnabled()) {
										logger.debug("Client caught up, clearing buffer");
									}
									this.writeBuffer.clearData();
									if (this.requestHandler != null) {
										this.requestHandler
												.attachBuffer(this.writeBuffer);
										flushWriteBuffer();
									}
								}
								// Flag bit 1 is FIN, honoured here only when all sent data is
								// acknowledged. rcvNext moves one past seq because the FIN uses a
								// sequence number, and the FIN-ACK then goes straight to
								// TIME_WAIT.
								if (segment.hasFlag(1)) {
									if (logger.isInfoEnabled()) {
										logger.info(
												"Vpn -> id={}, read=EOF, remIn={}, remOut={}, win={}, state={}",
												new Object[] {
														Integer.valueOf(id),
														Integer.valueOf(readBuffer
																.getReadableLength()),
														Integer.valueOf(writeBuffer
																.getReadableLength()),
														Integer.valueOf(sendWindow),
														TcpHandler.this.state });
									}
									if (segment.getDataLength() > 0) {
										logger.warn("Unexpected FIN with payload");
									}
									this.rcvNext = (seq + 1L);
									this.clientSeq = seq;
									sendFinAck(segment,
											TcpSegment.TcpState.TIME_WAIT);
									break;
								}
								// A finished request closes from this side with a FIN-ACK and
								// moves to FIN_WAIT_1.
								if (this.finished) {
									if (logger.isDebugEnabled()) {
										logger.debug("Done with request, closing");
									}

									sendFinAck(segment,
											TcpSegment.TcpState.FIN_WAIT_1);
								}
								try {
									updateInterestOps();
									if (requestHandler != null)
										requestHandler.closeChannel();
								} catch (Exception ex) {
									logger.warn("While updating ops", ex);
								}
							} else if ((ack == this.lastAckReceived)
									&& (segment.getDataLength() == 0)
									&& (this.writeBuffer.getDataStart() > 0)
									&& (!segment.hasFlag(1))) {
								// More than 50 duplicates in a row reset the connection.
								if (this.reackCount > 50) {
									logger.warn("Too many reacks, resetting");
									this.reackCount = 0;
									sendRst(true);
									return;
								}

								// Resending starts from the third duplicate. Example: sendSeq
								// 5000, ack 4000 and data start 3000 give remaining 1000 and
								// unsentData 2000. The 1000 bytes at buffer offset 2000 are resent
								// with seq 4000, sendSeq is left unchanged, and the data start is
								// then restored.
								if (this.reackCount > 1) {
									int remaining = (int) (this.sendSeq - ack);
									int unsentData = this.writeBuffer
											.getDataStart() - remaining;

									this.writeBuffer.setDataStart(unsentData);

									if (logger.isDebugEnabled()) {
										logger.debug(
												"Client reack! Resending data, ack={} lastAck={} win={} bufferDownstream.getRemainingData={} seqOut={} len={} start={}",
												new Object[] {
														Long.valueOf(ack),
														Long.valueOf(this.lastAckReceived),
														Integer.valueOf(this.sendWindow),
														Integer.valueOf(this.writeBuffer
																.getReadableLength()),
														Long.valueOf(this.sendSeq),
														Integer.valueOf(remaining),
														Integer.valueOf(unsentData) });
									}

									sendPayload(ack, unsentData, remaining,
											false);

									this.writeBuffer.restoreDataStart();
								}

								this.reackCount += 1;
							}
							this.lastAckReceived = ack;
						}

						break;
					case LAST_ACK:
						// Records the ack; an ACK of our FIN closes the connection.
						this.lastAckReceived = ack;

						if ((ack == this.sendSeq) && (segment.hasFlag(16)))
							setState(TcpSegment.TcpState.CLOSED);

						break;
					case FIN_WAIT_1:
						// An ACK of our FIN moves to FIN_WAIT_2. If the same segment also carries
						// the client's FIN, it is acknowledged at once and both buffers are
						// emptied in TIME_WAIT.
						if ((ack == this.sendSeq) && (segment.hasFlag(16))) {
							setState(TcpSegment.TcpState.FIN_WAIT_2);
							if (segment.hasFlag(1)) {
								if (logger.isInfoEnabled()) {
									logger.info(
											"Vpn -> id={}, read=EOF, remIn={}, remOut={}, win={}, state={}",
											new Object[] {
													Integer.valueOf(id),
													Integer.valueOf(readBuffer
															.getReadableLength()),
													Integer.valueOf(writeBuffer
															.getReadableLength()),
													Integer.valueOf(sendWindow),
													TcpHandler.this.state });
								}
								this.rcvNext = (seq + 1L);
								this.clientSeq = seq;
								sendAck(segment);
								setState(TcpSegment.TcpState.TIME_WAIT);
								this.readBuffer.clearData();
								this.writeBuffer.clearData();
							}
						}
						break;
					case FIN_WAIT_2:
						// The client's FIN, once our FIN is acknowledged, is answered with an ACK,
						// and both buffers are emptied in TIME_WAIT.
						if ((ack == this.sendSeq) && (segment.hasFlag(1))) {
							if (logger.isInfoEnabled()) {
								logger.info(
										"Vpn -> id={}, read=EOF, remIn={}, remOut={}, win={}, state={}",
										new Object[] {
												Integer.valueOf(id),
												Integer.valueOf(readBuffer
														.getReadableLength()),
												Integer.valueOf(writeBuffer
														.getReadableLength()),
												Integer.valueOf(sendWindow),
												TcpHandler.this.state });
							}
							this.rcvNext = (seq + 1L);
							this.clientSeq = seq;
							sendAck(segment);
							setState(TcpSegment.TcpState.TIME_WAIT);
							this.readBuffer.clearData();
							this.writeBuffer.clearData();
						}
						break;
					case CLOSE_WAIT:
						this.lastAckReceived = ack;
						break;
					case CLOSED:
						if (segment.getDataLength() > 0) {
							logger.warn("Got packet after close");
						}
						// A repeated FIN after close is acknowledged again so the client can
						// finish.
						if (segment.hasFlag(1)) {
							if (logger.isDebugEnabled()) {
								logger.debug(
										"Vpn -> id={}, read=EOF, remIn={}, remOut={}, win={}, state={}",
										new Object[] {
												Integer.valueOf(id),
												Integer.valueOf(readBuffer
														.getReadableLength()),
												Integer.valueOf(writeBuffer
														.getReadableLength()),
												Integer.valueOf(sendWindow),
												TcpHandler.this.state });
							}
							this.rcvNext = (seq + 1L);
							this.clientSeq = seq;
							sendAck(segment);
						}
						break;
					case CLOSING:
						if (segment.hasFlag(16))
							setState(TcpSegment.TcpState.TIME_WAIT);
						break;
					}

				} else {
					// A repeat of the last accepted segment still carries a fresh ack and window,
					// so the window is recalculated and pending data flushed. One byte before
					// rcvNext gets an ACK, up to 65535 bytes behind is ignored, and anything
					// further back resets the connection.
					if (seq == this.clientSeq) {
						int consumed = writeBuffer.getReadableLength();
						clientWindow = segment.getWindow();

						if (logger.isTraceEnabled()) {
							logger.trace(
									"id={}, clientWin={}, scale={}, ack={}, seq={} seqIn={} seqOut={}",
									new Object[] { Integer.valueOf(id),
											Integer.valueOf(clientWindow),
											Integer.valueOf(windowScale),
											Long.valueOf(ack),
											Long.valueOf(seq),
											Long.valueOf(rcvNext),
											Long.valueOf(sendSeq) });
						}

						sendWindow = Math.max(
								0,
								(int) (ack + (clientWindow << windowScale) - sendSeq));
						if ((consumed > 0) && (sendWindow > 0)) {
							flushWriteBuffer();
						}
					} else if (seq == rcvNext - 1L) {
						sendAck(segment);
					} else if (rcvNext - seq < 65536L) {
						logger.warn("Ignoring unexpected packet. id=" + id
								+ ", diff=" + (rcvNext - seq)
								+ ", client: " + describeState()
								+ (logger.isInfoEnabled() ? ", packet: "
										+ describePacket(segment) : ""));
					} else {
						logger.warn("Unexpected packet. client: "
								+ describeState()
								+ (logger.isInfoEnabled() ? ", packet: "
										+ describePacket(segment) : ""));
						sendRst(true);
					}
				}

			}

		}
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		return this.remoteAddress;
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return this.localAddress;
	}

	/**
	 * Sequence numbers are shown relative to clientSeq.
	 */
	public String describePacket(TcpSegment segment) {
		return segment.describe(this.clientSeq);
	}

	public String describeState() {
		return "state=" + this.state + ", seq=" + this.sendSeq + ", ack="
				+ this.rcvNext + ", dst=" + this.remoteAddress;
	}

	/**
	 * Returns the bytes readable at entry, or 0 while the handler hasn't completed. Writing is
	 * skipped when another flush is running or the state is closed. An IOException from
	 * writeBuffer is wrapped, then logged by the outer catch. The early return skips the
	 * closed-handler check at the end.
	 */
	private int flushWriteBuffer() {
		int toWrite = 0;
		synchronized (this.sendLock) {

			toWrite = this.writeBuffer.getReadableLength();
			if (toWrite > 0) {
				phase = Direction.SENDING;

				if ((requestHandler != null) && (!requestHandler.isCompleted())) {
					logger.warn("id={}, Waiting for RequestHandler to process bufferDownstream",
							Integer.valueOf(id));
					return 0;
				}
				if (this.writingPayload) {
					logger.warn("id={} Another thread writing", Integer.valueOf(id));
				} else if (isClosedState(state))
					logger.warn("Buffer out but not established/closewait "
							+ this.state);
				else
					try {
						this.writingPayload = true;

						ProxyBuffer2 bufferDownstream = this.writeBuffer;

						synchronized (this.sendLock) {
							try {
								writeBuffer(bufferDownstream);
							} catch (IOException ex) {
								throw new IllegalStateException(
										"Unexpected error", ex);
							}
						}

						if (this.requestHandler != null) {
							try {
								requestHandler.closeChannel();
							} catch (ClosedChannelException ex) {
								logger.error("Error updating ops", ex);
							}
						}
					} catch (Exception ex) {
						logger.error("Error sending payload", ex);
					} finally {
						this.writingPayload = false;
					}
			}
		}
		if ((requestHandler != null) && (requestHandler.isClosed())) {
			closeHandlerInternal(true);
		}

		return toWrite;
	}

	/**
	 * Test-and-clear: returns true once for each time the flag was raised.
	 */
	public boolean consumeSelectorNeeded() {
		if (this.selectorNeeded) {
			this.selectorNeeded = false;

			logger.debug("Selector needed");

			return true;
		}
		return false;
	}

	/**
	 * The ACK uses the segment's acknowledgement number as its sequence number instead of sendSeq;
	 * its ack field is rcvNext.
	 */
	protected void sendAck(TcpSegment segment) {
		synchronized (this.sendLock) {
			sendFlagsAt(16, segment.getAckNumber());
		}
	}

	/**
	 * Wakes the selector first and sends nothing once CLOSED. The FIN-ACK (17) goes out at sendSeq
	 * and advances it by one, and the finally sets the new state even if the write throws.
	 */
	private void sendFin(TcpSegment.TcpState state) {
		wakeSelector(true);
		if (this.state != TcpSegment.TcpState.CLOSED) {
			try {
				synchronized (this.sendLock) {
					handleWriteResult(17);
					this.sendSeq += 1L;
				}
			} finally {
				setState(state);
			}
		}
	}

	/**
	 * Like sendFin, except the sequence number comes from the segment's acknowledgement number.
	 */
	private void sendFinAck(TcpSegment segment, TcpSegment.TcpState state) {
		wakeSelector(true);
		if (this.state != TcpSegment.TcpState.CLOSED) {
			try {
				synchronized (this.sendLock) {
					sendFlagsAt(17, segment.getAckNumber());
					this.sendSeq += 1L;
				}
			} finally {
				setState(state);
			}
		}
	}

	public void abort() {
		sendRst(true);
	}

	/**
	 * The sync path sends under sendLock using the current template. The async path builds a fresh
	 * basic packet and logs any exception. Either way the state ends at TIME_WAIT.
	 */
	public void sendRst(boolean sync) {
		wakeSelector(sync);
		try {
			if (sync) {
				synchronized (this.sendLock) {
					handleWriteResult(12);
				}
			} else {
				try {
					sendPacket(
							12,
							readBuffer,
							writeBuffer,
							logger,
							localAddress,
							remoteAddress,
							sendSeq,
							rcvNext,
							id,
							sendWindow,
							state,
							new TcpPacket(remoteAddress.getAddress(), remoteAddress.getPort(),
									localAddress.getAddress(), localAddress.getPort()), packetWriter);
				} catch (Exception ex) {
					logger.warn("Error sending RST, continuing " + ex.toString());
				}
			}
		} finally {
			this.setState(TcpSegment.TcpState.TIME_WAIT);
		}
	}

	/**
	 * The advertised window is the free read-buffer space at send time. A ClosedChannelException
	 * is skipped without logging, other IOExceptions are logged, and no write error reaches the
	 * caller.
	 */
	private void sendPacket(int flags, ProxyBuffer2 readBuffer, ProxyBuffer2 writeBuffer, Logger logger2, InetSocketAddress localAddress,
			InetSocketAddress remoteAddress, long seq, long ack, int id,
			int lastWindow, TcpSegment.TcpState state, TcpPacket packetBasic,
			PacketHandler writer) {
		synchronized (sendLock) {
			int freeSpace = getFreeBuffer();
			if (logger2.isTraceEnabled()) {
				if (packetBasic == packetTimestamps) {
					logger2.trace(
							"Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}",
							new Object[] {
									localAddress,
									Integer.valueOf(localAddress.getPort()),
									remoteAddress,
									Long.valueOf(seq),
									Long.valueOf(ack),
									Integer.valueOf(flags),
									TcpSegment.toFlagString(flags),
									Integer.valueOf(freeSpace),
									Long.valueOf(packetTimestamps
											.getEchoTimestamp()) });
				} else {
					logger2.trace(
							"Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}",
							new Object[] {
									localAddress,
									Integer.valueOf(localAddress.getPort()),
									remoteAddress,
									Long.valueOf(seq),
									Long.valueOf(ack),
									Integer.valueOf(flags),
									TcpSegment.toFlagString(flags),
									Integer.valueOf(freeSpace) });
				}

			} else if ((logger2.isDebugEnabled())
					&& ((flags & 1) != 0)) {
				logger2.debug(
						"Vpn <- id={}, wrote=EOF, remIn={}, remOut={}, win={}, seq={}, state={}",
						new Object[] { Integer.valueOf(id),
								Integer.valueOf(readBuffer.getReadableLength()),
								Integer.valueOf(writeBuffer.getReadableLength()),
								Integer.valueOf(lastWindow),
								Long.valueOf(seq), state });
			}

			packetBasic.setWindow(freeSpace);
			packetBasic.fillChecksum(seq, ack, flags);
			try {
				writer.write(packetBasic, null);
			} catch (ClosedChannelException ex) {
			} catch (IOException ex) {
				logger2.error("Error writing packet", ex);
			}
		}
	}

	/**
	 * Advertises 0 when there is no read buffer.
	 */
	private int getFreeBuffer() {
		return this.readBuffer != null ? this.readBuffer.getFreeSpace() : 0;
	}

	/**
	 * Sends at sendSeq; sendFlagsAt below takes an explicit sequence number instead. Both ack
	 * rcvNext.
	 */
	private void handleWriteResult(int flags) {
		sendPacket(flags, readBuffer, writeBuffer, logger,
				localAddress, remoteAddress, sendSeq, rcvNext, id, sendWindow, state,
				timestampsEnabled ? packetTimestamps : packetBasic, packetWriter);
	}

	private void sendFlagsAt(int flags, long seq) {
		sendPacket(flags, readBuffer, writeBuffer, logger,
				localAddress, remoteAddress, seq, rcvNext, id, sendWindow, state,
				timestampsEnabled ? packetTimestamps : packetBasic, packetWriter);
	}

	/**
	 * offset caps the length: the smaller of it and the readable bytes is sent from the buffer's
	 * data start at sendSeq, and sendSeq advances as segments go out.
	 */
	@Override
	public int readFromClient(ProxyBuffer2 buffer, long offset) {
		if ((sendBufferEnd == 0) && (buffer.getReadableLength() > 0)) {
			sendBufferEnd = sendSeq + buffer.getReadableLength();
			if (logger.isDebugEnabled()) {
				logger.debug("seqOutBufferEnd=" + sendBufferEnd);
			}
		}
		return sendPayload(this.sendSeq, buffer.getDataStart(),
				Math.min(offset, buffer.getReadableLength()), true);
	}

	/**
	 * Returns bytes written, 0 when the window is closed, or -1 after an error. Example: length
	 * 3000, window 2000 and mss 1460 give segments of 1460 and 540 bytes, then advance writeBuffer
	 * by 2000 and leave the window at 0. With keep false, as for resends, sendSeq stays put while
	 * seq moves locally.
	 */
	private int sendPayload(long seq, int start, long length, boolean keep) {
		if (this.sendWindow <= 0) {
			if (logger.isTraceEnabled()) {
				logger.trace("Vpn <- id=" + this.id + ", wrote=0, win="
						+ this.sendWindow + ", remOut="
						+ writeBuffer.getReadableLength());
			}
			return 0;
		}

		try {
			int oWin = this.sendWindow;

			long toSend = Math.min(length, oWin);

			ByteBuffer sendBuffer = writeBuffer.getReadBuffer();

			int remWin = oWin;
			// A local copy, so the loop keeps the state it started with even if the field changes.
			TcpSegment.TcpState state = this.state;

			int written = 0;

			int len = 0;
			TcpPacket basePacket = this.timestampsEnabled ? this.packetTimestamps
					: this.packetBasic;

			while ((written < toSend)
					&& ((state == TcpSegment.TcpState.ESTABLISHED) || (state == TcpSegment.TcpState.CLOSE_WAIT))) {

				long remaining = toSend - written;
				len = remaining > this.mss ? this.mss : (int) remaining;

				int position = start + written;

				((Buffer) sendBuffer).position(position);

				((Buffer) sendBuffer).limit(position + len);

				basePacket.setWindow(getFreeBuffer());

				basePacket.fillChecksumWithPayload(seq, this.rcvNext,
						sendBuffer);
				try {
					if (logger.isTraceEnabled()) {
						if (this.timestampsEnabled)
							logger.trace(
									"Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}, tsecr={}",
									new Object[] {
											this.localAddress,
											Integer.valueOf(this.localAddress
													.getPort()),
											this.remoteAddress,
											Long.valueOf(this.sendSeq),
											Long.valueOf(this.rcvNext),
											Integer.valueOf(24),
											TcpSegment.toFlagString(24),
											Integer.valueOf(remWin),
											Long.valueOf(this.packetTimestamps
													.getEchoTimestamp()) });
						else {
							logger.trace(
									"Packet: {}:{} <- {} seq={}, ack={}, flags=[{}]={}, win={}",
									new Object[] {
											this.localAddress,
											Integer.valueOf(this.localAddress
													.getPort()),
											this.remoteAddress,
											Long.valueOf(this.sendSeq),
											Long.valueOf(this.rcvNext),
											Integer.valueOf(24),
											TcpSegment.toFlagString(24),
											Integer.valueOf(remWin) });
						}
					}
					this.packetWriter.write(basePacket, sendBuffer);

					written += len;

					seq += len;

					if (keep) {
						this.sendSeq = seq;
					}
					remWin -= len;
					if (remWin > oWin) {
						logger.warn(
								"*** wrong calc, Vpn <- id={}, toWrite={}, wrote={}, oWin={}, remWin={}, remData={}",
								new Object[] { Integer.valueOf(this.id),
										Long.valueOf(len),
										Integer.valueOf(written),
										Integer.valueOf(oWin),
										Integer.valueOf(this.sendWindow),
										Integer.valueOf(this.writeBuffer
												.getReadableLength()) });
					}
				} catch (Exception ex) {
					logger.error(String.format(
							"Packet error start:%d, wrote:%d, total:%d, mss:%d ",
							start, written, toSend, this.mss), ex);
					// On a write error the loop stops, and the bytes already written are still
					// counted below.
					break;
				}
			}

			writeBuffer.advance(written);
			this.sendWindow -= written;
			if (logger.isDebugEnabled()) {
				logger.debug(
						"Vpn <- id={}, wrote={}, oWin={}, remWin={}, remData={}, seqOut={}",
						new Object[] { Integer.valueOf(this.id),
								Integer.valueOf(written), Integer.valueOf(oWin),
								Integer.valueOf(this.sendWindow),
								Integer.valueOf(this.writeBuffer
										.getReadableLength()),
								Long.valueOf(this.sendSeq) });
			}
			return written;
		} catch (Exception ex) {
			logger.error("sendPayload error ", ex);
			// The exception is rethrown only when the THROW_RUNTIME_EXCEPTION preference is set
			// and it is a RuntimeException; otherwise -1 is returned.
			if ((proxyPolicy.getDnsSettings().getBoolean(
					PreferenceKey.THROW_RUNTIME_EXCEPTION))
					&& (ex instanceof RuntimeException)) {
				throw ((RuntimeException) ex);
			}
		}
		return -1;
	}

	/**
	 * Closed only in CLOSED with no server key left.
	 */
	public boolean isClosed() {
		return (this.state == TcpSegment.TcpState.CLOSED)
				&& (this.serverKey == null);
	}

	public boolean isTimeWait() {
		return this.state == TcpSegment.TcpState.TIME_WAIT;
	}

	@Override
	public void bindSelector(Selector selector2) {
		if ((this.clientKey == null) && (this.throttler.getThrottleBytesPerSecond() > 0))
			openPipe(selector2);
	}

	/**
	 * Idle over 10000 ms always counts; while the last phase was sending, over 1000 ms already
	 * does. Example: 1500 ms idle is too long when SENDING but not when RECEIVING.
	 */
	public boolean isIdleTooLong() {
		long now = System.nanoTime() / 1000000L;
		long diff = now - this.lastActivityMillis;
		if (diff > 10000L) {
			return true;
		}

		return (this.phase == Direction.SENDING)
				&& (diff > 1000L);
	}

	public int getPhase() {
		return this.phase;
	}

	/**
	 * Uses the same monotonic millisecond clock as isIdleTooLong.
	 */
	public long getIdleMillis() {
		long now = System.nanoTime() / 1000000L;
		return now - this.lastActivityMillis;
	}

	@Override
	public void onBytesFilled(long bytes) {
		super.onBytesFilled(bytes);
		// Bytes added to the write buffer push the expected fully-acked point further out, once
		// that point is set.
		if (this.sendBufferEnd != 0) {
			this.sendBufferEnd += bytes;
		}
	}

	/**
	 * Sends a bare ACK at sendSeq with the current free window.
	 */
	@Override
	public void onIdle() {
		super.onIdle();
		synchronized (this.sendLock) {
			handleWriteResult(16);
		}
	}

	@Override
	public void closeQuietly() {
		closeHandlerInternal(true);
	}

	/**
	 * 6 is the IP protocol number for TCP.
	 */
	@Override
	public int getProtocol() {
		return 6;
	}

	public void setPort(int port) {
	}
}
