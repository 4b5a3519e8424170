/*
 * Routes IP packets read from the tunnel by protocol. TCP segments go to per-port handlers kept in
 * one map per IP version, guarded by `lock`. UDP datagrams go to readers kept in a
 * least-recently-used map keyed by the address pair, and DNS-port traffic goes to one DNS reader
 * that is created lazily. When the handler map is over a limit, new SYNs are held in a deferral
 * queue, and each later TCP packet replays the due ones first. Connection-type callbacks reset
 * matching handlers; after a change of primary network, that reset is retried by the scheduled
 * `run()` under `primaryLock`.
 */
package com.velledex.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Scheduler;
import com.velledex.core.TextUtils2;
import com.velledex.core.Transformer;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.nio.TaskScheduler;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpSegment;
import com.velledex.proxyserver.CacheSink;
import com.velledex.proxyserver.ProxyBuffer;
import com.velledex.proxyserver.ProxyConnection;
import com.velledex.proxyserver.ProxyConnectionFactory;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Turns packets read from the tunnel into per-connection TCP handlers, UDP readers per source and
 * destination, and DNS readers. It also listens for connection-type changes so it can reset
 * handlers that are bound to a network that is no longer primary.
 */
public abstract class AbstractPacketManager implements ProxyConnectionManager.ConnectionTypeListener, Runnable {
	/**
	 * Cap on live UDP readers: 50 when running under J2ObjC, 200 otherwise. Half of it is also the
	 * initial capacity of `udpReaders`.
	 */
	protected static final int MAX_UDP_READERS = J2ObjcEnvironment.isJ2objc() ? 50 : 200;
	protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(AbstractPacketManager.class.getSimpleName());

	protected final ProxyServerContext proxyServer;
	protected final PacketHandler factory;
	protected final ProxyConnectionFactory sockets;
	protected final TaskScheduler scheduler;
	protected final CacheSink tunnel;
	protected final CacheUsageStore handlerSettings;
	protected final GlobalConfig config;
	protected final GlobalConfig.VpnConfig.DeferredPacketConfig deferralConfig;
	/**
	 * Connection type whose handlers are waiting to be reset after a primary change; set by
	 * `onPrimaryConnectionChanged` and cleared by `run()`, both under `primaryLock`.
	 */
	private ConnectionType primaryType;
	/**
	 * Wall-clock millis of the last primary change that scheduled a reset; `run()` compares
	 * request handlers' idle values against it and measures its 90 s retry window from it.
	 */
	private long primaryChangeTime;
	private ProxyConnectionManager connectionManager;
	/**
	 * Read by `shouldDefer` and shown in KB (divided by 1024) in the deferral log lines.
	 */
	private long memoryUsage;

	/**
	 * Handlers keyed by the tunnel-side source port; lookups use `tcp.getSourcePort()` and
	 * removals use `getLocalAddress().getPort()`. Every access in the packet path happens under
	 * `lock`.
	 */
	protected final Map<Integer, TcpHandler> ipv4Handlers = new HashMap<Integer, TcpHandler>();
	protected final Map<Integer, TcpHandler> ipv6Handlers = new HashMap<Integer, TcpHandler>();
	/**
	 * Handlers that were aborted or reported TIME_WAIT; `cleanupTimeWaitHandlers` closes them once
	 * they have been quiet for 5 s. Guarded by its own monitor, not by `lock`.
	 */
	protected final List<TcpHandler> timeWaitHandlers = new ArrayList<TcpHandler>();

	/**
	 * Held by `dispatchIp` around all TCP dispatch, so the handler maps, the deferral queue and
	 * its port index are only changed under it there; `resetMatching` and `getIdleTime` take it as
	 * well.
	 */
	protected final Object lock = new Object();
	protected final CacheManager notifier;

	/**
	 * Single DNS reader, created on the first DNS packet and dropped by `closeDnsReader`; created
	 * and cleared under `synchronized (this)`.
	 */
	protected RelayListener dnsReader;
	/**
	 * Handler built in `start()` that is never put in a map; `processTcpPacket` uses it to ACK an
	 * orphaned FIN or to reset an orphaned segment. If `start()` has not run, those paths fail
	 * with a NullPointerException, which `handlePacket` catches and logs.
	 */
	protected TcpHandler tcpHandler;

	/**
	 * The third constructor argument `true` makes this map access-ordered: `get` and `put` move an
	 * entry to the tail, so iteration begins with the least recently used reader. `handleUdp`
	 * evicts from that head, and `evictIdleUdpReaders` stops early by relying on the same order.
	 */
	protected final LinkedHashMap<List<InetSocketAddress>, ChannelReader> udpReaders =
			new LinkedHashMap<List<InetSocketAddress>, ChannelReader>(MAX_UDP_READERS / 2, 0.75f, true);
	/**
	 * Time of the previous idle-reader sweep. A reader whose last use is before it gets removed at
	 * the next sweep, so a reader must stay unused for at least one full interval before it goes.
	 */
	protected long lastCleanupTime;
	/**
	 * Atomic so the packet path can set it and `getLastPacketTime` can read it without a lock;
	 * only TCP packets update it, through `dispatchIp`.
	 */
	protected AtomicLong lastPacketTime = new AtomicLong();

	/**
	 * Serializes `onPrimaryConnectionChanged` with the scheduled `run()`, which share
	 * `primaryType`, `primaryChangeTime` and `primaryChangeFuture`.
	 */
	private final Object primaryLock = new Object();
	private ScheduledFuture<?> primaryChangeFuture;

	public abstract int getMaxHandlers();

	/**
	 * Registers this object as a connection-type listener before the constructor finishes, so
	 * callbacks can reach the other fields. `handlerSettings` comes from the proxy server's cache
	 * and `deferralConfig` from the VPN section of `config`.
	 */
	public AbstractPacketManager(ProxyServerContext proxyServer, PacketHandler factory, ProxyConnectionFactory sockets, TaskScheduler scheduler,
			GlobalConfig config, ProxyConnectionManager connectionManager, CacheManager notifier) {
		this.proxyServer = proxyServer;
		this.factory = factory;
		this.sockets = sockets;
		this.scheduler = scheduler;
		this.tunnel = null;
		this.handlerSettings = proxyServer.getCache();
		this.config = config;
		this.deferralConfig = config.getVpn().getDeferredPacketConfig();
		this.connectionManager = connectionManager;
		connectionManager.addListener(this);
		this.notifier = notifier;
	}

	/**
	 * Scans both handler maps under `lock` for the smallest idle time, which belongs to the most
	 * recently active handler, and remembers that handler's path for the log. For example, with
	 * handlers idle 300 ms and 1200 ms it returns 300. With no handlers, `idle` stays null and a
	 * WrappedException is thrown instead of a value.
	 */
	public final long getIdleTime() throws WrappedException {
		String appName = null;
		Long idle = null;
		synchronized (lock) {
			for (TcpHandler handler : ipv4Handlers.values()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Handler{} source={} idle={}", handler.getId(), handler.getPath(), handler.getIdleMillis());
				}
				if (idle == null || handler.getIdleMillis() < idle) {
					idle = handler.getIdleMillis();
					appName = handler.getPath();
				}
			}
			for (TcpHandler handler : ipv6Handlers.values()) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Handler{} source={} idle={}", handler.getId(), handler.getPath(), handler.getIdleMillis());
				}
				if (idle == null || handler.getIdleMillis() < idle) {
					idle = handler.getIdleMillis();
					appName = handler.getPath();
				}
			}
		}
		// Logging happens after the lock is released, so the trace loop is the only logging done
		// while `lock` is held.
		LOG.info("Network idle MS: {} most recent app: {}", idle, appName);
		if (idle == null) {
			throw new WrappedException("No pending connections");
		}
		return idle;
	}

	/**
	 * Sends RST, then closes every handler in both maps, passing `raiseNotification` to both
	 * calls, and empties the maps under `lock`. It leaves `timeWaitHandlers` alone; `stop()`
	 * clears that list separately.
	 */
	public final void resetHandlers(boolean raiseNotification) {
		LOG.warn("Reset handlers: blocking={}", raiseNotification);
		synchronized (lock) {
			for (TcpHandler tcp : ipv4Handlers.values()) {
				LOG.debug("Reset ipv4handler={}", tcp.getId());
				tcp.sendRst(raiseNotification);
				tcp.closeConnection(raiseNotification);
			}
			ipv4Handlers.clear();

			for (TcpHandler tcp : ipv6Handlers.values()) {
				LOG.debug("Reset ipv6handler={}", tcp.getId());
				tcp.sendRst(raiseNotification);
				tcp.closeConnection(raiseNotification);
			}
			ipv6Handlers.clear();
		}
		LOG.warn("Handlers reset");
	}

	/**
	 * Creates the shared fallback handler. It has to run before packets arrive, because orphaned
	 * FIN and other non-SYN segments are answered through it.
	 */
	public void start() {
		LOG.info("Starting");
		tcpHandler = createHandler(proxyServer, factory, sockets, tunnel, handlerSettings);
	}

	/**
	 * Stops the reader and, if it is also a connection-type listener, unregisters it. Clearing the
	 * field makes the next DNS packet build a fresh reader in `forwardToDns`.
	 */
	private void closeDnsReader() {
		synchronized (this) {
			if (dnsReader != null) {
				dnsReader.stop();
				if (dnsReader instanceof ProxyConnectionManager.ConnectionTypeListener) {
					connectionManager.removeListener((ProxyConnectionManager.ConnectionTypeListener) dnsReader);
				}
				dnsReader = null;
			}
		}
	}

	/**
	 * Shuts down in this order: DNS reader, every UDP reader, every TCP handler (RST without
	 * notification), then the TIME_WAIT list.
	 */
	public void stop() {
		LOG.warn("Stopping");
		closeDnsReader();
		synchronized (udpReaders) {
			for (ChannelReader channel : udpReaders.values()) {
				channel.stop();
			}
			udpReaders.clear();
		}
		resetHandlers(false);
		synchronized (timeWaitHandlers) {
			timeWaitHandlers.clear();
		}
		LOG.warn("Stopped");
	}

	/**
	 * Parses the IP header and switches on the protocol number. Any exception is logged and
	 * swallowed, unless the THROW_RUNTIME_EXCEPTION preference is set and the exception is a
	 * RuntimeException, in which case it is rethrown. Developer mode also shows the message as a
	 * toast. The idle UDP sweep at the end runs after every packet that is not rethrown, including
	 * ones that failed.
	 */
	public final void handlePacket(ProxyBuffer buffer) {
		try {
			IpPacketParser ip = new IpPacketParser(buffer.data);

			switch (ip.getProtocol()) {
			case 6: // TCP
				// The segment is read from the same buffer, starting after the IP header, with the
				// payload length taken from the IP header.
				TcpSegment tcp = new TcpSegment(buffer, ip.getHeaderLength(), ip.getPayloadLength());
				dispatchIp(ip, tcp);
				break;
			case 17: // UDP
				ByteBuffer data = buffer.data;
				factory.capture(ip, data);
				// Without a connection type, the UDP packet is passed to `sendUnreachable`, which
				// writes it through the DNS reader, and is then not forwarded.
				if (proxyServer.getConnectionType() == null) {
					try {
						sendUnreachable(ip);
					} catch (IOException e) {
						LOG.error("PacketManager.sendUnreachable", e);
					}
					break;
				}

				// Reads the 16-bit word at offset 2 of the UDP header, which RFC 768 defines as
				// the destination port. Masking with 0xFFFF turns the signed short into 0..65535;
				// for example, short -1 becomes 65535.
				short sourcePort = data.getShort(ip.getHeaderLength() + 2);
				try {
					int sourcePortInt = sourcePort & 0x0000FFFF;
					// Offset 0 of the UDP header holds the source port, masked the same way.
					InetSocketAddress sourceAddress = new InetSocketAddress(ip.getSource(), data.getShort(ip.getHeaderLength() + 0) & 0x0000FFFF);
					InetSocketAddress destinationAddress = new InetSocketAddress(ip.getDestination(), sourcePortInt);

					// DNS and mDNS traffic goes to the DNS reader
					if (sourcePortInt == 53 || sourcePortInt == 5353) {
						forwardToDns(ip, sourceAddress, destinationAddress);
					} else {
						proxyServer.registerAddresses(ip.getProtocol(), sourceAddress, destinationAddress);
						boolean dropUdp;
						// Falls back to "UNKNOWN" for the log if the name lookup throws; in that
						// case the block check uses the port alone.
						String[] parseSource = new String[] { "UNKNOWN" };
						try {
							parseSource = proxyServer.getSettings().findNames(ip.getProtocol(), sourceAddress, destinationAddress);
							dropUdp = config.getUdpBlockConfig().isBlocked(parseSource[0], sourcePortInt);
						} catch (WrappedException e1) {
							dropUdp = config.getUdpBlockConfig().isBlocked(sourcePortInt);
						}
						if (dropUdp) {
							LOG.debug("Dropping UDP: port={} source={}", sourcePortInt, parseSource);
						} else {
							handleUdp(ip, sourceAddress, destinationAddress);
						}
					}
				} catch (IOException e) {
					LOG.error("PacketManager.parse", e);
				}
				break;
			// ICMP (protocol 1) and ICMPv6 (protocol 58) are only logged: the first two payload
			// bytes are the message type and code.
			case 1:
				LOG.warn("Received ICMP: type={} code={}", TextUtils2.toUnsigned(buffer.data.get(ip.getHeaderLength())), TextUtils2.toUnsigned(buffer.data.get(ip.getHeaderLength() + 1)));
				break;
			case 58:
				LOG.warn("Received ICMPv6: type={} code={}", TextUtils2.toUnsigned(buffer.data.get(ip.getHeaderLength())), TextUtils2.toUnsigned(buffer.data.get(ip.getHeaderLength() + 1)));
				break;
			default:
				LOG.warn("Unknown protocol: {} packet={}", ip.getProtocol(), ip.getDump());
			}
		} catch (Exception e) {
			LOG.error("Unexpected error ", e);
			if (proxyServer.getDnsSettings().getBoolean(PreferenceKey.THROW_RUNTIME_EXCEPTION) && e instanceof RuntimeException) {
				LOG.error("Allowing runtime exception to be thrown", e);
				throw (RuntimeException) e;
			}
			if (proxyServer.getDnsSettings().isDeveloperMode()) {
				notifier.showToast(e.getMessage(), 0);
			}
		}

		// Rate-limited inside, so calling it on every packet costs one clock read most of the
		// time.
		evictIdleUdpReaders();
	}

	/**
	 * Records the packet time and captures the packet before taking `lock`, then picks the handler
	 * map by IP version. All TCP handler work for tunnel packets is therefore serialized on
	 * `lock`.
	 */
	private void dispatchIp(IpPacketParser ip, TcpSegment tcp) {
		markPacketTime();
		factory.capture(ip, tcp);
		synchronized (lock) {
			switch (ip.getVersion()) {
			case 4:
				dispatchTcp(ip, tcp, ipv4Handlers);
				break;
			case 6:
				dispatchTcp(ip, tcp, ipv6Handlers);
				break;
			default:
				LOG.warn("Unknown ip version" + ip);
			}
		}
	}

	public final void markPacketTime() {
		lastPacketTime.set(System.currentTimeMillis());
	}

	public final long getLastPacketTime() {
		return lastPacketTime.get();
	}

	/**
	 * Closing the reader on an error means the next DNS packet creates a new one.
	 */
	public final void onDnsError(String message) {
		LOG.warn(message);
		closeDnsReader();
	}

	/**
	 * Double-checked creation: the unsynchronized read covers the common case, and the field is
	 * checked again under `this` so two threads cannot both create a reader. The reader is built
	 * from the first packet's addresses; every later packet reuses it through `openRelay`.
	 */
	private void forwardToDns(IpPacketParser ip, InetSocketAddress sourceAddress, InetSocketAddress destinationAddress) throws IOException {
		RelayListener reader = dnsReader;
		if (reader == null) {
			synchronized (this) {
				if (dnsReader == null) {
					dnsReader = factory.createDNSReader(sourceAddress, destinationAddress);
					dnsReader.start4();
					LOG.warn("Starting dns reader");
				}
				reader = dnsReader;
			}
		}
		reader.openRelay(sourceAddress, destinationAddress, ip);
	}

	/**
	 * `Arrays.asList` lists compare element by element, so a fresh list finds the existing entry,
	 * and the `get` also moves it to the tail of the LRU order. At the cap, the head entry (least
	 * recently used) is removed and stopped before the new reader is created. For example, with
	 * 200 readers, a 201st address pair evicts one, and the `put` brings the count back to 200.
	 */
	private void handleUdp(IpPacketParser ip, InetSocketAddress sourceAddress, InetSocketAddress destinationAddress) throws IOException {
		ChannelReader reader;
		synchronized (udpReaders) {
			reader = udpReaders.get(Arrays.asList(sourceAddress, destinationAddress));
			if (reader == null) {
				if (udpReaders.size() >= MAX_UDP_READERS) {
					Iterator<ChannelReader> it = udpReaders.values().iterator();
					ChannelReader oldest = it.next();
					it.remove();

					Diagnostics.check(udpReaders.size() <= MAX_UDP_READERS);
					LOG.warn("Max udpReaders reached ({}), recycling: {}", MAX_UDP_READERS, oldest);
					releaseUdpReader(oldest);
				}
				reader = createUdpReader(sourceAddress, destinationAddress);
				reader.start4();
				// Readers are keyed by source and destination address, as a reader sends replies
				// back to the source it was made for.
				udpReaders.put(Arrays.asList(sourceAddress, destinationAddress), reader);
			}
		}
		// Sending happens outside the `udpReaders` monitor, so datagram I/O does not block other
		// lookups.
		reader.send(ip);
	}

	/**
	 * Overridable hook for building UDP readers; by default it delegates to the packet handler
	 * factory.
	 */
	protected ChannelReader createUdpReader(InetSocketAddress sourceAddress, InetSocketAddress destinationAddress) {
		return factory.createUDPReader(sourceAddress, destinationAddress);
	}

	/**
	 * Overridable hook called for every reader dropped by LRU eviction or by the idle sweep.
	 */
	protected void releaseUdpReader(ChannelReader reader) {
		LOG.debug("Freeing UDP reader: {}", reader.getPort());
		reader.stop();
	}

	/**
	 * Runs at most once every 60 s. It walks from the least recently used reader and removes those
	 * last used before the previous sweep, stopping at the first one used after it. For example,
	 * if the last sweep ran at 100 000 ms, a sweep at 170 000 ms removes readers last used before
	 * 100 000. On the first call `lastCleanupTime` is 0, so nothing is removed.
	 */
	private void evictIdleUdpReaders() {
		long now = System.currentTimeMillis();
		if (now - lastCleanupTime > 60 * 1000) {
			int totalReaders;
			int removed = 0;
			synchronized (udpReaders) {
				totalReaders = udpReaders.size();
				ChannelReader last = null;
				Iterator<Entry<List<InetSocketAddress>, ChannelReader>> it = udpReaders.entrySet().iterator();
				while (it.hasNext()) {
					Entry<List<InetSocketAddress>, ChannelReader> entry = it.next();
					// Checks that the access order matches ascending `lastUsed`, which the early
					// `break` depends on.
					Diagnostics.check(last == null || last.getLastUsed() < entry.getValue().getLastUsed());
					last = entry.getValue();
					if (last.getLastUsed() < lastCleanupTime) {
						releaseUdpReader(last);
						it.remove();
						removed++;
					} else if (last.getLastUsed() > lastCleanupTime) {
						break;
					}
				}
			}
			if (removed > 0) {
				LOG.warn("Removed udpreaders: total={} removed={}", totalReaders, removed);
			}
			lastCleanupTime = now;
		}
	}

	/**
	 * Counts the handlers of the given map in each TCP state and logs the counts as one debug
	 * line; it only reads the map.
	 */
	protected static void logHandlerStates(Map<Integer, TcpHandler> handlers) {
		int listen = 0;
		int synReceived = 0;
		int established = 0;
		int finWait1 = 0;
		int finWait2 = 0;
		int closeWait = 0;
		int closing = 0;
		int lastAck = 0;
		int timeWait = 0;
		int closed = 0;

		for (Entry<Integer, TcpHandler> entry : handlers.entrySet()) {
			TcpHandler handler = entry.getValue();
			switch (handler.state) {
			case LISTEN:
				listen++;
				break;
			case SYN_RECEIVED:
				synReceived++;
				break;
			case ESTABLISHED:
				established++;
				break;
			case FIN_WAIT_1:
				finWait1++;
				break;
			case FIN_WAIT_2:
				finWait2++;
				break;
			case CLOSE_WAIT:
				closeWait++;
				break;
			case CLOSING:
				closing++;
				break;
			case LAST_ACK:
				lastAck++;
				break;
			case TIME_WAIT:
				timeWait++;
				break;
			case CLOSED:
				closed++;
				break;
			}
		}
		LOG.debug("Listen:" + listen + " SYN_RECEIVED:" + synReceived + " ESTABLISHED:" + established + " FIN_WAIT_1:" + finWait1
				+ " FIN_WAIT_2:" + finWait2 + " CLOSE_WAIT:" + closeWait + " CLOSING:" + closing + " LAST_ACK:" + lastAck
				+ " TIME_WAIT:" + timeWait + " CLOSED:" + closed);
	}

	/**
	 * Removes list entries that are in TIME_WAIT and have had no activity for more than 5 s,
	 * closing each one and removing it from its version's map. Entries not in TIME_WAIT stay in
	 * the list. It is called from `dispatchTcp` while `lock` is held, which covers the map
	 * removals.
	 */
	private void cleanupTimeWaitHandlers() {
		synchronized (timeWaitHandlers) {
			for (Iterator<TcpHandler> it = timeWaitHandlers.iterator(); it.hasNext();) {
				TcpHandler handler = it.next();
				// Remove time waits after 5 seconds
				boolean closeVpnPort = handler.isTimeWait() && System.currentTimeMillis() - handler.lastActivity > 5000;
				if (closeVpnPort) {
					it.remove();
					if (LOG.isInfoEnabled()) {
						LOG.info("Closing VPN port (TIME_WAIT expired). id=" + handler.getId() + ", sourceAddr="
								+ handler.getLocalAddress());
					}
					switch (handler.getIpVersion()) {
					case 4:
						closeHandler(handler, ipv4Handlers);
						break;
					case 6:
						closeHandler(handler, ipv6Handlers);
						break;
					default:
						LOG.warn("Unknown ip version" + handler);

					}
				}
			}
		}
	}

	/**
	 * Removes by local port, then closes quietly. Callers hold `lock` for the map change.
	 */
	protected void closeHandler(TcpHandler handler, Map<Integer, TcpHandler> ipHandlers) {
		ipHandlers.remove(handler.getLocalAddress().getPort());
		handler.closeQuietly();
	}

	/**
	 * `handlerLimitOffset` is added to the configured concurrent-handler limit, and
	 * `deferralDelayOffset` to the deferral delay. `shouldDefer` recomputes both at most once per
	 * `lastAdjustTime` second.
	 */
	int handlerLimitOffset = 0;
	long deferralDelayOffset = 0;
	long lastAdjustTime;

	/**
	 * A held SYN together with the deadline after which `resumeDeferredPackets` replays it,
	 * however many handlers are open.
	 */
	static final class DeferredPacket {
		final IpPacketParser ipPacket;
		final TcpSegment tcpPacket;
		final long deadlineMs;

		public DeferredPacket(IpPacketParser ipPacket, TcpSegment tcpPacket, long deadlineMs) {
			this.ipPacket = ipPacket;
			this.tcpPacket = tcpPacket;
			this.deadlineMs = deadlineMs;
		}
	}

	/**
	 * `deferredQueue` keeps deferral order, and `deferredByPort` indexes the same entries by
	 * source port so a resent packet replaces its entry instead of queueing twice. Every add and
	 * remove updates both.
	 */
	private final LinkedList<DeferredPacket> deferredQueue = new LinkedList<DeferredPacket>();
	private final Map<Integer, DeferredPacket> deferredByPort = new HashMap<Integer, DeferredPacket>();

	/**
	 * Replays the deferred TCP segments that are due before the tunnel takes a new TCP packet, so
	 * that the handlers answer them in arrival order. Only the tunnel's reader, which holds the lock
	 * while a handler writes, replays them here; a worker writing under its handler's lock does not
	 * take the lock, and the next packet from the tunnel replays them.
	 */
	public final void flushTcp() {
		if (Thread.holdsLock(lock)) {
			resumeDeferredPackets();
		}
	}

	/**
	 * Pass one replays entries from the head while their deadline has passed and stops at the
	 * first one not yet due. Pass two replays up to `handlerLimit()` minus the ipv4 handler count,
	 * regardless of deadline; for example, with a limit of 20, 17 handlers and 5 waiting, 3 are
	 * replayed. Each entry leaves both structures before `dispatchTcp`, which calls this method
	 * again, so it is not seen twice; it can be deferred anew if the map is still over the limit.
	 */
	private void resumeDeferredPackets() {
		DeferredPacket deferred = deferredQueue.peek();
		while (deferred != null) {
			if (System.currentTimeMillis() > deferred.deadlineMs) {
				int port = deferred.tcpPacket.getSourcePort();
				LOG.warn("Deferred packet: Resuming from port={} memory={}", port, memoryUsage / 1024);
				deferredQueue.remove(deferred);
				deferredByPort.remove(port);
				Map<Integer, TcpHandler> ipHandlers = deferred.ipPacket.getVersion() == 4 ? ipv4Handlers : ipv6Handlers;
				dispatchTcp(deferred.ipPacket, deferred.tcpPacket, ipHandlers);
				deferred = deferredQueue.peek();
			} else {
				LOG.debug("Deferred packet: None ready, waiting={}", deferredQueue.size());
				break;
			}
		}

		int toResume = handlerLimit() - ipv4Handlers.size();
		if (deferredQueue.isEmpty() == false && toResume > 0) {
			LOG.warn("Deferred packet: Resuming {} packets: memory={}", Math.min(toResume, deferredQueue.size()), memoryUsage / 1024);
			for (int i = 0; i < toResume; i++) {
				deferred = deferredQueue.poll();
				if (deferred != null) {
					int port = deferred.tcpPacket.getSourcePort();
					deferredByPort.remove(port);
					LOG.warn("Deferred packet: Resuming from port={}", port);
					Map<Integer, TcpHandler> ipHandlers = deferred.ipPacket.getVersion() == 4 ? ipv4Handlers : ipv6Handlers;
					dispatchTcp(deferred.ipPacket, deferred.tcpPacket, ipHandlers);
				}
			}
		}
	}

	private int handlerLimit() {
		return deferralConfig.getConcurrentHandlerLimit() + handlerLimitOffset;
	}

	/**
	 * Returns false unless deferral is enabled in the config. Otherwise it decides whether this
	 * packet is held, or whether it replaces one already held for the same port.
	 */
	private boolean shouldDefer(IpPacketParser ip, TcpSegment tcp, Map<Integer, TcpHandler> ipHandlers) {
		if (!deferralConfig.isDeferPackets()) {
			return false;
		}
		long now = System.currentTimeMillis();
		boolean adjustRecently = System.currentTimeMillis() - lastAdjustTime > 1000;
		if (adjustRecently) {
			lastAdjustTime = now;
		}
		if (adjustRecently) {
			memoryUsage = 0;
			if (memoryUsage > config.getPacketTunnel().getHighMemoryRangeEnd()) {
				handlerLimitOffset = -deferralConfig.getConcurrentHandlerLimit() * 3 / 4;
				deferralDelayOffset = deferralConfig.getDeferralDelayMS() / 2;
			} else if (memoryUsage > config.getPacketTunnel().getHighMemoryRangeStart()) {
				handlerLimitOffset = -deferralConfig.getConcurrentHandlerLimit() / 2;
				deferralDelayOffset = 0;
			} else if (memoryUsage > (config.getPacketTunnel().getHighMemoryRangeStart() - 500.0 * 1024)) {
				handlerLimitOffset = -deferralConfig.getConcurrentHandlerLimit() / 4;
				deferralDelayOffset = -deferralConfig.getDeferralDelayMS() / 2;
			} else {
				handlerLimitOffset = 1000;
				deferralDelayOffset = -deferralConfig.getDeferralDelayMS();
			}

			LOG.info("Used {}KB adjustment={}/{} handlers={}/{}", memoryUsage / 1024, handlerLimitOffset,
					deferralDelayOffset, ipv4Handlers.size(), ipv6Handlers.size());
		}
		// A packet is deferred only if it is a SYN, no handler exists for its port, the map is
		// over `handlerLimit()`, and the port is not already queued. For example, with a limit of
		// 20 and 21 open handlers, a SYN from new port 50000 is queued with a deadline of now plus
		// the adjusted delay.
		int port = tcp.getSourcePort();
		boolean shouldDEfer = false;
		// 2 = SYN
		if (tcp.hasFlag(2) && ipHandlers.get(port) == null
				&& ipHandlers.size() > handlerLimit() && !deferredByPort.containsKey(port)) {
			shouldDEfer = true;
			DeferredPacket e = new DeferredPacket(ip, tcp, System.currentTimeMillis()
					+ (deferralConfig.getDeferralDelayMS() + deferralDelayOffset));
			deferredQueue.offer(e);
			deferredByPort.put(port, e);
		}
		// Any later packet on a queued port, such as a retransmitted SYN, replaces the queued
		// entry and is swallowed. The replacement keeps the original deadline and queue position;
		// a changed sequence number is logged as an error.
		if (!shouldDEfer && deferredByPort.containsKey(port)) {
			LOG.warn("Deferred packet: resent on port={} but already deferred", port);
			DeferredPacket originalPacket = deferredByPort.get(port);
			DeferredPacket replacement = new DeferredPacket(ip, tcp, originalPacket.deadlineMs);
			if (originalPacket != null) {
				long oldSeq = originalPacket.tcpPacket.getSequenceNumber();
				long newSeq = replacement.tcpPacket.getSequenceNumber();
				if (oldSeq == newSeq) {
					LOG.debug("Deferred packet: Replaced deferred, port={} oldSeq={} newSeq={}", port, oldSeq, newSeq);
				} else {
					LOG.error("Deferred packet: Replaced deferred, port={} seq changed (old={} new={})", port, oldSeq,
							newSeq);
				}
				deferredQueue.set(deferredQueue.indexOf(originalPacket), replacement);
				deferredByPort.put(port, replacement);
				return true;
			}
			LOG.error("Deferred packet: Didn't find packet for port {}", port);
		}

		return shouldDEfer;
	}

	/**
	 * Called with `lock` held. The order matters: the foreground-app hook runs, expired TIME_WAIT
	 * handlers are closed, and due deferred SYNs are replayed, so older connections get handlers
	 * before the new packet is either deferred or processed.
	 */
	private void dispatchTcp(IpPacketParser ip, TcpSegment tcp, final Map<Integer, TcpHandler> ipHandlers) {
		factory.handleIncompatibleForegroundApps(proxyServer);

		cleanupTimeWaitHandlers();

		resumeDeferredPackets();

		boolean shouldDefer = shouldDefer(ip, tcp, ipHandlers);
		if (shouldDefer) {
			LOG.warn("Deferred packet: port={}, seq={}, open handlers={} memory={} {}", tcp.getSourcePort(), tcp.getSequenceNumber(), ipHandlers.size(), memoryUsage / 1024, LOG.isDebugEnabled() ? describeHandlers(ipHandlers) : "");
			return;
		}

		processTcpPacket(ip, tcp, ipHandlers);
	}

	/**
	 * Lists `id:idleMillis` for handlers in phase 0 and trims the trailing comma. For example, it
	 * gives "[3:120,7:45], total: 2", or "[], total: 0" when there are none.
	 */
	private static String describeHandlers(Map<Integer, TcpHandler> ipHandlers) {
		StringBuilder sb = new StringBuilder();
		sb.append('[');
		int activeHandlers = 0;
		for (TcpHandler tcpHandler : ipHandlers.values()) {
			if (tcpHandler.getPhase() == 0) {
				activeHandlers++;
				sb.append(tcpHandler.getId()).append(':').append(tcpHandler.getIdleMillis()).append(',');
			}
		}
		if (sb.toString().endsWith(",")) {
			sb.deleteCharAt(sb.toString().length() - 1);
		}
		sb.append("], total: ").append(activeHandlers);
		return sb.toString();
	}

	/**
	 * Looks up the handler by source port. A SYN on an existing port closes the old handler and
	 * starts over. With no handler: without a connection type, the packet goes to
	 * `sendUnreachable`; a pure ACK is dropped; SYN+FIN is dropped; a SYN opens a new handler; an
	 * orphaned RST is ignored; an orphaned FIN is ACKed; anything else is reset through the shared
	 * handler.
	 */
	private void processTcpPacket(IpPacketParser ip, TcpSegment tcp, final Map<Integer, TcpHandler> ipHandlers) {
		int port = tcp.getSourcePort();
		TcpHandler tcpHandler = ipHandlers.get(port);
		// Flag bits: 1 = FIN, 2 = SYN, 4 = RST, 16 = ACK
		if (tcp.hasFlag(2) && tcpHandler != null) {
			LOG.warn("SYN on existing connection, state={}, port={} seq={}", tcpHandler.state, port, tcp.getSequenceNumber());
			closeHandler(tcpHandler, ipHandlers);
			tcpHandler = null;
		}
		if (tcpHandler == null) {
			if (proxyServer.getConnectionType() == null) {
				if (LOG.isTraceEnabled()) {
					LOG.trace("Sending Unreachable for no connection");
				}
				try {
					sendUnreachable(ip);
				} catch (IOException e) {
					LOG.error("PacketManager.add", e);
				}
				return;
			}
			// Only a segment whose flags are exactly ACK (16) is dropped here; an ACK combined
			// with other bits continues to the checks below.
			if (tcp.getFlags() == 16) {
				return;
			}
			if (tcp.hasFlag(2)) {
				if (tcp.hasFlag(1)) {
					LOG.info("Dropping SYN with FIN: {}", tcp.getFlagNames());
					return;
				}
				tcpHandler = createHandler(proxyServer, factory, sockets, tunnel, handlerSettings);
				int destPort = tcp.getDestinationPort();
				if (LOG.isInfoEnabled()) {
					String source = ip.getSource().getHostAddress();
					String dest = ip.getDestination().getHostAddress();
					LOG.info("Opening VPN port. id=" + tcpHandler.getId() + ", local=" + source + ":" + port + ", remote=" + dest + ":" + destPort
							+ ", flags=" + tcp.getFlagNames() + " mss=" + tcp.getMss() + ", scale=" + tcp.getWindowScale() + ", sackAllowed="
							+ tcp.hasSack() + ", tsSet=" + tcp.hasTimestamps());
				}
				tcpHandler.initConnection(ip.getSource(), port, ip.getDestination(), destPort);
				// Keyed by the handler's local port, the same key `closeHandler` and
				// `resetMatching` remove by. Enqueueing with the settings happens after the
				// handler is in the map.
				ipHandlers.put(tcpHandler.getLocalAddress().getPort(), tcpHandler);
				proxyServer.getSettings().enqueue(tcpHandler);
			} else {
				if (tcp.hasFlag(4)) {
					LOG.debug("Orphaned RST packet, ignoring, id={}, {}", port, tcp.describe(0L));
					return;
				}

				if (tcp.hasFlag(1)) {
					LOG.debug("Orphaned FIN packet, acking, id={}, {}", port, tcp.describe(0L));
					this.tcpHandler.initConnection(ip.getSource(), port, ip.getDestination(), tcp.getDestinationPort());
					// The ACK for an orphaned FIN uses the peer's ack number as our sequence, and
					// the FIN's sequence plus one plus its data length as the next expected byte.
					// For example, seq 1000 with 10 data bytes gives `rcvNext` 1011.
					this.tcpHandler.sendSeq = tcp.getAckNumber();
					this.tcpHandler.rcvNext = tcp.getSequenceNumber() + 1 + tcp.getDataLength();
					this.tcpHandler.sendAck(tcp);
					return;
				}
				LOG.warn("Orphaned packet, resetting, id={}, {}", port, tcp.describe(0L));
				this.tcpHandler.initConnection(ip.getSource(), port, ip.getDestination(), tcp.getDestinationPort());
				// The reset is sent with our sequence set to the orphaned segment's ack number.
				this.tcpHandler.sendSeq = tcp.getAckNumber();
				this.tcpHandler.abort();
				return;
			}
		}
		// A handler that exists while there is no connection type is aborted and parked in
		// TIME_WAIT instead of processing the packet.
		if (proxyServer.getConnectionType() == null) {
			if (LOG.isTraceEnabled()) {
				LOG.trace("Client: " + tcpHandler.describeState() + " Packet: " + tcpHandler.describePacket(tcp));
			} else {
				LOG.info("No connection type: id={} typeInfo={}", tcpHandler.getId(), proxyServer.getDefaultSettings());
			}
			tcpHandler.abort();
			addToTimeWait(tcpHandler);
		} else {
			tcpHandler.processPacket(tcp, ip);
		}
		// After processing, a closed handler leaves the map, a TIME_WAIT handler is parked, and
		// otherwise the handler is given to the scheduler when it reports that it needs the
		// selector.
		if (tcpHandler.isClosed()) {
			if (LOG.isInfoEnabled()) {
				LOG.info("Closing VPN port (CLOSED). id=" + tcpHandler.getId() + ", src=" + tcpHandler.getLocalAddress() + ", dst="
						+ tcpHandler.getRemoteAddress());
			}
			closeHandler(tcpHandler, ipHandlers);
		} else if (tcpHandler.isTimeWait()) {
			LOG.info("Handler is closing: id={}", tcpHandler.getId());
			addToTimeWait(tcpHandler);
		} else if (tcpHandler.consumeSelectorNeeded()) {
			scheduler.schedule(tcpHandler);
		}
	}

	/**
	 * The list is scanned before adding, because one `processTcpPacket` call can reach this method
	 * twice for the same handler: after `abort()`, and again if the handler then reports
	 * TIME_WAIT.
	 */
	private void addToTimeWait(TcpHandler tcpHandler) {
		synchronized (timeWaitHandlers) {
			// Prevent adding duplicates
			if (!timeWaitHandlers.contains(tcpHandler)) {
				if (LOG.isInfoEnabled()) {
					LOG.info("Time waiting VPN port. id=" + tcpHandler.getId() + ", src=" + tcpHandler.getLocalAddress()
							+ ", dst=" + tcpHandler.getRemoteAddress());
				}
				timeWaitHandlers.add(tcpHandler);
			}
		}
	}

	/**
	 * Writes the packet back through the DNS reader under `this`. When no reader exists, it logs
	 * and drops the packet.
	 */
	private void sendUnreachable(IpPacketParser ip) throws IOException {
		synchronized (this) {
			if (dnsReader == null) {
				LOG.error("DNS reader null, dropping packet");
				return;
			}
			dnsReader.write(ip);
		}
	}

	/**
	 * Passes the name and flag to the DNS reader's `reportStatus`; with no reader, it logs and
	 * drops the call.
	 */
	public final void sendDnsQuery(String name, boolean active) {
		synchronized (this) {
			if (dnsReader == null) {
				LOG.error("DNS reader null, dropping packet");
				return;
			}
			dnsReader.reportStatus(name, active);
		}
	}

	/**
	 * Passes the name to the DNS reader's `reportError`; with no reader, it logs and drops the
	 * call.
	 */
	public final void sendDnsName(String name) {
		synchronized (this) {
			if (dnsReader == null) {
				LOG.error("DNS reader null, dropping packet");
				return;
			}
			dnsReader.reportError(name);
		}
	}
        
	/**
	 * Sum of the ipv4 and ipv6 map sizes.
	 */
	public final int handlerCount() {
		return ipv4Handlers.size() + ipv6Handlers.size();
	}

	/**
	 * On a new thread, resets every handler whose connection type equals the lost one, except
	 * those `shouldSkipReset` excludes.
	 */
	@Override
	public final void onDisconnected(final ConnectionType type) {
		applyFilter(true, new Transformer<TcpHandler, Boolean>() {
			@Override
			public Boolean func(TcpHandler obj) {
				return obj.getConnectionType() == type;
			}
		});
	}

	/**
	 * Does nothing unless the BOND_SWITCH_RESETHANDLERS preference is on. Any pending `run()` is
	 * cancelled first. A change to WIFI only cancels; any other type records WIFI as the type to
	 * reset, stamps the time and schedules `run()` 2000 ms later.
	 */
	@Override
	public final void onPrimaryConnectionChanged(ConnectionType type) {
		if (proxyServer.getDnsSettings().getBoolean(PreferenceKey.BOND_SWITCH_RESETHANDLERS) == false) {
			return;
		}
		synchronized (primaryLock) {
			if (primaryChangeFuture != null && !primaryChangeFuture.cancel(true)) {
				LOG.warn("Error cancelling previous primary change started at {}", primaryChangeTime);
			}
			if (type == ConnectionType.WIFI) {
				LOG.warn("Primary change back to WIFI, skip resetting CELLULAR handlers");
				primaryChangeFuture = null;
			} else {
				primaryType = ConnectionType.WIFI;
				primaryChangeTime = System.currentTimeMillis();
				LOG.warn("Resetting handlers on primary change to {}: toReset={} numhandlers={}/{}", type, primaryType, ipv4Handlers.size(), ipv6Handlers.size());
				primaryChangeFuture = Scheduler.INSTANCE.schedule(this, 2000, 0);
			}
		}
	}

	/**
	 * If the primary type has become `primaryType` again, it stops. Otherwise it resets handlers
	 * of that type whose request handler's `getIdleTime()` is positive and before the change time,
	 * unless they belong to a browser app or are not idle too long; those are counted as
	 * remaining. While some remain, it retries every 500 ms for up to 90 s after the change, then
	 * runs a final, unconditional pass.
	 */
	@Override
	public void run() {
		synchronized (primaryLock) {
			if (connectionManager.getPrimaryConnectionType() == primaryType) {
				LOG.warn("Primary changed back to {}, not resetting handlers", primaryType);
				primaryChangeFuture = null;
				primaryType = null;
				return;
			}
			LOG.info("Deferred primary change handler, current primary={} toReset={}", connectionManager.getPrimaryConnectionType(), primaryType);
			// A one-element array serves as a counter the anonymous filter can increment.
			final int[] handlersremaining = new int[] { 0 };
			applyFilter(false, new Transformer<TcpHandler, Boolean>() {
				@Override
				public Boolean func(TcpHandler obj) {
					ProxyConnection rh = obj.getRequestHandler();
					if (obj.getConnectionType() == primaryType && rh != null) {
						if (!(rh.getIdleTime() > 0 && rh.getIdleTime() < primaryChangeTime)) {
							LOG.info("Skip resetting id={} connected={} connectionType={} to={} statSource={}", obj.getId(), primaryChangeTime - rh.getIdleTime(), obj.getConnectionType(), obj.getRemoteAddress(), obj.getPath());
						} else {
							boolean browserApp = config.isBrowserApp(obj.getPath());
							if (browserApp || !obj.isIdleTooLong()) {
								handlersremaining[0]++;
								LOG.info("Skip resetting id={} idle={} browser={} connectionType={} to={} statSource={}", obj.getId(), obj.getIdleMillis(), browserApp, obj.getConnectionType(), obj.getRemoteAddress(), obj.getPath());
							} else {
								return true;
							}
						}
					} else {
						LOG.info("Skip resetting id={} RH=null connectionType={} to={} statSource={}", obj.getId(), obj.getConnectionType(), obj.getRemoteAddress(), obj.getPath());
					}
					return false;
				}
			});
			if (handlersremaining[0] > 0) {
				long deferred = System.currentTimeMillis() - primaryChangeTime;
				LOG.warn("Primary change to {}, still {} more {} handlers to reset, deferred={}ms", connectionManager.getPrimaryConnectionType(), handlersremaining[0], primaryType, deferred);
				// For example, with a change at T, checks run at T+2 s, T+2.5 s and so on; once
				// T+90 s has passed, the final pass runs instead of another retry.
				if (deferred < 90 * 1000) {
					primaryChangeFuture = Scheduler.INSTANCE.schedule(this, 500, 0);
				} else {
					// These copies are taken because the final pass runs on its own thread after
					// `primaryLock` is released, and `primaryType` is cleared right below.
					final ConnectionType resetType = primaryType;
					final long resetChangeTime = primaryChangeTime;
					applyFilter(true, new Transformer<TcpHandler, Boolean>() {
						@Override
						public Boolean func(TcpHandler obj) {
							ProxyConnection rh = obj.getRequestHandler();
							return rh.getIdleTime() < resetChangeTime && obj.getConnectionType() == resetType;
						}
					});
					primaryChangeFuture = null;
					primaryType = null;
				}
			} else {
				LOG.warn("Primary change to {}: no more {} handlers to check", connectionManager.getPrimaryConnectionType(), primaryType);
			}
		}
	}

	/**
	 * Connect events need no handler changes.
	 */
	@Override
	public final void onConnected(ConnectionType result, List<InetAddress> arrayList) {
	}

	/**
	 * With `closeBlocking`, the reset runs on a new thread, so the callback returns without
	 * waiting for `lock`. Otherwise it runs on the caller's thread; `run()` uses that path, taking
	 * `lock` while holding `primaryLock`.
	 */
	private void applyFilter(boolean closeBlocking, final Transformer<TcpHandler, Boolean> filter) {
		if (closeBlocking) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					resetMatching(filter);
				}
			}).start();
		} else {
			resetMatching(filter);
		}
	}

	/**
	 * Keeps a handler when the connection manager is active and the handler's remote address
	 * matches the Wi-Fi bonding reset blacklist.
	 */
	private boolean shouldSkipReset(TcpHandler obj) {
		boolean skip = connectionManager.isActive() && obj.getRemoteAddress() != null && config.getWifiBonding().isResetConnectionBlacklistedDomain(obj.getRemoteAddress().toString());
		if (skip) {
			LOG.warn("Skip resetting id={} connectionType={} to={} statSource={}", obj.getId(), obj.getConnectionType(), obj.getRemoteAddress(), obj.getPath());
		}
		return skip;
	}

	/**
	 * Each map is handled in two phases, collect and then RST, close and remove, because removing
	 * during iteration over `values()` would throw ConcurrentModificationException. An exception
	 * from the filter is logged per handler, so one failure does not stop the scan.
	 */
	private void resetMatching(Transformer<TcpHandler, Boolean> filter) {
		List<TcpHandler> remaining = new ArrayList<TcpHandler>();

		synchronized (lock) {
			for (TcpHandler obj : ipv4Handlers.values()) {
				try {
					if (filter.func(obj) && !shouldSkipReset(obj)) {
						LOG.warn("Resetting ip4 id={} connectionType={} to={} statSource={}", obj.getId(), obj.getConnectionType(), obj.getRemoteAddress(), obj.getPath());
						remaining.add(obj);
					}
				} catch (Exception e) {
					LOG.error("Unexpected exception resetting handlers", e);
				}
			}
			for (TcpHandler obj : remaining) {
				obj.sendRst(false);
				obj.closeConnection(false);
				ipv4Handlers.remove(obj.getLocalAddress().getPort());
			}
			remaining.clear();

			for (TcpHandler obj : ipv6Handlers.values()) {
				try {
					if (filter.func(obj) && !shouldSkipReset(obj)) {
						LOG.warn("Resetting ip6 id={} connectionType={} to={} statSource={}", obj.getId(), obj.getConnectionType(), obj.getRemoteAddress(), obj.getPath());
						remaining.add(obj);
					}
				} catch (Exception e) {
					LOG.error("Unexpected exception resetting handlers", e);
				}
			}
			for (TcpHandler obj : remaining) {
				obj.sendRst(false);
				obj.closeConnection(false);
				ipv6Handlers.remove(obj.getLocalAddress().getPort());
			}
			remaining.clear();
		}
	}

	/**
	 * Factory for TCP handlers, used by `start()` for the shared fallback handler and by
	 * `processTcpPacket` for each new SYN.
	 */
	protected abstract TcpHandler createHandler(ProxyServerContext proxyServer, PacketHandler factory, ProxyConnectionFactory sockets, CacheSink tunnel, CacheUsageStore handlerSettings);
}
