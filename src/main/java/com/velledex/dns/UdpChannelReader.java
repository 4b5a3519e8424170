/*
 * Relays UDP payloads such as DNS queries on port 53 between a packet tunnel and one or more
 * upstream servers, with a DatagramChannel, bound local address and reader thread for each server,
 * all held in channelInfos. The constructor picks a same-family local address for each server
 * through updateLocalAddresses, start4 spawns one ReaderThread per server, and each thread builds
 * its channel through recreateChannel before signalling the shared initialized flag. Outbound
 * packets are copied and queued on a single-thread executor, which waits for that flag, strips the
 * IP and UDP headers and sends the payload on the target server's channel. Reader threads wrap
 * each received payload in a fresh IP/UDP header addressed to localAddressInside and write it to
 * the tunnel, or hand it to a PayloadSink, recording stats both ways. stop() closes every channel
 * under channelLock, and the running flag it clears ends the reader loops.
 */
package com.velledex.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.cache2.ConnectionContext;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.q.error.WrappedException;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;

public final class UdpChannelReader extends com.velledex.nio.ChannelEndpoint implements com.velledex.dns.ChannelReader {

    /**
     * Shared by every instance and guarded by the class lock in allocatePort; zero means it has
     * not yet been seeded from configuration.
     */
    private static int nextPort;

    /**
     * Local address that a server's channel binds to; updateLocalAddresses sets it to null when no
     * local interface shares the server's address family.
     */
    static class ChannelInfo {

        InetSocketAddress localAddress;

    }

    /**
     * Per-server state: the reader thread, and the channel that stop() and recreateChannel swap
     * under channelLock; a null channel makes the reader sleep and makes sendToServer drop
     * packets.
     */
    static final class ReaderChannelInfo extends ChannelInfo {

        Thread thread;
        DatagramChannel channel;
        /**
         * Consecutive bind failures for this server; a successful bind resets it, and the 21st
         * failure in a row falls back to a wildcard bind.
         */
        AtomicInteger bindFailures = new AtomicInteger(0);

    }

    /**
     * When set, received payloads go here instead of being rebuilt into tunnel packets; the buffer
     * arrives flipped, from payload start to payload end.
     */
    public interface PayloadSink {

        void deliver(ByteBuffer bb) throws IOException;

    }

    /**
     * Raised when the bonding manager cannot bind the socket; the reader thread treats it as fatal
     * and clears running instead of retrying.
     */
    public static final class BindFailedException extends IOException {

        public BindFailedException(String msg) {
            super(msg);
        }

    }

    public static final class ErrorCounters {

        AtomicInteger unansweredCount = new AtomicInteger(0);
        AtomicInteger recreateCount = new AtomicInteger(0);
        long lastSentMillis = 0;

        public void resetUnanswered() {
            unansweredCount.set(0);
        }

        public void countReceiveError() {
            recreateCount.incrementAndGet();
        }
    }

    /**
     * Serializes writeToTunnel, because reader threads for different servers share and mutate the
     * same cached ipv4Header and ipv6Header objects.
     */
    private Object sendLock = new Object();
    ErrorCounters state = new ErrorCounters();
    /**
     * The first change to the server list is accepted quietly; every later change pauses the
     * tunnel.
     */
    protected boolean addressesUpdated;

    protected volatile boolean running = false;
    final protected Logger log;
    protected com.velledex.packet.UdpPacket ipv4Header;
    protected com.velledex.packet.UdpPacket ipv6Header;
    protected long lastUsed = System.currentTimeMillis();
    protected final int bufferSize;
    /**
     * diff value at the last warning; another warning fires only after diff grows by more than 10
     * beyond it.
     */
    private int lastDnsDiff;
    /**
     * Client-side address inside the tunnel, used as the destination of every rebuilt response
     * packet.
     */
    protected InetSocketAddress localAddressInside;
    /**
     * Wildcard address with the constructor's port; getPort reports it, while each server's
     * channel binds to its own allocated port.
     */
    protected InetSocketAddress localAddressOutside;
    protected InetSocketAddress serverAddress;
    final protected Object channelLock = new Object();
    /**
     * Set by the first reader thread to finish its channel setup, whether or not setup succeeded;
     * sendToServer waits on it for up to 10 s.
     */
    final protected AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Set by markDnsRaceWon, reported with the next stats record (sent or received), then cleared.
     */
    protected boolean dnsRaceWon = false;
    protected AtomicInteger pendingCount = new AtomicInteger(0);
    protected AtomicInteger responseCount = new AtomicInteger(0);
    protected AtomicInteger requestCount = new AtomicInteger(0);
    /**
     * Built by each reader thread at startup from localAddressInside, so the last thread to start
     * wins; write() uses it to return IPv4 packets to the tunnel.
     */
    protected com.velledex.packet.TcpReplyPacket tunnelHeader;
    /**
     * Index 0 is the default server for sendToAddress and getDefaultAddresses; setServerAddresses
     * keeps this list sorted by its string form.
     */
    protected final List<InetSocketAddress> serverAddresses = new ArrayList<InetSocketAddress>();
    protected final Map<InetSocketAddress, ChannelInfo> channelInfos = new HashMap<InetSocketAddress, ChannelInfo>();
    protected com.velledex.nio.SocketManager channelFactory;
    final protected PacketHandler tunnel;
    /**
     * A single thread, so queued sends run one at a time in submission order.
     */
    final protected java.util.concurrent.ExecutorService executor;
    private final UsageRecorder statsRecorder;
    private final ConnectionContext connectionContext;
    private final ProxyServerContext serviceRegistry;
    protected ProxyConnectionManager wifiBonding;
    protected com.velledex.agent.messaging.model.ConnectionType connectionType;
    protected PayloadSink payloadSink;

    /**
     * Seeds from the configured UDP port on first use and then post-increments: with a configured
     * 5000, calls return 5000, 5001, 5002 across all instances.
     */
    public static synchronized int allocatePort() {
        if (nextPort == 0) {
            nextPort = com.velledex.common.config.MoboConfigInstance.get().getGlobal().getUdpPort();
        }
        return nextPort++;
    }

    /**
     * Asks the bonding manager for its next index on every call, so each stats record consumes one
     * index; 0 without a manager.
     */
    private int getBondingPort() {
        if (wifiBonding == null) {
            return 0;
        } else {
            return wifiBonding.nextIndex();
        }
    }

    /**
     * Registers this reader with the settings queue and computes the single server's local
     * address; connectionType is still null here, so the valid-address lookup is done without a
     * connection type.
     */
    public UdpChannelReader(final int bufferSize, final InetSocketAddress localAddressInside, final InetSocketAddress serverAddress,
            final com.velledex.nio.SocketManager channelFactory, final int udpPort, final PacketHandler tunnel,
            final UsageRecorder statsRecorder, final ConnectionContext connectionContext, final ProxyServerContext serviceRegistry) {
        Diagnostics.check(localAddressInside != null && serverAddress != null);
        this.log = com.velledex.core.logging.LoggerFactory2.INSTANCE.getLogger(this.getClass()
                .getSimpleName() + udpPort);
        this.bufferSize = bufferSize;
        this.localAddressInside = localAddressInside;
        // The port here is only the nominal outside port; real bindings use ports from
        // allocatePort.
        this.localAddressOutside = new InetSocketAddress(udpPort);
        this.serverAddress = serverAddress;
        this.channelFactory = channelFactory;
        this.tunnel = tunnel;
        executor = java.util.concurrent.Executors.newSingleThreadExecutor();
        this.statsRecorder = statsRecorder;
        this.connectionContext = connectionContext;
        this.serviceRegistry = serviceRegistry;
        serviceRegistry.getSettings().enqueue(this);
        this.serverAddresses.add(this.serverAddress);
        try {
            // Throws when no local interface matches the server's address family, which is then
            // reported as an unsupported server address.
            updateLocalAddresses(serverAddresses);
        } catch (WrappedException ex) {
            Diagnostics.checkCondition(false, "Unsupported serverAddress " + serverAddress);
        }
    }


    /**
     * Delegates first, so the local address has already been chosen without connectionType; the
     * bonding fields set afterwards affect binding only when recreateChannel runs.
     */
    public UdpChannelReader(final int bufferSize, final InetSocketAddress localAddressInside, final InetSocketAddress serverAddress,
            final com.velledex.nio.SocketManager channelFactory, final int port, final PacketHandler tunnel,
            final UsageRecorder statsRecorder, final ConnectionContext connectionContext, final ProxyServerContext serviceRegistry,
            final ProxyConnectionManager wifiBonding, final com.velledex.agent.messaging.model.ConnectionType connectionType,
            final PayloadSink payloadSink) {
        this(bufferSize, localAddressInside, serverAddress, channelFactory, port, tunnel, statsRecorder, connectionContext, serviceRegistry);
        Diagnostics.check(wifiBonding != null);
        this.wifiBonding = wifiBonding;
        this.connectionType = connectionType;
        this.payloadSink = payloadSink;
        log.warn("connectionType=" + connectionType + " serverAddress=" + serverAddress + " localAddressInside=" + localAddressInside + " localAddressOutside=" + localAddressOutside);
    }

    @Override
    public final synchronized boolean start4() {
        if (!this.running) {
            log.debug("Starting UDP reader: type={} port={}", connectionType, localAddressOutside.getPort());
            running = true;
            Diagnostics.check(!serverAddresses.isEmpty());
            for (InetSocketAddress server : serverAddresses) {
                ChannelInfo i = channelInfos.get(server);
                if (i != null) {
                    Diagnostics.check(i instanceof ReaderChannelInfo);
                    ReaderChannelInfo ri = (ReaderChannelInfo)i;
                    ri.thread = new Thread(new ReaderThread(log, localAddressInside, initialized, tunnel, this.bufferSize,
                            server, ri.localAddress, this), getClass().getSimpleName()+((connectionType==null)?"":("-"+connectionType))+"-"+ri.localAddress.getPort());
                    ri.thread.start();
                    log.warn("Started UDP reader {}: id={} src={} dest={}",ri.thread.getName(),ri.thread.getId(),localAddressInside,server);
                }
            }
        }
        return this.running;
    }
   
    /**
     * Receive loop for one server; each thread owns its bufferSize buffer, so a datagram longer
     * than bufferSize is truncated by DatagramChannel.receive.
     */
    final static class ReaderThread implements Runnable {

        private final Logger log;
        private final InetSocketAddress localAddress;
        private final AtomicBoolean initialized;
        private final PacketHandler tunnel;
        private final ByteBuffer buffer;
        private final InetSocketAddress serverAddress;
        /**
         * The local address that this server's channel binds to; used here only in log lines.
         */
        private final InetSocketAddress peerAddress;
        UdpChannelReader owner;

        ReaderThread(final Logger log, final InetSocketAddress localAddress, final AtomicBoolean initialized, final PacketHandler tunnel,
                final int bufferSize, InetSocketAddress serverAddress, InetSocketAddress peerAddress, UdpChannelReader owner) {
            this.log = log;
            this.localAddress = localAddress;
            this.initialized = initialized;
            this.tunnel = tunnel;
            this.buffer = ByteBuffer.allocate(bufferSize);
            this.serverAddress = serverAddress;
            this.peerAddress = peerAddress;
            this.owner = owner;
        }

        @Override
        public final void run() {
            log.debug("Reader thread started");
            ChannelInfo ci = owner.channelInfos.get(serverAddress);
            boolean ok = (ci != null);
            try {
                Diagnostics.check(ok);
                InetAddress addr = localAddress == null ? InetAddress.getLocalHost() : localAddress.getAddress();
                this.owner.tunnelHeader = new com.velledex.packet.TcpReplyPacket(addr, addr);
                owner.recreateChannel(false, serverAddress, ci);
            } catch (BindFailedException ex) {
                log.error("Can't start udpReader: " + ex.getMessage());
                owner.running = false;
            } catch (Exception ex) {
                log.error("Can't start udpReader", ex);
            }
            // The flag is set before notifyAll, so a sender that checks get() before waiting, or
            // after waking, sees true.
            initialized.set(true);
            synchronized (initialized) {
                initialized.notifyAll();
            }
            log.debug("Reader thread initialized");
            InetSocketAddress address = null;
            // Consecutive failures; successful deliveries reset it, and above 20 the channel is
            // rebuilt.
            int errors = 0;
            try {
                while (owner.running) {
                    // If the rebuild throws, errors is not reset, so the next iteration tries
                    // again after the tunnel restart request.
                    if (errors > 20) {
                        log.error("Too many consecutive send failures, recreating channel");
                        try {
                            this.owner.recreateChannel(false, serverAddress, ci);
                            errors = 0;
                        } catch (IOException | WrappedException ex) {
                            log.error("Unable to recreate channel!!!", ex);
                            this.tunnel.restart("UDPChannelReader unable to recreate channel");
                        }
                    }
                    ((Buffer) buffer).clear();
                    try {
                        DatagramChannel dc = ((ReaderChannelInfo)ci).channel;
                        // With no channel, the thread sleeps 1 s and address stays null, so the
                        // warning branch below counts an error; about 21 s of missing channel
                        // therefore triggers a rebuild.
                        if (dc == null) {
                            log.error("udpChannel is null, pausing thread");
                            Thread.sleep(1000);
                        } else {
                            // receive returns null when no datagram is available, which is then
                            // counted as an error below.
                            address = (InetSocketAddress) dc.receive(buffer);
                        }
                        if (log.isDebugEnabled() && serverAddress.getPort() != 53) {
                            log.debug("UDP {}/{} < {} len={} from={}", localAddress, peerAddress, address, buffer.remaining(), owner.getPath());
                        }
                        owner.lastUsed = System.currentTimeMillis();
                        if (address != null && localAddress != null) {
                            ((Buffer) buffer).flip();
                            owner.deliverResponse(address, buffer);
                            errors = 0;
                        } else {
                            log.warn("Cannot send to client, addressfrom={} localAddressInside={} bytes={}", address, localAddress, buffer.remaining());
                            ++errors;
                        }
                        // Cleared so a later iteration with no channel cannot reuse the previous
                        // sender.
                        address = null;
                    } catch (java.nio.channels.ClosedChannelException ex) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        ++errors;
                    } catch (IOException ex) {
                        if (!(ex instanceof AsynchronousCloseException)) {
                            log.warn(ex.getLocalizedMessage(), ex);
                        }
                        ++errors;
                    } catch (InterruptedException ex) {
                        log.warn(ex.getLocalizedMessage(), ex);
                        ++errors;
                    } catch (Throwable ex2) {
                        log.error("Unexpected error", ex2);
                        ++errors;
                    }
                }
            } finally {
                log.warn("Exiting reader thread");
            }
        }
    }

    @Override
    public final synchronized void stop() {
        if (this.running) {
            this.running = false;
            for (InetSocketAddress server : channelInfos.keySet()) {
                ReaderChannelInfo ri = (ReaderChannelInfo) channelInfos.get(server);
                if (ri.thread != null && ri.channel != null) {
                    log.warn("Stopping {}/{} UDP reader {}: id={}",connectionType,server,ri.thread.getName(),ri.thread.getId());
                    synchronized (channelLock) {
                        channelFactory.close(ri.channel);
                        ri.channel = null;
                    }
                    log.warn("Stopped {}/{} UDP reader {}: id={}",connectionType,server,ri.thread.getName(),ri.thread.getId());
                    ri.thread = null;
                }
            }
        }
        // Cleared even when the reader was not running, so a later send() passes a null target and
        // sendToServer only logs it.
        this.serverAddress = null;
    }

    @Override
    public final void send(final com.velledex.packet.IpPacketParser packet) {
        this.submitSend(this.localAddressOutside, this.serverAddress, packet);
    }

    /**
     * An address that is not a configured server falls back to the first server in sorted order
     * instead of being dropped.
     */
    public final void sendToAddress(InetSocketAddress address, final com.velledex.packet.IpPacketParser packet) {
        if (serverAddresses.contains(address)) {
            submitSend(this.localAddressOutside, address, packet);
        } else if (!serverAddresses.isEmpty()) {
            InetSocketAddress defaultAddress = serverAddresses.get(0);
            log.debug("UDP: {} sending {} to default {}", connectionType, address, defaultAddress);
            submitSend(this.localAddressOutside, defaultAddress, packet);
        } else {
            Diagnostics.checkCondition(false, "Unknown server address " + address + " connectionType=" + connectionType);
        }
    }

    public final void setServerAddresses(List<InetSocketAddress> serverAddresses) throws IOException, WrappedException {
        Diagnostics.check(serverAddresses != null && !serverAddresses.isEmpty());
        // determine if anything actually changed
        List<InetSocketAddress> am = this.serverAddresses;
        java.util.Collections.sort(serverAddresses, new java.util.Comparator<Object>() {            
            @Override
            public final int compare(Object old, Object newAddr) {
                InetSocketAddress oa = (InetSocketAddress) old;
                InetSocketAddress na = (InetSocketAddress) newAddr;
                return String.CASE_INSENSITIVE_ORDER.compare(oa.toString(), na.toString());
            }
        });
        java.util.Collections.sort(am, new java.util.Comparator<Object>() {
            @Override
            public final int compare(Object old, Object newAddr) {
                InetSocketAddress oa = (InetSocketAddress) old;
                InetSocketAddress na = (InetSocketAddress) newAddr;
                return String.CASE_INSENSITIVE_ORDER.compare(oa.toString(), na.toString());
            }
        });
        if (!serverAddresses.equals(am)) {
            log.warn("Updating server addresses: {}", serverAddresses);
            this.serverAddresses.clear();
            this.serverAddresses.addAll(serverAddresses);
            boolean isRunning = this.running;
            if (!addressesUpdated) {
                addressesUpdated = true;
            } else {
                log.warn("Restarting VPN for DNS servers change");
                // Second and later list changes pause the tunnel with both flags set.
                this.tunnel.pause(true, true);
            }
        }
        boolean updateSocketAddr = updateLocalAddresses(serverAddresses);
        if (updateSocketAddr) {
            try {
                // Each server that has channel info gets its channel rebuilt with its own
                // ChannelInfo.
                for (InetSocketAddress server : this.serverAddresses) {
                    ChannelInfo ci = channelInfos.get(server);
                    if (ci != null) {
                        this.recreateChannel(false, server, ci);
                    }
                }
            } catch (WrappedException ex) {
                log.warn(ex.getMessage());
            }
        }
    }

    private void submitSend(final InetSocketAddress from, final InetSocketAddress to, final com.velledex.packet.IpPacketParser packet) {
        // Copies the bytes up to the limit into a private buffer so that later changes to the
        // caller's buffer do not affect the queued send.
        ByteBuffer sp = ByteBuffer.allocate(packet.getBuffer().limit());
        sp.put(packet.getBuffer().array(), 0, packet.getBuffer().limit());
        final com.velledex.packet.IpPacketParser copy = new com.velledex.packet.IpPacketParser(sp);
        this.executor.submit(new Runnable() {

            @Override
            public final void run() {
                try {
                    UdpChannelReader.this.sendToServer(from, to, copy);
                } catch (IOException e) {
                    log.error("Error sending payload", e);
                }
            }
        });
    }

    /**
     * Runs on the executor thread: waits for reader setup, points the buffer at the UDP payload,
     * sends it on the target server's channel, records stats and tracks sent-versus-received
     * counts.
     */
    protected final void sendToServer(final InetSocketAddress from, final InetSocketAddress to, final com.velledex.packet.IpPacketParser packet) throws IOException {
        // don't send udp packets before the receiver is initialized
        if (!this.initialized.get()) {
            if (this.log.isTraceEnabled()) {
                this.log.trace("Waiting for reader thread initialization");
            }
            // The wait is bounded to 10 s and interrupts are ignored, so a send still proceeds
            // when no reader ever signals; the channel check below then drops it if no channel
            // exists.
            synchronized (this.initialized) {
                try {
                    this.initialized.wait(10000);
                } catch (InterruptedException e) {
                }
            }
            this.log.trace("Reader thread initialized");
        }
        if (running && to != null) {
            if (to == null) {
                this.log.info("sendToServer after stop");
                return;
            }

            if (log.isDebugEnabled() && to.getPort() != 53) {
                this.log.debug("UDP {}/{} > {}, len={} from={}", localAddressInside, localAddressOutside, to, packet.getPayloadLength(), getPath());
            }
            ByteBuffer bb = packet.getBuffer();
            // skip the 8-byte UDP header, send only the payload
            ((Buffer) bb).position(packet.getHeaderLength() + 8);
            ((Buffer) bb).limit(bb.position() + packet.getPayloadLength() - 8);
            ReaderChannelInfo ri = (ReaderChannelInfo) channelInfos.get(to);
            DatagramChannel dc = ri.channel;
            if (dc == null) {
                log.warn("udpChannel null, dropping from {} to {}", from, to);
                return;
            }
            try {
                dc.send(bb, to);
                lastUsed = System.currentTimeMillis();
                long accessPointId = this.serviceRegistry.getDnsSettings().getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID);
                ConnectionType ct = connectionType == null ? this.connectionContext.getCurrentConnectionInfo().connectionType : connectionType;
                String statsSount = getStatSource(to.getPort());
                // bb.limit() is recorded as the outbound byte count and 0 as inbound; reportPacket
                // records the reverse for responses.
                statsRecorder.recordRequest(statsSount, Integer.toString(to.getPort()), getHostAddress(to), bb.limit(), 0, "UDP", ct,
                        this.connectionContext.getConnectionInfo(ct).subType, this.serviceRegistry.getConnectionType(), accessPointId, this.getBondingPort(),
                        this.dnsRaceWon, this.getBondingStatus());
                this.dnsRaceWon = false;
                String msg = null;
                int diff;
                synchronized (this) {
                    // responseCount is incremented per datagram sent here and requestCount per
                    // datagram received in deliverResponse, so diff is sends minus receives; with
                    // 25 sent and 10 received, diff 15 exceeds lastDnsDiff 0 by more than 10, so
                    // it warns and the next warning comes at 26.
                    diff = this.responseCount.incrementAndGet() - this.requestCount.get();
                    if (diff - this.lastDnsDiff > 10) {
                        if (this.connectionType != null) {
                            msg = this.connectionType.toString() + "DNS response diff: " + diff;
                        }
                        this.lastDnsDiff = diff;
                    } else if (diff == 0) {
                        this.lastDnsDiff = 0;
                    }
                }
                if (msg == null) {
                    this.log.debug("DNS response diff: {}", diff);
                } else {
                    log.warn(msg);
                }

            } catch (SocketException ex) {
                if (running) {
                    write(packet);
                    if (!tunnel.hasValidAddress()) {
                        tunnel.restart("No valid ip address, restarting (error writing to server) " + ex.toString(), false);
                    }
                } else {
                    this.log.info("Reader not running, send failed");
                }
            } catch (Exception ex) {
                log.error("Can't send udp", ex);
            }
        } else {
            log.debug("sendToServer before start: to={}", to);
        }
    }

    @Override
    public final void write(com.velledex.packet.IpPacketParser packet) throws IOException {
        if (packet.getVersion() == 4) {
            this.tunnelHeader.fillFrom(packet);        
            this.tunnel.write(this.tunnelHeader, packet.getBuffer());
        }
    }

    protected final void deliverResponse(InetSocketAddress addressFrom, final ByteBuffer buffer) throws IOException {
        // Counts every received datagram; this is the subtrahend of diff in sendToServer.
        requestCount.incrementAndGet();
        // A response whose address family differs from the primary server's, and whose sender is
        // not a configured server, is relabelled as coming from the primary server, so the
        // family-specific header chosen in getIpHeader matches the inside address. For example, an
        // IPv6 sender with an IPv4 primary becomes the primary's IPv4 address.
        if (serverAddress != null && addressFrom != null && !serverAddress.getAddress().getClass().equals(addressFrom.getAddress().getClass()) && !serverAddresses.contains(addressFrom)) {
            log.warn("Address mismatch: response={}/{} serverAddress={}/{} serverAddresses={}, using serverAddress", addressFrom.getAddress().getClass().getSimpleName(), addressFrom.getAddress(), serverAddress.getAddress().getClass().getSimpleName(), serverAddress.getAddress(), serverAddresses);
            addressFrom = this.serverAddress;
        }
        if (payloadSink == null) {
            this.writeToTunnel(addressFrom, this.localAddressInside, buffer);
        } else {
            payloadSink.deliver(buffer);
        }
    }

    protected final void writeToTunnel(final InetSocketAddress addressFrom, final InetSocketAddress addressTo, final ByteBuffer buffer) throws IOException {
        // Drops the packet rather than building a header with a missing endpoint; serverAddress is
        // null after stop(), which can reach here.
        if (addressFrom == null || addressTo == null) {
            log.error("Invalid address, dropping: to={} from={}", addressTo, addressFrom);
            return;
        }
        com.velledex.packet.UdpPacket ip;
        // The cached header is mutated by setDefaultHopLimit, clearDontFragment and build, so all
        // of these and the tunnel write must happen under one lock.
        synchronized (sendLock) {
            ip = getIpHeader(addressFrom.getAddress(), addressTo.getAddress());
            ip.setDefaultHopLimit();
            ip.clearDontFragment();
            try {
                ip.build(addressFrom, addressTo, buffer, false);
            } catch (java.nio.BufferOverflowException be) {
                // Overflow while building, for example a payload too large for the header buffer,
                // becomes an IOException that the reader loop counts as an error.
                throw new IOException("Error building packet: from="+addressFrom.getAddress()+" to="+addressTo.getAddress()+" remaining="+buffer.remaining(), be);
            }
            this.log.debug("UDP: bytes={} {} << {}",buffer.position(), addressTo, addressFrom);
            this.tunnel.write(ip, buffer);
        }
        // Stats are recorded outside sendLock, after the packet has reached the tunnel.
        this.reportPacket(addressFrom, buffer);
    }

    /**
     * Records an inbound datagram of buffer.limit() bytes, clears dnsRaceWon and tells the bonding
     * manager that data was read for the effective connection type.
     */
    protected final void reportPacket(final InetSocketAddress addressFrom, final ByteBuffer buffer) {
        long accessPointId = this.serviceRegistry.getDnsSettings().getLong(PreferenceKey.NETWORK_ACCESS_POINT_ID);
        // Without a fixed connectionType, the current connection's type is used for the stats
        // record.
        ConnectionType ct = (connectionType == null) ? connectionContext.getCurrentConnectionInfo().connectionType : connectionType;
        String statsSource = getStatSource(addressFrom.getPort());
        statsRecorder.recordRequest(statsSource, Integer.toString(addressFrom.getPort()), getHostAddress(addressFrom), 0, buffer.limit(), "UDP", ct,
                this.connectionContext.getConnectionInfo(ct).subType, this.serviceRegistry.getConnectionType(),
                accessPointId, getBondingPort(), dnsRaceWon, this.getBondingStatus());
        dnsRaceWon = false;
        if (this.wifiBonding != null) {
            buffer.limit();
            this.wifiBonding.onDataRead(ct);
        }
    }

    private String getStatSource(int port) {
        String rv = getPath();
        if (rv == null) {
            String src = null;
            if (port == 53) {
                src = "@DNS";
            } else {
                src = "@UDP" + port;
            }
            rv = src;
        }
        return rv;
    }

    /**
     * One header object per family, created with the first addresses seen and reused afterwards;
     * build() receives the actual endpoints each time. Any from-address that is not Inet4Address
     * gets the IPv6 header.
     */
    private com.velledex.packet.UdpPacket getIpHeader(InetAddress addressFrom, InetAddress addressTo) {
        try {
            if (addressFrom instanceof Inet4Address) {
                if (this.ipv4Header == null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Creating IPv4 header for from=" + addressFrom + " to=" + addressTo);
                    }
                    this.ipv4Header = new com.velledex.packet.UdpPacket(addressFrom, addressTo);
                }
                return this.ipv4Header;
            } else {
                if (this.ipv6Header == null) {
                    if (log.isTraceEnabled()) {
                        log.trace("Creating IPv6 header for from=" + addressFrom + " to=" + addressTo);
                    }
                    this.ipv6Header = new com.velledex.packet.UdpPacket(addressFrom, addressTo);
                }
                return this.ipv6Header;
            }
        } catch (java.nio.BufferOverflowException ex) {
            log.error("BufferOverflowException, from=" + addressFrom + " to=" + addressTo, ex);
            throw ex;
        }
    }

    protected final void reopenChannels() throws IOException {
        this.reopenAllChannels(false);
    }

    /**
     * Rebuilds every server's channel; a WrappedException, thrown when the tunnel has no valid
     * address after recreateChannel has stopped the reader and paused the tunnel, is logged and
     * skips the remaining servers.
     */
    protected final void reopenAllChannels(boolean interruptWorker) throws IOException {
        Diagnostics.check(!serverAddresses.isEmpty());
        try {
            for (InetSocketAddress server : this.serverAddresses) {
                ChannelInfo i = channelInfos.get(server);
                if (i != null) {
                    ChannelInfo ni = recreateChannel(interruptWorker, server, i);
                    // recreateChannel returns the same object it was given, so this put leaves the
                    // map entry unchanged.
                    channelInfos.put(server,ni);
                } else {
                    Diagnostics.checkCondition(false, "Missing channelinfo: server="+server);
                }
            }
        } catch (WrappedException ex) {
            log.warn(ex.getMessage());
        }
    }

    /**
     * Detaches the old channel under channelLock and closes it outside the lock, stops and pauses
     * when the tunnel has no valid address, then creates and binds a new channel and optionally
     * interrupts the reader thread.
     */
    protected final ChannelInfo recreateChannel(boolean interruptWorker, InetSocketAddress server, ChannelInfo i) throws IOException, WrappedException {
        Diagnostics.check(i != null && i instanceof ReaderChannelInfo);
        ReaderChannelInfo ri = (ReaderChannelInfo)i;
        log.warn("Recreating reader for {}: {} -> {}",connectionType,ri.localAddress,server);
        DatagramChannel oldChannel;
        synchronized (channelLock) {
            oldChannel = ri.channel;
            ri.channel = null;
        }
        if (oldChannel != null) {
            channelFactory.close(oldChannel);
        }
        // stop() clears running, so reader threads exit their loops after this exception.
        if (!tunnel.hasValidAddress()) {
            stop();
            tunnel.pause(false);
            throw new WrappedException("No valid ip address, pausing (error recreating channel)");
        }
        DatagramChannel udpChannel = channelFactory.createDatagramChannel(true);
        InetSocketAddress bindAddress = new InetSocketAddress(ri.localAddress.getPort());
        try {
            if (wifiBonding != null && connectionType != null) {
                bindAddress = new InetSocketAddress(ri.localAddress.getAddress(), ri.localAddress.getPort());
                if (!wifiBonding.bindSocket2(new com.velledex.proxyserver.socket.SocketWrapper(udpChannel.socket()), connectionType, ri.localAddress.getPort())) {
                    throw new BindFailedException("Unable to bind to " + connectionType);
                }
            }
            try {
                udpChannel.socket().bind(bindAddress);
                ri.bindFailures.set(0);
            } catch (Exception e) {
                // The 21st consecutive failure retries on the wildcard address; earlier failures
                // are rethrown and logged at the outer catch, and the new channel is still stored
                // below.
                if (ri.bindFailures.incrementAndGet()>20) {
                    log.error("Too many consecutive bind failures, using wildcard address");
                    udpChannel.socket().bind(new InetSocketAddress(ri.localAddress.getPort()));
                } else {
                    throw e;
                }
            }
            log.info("UDP: local={} remote={} type={}", bindAddress, server, connectionType);
        } catch (BindFailedException bfe) {
            channelFactory.close(udpChannel);
            throw bfe;
        } catch (Exception ex) {
            log.error("Can't bind udp: "+bindAddress, ex);
        }
        ri.channel = udpChannel;
        // Interrupting wakes a reader that is sleeping after a close or a missing channel, so it
        // picks up the new channel sooner.
        if (interruptWorker) {
            log.warn("Interrupting worker with re-initialized channel");
            if (running && ri.thread != null) {
                try {
                    ri.thread.interrupt();
                } catch (Exception ex) {
                }
            }
        }
        return ri;
    }

    @Override
    public final int getPort() {
        return this.localAddressOutside.getPort();
    }

    @Override
    public final long getLastUsed() {
        return this.lastUsed;
    }

    public final void markDnsRaceWon() {
        this.log.trace("DT: DNS lookup race won by {}", this.connectionType);
        this.dnsRaceWon = true;
    }

    public final com.velledex.agent.messaging.model.ConnectionType getConnectionType() {
        return this.connectionType;
    }

    private com.velledex.common.database.schema.DomainStatisticTable.BondingMode getBondingStatus() {
        if (this.wifiBonding != null && this.wifiBonding.isBonding()) {
            return com.velledex.common.database.schema.DomainStatisticTable.BondingMode.WIFI_BONDING_ENABLED;
        } else {
            return com.velledex.common.database.schema.DomainStatisticTable.BondingMode.WIFI_BONDING_DISABLED;
        }
    }

    /**
     * An unresolved socket address has a null InetAddress; the resulting NullPointerException
     * yields an empty string instead.
     */
    private static String getHostAddress(InetSocketAddress sa) {
        String rv = null;
        try {
            rv = sa.getAddress().getHostAddress();
        } catch (NullPointerException e) {
            rv = "";
        }
        return rv;
    }

    /**
     * For each server picks the tunnel's local address of the same family and a fresh port from
     * allocatePort, so ports change on every call. Returns true only when running and an existing
     * local IP changed; a port change alone does not count. Throws when no server matched, e.g. a
     * lone server [2001:db8::53]:53 with only an IPv4 local address.
     */
    private boolean updateLocalAddresses(List<InetSocketAddress> addresses) throws WrappedException {
        boolean ret = false;
        boolean ok = false;
        // The valid-address lookup is passed connectionType, which is null when this runs from the
        // constructor.
        PacketHandler.ValidAddress a = tunnel.getValidAddress(true,connectionType);
        for (InetSocketAddress i : addresses) {
            ChannelInfo info = channelInfos.get(i);
            if (info == null) {
                info = new ReaderChannelInfo();
            }
            InetAddress ai = null;
            if (i.getAddress() instanceof Inet6Address && a.hasIpv6()) {
                ai = a.ipv6Addr;
            } else if (i.getAddress() instanceof Inet4Address && a.ipv4Addr instanceof Inet4Address) {
                ai = a.ipv4Addr;
            }
            if (ai != null) {
                if (running && (info.localAddress != null && !info.localAddress.getAddress().equals(ai))) {
                    ret = true;
                }
                info.localAddress = new InetSocketAddress(ai, UdpChannelReader.allocatePort());
                log.warn("updateLocalAddresses: localAddressOutside now {} interface addresses {}", info.localAddress, a);
                channelInfos.put(i, info);
                ok = true;
            } else {
                // An existing entry keeps its map slot with a null localAddress; a new entry for
                // an unmatched server is never stored.
                info.localAddress = null;
                log.warn("No local interface with matching address family: server={} local4={} local6={}",i,a.ipv4Addr,a.ipv6Addr);
            }
        }
        if (!ok) {
            throw new WrappedException("No local interface with matching address family: servers="+addresses+" local4="+a.ipv4Addr+" local6="+a.ipv6Addr);
        }
        return ret;
    }

    @Override
    public final InetSocketAddress getLocalAddress() {
        return this.serverAddress;
    }

    @Override
    public final String toString() {
        return "UDPChannelReader{" + "port=" + localAddressOutside.getPort() + ", state=" + state + ", connectionType=" + connectionType + ", isRunning=" + running + ", lastUsed=" + lastUsed + ", localAddressInside=" + localAddressInside + ", localAddressOutside=" + localAddressOutside + ", initialized=" + initialized + ", bufferSize=" + bufferSize + ", serverAddressChannelInfo=" + channelInfos + ", statSourceName='" + path + '\'' + '}';
    }

    @Override
    public final InetSocketAddress getRemoteAddress() {
        return this.localAddressInside;
    }

    /**
     * Returns the local bound address and the first server as a pair; the local address may be
     * null, and the method returns null when there is no server or no channel info for it.
     */
    public final InetSocketAddress[] getDefaultAddresses() {
        if (!serverAddresses.isEmpty()) {
            InetSocketAddress server = serverAddresses.get(0);
            ChannelInfo inf = channelInfos.get(server);
            if (inf != null) {
                return new InetSocketAddress[]{inf.localAddress, server};
            }
        }
        return null;
    }

    @Override
    public final int getProtocol() {
        // IP protocol number for UDP
        return 17;
    }

}
