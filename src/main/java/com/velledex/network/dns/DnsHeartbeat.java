/*
 * Periodically builds a DNS A query for a configured name inside a complete IP/UDP packet and
 * hands it to a callback, but only while the proxy is active, the connection counts as idle and
 * the caller's check allows it. start schedules one repeating task and close cancels it. The built
 * packet, its server pair and the offset of its DNS payload are kept between ticks, so when the
 * same server objects come back only the transaction id is rewritten. Ids come from nextQueryId,
 * which uses the same instance monitor as start and close.
 */
package com.velledex.network.dns;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.core.Diagnostics;
import com.velledex.core.Scheduler;
import com.velledex.core.Transformer;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.dns.PacketHandler;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.UdpPacket;
import com.velledex.proxyserver.ProxyConnectionManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsHeartbeat {
    public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(DnsHeartbeat.class.getSimpleName());

    private final WifiBondingConfig.DNSHeartbeatConfig config = MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig();
    private final ProxyConnectionManager proxyServer;
    private final PacketHandler handler;
    private final CacheManager connectionManager;
    
    private ScheduledFuture<?> heartbeatTask;
    private IpPacketParser pendingRequest;
    private InetSocketAddress server1;
    private InetSocketAddress server2;
    private int tickCount;
    /**
     * Id of the last query built or patched; it starts at 1, so the first query sent uses 2.
     */
    public short queryId = 1;
    
    public int lastResponseId;
    /**
     * Index in pendingRequest where the DNS message starts, which is where its transaction id
     * sits.
     */
    private int payloadOffset;

    public DnsHeartbeat(final ProxyConnectionManager proxyServer, PacketHandler handler,final CacheManager connectionManager) {
        this.proxyServer = proxyServer;
        this.handler = handler;
        this.connectionManager = connectionManager;
    }

    public synchronized final void start(
            final Transformer<Void, Boolean> activeCheck,
            final Transformer<Void, InetSocketAddress[]> addressSupplier,
            final HeartbeatCallback callback) {

        LOG.warn("Heartbeat started");
        // Only one task may be scheduled at a time; close must run before start is called again.
        Diagnostics.check(heartbeatTask == null);

        Runnable task = new Runnable() {
            @Override
            public final void run() {
                Diagnostics.check(activeCheck != null);

                // All three conditions must hold; the log below calls each check again, so the
                // logged values can differ from those used here.
                boolean isReady = proxyServer.isActive() && isIdle() && activeCheck.func(null);
                if (LOG.isInfoEnabled()) {
                    LOG.info("DNS heartbeat {}: allow={} active={} idle={}",
                            isReady, proxyServer.isActive(), isIdle(), activeCheck.func(null));
                }

                if (isReady) {
                    try {
                        String query = config.getDnsHeartbeatQuery();
                        if (++tickCount % 30 == 0) {
                            tickCount = 0;
                            LOG.warn("Testing DNS " + tickCount);
                        }
                        InetSocketAddress[] servers = addressSupplier.func(null);
                        // A null server list skips this tick; a non-null one must hold exactly two
                        // addresses.
                        if (servers != null) {
                            Diagnostics.check(servers.length == 2);
                            InetSocketAddress s1 = servers[0];
                            InetSocketAddress s2 = servers[1];

                            // Servers are compared by reference, so a supplier that returns new
                            // but equal address objects causes a full rebuild on every tick.
                            if (pendingRequest != null && s1 == server1 && s2 == server2) {
                                if (lastResponseId != queryId) {
                                    LOG.warn("Last heartbeat unanswered: {} != {}", lastResponseId, queryId);
                                }
                                // Same servers: reuse the built packet and only patch its DNS transaction id
                                pendingRequest.getBuffer().putShort(payloadOffset, nextQueryId());
                            }
                            else {
                                server1 = s1;
                                server2 = s2;

                                Message query1 = Message.newQuery(
                                        Record.newRecord(Name.fromString(query, Name.root), Type.A, DClass.IN));

                                query1.getHeader().setID(nextQueryId());
                                ByteBuffer buffer = ByteBuffer.wrap(query1.toWire());
                                UdpPacket packet = new UdpPacket(server2.getAddress(), server1.getAddress());
                                packet.build(server1, server2, buffer, true);
                                // IP header + 8-byte UDP header + DNS payload
                                ByteBuffer request = ByteBuffer.allocate(
                                        buffer.capacity() +
                                                packet.getHeaderLength() +
                                                8);

                                request.put(packet.getBuffer().array());
                                // Recorded after the header bytes are copied, so the id patch on
                                // later ticks lands on the first two bytes of the DNS message.
                                payloadOffset = request.position();
                                request.put(buffer.array());
                                ((Buffer) request).rewind();
                                pendingRequest = new IpPacketParser(request);
                            }

                            // server1 is passed as the client and server2 as the server, the same
                            // order used in build.
                            callback.onPacketReady(server1, server2, pendingRequest);
                        }
                    }
                    catch (TextParseException el) {
                        LOG.error("Bad DNS query " + config.getDnsHeartbeatQuery());
                        // A query name that does not parse is a configuration error and is
                        // reported through a failed diagnostic check.
                        Diagnostics.checkCondition(false, "Bad DNS query " + config.getDnsHeartbeatQuery());
                    }
                    catch (IOException el) {
                        // An I/O failure is only logged; the exception does not leave run, so the
                        // next tick tries again.
                        LOG.warn("Error sending DNS request", el);
                    }
                }
            }

            // Idle means the screen is off (or no notifier is given), a connection exists, it is older
            // than the connect threshold, and the last TCP activity is more recent than the TCP
            // threshold.
            private boolean isIdle() {
                long connectTimestamp = proxyServer.getLastConnectTime();
                long tcpActivityTimestamp = handler.getLastTcpActivityTimestamp();
                long now = System.currentTimeMillis();
                // For example, with a 60000 ms connect threshold and a 10000 ms TCP threshold, a
                // connection made 90 s ago with TCP traffic 4 s ago counts as idle; a connect time
                // of 0 means no connection and is never idle.
                return (connectionManager == null || !connectionManager.isScreenOn()) &&
                        (connectTimestamp != 0) &&
                        (now - connectTimestamp) > config.getConnectIdleThresholdMS() &&
                        (now - tcpActivityTimestamp) < config.getTcpIdleThresholdMS();
            }
        };

        long interval = config.getDnsHeartbeatIntervalMS();
        // The configured interval is passed as both timing arguments.
        heartbeatTask = Scheduler.INSTANCE.schedule(task, interval, interval);
    }

    public synchronized final void close() {
        if (heartbeatTask != null) {
            // cancel(true) may interrupt a tick in progress; clearing the field lets start run
            // again, while pendingRequest is kept for a later start.
            heartbeatTask.cancel(true);
            heartbeatTask = null;
            LOG.warn("Heartbeat ended");
        }
    }

    private synchronized short nextQueryId() {
        // Wraps at Short.MAX_VALUE back to 1, so ids stay in 1..32767: 32766 yields 32767, and the
        // next call yields 1.
        if (queryId >= Short.MAX_VALUE) {
            queryId = 1;
        }
        else {
            ++queryId;
        }
        return queryId;
    }

    public interface HeartbeatCallback {
        void onPacketReady(InetSocketAddress client, InetSocketAddress server, IpPacketParser packet) throws IOException;
    }
}
