/*
 * Forwards DNS queries from a tunnel over a cellular and a wifi UDP reader at once, and writes
 * only the first answer back to the client. When neither network reader runs, a third default
 * reader is used instead. Each outgoing query ID is replaced with a session ID from routeTable,
 * and answers are mapped back through the same table, which also stores per-network send and
 * receive times for latency and wait reports. Answers whose names the domain filter flags are held
 * in pendingAnswers until reportError or reportStatus releases them. Unanswered counts per reader
 * lead to channel reopens, then to a connectivity test, and a heartbeat injects its own queries
 * when wifi is idle.
 */
package com.velledex.dns;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.ClientManager.ClientFlag;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WifiBondingConfig;
import com.velledex.network.dns.DnsHeartbeat;
import com.velledex.network.dns.DnsSessionManager;
import com.velledex.network.dns.DnsSessionManager.DnsSession;
import com.velledex.f.blacklist.BlacklistService;
import com.velledex.cache2.ConnectionContext;
import com.velledex.net.NetUtils;
import com.velledex.net.SocketConnector;
import com.velledex.nio.ChannelEndpoint;
import com.velledex.nio.SocketManager;
import com.velledex.packet.IpPacketParser;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.core.Callback;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.TextUtils2;
import com.velledex.core.Transformer;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;

/**
 * Acts as the tunnel endpoint for UDP DNS traffic and reacts to network up and down events. The
 * three readers, the route table and the held-answer map are shared by the reader sinks, the send
 * path and the threads started by reportError and reportStatus.
 */
public class DnsProxy extends ChannelEndpoint implements ProxyConnectionManager.ConnectionTypeListener, RelayListener
{
    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(DnsProxy.class.getSimpleName());

    /**
     * Interface addresses per network, looked up lazily by getCachedAddress and dropped by
     * clearCachedAddress; both are read and written only under addressLock.
     */
    private PacketHandler.ValidAddress cellularAddress;
    private PacketHandler.ValidAddress wifiAddress;

    /**
     * Last measured query-to-answer time per network in milliseconds, recomputed on every answer
     * and passed to proxyServer.onNetworkLatency.
     */
    private long cellRoundTripMs;
    private long wifiRoundTripMs;

    /**
     * Maps the ID written into each forwarded query to its DnsSession; an entry stays until both
     * network legs have answered or until reportError or reportStatus takes it out.
     */
    private final DnsSessionManager routeTable = new DnsSessionManager();

    /**
     * Question names per session ID, filled only when debug logging is on and used only for log
     * output; every access synchronizes on the map itself.
     */
    protected final Map<Integer, List<String>> dnsQueries = new HashMap<>();

    /**
     * Answers held back by the domain filter, keyed by domain name; a later held answer for the
     * same domain replaces the earlier one. Guarded by pendingLock.
     */
    private Map<String, Message> pendingAnswers = new HashMap<>();
    private final Object pendingLock = new Object();

    /**
     * Set on the first error rcode other than NXDOMAIN; it is only assigned false in its
     * declaration and the constructor, so logResponse raises at most one notification per
     * instance.
     */
    protected boolean errorReported = false;

    /**
     * One flag per ConnectionType ordinal, claimed and released by runConnectivityTest, so only
     * one connectivity test runs at a time for each network.
     */
    private AtomicBoolean[] connectivityTestRunning = new AtomicBoolean[] {new AtomicBoolean(false), new AtomicBoolean(false)};

    /**
     * Send time of the oldest query still unanswered on that network, or 0 when none is
     * outstanding; an answer on that network sets it back to 0, so the next send starts a new
     * wait.
     */
    private long lastWifiSentMs;
    private long lastCellSentMs;

    private final Object addressLock = new Object();
    protected final BlacklistService domainFilter;
    protected PacketHandler connectivityListener;
    protected ProxyServerContext networkMonitor;
    protected ProxyConnectionManager proxyServer;

    /**
     * Used as the client side of queries made through send and returned as the remote address;
     * serverAddresses is the configured server list, whose first entry is the default target.
     */
    private final InetSocketAddress listenAddress;
    private final List <InetSocketAddress> serverAddresses;
    /**
     * When true, queries to servers outside serverAddresses are redirected to a configured server,
     * and onConnected uses the configured list instead of the network's own DNS servers.
     */
    private final boolean overrideDns;

    private final SocketManager socketProtector;
    protected final CacheManager eventLog;
    private final ClientManager reconnectManager;

    /**
     * Readers bound to the cellular network, the wifi network and no fixed network; each has its
     * own sink, and every sink calls back into all three.
     */
    private UdpChannelReader cellReader;
    private UdpChannelReader wifiReader;
    private UdpChannelReader defaultReader;

    /**
     * Time of the last wifi send that was not a heartbeat; read by the heartbeat's idle predicate
     * set up in start4.
     */
    private volatile long lastWifiActivityMs;
    public InetAddress fallbackDns;
    /**
     * Limit on reopens of one reader with no answer in between; once reached, restartReader turns
     * to a connectivity decision instead.
     */
    private final int maxReaderRecreates;
    /**
     * Sends probe queries through sendDnsQueryWithOverride and keeps the IDs of its last query and
     * answer for the mismatch check in the sinks.
     */
    private final DnsHeartbeat heartbeat;

    /**
     * Output holder for parseQuery; both fields stay null unless a filtered answer name is found.
     */
    final class ParsedQuery
    {
        String domain = null;
        Message message = null;
    }


    /**
     * The collaborators are stored before the readers are built because createReader reads
     * connectivityListener, networkMonitor and proxyServer through getCachedAddress and the reader
     * constructor. Each reader gets its own sink; the sinks differ only in the fixed connection
     * type, which picks the branch that writes the answer and which timestamps get stamped.
     */
    public DnsProxy(InetSocketAddress listenAddress, List<InetSocketAddress> serverAddresses, boolean overrideDns, SocketManager socketProtector,
                    PacketHandler connectivityListener, ProxyServerContext networkMonitor, ProxyConnectionManager proxyServer,
                    BlacklistService domainFilter, UsageRecorder usageRecorder,
                    ConnectionContext connectionContext, CacheManager eventLog, ClientManager reconnectManager) {
        this.domainFilter = domainFilter;
        this.connectivityListener = connectivityListener;

        this.networkMonitor = networkMonitor;
        this.proxyServer = proxyServer;

        this.listenAddress = listenAddress;
        this.serverAddresses = serverAddresses;
        this.overrideDns = overrideDns;

        this.socketProtector = socketProtector;
        this.eventLog = eventLog;
        this.reconnectManager = reconnectManager;

        // Cancels any DNS error notification left for either network; logResponse raises them
        // under ID 100 plus the type ordinal.
        reportConnection(ConnectionType.WIFI);
        reportConnection(ConnectionType.CELLULAR);

        // Read once here; restartReader compares each reader's recreate count against it.
        maxReaderRecreates = MoboConfigInstance.get().getGlobal().getVpn().getMaxDnsReaderRecreates();

        // Cellular reader with an 8192-byte buffer; its server is the one getBestServerAddress
        // prefers for the cellular interface.
        cellReader = createReader(8192, listenAddress, serverAddresses, socketProtector, usageRecorder,
                connectionContext, ConnectionType.CELLULAR, new UdpChannelReader.PayloadSink()
                {
                    // Handles one packet received on the cellular channel. A filtered answer is
                    // held instead of forwarded; any other packet is treated as an answer to a
                    // forwarded query and routed by its ID.
                    @Override
                    public void deliver(ByteBuffer payload) throws IOException
                    {
                        final ConnectionType connectionType = ConnectionType.CELLULAR;
                        final ParsedQuery query = new ParsedQuery();
                        // parseQuery returns true only when filtering is on and an answer name
                        // passes checkDomain, and in that case the packet is not written to the
                        // client here.
                        if (parseQuery(query, payload))
                        {
                            final Message previousMessage;
                            synchronized (pendingLock)
                            {
                                // Storing before the blocklist check lets reportError find the
                                // message; put returns the older held answer for the same domain,
                                // if any.
                                previousMessage = pendingAnswers.put(query.domain, query.message);
                            }

                            // A blocked domain gets an NXDOMAIN reply through reportError;
                            // otherwise only the first held answer for a domain calls setProperty,
                            // so repeated answers do not call it again.
                            if (domainFilter.isBlockedDomain(query.domain))
                            {
                                logger.warn("User blocked domain: " + query.domain);
                                reportError(query.domain);
                            }
                            else if (previousMessage == null && DnsProxy.this.networkMonitor != null)
                            {
                                DnsProxy.this.networkMonitor.setProperty(query.domain, (Integer) null);
                            }
                        }
                        else
                        {
                            // The ID sits in the first two bytes, and the read below takes four,
                            // so anything shorter is logged and dropped.
                            if (payload.remaining() < 4)
                            {
                                logger.error("Invalid DNS packet: len={}", payload.remaining());
                            }
                            else
                            {
                                // The unsigned top 16 bits of the first int are the DNS ID: for
                                // leading bytes 00 07 01 00 the int is 0x00070100 and the shift
                                // gives 7, the session ID written on send. Answers with no
                                // matching session are dropped.
                                final int protocolId = payload.getInt(0) >>> 16;
                                final DnsSession session = routeTable.getSession(protocolId);
                                if (session != null)
                                {
                                    // Writes the ID held in session.protocol back into the packet
                                    // so the client sees the ID it sent.
                                    payload.putShort(0, (short) session.protocol);
                                    // Both receive stamps are still 0 only for the first answer
                                    // from either network; that answer is written out, and a later
                                    // answer from the other network only updates timings below.
                                    if (session.bytesSent == 0 && session.lastActivityAt == 0)
                                    {
                                        logResponse(connectionType, session.protocol, session.sessionId, payload);

                                        // In the cellular sink this switch always takes the
                                        // CELLULAR case.
                                        switch (connectionType)
                                        {
                                            case WIFI:
                                                wifiReader.markDnsRaceWon();
                                                // Heartbeat sessions are not forwarded to the
                                                // client; the answer ID is compared with the
                                                // heartbeat's query ID and the packet goes to
                                                // reportPacket instead.
                                                if (session.persistent)
                                                {
                                                    logger.debug("Heartbeat response, skipping write to client");
                                                    final DnsHeartbeat dnsHeartbeat = heartbeat;
                                                    try
                                                    {
                                                        // Parses the whole backing array; a parse failure is
                                                        // logged and the packet is still reported.
                                                        dnsHeartbeat.lastResponseId = new Message(payload.array()).getHeader().getID();
                                                        if (dnsHeartbeat.lastResponseId != dnsHeartbeat.queryId)
                                                        {
                                                            DnsHeartbeat.LOG.warn("Response mismatch: {} != {}",
                                                                    dnsHeartbeat.lastResponseId, dnsHeartbeat.queryId);
                                                        }
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        DnsHeartbeat.LOG.error("Bad heartbeat response: " + e.getMessage());
                                                    }
                                                    wifiReader.reportPacket(session.serverAddress, payload);
                                                }
                                                else
                                                {
                                                    wifiReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                                }
                                                break;

                                            case CELLULAR:
                                                cellReader.markDnsRaceWon();
                                                // Persistent sessions on the cellular path skip the
                                                // heartbeat ID check and are only reported.
                                                if (session.persistent)
                                                {
                                                    logger.debug("Heartbeat response, skipping write to client");
                                                    cellReader.reportPacket(session.serverAddress, payload);
                                                }
                                                else
                                                {
                                                    cellReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                                }
                                                break;

                                            default:
                                                defaultReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                                break;
                                        }
                                    }

                                    // Runs for every answer, including a late one: it stamps the
                                    // receive time for this network and clears the reader's
                                    // unanswered and recreate counts because the channel has
                                    // answered.
                                    switch(connectionType)
                                    {
                                        case WIFI:
                                            resetReader(wifiReader);
                                            session.bytesSent = System.currentTimeMillis();
                                            wifiRoundTripMs = session.bytesSent - session.expiresAt;
                                            logger.debug("DNS: Wifi lid={} rid={} time={} {}<-{} << {}<-{} lastWifiSent={}",
                                                    session.protocol, session.sessionId, wifiRoundTripMs,
                                                    session.clientAddress, session.serverAddress,
                                                    wifiReader.localAddressOutside, wifiReader.serverAddress,
                                                    lastWifiSentMs);
                                            lastWifiSentMs = 0;
                                            DnsProxy.this.proxyServer.onNetworkLatency(ConnectionType.WIFI, wifiRoundTripMs);
                                            break;

                                        case CELLULAR:
                                            resetReader(cellReader);
                                            // Cell send time is in createdAt and receive time in
                                            // lastActivityAt; sent at 1000 and answered at 1045
                                            // gives 45 ms.
                                            session.lastActivityAt = System.currentTimeMillis();
                                            cellRoundTripMs = session.lastActivityAt - session.createdAt;
                                            logger.debug("DNS: Cell lid={} rid={} time={} {}<-{} << {}<-{} lastCellSent={}",
                                                    session.protocol, session.sessionId, cellRoundTripMs,
                                                    session.clientAddress, session.serverAddress,
                                                    cellReader.localAddressOutside, cellReader.serverAddress,
                                                    lastCellSentMs);
                                            // This answer ends the current wait, so the next
                                            // cellular send records a new start.
                                            lastCellSentMs = 0;
                                            DnsProxy.this.proxyServer.onNetworkLatency(ConnectionType.CELLULAR, cellRoundTripMs);
                                            break;
                                    }

                                    // the route is dropped only once both the cell and the wifi legs are done
                                    if (DnsSession.isActive(session.createdAt, session.lastActivityAt)
                                            && DnsSession.isActive(session.expiresAt, session.bytesSent))
                                    {
                                        // The session and its debug question list are removed
                                        // together so neither outlives the other.
                                        routeTable.removeSession(session.sessionId);
                                        logger.debug("DNS: removed route lid={} rid={}", session.protocol, session.sessionId);
                                        synchronized (dnsQueries)
                                        {
                                            dnsQueries.remove(session.sessionId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        // Wifi reader, built the same way, with the wifi interface deciding its server.
        wifiReader = createReader(8192, listenAddress, serverAddresses, socketProtector, usageRecorder,
                connectionContext, ConnectionType.WIFI, new UdpChannelReader.PayloadSink()
                {
                    // Same handling as the cellular sink, with WIFI fixed so the heartbeat ID
                    // check and the wifi timestamps apply.
                    @Override
                    public void deliver(ByteBuffer payload) throws IOException
                    {
                        final ConnectionType connectionType = ConnectionType.WIFI;
                        final ParsedQuery query = new ParsedQuery();
                        // A matched answer is held and not written to the client from this sink.
                        if (parseQuery(query, payload))
                        {
                            final Message previousMessage;
                            synchronized (pendingLock)
                            {
                                // Returns any older held answer for the same domain, which decides
                                // whether setProperty is called below.
                                previousMessage = pendingAnswers.put(query.domain, query.message);
                            }

                            if (domainFilter.isBlockedDomain(query.domain))
                            {
                                logger.warn("User blocked domain: " + query.domain);
                                reportError(query.domain);
                            }
                            else if (previousMessage == null && DnsProxy.this.networkMonitor != null)
                            {
                                DnsProxy.this.networkMonitor.setProperty(query.domain, (Integer) null);
                            }
                        }
                        else
                        {
                            // Packets too short to carry an ID are logged and dropped.
                            if (payload.remaining() < 4)
                            {
                                logger.error("Invalid DNS packet: len={}", payload.remaining());
                            }
                            else
                            {
                                // Extracts the 16-bit session ID written on send, e.g. leading
                                // bytes 00 07 give 7.
                                final int protocolId = payload.getInt(0) >>> 16;
                                final DnsSession session = routeTable.getSession(protocolId);
                                if (session != null)
                                {
                                    // Restores the ID held in session.protocol before anything is
                                    // written or reported.
                                    payload.putShort(0, (short) session.protocol);
                                    // True only for the first answer from either network; a later
                                    // one skips the write.
                                    if (session.bytesSent == 0 && session.lastActivityAt == 0)
                                    {
                                        logResponse(connectionType, session.protocol, session.sessionId, payload);

                                        // In the wifi sink this switch always takes the WIFI case.
                                        switch (connectionType)
                                        {
                                            case WIFI:
                                                wifiReader.markDnsRaceWon();
                                                // Heartbeat answers are checked against the
                                                // heartbeat's query ID and reported instead of
                                                // written to the client.
                                                if (session.persistent)
                                                {
                                                    logger.debug("Heartbeat response, skipping write to client");
                                                    final DnsHeartbeat dnsHeartbeat = heartbeat;
                                                    try
                                                    {
                                                        dnsHeartbeat.lastResponseId = new Message(payload.array()).getHeader().getID();
                                                        if (dnsHeartbeat.lastResponseId != dnsHeartbeat.queryId)
                                                        {
                                                            DnsHeartbeat.LOG.warn("Response mismatch: {} != {}",
                                                                    dnsHeartbeat.lastResponseId, dnsHeartbeat.queryId);
                                                        }
                                                    }
                                                    catch (IOException e)
                                                    {
                                                        DnsHeartbeat.LOG.error("Bad heartbeat response: " + e.getMessage());
                                                    }
                                                    wifiReader.reportPacket(session.serverAddress, payload);
                                                }
                                                else
                                                {
                                                    wifiReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                                }
                                                break;

                                            case CELLULAR:
                                                cellReader.markDnsRaceWon();
                                                if (session.persistent)
                                                {
                                                    logger.debug("Heartbeat response, skipping write to client");
                                                    cellReader.reportPacket(session.serverAddress, payload);
                                                }
                                                else
                                                {
                                                    cellReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                                }
                                                break;

                                            default:
                                                defaultReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                                break;
                                        }
                                    }

                                    // Wifi send time is in expiresAt and receive time in
                                    // bytesSent; sent at 2000 and answered at 2030 gives
                                    // wifiRoundTripMs of 30.
                                    switch(connectionType)
                                    {
                                        case WIFI:
                                            resetReader(wifiReader);
                                            session.bytesSent = System.currentTimeMillis();
                                            wifiRoundTripMs = session.bytesSent - session.expiresAt;
                                            logger.debug("DNS: Wifi lid={} rid={} time={} {}<-{} << {}<-{} lastWifiSent={}",
                                                    session.protocol, session.sessionId, wifiRoundTripMs,
                                                    session.clientAddress, session.serverAddress,
                                                    wifiReader.localAddressOutside, wifiReader.serverAddress,
                                                    lastWifiSentMs);
                                            // Ends the current wifi wait so the next wifi send
                                            // records a new start.
                                            lastWifiSentMs = 0;
                                            DnsProxy.this.proxyServer.onNetworkLatency(ConnectionType.WIFI, wifiRoundTripMs);
                                            break;

                                        case CELLULAR:
                                            resetReader(cellReader);
                                            session.lastActivityAt = System.currentTimeMillis();
                                            cellRoundTripMs = session.lastActivityAt - session.createdAt;
                                            logger.debug("DNS: Cell lid={} rid={} time={} {}<-{} << {}<-{} lastCellSent={}",
                                                    session.protocol, session.sessionId, cellRoundTripMs,
                                                    session.clientAddress, session.serverAddress,
                                                    cellReader.localAddressOutside, cellReader.serverAddress,
                                                    lastCellSentMs);
                                            lastCellSentMs = 0;
                                            DnsProxy.this.proxyServer.onNetworkLatency(ConnectionType.CELLULAR, cellRoundTripMs);
                                            break;
                                    }

                                    // the route is dropped only once both the cell and the wifi legs are done
                                    if (DnsSession.isActive(session.createdAt, session.lastActivityAt)
                                            && DnsSession.isActive(session.expiresAt, session.bytesSent))
                                    {
                                        // Drops the route and its debug question list once the
                                        // condition above holds.
                                        routeTable.removeSession(session.sessionId);
                                        logger.debug("DNS: removed route lid={} rid={}", session.protocol, session.sessionId);
                                        synchronized (dnsQueries)
                                        {
                                            dnsQueries.remove(session.sessionId);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });

        // Reader with no fixed network; getCachedAddress resolves its null type to the current
        // network when choosing a server.
        defaultReader = createReader(8192, listenAddress, serverAddresses, socketProtector, usageRecorder,
                connectionContext, null, new UdpChannelReader.PayloadSink()
        {
            // Same flow with NONE fixed: the first answer is written through defaultReader, and
            // since no timing case matches, no stamps are set and no counters are reset.
            @Override
            public void deliver(ByteBuffer payload) throws IOException
            {
                final ConnectionType connectionType = ConnectionType.NONE;
                final ParsedQuery query = new ParsedQuery();
                // Held answers are handled exactly as in the network sinks.
                if (parseQuery(query, payload))
                {
                    final Message previousMessage;
                    synchronized (pendingLock)
                    {
                        previousMessage = pendingAnswers.put(query.domain, query.message);
                    }

                    // Blocked domains get NXDOMAIN through reportError; others only call
                    // setProperty for the first held answer.
                    if (domainFilter.isBlockedDomain(query.domain))
                    {
                        logger.warn("User blocked domain: " + query.domain);
                        reportError(query.domain);
                    }
                    else if (previousMessage == null && DnsProxy.this.networkMonitor != null)
                    {
                        DnsProxy.this.networkMonitor.setProperty(query.domain, (Integer) null);
                    }
                }
                else
                {
                    if (payload.remaining() < 4)
                    {
                        logger.error("Invalid DNS packet: len={}", payload.remaining());
                    }
                    else
                    {
                        // Reads the session ID from the first two bytes of the answer.
                        final int protocolId = payload.getInt(0) >>> 16;
                        final DnsSession session = routeTable.getSession(protocolId);
                        if (session != null)
                        {
                            // Restores the ID held in session.protocol.
                            payload.putShort(0, (short) session.protocol);
                            if (session.bytesSent == 0 && session.lastActivityAt == 0)
                            {
                                logResponse(connectionType, session.protocol, session.sessionId, payload);

                                // NONE matches no named case, so the default branch writes the
                                // answer through defaultReader.
                                switch (connectionType)
                                {
                                    case WIFI:
                                        wifiReader.markDnsRaceWon();
                                        if (session.persistent)
                                        {
                                            logger.debug("Heartbeat response, skipping write to client");
                                            final DnsHeartbeat dnsHeartbeat = heartbeat;
                                            try
                                            {
                                                dnsHeartbeat.lastResponseId = new Message(payload.array()).getHeader().getID();
                                                if (dnsHeartbeat.lastResponseId != dnsHeartbeat.queryId)
                                                {
                                                    DnsHeartbeat.LOG.warn("Response mismatch: {} != {}",
                                                            dnsHeartbeat.lastResponseId, dnsHeartbeat.queryId);
                                                }
                                            }
                                            catch (IOException e)
                                            {
                                                DnsHeartbeat.LOG.error("Bad heartbeat response: " + e.getMessage());
                                            }
                                            wifiReader.reportPacket(session.serverAddress, payload);
                                        }
                                        else
                                        {
                                            wifiReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                        }
                                        break;

                                    case CELLULAR:
                                        cellReader.markDnsRaceWon();
                                        if (session.persistent)
                                        {
                                            logger.debug("Heartbeat response, skipping write to client");
                                            cellReader.reportPacket(session.serverAddress, payload);
                                        }
                                        else
                                        {
                                            cellReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                        }
                                        break;

                                    default:
                                        defaultReader.writeToTunnel(session.serverAddress, session.clientAddress, payload);
                                        break;
                                }
                            }

                            // NONE matches neither case, so this switch stamps nothing and reports
                            // no latency.
                            switch(connectionType)
                            {
                                case WIFI:
                                    resetReader(wifiReader);
                                    session.bytesSent = System.currentTimeMillis();
                                    wifiRoundTripMs = session.bytesSent - session.expiresAt;
                                    logger.debug("DNS: Wifi lid={} rid={} time={} {}<-{} << {}<-{} lastWifiSent={}",
                                            session.protocol, session.sessionId, wifiRoundTripMs,
                                            session.clientAddress, session.serverAddress,
                                            wifiReader.localAddressOutside, wifiReader.serverAddress,
                                            lastWifiSentMs);
                                    lastWifiSentMs = 0;
                                    DnsProxy.this.proxyServer.onNetworkLatency(ConnectionType.WIFI, wifiRoundTripMs);
                                    break;

                                case CELLULAR:
                                    resetReader(cellReader);
                                    session.lastActivityAt = System.currentTimeMillis();
                                    cellRoundTripMs = session.lastActivityAt - session.createdAt;
                                    logger.debug("DNS: Cell lid={} rid={} time={} {}<-{} << {}<-{} lastCellSent={}",
                                            session.protocol, session.sessionId, cellRoundTripMs,
                                            session.clientAddress, session.serverAddress,
                                            cellReader.localAddressOutside, cellReader.serverAddress,
                                            lastCellSentMs);
                                    lastCellSentMs = 0;
                                    DnsProxy.this.proxyServer.onNetworkLatency(ConnectionType.CELLULAR, cellRoundTripMs);
                                    break;
                            }

                            // the route is dropped only once both the cell and the wifi legs are done
                            if (DnsSession.isActive(session.createdAt, session.lastActivityAt)
                                    && DnsSession.isActive(session.expiresAt, session.bytesSent))
                            {
                                routeTable.removeSession(session.sessionId);
                                logger.debug("DNS: removed route lid={} rid={}", session.protocol, session.sessionId);
                                synchronized (dnsQueries)
                                {
                                    dnsQueries.remove(session.sessionId);
                                }
                            }
                        }
                    }
                }
            }
        });

        try
        {
            // getByAddress only throws for an array of illegal length, so the catch cannot fire
            // for four bytes.
            fallbackDns = InetAddress.getByAddress(new byte[]{8, 8, 8, 8});
        }
        catch (UnknownHostException uhe)
        {
            // not possible
        }
        errorReported = false;
        // The heartbeat branches in the wifi cases of the sinks read this field.
        heartbeat = new DnsHeartbeat(proxyServer, connectivityListener, eventLog);
    }

    /**
     * Returns null when safe DNS is off; otherwise the primary and secondary IPv4 and IPv6
     * preference entries on port 53, in that order, skipping empty ones, so the list can be empty.
     */
    public static List<InetSocketAddress> getSafeDnsServers(Preferences prefs)
    {
        List<InetSocketAddress> dnsServers = null;
        if (prefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS))
        {
            dnsServers = new LinkedList<>();
            addDnsServer(prefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP), dnsServers);
            addDnsServer(prefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP), dnsServers);
            addDnsServer(prefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP6), dnsServers);
            addDnsServer(prefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP6), dnsServers);
        }
        return dnsServers;
    }

    /**
     * Adds one port-53 server when the string is non-empty; a value that fails construction is
     * logged and skipped instead of aborting the list.
     */
    private static void addDnsServer(String serverString, List<InetSocketAddress> addresses)
    {
        if (TextUtils2.isNotEmpty(serverString))
        {
            try
            {
                addresses.add(new InetSocketAddress(serverString, 53));
                logger.warn("DNS: added explicit DNS {}", serverString);
            }
            catch (Exception e)
            {
                logger.error("Invalid dns server, ignoring: {}", serverString);
            }
        }
    }

    /**
     * Builds a reader on a fresh port from allocatePort; its server is the one
     * getBestServerAddress prefers for the interface of connectionType, with null meaning the
     * current network.
     */
    private UdpChannelReader createReader(final int bufLen, final InetSocketAddress listenAddress,
                                             final List <InetSocketAddress> serverAddress,
                                             final SocketManager socketProtector,
                                             final UsageRecorder usageRecorder, final ConnectionContext connectionContext,
                                             final ConnectionType connectionType,
                                             final UdpChannelReader.PayloadSink payloadSink)
    {
        return new UdpChannelReader(bufLen, listenAddress, getBestServerAddress(connectionType, serverAddress),
                socketProtector, UdpChannelReader.allocatePort(), connectivityListener, usageRecorder,
                connectionContext, networkMonitor, proxyServer, connectionType, payloadSink);
    }

    /**
     * Relayed queries take the normal path with override false, so they count as wifi activity.
     */
    @Override
    public final void openRelay(InetSocketAddress clientAddress, InetSocketAddress serverAddress, IpPacketParser parsedPacket)
            throws IOException
    {
        sendDnsQueryWithOverride(clientAddress, serverAddress, parsedPacket, false);
    }

    /**
     * Forwards one query over every running network reader, or over the default reader when none
     * runs. The 16-bit DNS ID after the IP header and the 8-byte UDP header is read, a session is
     * created for it, and the session ID is written in its place so the sinks can match answers. A
     * true override keeps the send from counting as wifi activity.
     */
    public final void sendDnsQueryWithOverride(InetSocketAddress clientAddress, InetSocketAddress serverAddress,
                                               IpPacketParser parsedPacket, boolean override)
            throws IOException
    {
        // Health checks run first because they may reopen or start a reader, which changes the
        // running checks below, and they count this query as unanswered up front.
        checkReaderHealth(cellReader, serverAddress);
        checkReaderHealth(wifiReader, serverAddress);

        // For a DNS header starting with bytes 12 34, the int read is 0x1234xxxx and the shift
        // leaves 0x1234.
        final int queryId = parsedPacket.getBuffer().getInt(parsedPacket.getHeaderLength() + 8) >>> 16;
        final DnsSession session = routeTable.createSession(queryId, clientAddress, serverAddress, override);
        parsedPacket.getBuffer().putShort(parsedPacket.getHeaderLength() + 8, (short) session.sessionId);
        logRequest(queryId, session.sessionId, parsedPacket);

        // With both network readers down, the default reader sends alone and no timing or wait
        // data is recorded.
        if (!cellReader.running && !wifiReader.running)
        {
            logger.debug("DNS: Default lid={} rid={} {}->{} >> {}->{}", queryId, session.sessionId, clientAddress, serverAddress,
                    defaultReader.localAddressOutside, defaultReader.serverAddress);
            defaultReader.sendToAddress(serverAddress, parsedPacket);
        }
        else
        {
            proxyServer.onHeartbeat(override);
            // A non-zero value means an earlier wifi query is still unanswered, so the reported
            // wait is the time since that oldest send; sent at 5000 and now 5300 reports 300.
            if (lastWifiSentMs > 0)
            {
                long wifiWaitTime = System.currentTimeMillis() - lastWifiSentMs;
                logger.debug("DNS: lastWifiSent={} waiting={}", lastWifiSentMs, wifiWaitTime);
                proxyServer.onWaitTime(ConnectionType.WIFI, wifiWaitTime);
            }
            if (lastCellSentMs > 0)
            {
                long cellWaitTime = System.currentTimeMillis() - lastCellSentMs;
                logger.debug("DNS: lastCellSent={} waiting={}", lastCellSentMs, cellWaitTime);
                proxyServer.onWaitTime(ConnectionType.CELLULAR, cellWaitTime);
            }

            // When both readers run, both send the same packet and the sinks keep whichever answer
            // comes first.
            if (cellReader.running)
            {
                // Stamped after checkReaderHealth has read it, so the health check measures the
                // gap since the previous query.
                cellReader.state.lastSentMillis = System.currentTimeMillis();

                logger.debug("DNS: Cell lid={} rid={} {}->{} >> {}->{}", queryId, session.sessionId, clientAddress, serverAddress,
                        cellReader.localAddressOutside, cellReader.serverAddress);
                // Cell send time goes in createdAt; the cellular sink subtracts it from
                // lastActivityAt.
                session.createdAt = System.currentTimeMillis();
                forwardToReader(cellReader, serverAddress, parsedPacket);
                // Set only when no cell query is outstanding, so it keeps the oldest send time.
                if (lastCellSentMs == 0)
                {
                    lastCellSentMs = session.createdAt;
                    logger.debug("DNS: lastCellSent={}", lastCellSentMs);
                }
            }

            if (wifiReader.running)
            {
                wifiReader.state.lastSentMillis = System.currentTimeMillis();
                logger.debug("DNS: Wifi lid={} rid={} {}->{} >> {}->{}", queryId, session.sessionId, clientAddress, serverAddress,
                        wifiReader.localAddressOutside, wifiReader.serverAddress);
                // Wifi send time goes in expiresAt, paired with bytesSent in the wifi sink.
                session.expiresAt = System.currentTimeMillis();
                // Heartbeat sends are left out so they do not reset the idle timer that triggers
                // them.
                if (!override)
                {
                    this.lastWifiActivityMs = session.expiresAt;
                }

                forwardToReader(wifiReader, serverAddress, parsedPacket);
                if (lastWifiSentMs == 0)
                {
                    lastWifiSentMs = session.expiresAt;
                    logger.debug("DNS: lastWifiSent={}", lastWifiSentMs);
                }
            }
        }
    }

    /**
     * Sends through the given reader. When overrideDns is on and the requested server is not in
     * the configured list, it is swapped for the reader's preferred configured server; otherwise
     * the client's server is used.
     */
    private void forwardToReader(UdpChannelReader reader, InetSocketAddress serverAddress, IpPacketParser parsedPacket)
    {
        if (overrideDns && !serverAddresses.contains(serverAddress))
        {
            InetSocketAddress overrideServer = getBestServerAddress(reader.getConnectionType(), serverAddresses);
            logger.debug("Overriding requested DNS: was={} now={}", serverAddress, overrideServer);
            serverAddress = overrideServer;
        }
        reader.sendToAddress(serverAddress, parsedPacket);
    }

    /**
     * Runs once per outgoing query for each network reader. A stopped reader is reopened and
     * started when proxyServer reports its network valid, and skipped without counting otherwise.
     * The unanswered count then grows by one and is cleared by resetReader when an answer arrives.
     */
    private void checkReaderHealth(UdpChannelReader reader, InetSocketAddress serverAddress)
            throws IOException
    {
        if (!reader.running)
        {
            if (!proxyServer.isValid(reader.getConnectionType()))
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("{} reader not running, not checking", reader.getConnectionType());
                }
                return;
            }

            logger.warn("{} reader not running, attempting to start", reader.getConnectionType());
            reader.reopenChannels();
            reader.start4();
        }

        // At 50 or more a restart happens at once; above 10 it happens only after more than 10
        // seconds since the previous send, e.g. 12 unanswered with the last send 15 s ago restarts
        // with threshold 10.
        final int unansweredTotal = reader.state.unansweredCount.incrementAndGet();
        if (unansweredTotal >= 50)
        {
            logger.warn(reader.getConnectionType() + ": Exceeded MAX consecutive unanswered " + unansweredTotal);
            restartReader(reader, serverAddress, 50);
        }
        else if (unansweredTotal > 10 &&
                System.currentTimeMillis() - reader.state.lastSentMillis > 10000L)
        {
            logger.warn(reader.getConnectionType() + ": Exceeded MIN consecutive unanswered " + unansweredTotal +
                    " last=" + reader.state.lastSentMillis);
            restartReader(reader, serverAddress, 10);
        }
    }

    /**
     * Called for each answer on a network. It clears both counts, so maxReaderRecreates limits
     * reopens in a row with no answer between them, and it tells listeners that the network works.
     */
    private void resetReader(final UdpChannelReader reader)
    {
        reader.state.resetUnanswered();
        reader.state.recreateCount.set(0);
        connectivityListener.onConnectivity(reader.getConnectionType());
        reportConnection(reader.getConnectionType());
    }

    /**
     * Flags the client manager to refresh DNS. Below the recreate limit it reopens the reader's
     * channels; at the limit it passes a health verdict for the threshold that caused the restart
     * to onConnectivityChanged.
     */
    private void restartReader(UdpChannelReader reader, InetSocketAddress serverAddress, int unansweredCountThreshold)
            throws IOException
    {
        logger.warn("{}: Too many unanswered dns packets, restarting udpReader: {}/{}",
                reader.getConnectionType(),
                reader.serverAddress, serverAddress);
        reconnectManager.applyFlag(ClientFlag.REFRESH_DNS);
        if (reader.state.recreateCount.get() >= maxReaderRecreates)
        {
            logger.warn("Recreated {} times", reader.state.recreateCount.get());
            // isReaderHealthy returns true when the current network's reader is not good or no
            // reader is good; that case runs a connectivity test, and otherwise the network is
            // reported as having no connectivity.
            onConnectivityChanged(reader.getConnectionType(), isReaderHealthy(unansweredCountThreshold));
        }
        else
        {
            // A stopped reader is not reopened, but its counters below still change.
            if (reader.running)
            {
                try
                {
                    reader.reopenAllChannels(true);
                }
                catch (UdpChannelReader.BindFailedException bfe)
                {
                    logger.error("Unexpected exception, ignoring", bfe);
                }
            }
            // After a reopen the recreate count grows and the unanswered count is cleared, so the
            // threshold is counted afresh against the new channels.
            reader.state.countReceiveError();
            reader.state.resetUnanswered();
        }
    }

    /**
     * Checks the packet's answer records against the filter. It returns true and fills query with
     * the first answer name that checkDomain accepts, plus the whole parsed message. It returns
     * false when filtering is off, there are no answers, no name matches or parsing fails.
     */
    private boolean parseQuery(ParsedQuery query, ByteBuffer payload)
    {
        boolean matched = false;
        if (domainFilter.isEnabled())
        {
            final Message msg;
            try
            {
                msg = new Message(payload.array());
                final Record[] records = msg.getSectionArray(Section.ANSWER);
                if (records != null)
                {
                    for (Record rec : records)
                    {
                        // toString(true) drops the trailing dot of the absolute name.
                        final String domain = rec.getName().toString(true);
                        if (domainFilter.checkDomain(domain, true))
                        {
                            matched = true;
                            query.domain = domain;
                            query.message = msg;
                            break;
                        }
                    }
                }
            }
            catch (IOException e)
            {
                logger.warn("Error parsing DNS message", e);
            }
        }
        return matched;
    }

    /**
     * Copies the bytes into a new heap buffer whose limit equals their length and writes it to the
     * tunnel through cellReader, whichever network carried the answer.
     */
    private void sendResponse(DnsSession session, byte[] payload)
    {
        final ByteBuffer responseBuffer = ByteBuffer.allocate(payload.length);
        System.arraycopy(payload, 0, responseBuffer.array(), 0, payload.length);
        ((Buffer) responseBuffer).limit(payload.length);
        try
        {
            cellReader.writeToTunnel(session.serverAddress, session.clientAddress, responseBuffer);
        }
        catch (IOException ioe)
        {
            logger.error("Error sending DNS response", ioe);
        }
    }

    /**
     * On a new thread, answers a held query for a blocked domain with NXDOMAIN, then blocks the
     * domain whether or not an answer was held.
     */
    @Override
    public final void reportError(final String domain)
    {
        logger.warn("Blocking domain " + domain);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Message msg;
                synchronized (pendingLock)
                {
                    msg = pendingAnswers.remove(domain);
                }
                if (msg != null)
                {
                    // Held answers skip the ID restore in the sinks, so the message still carries
                    // the session ID written on send, which keys the route table. Removing the
                    // session also stops a later answer from the other network being routed.
                    final int queryId = msg.getHeader().getID();
                    final DnsSession session = routeTable.removeSession(queryId);
                    if (session != null)
                    {
                        // Puts back the ID from session.protocol before the NXDOMAIN reply is
                        // encoded.
                        msg.getHeader().setID(session.protocol);
                        msg.getHeader().setRcode(Rcode.NXDOMAIN);

                        sendResponse(session, msg.toWire());
                    }
                }
                domainFilter.blockDomain(domain);
            }
        }).start();
    }

    /**
     * Releases a held answer on a new thread. With allowAccess true, its A and AAAA records are
     * rebuilt with the filter's cache TTL and other record types pass unchanged; with false, only
     * the ID changes. allowDomain runs in both cases.
     */
    @Override
    public final void reportStatus(final String domain, final boolean allowAccess)
    {
        logger.warn("Allowing domain " + domain);
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Message msg;
                synchronized (pendingLock)
                {
                    msg = pendingAnswers.remove(domain);
                }
                if (msg != null)
                {
                    // Looks up the route by the session ID still in the held message, as in
                    // reportError.
                    final int queryId = msg.getHeader().getID();
                    final DnsSession session = routeTable.removeSession(queryId);
                    if (session != null)
                    {
                        msg.getHeader().setID(session.protocol);

                        if (allowAccess)
                        {
                            final Record[] records = msg.getSectionArray(Section.ANSWER);
                            if (records != null)
                            {
                                for (Record record : records)
                                {
                                    final Record newRecord;
                                    logger.warn("allowing: " + record.getName().toString(true) +
                                            " old TTL=" + record.getTTL() +
                                            " new TTL=" + domainFilter.getCacheTtl());
                                    // Each A or AAAA record is replaced by a copy with the same
                                    // name, class and address but the TTL from getCacheTtl.
                                    if (record instanceof ARecord)
                                    {
                                        newRecord = new ARecord(record.getName(), record.getDClass(), domainFilter.getCacheTtl(),
                                                ((ARecord) record).getAddress());
                                        msg.removeRecord(record, Section.ANSWER);
                                        msg.addRecord(newRecord, Section.ANSWER);
                                    }
                                    else if (record instanceof AAAARecord)
                                    {
                                        newRecord = new AAAARecord(record.getName(), record.getDClass(), domainFilter.getCacheTtl(),
                                                ((AAAARecord) record).getAddress());
                                        msg.removeRecord(record, Section.ANSWER);
                                        msg.addRecord(newRecord, Section.ANSWER);
                                    }
                                }
                            }
                        }

                        sendResponse(session, msg.toWire());
                    }
                }
                domainFilter.allowDomain(domain);
            }
        }).start();
    }

    /**
     * Stops the reader for the lost network, logs outstanding sessions and drops the cached
     * interface address so the next lookup asks connectivityListener again; other types only log
     * and clear.
     */
    @Override
    public final void onDisconnected(ConnectionType type)
    {
        logger.warn("Lost {}, stopping reader: unanswered={} lastwifisent={} lastsent2svr={}", type,
                (type == ConnectionType.WIFI ? wifiReader.state.unansweredCount.get() : cellReader.state.unansweredCount.get()),
                lastWifiSentMs,
                (type == ConnectionType.WIFI ? wifiReader.state.lastSentMillis : cellReader.state.lastSentMillis));

        switch (type)
        {
            case WIFI:
                logger.debug("Stopping wifiReader");
                wifiReader.stop();
                break;

            case CELLULAR:
                logger.debug("Stopping cellReader");
                cellReader.stop();
                break;
        }

        logDnsQueries();
        clearCachedAddress(type);
    }

    @Override
    public final void onPrimaryConnectionChanged(ConnectionType connectionType)
    {
    }

    /**
     * WIFI starts wifiReader, and every other type starts cellReader. Servers come from the
     * configured list when overrideDns is on, and otherwise from the network's DNS addresses
     * filtered by getServerAddresses. Any failure, including an empty address list, stops the
     * reader.
     */
    @Override
    public final void onConnected(final ConnectionType connectionType, final List<InetAddress> dnsAddresses)
    {
        logger.warn("startReader: connectionType=" + connectionType + " dnsAddresses=" + Arrays.toString(dnsAddresses.toArray(new InetAddress[0])));
        UdpChannelReader reader;
        if (connectionType == ConnectionType.WIFI)
        {
            reader = wifiReader;
        }
        else
        {
            reader = cellReader;
        }

        try
        {
            final List<InetSocketAddress> serverAddresses = overrideDns ? this.serverAddresses : getServerAddresses(connectionType, dnsAddresses);
            reader.setServerAddresses(serverAddresses);
            reader.start4();
        }
        catch (Exception e)
        {
            logger.error("Unexpected error starting DNS reader, stopping: type={} error={} server={} addresses={}",
                    connectionType, e.getMessage(), reader.serverAddress, dnsAddresses);
            reader.stop();
        }
    }

    /**
     * For the current network, keeps every DNS address whose family the interface supports: IPv4
     * needs an IPv4 interface address and IPv6 needs hasIpv6. For another network, keeps only
     * getBestDns's choice. Every entry uses port 53.
     */
    private List<InetSocketAddress> getServerAddresses(ConnectionType connectionType, List<InetAddress> dnsAddresses)
        throws WrappedException
    {
        final PacketHandler.ValidAddress va = getCachedAddress(connectionType);
        final List<InetSocketAddress> dnsServers = new ArrayList<>();
        if (connectionType == networkMonitor.getConnectionType())
        {
            for (InetAddress dnsAddr : dnsAddresses)
            {
                if ((dnsAddr instanceof Inet4Address && va.ipv4Addr instanceof Inet4Address) ||
                        dnsAddr instanceof Inet6Address && va.hasIpv6())
                {
                    logger.debug("getServerAddresses: {} adding {}", connectionType, dnsAddr);
                    dnsServers.add(new InetSocketAddress(dnsAddr, 53));
                }
            }
        }
        else
        {
            final InetAddress dnsAddress = getBestDns(connectionType, dnsAddresses);
            logger.debug("getServerAddresses: {} adding {}", connectionType, dnsAddress);
            dnsServers.add(new InetSocketAddress(dnsAddress, 53));
        }

        // Checked after the loop: for another network getBestDns has already thrown on an empty
        // list, while for the current network a non-empty list whose addresses all mismatch
        // returns empty.
        if (dnsAddresses.isEmpty())
        {
            throw new WrappedException("No valid DNS servers found");
        }

        return dnsServers;
    }

    /**
     * Returns the first IPv4 server when the interface has IPv4, else the first IPv6 server when
     * it has IPv6, else the list's first entry; e.g. a v6 then a v4 server on a dual-stack
     * interface gives the v4 server. An empty list makes get(0) throw.
     */
    private InetSocketAddress getBestServerAddress(ConnectionType connectionType, List<InetSocketAddress> serverAddress)
    {
        final PacketHandler.ValidAddress va = getCachedAddress(connectionType);

        logger.warn("getBestServerAddress: connectionType=" + connectionType + " addresses=" + va);
        InetSocketAddress bestAddr = null;
        for (InetSocketAddress addr : serverAddress)
        {
            if (addr.getAddress() instanceof Inet4Address && va.hasIpv4())
            {
                logger.warn("Found IPv4 server for {}, preferring {}", connectionType, addr);
                return addr;
            }
            if (bestAddr == null && addr.getAddress() instanceof Inet6Address && va.hasIpv6())
            {
                bestAddr = addr;
            }
        }

        if (bestAddr != null)
        {
            logger.warn("Couldn't find IPv4 DNS for {}, using {}", connectionType, bestAddr);
            return bestAddr;
        }
        return serverAddress.get(0);
    }

    /**
     * Same preference as getBestServerAddress for bare addresses, but it throws WrappedException
     * instead of falling back when nothing matches.
     */
    private InetAddress getBestDns(ConnectionType connectionType, List<InetAddress> addresses)
        throws WrappedException
    {
        final PacketHandler.ValidAddress va = getCachedAddress(connectionType);

        logger.warn("getBestDns: connectionType=" + connectionType + " addresses=" + va);
        InetAddress bestAddr = null;
        for (InetAddress inetAddress : addresses)
        {
            if (inetAddress instanceof Inet4Address && va.hasIpv4())
            {
                logger.warn("Found IPv4 DNS for {}, preferring {}", connectionType, inetAddress);
                return inetAddress;
            }
            if (bestAddr == null && inetAddress instanceof Inet6Address && va.hasIpv6())
            {
                bestAddr = inetAddress;
            }
        }

        if (bestAddr == null)
        {
            throw new WrappedException("No valid DNS servers found");
        }

        logger.warn("Couldn't find IPv4 DNS for {}, using {}", connectionType, bestAddr);
        return bestAddr;
    }

    /**
     * Looks up and caches the interface address for a network under addressLock. Null means the
     * current network, ROAMING shares the cellular slot, and any other type throws
     * IllegalArgumentException.
     */
    private PacketHandler.ValidAddress getCachedAddress(ConnectionType connectionType)
    {
        if (connectionType == null)
        {
            connectionType = networkMonitor.getConnectionType();
        }

        synchronized (addressLock)
        {
            switch (connectionType)
            {
                case CELLULAR:
                case ROAMING:
                    if (cellularAddress == null)
                    {
                        cellularAddress = connectivityListener.getValidAddress(true, connectionType);
                    }
                    return cellularAddress;

                case WIFI:
                    if (wifiAddress == null)
                    {
                        wifiAddress = connectivityListener.getValidAddress(true, connectionType);
                    }
                    return wifiAddress;
            }
        }
        throw new IllegalArgumentException("Invalid connection type " + connectionType);
    }

    /**
     * Only CELLULAR and WIFI clear a slot; ROAMING shares the cellular slot but is not matched
     * here.
     */
    private void clearCachedAddress(ConnectionType connectionType)
    {
        synchronized (addressLock)
        {
            if (connectionType == ConnectionType.CELLULAR)
            {
                cellularAddress = null;
            }
            else if (connectionType == ConnectionType.WIFI)
            {
                wifiAddress = null;
            }
        }
    }

    /**
     * Relays a packet as if sent from listenAddress to the first configured server, through
     * openRelay.
     */
    @Override
    public final void send(IpPacketParser parsedPacket)
            throws IOException
    {
        openRelay(listenAddress, serverAddresses.get(0), parsedPacket);
    }

    /**
     * Writes go out through the cellular reader.
     */
    @Override
    public final void write(IpPacketParser parsedPacket) throws IOException
    {
        cellReader.write(parsedPacket);
    }

    /**
     * Starts only the default reader; the network readers are started by onConnected or
     * checkReaderHealth. The heartbeat gets an idle predicate, a wifi address supplier and a
     * sender that marks its queries with override true.
     */
    @Override
    public final boolean start4()
    {
        defaultReader.start4();
        heartbeat.start(new Transformer()
            {
                // Read once when the heartbeat is started.
                long idleThresholdMs = MoboConfigInstance.get().getGlobal().getWifiBonding().getDnsHeartbeatConfig()
                        .getDnsIdleThresholdMS();
                @Override
                public Object func(Object input)
                {
                    // Idle means both readers run and no non-heartbeat wifi query was sent for
                    // longer than the threshold; e.g. a threshold of 30000 with the last wifi
                    // query 31000 ms ago returns true.
                    return cellReader.running && wifiReader.running &&
                            System.currentTimeMillis() - lastWifiActivityMs > idleThresholdMs;
                }
            },
                new Transformer()
                {
                    @Override
                    public Object func(Object input)
                    {
                        // The heartbeat gets null instead of addresses while wifi is down.
                        if (wifiReader.running)
                        {
                            return wifiReader.getDefaultAddresses();
                        }
                        else
                        {
                            logger.warn("Skipping test, wifi not enabled");
                            return null;
                        }
                    }
                },
                new DnsHeartbeat.HeartbeatCallback()
                {
                    @Override
                    public void onPacketReady(InetSocketAddress clientAddress, InetSocketAddress serverAddress, IpPacketParser packet)
                            throws IOException
                    {
                        sendDnsQueryWithOverride(clientAddress, serverAddress, packet, true);
                    }
                });
        return true;
    }

    /**
     * Stops every reader, drops both cached addresses, logs and then clears the debug question
     * map, and closes the heartbeat.
     */
    @Override
    public final void stop()
    {
        cellReader.stop();
        wifiReader.stop();
        defaultReader.stop();

        clearCachedAddress(ConnectionType.WIFI);
        clearCachedAddress(ConnectionType.CELLULAR);

        logDnsQueries();
        synchronized (dnsQueries)
        {
            dnsQueries.clear();
        }
        heartbeat.close();
    }

    /**
     * Debug-only dump of the route table and the question names per session.
     */
    private void logDnsQueries()
    {
        if (logger.isDebugEnabled())
        {
            routeTable.logSessions();
            synchronized (dnsQueries)
            {
                for (Integer sessionId : dnsQueries.keySet())
                {
                    logger.debug("dnsMap: rid={}, queries={}", sessionId, Arrays.toString(dnsQueries.get(sessionId).toArray(new String[0])));
                }
            }
        }
    }

    /**
     * Debug only: parses the question names from the query bytes after the IP and UDP headers,
     * stores them under the session ID for the dump and logs them. Any failure is logged at debug
     * level and ignored.
     */
    private void logRequest(int requestId, int queryId, IpPacketParser parsedPacket)
    {
        if (logger.isDebugEnabled())
        {
            try
            {
                final int offset = parsedPacket.getHeaderLength() + 8;
                // Copies from the start of the DNS message to the end of the backing array.
                final byte[] payload = new byte[parsedPacket.getBuffer().array().length - offset];
                System.arraycopy(parsedPacket.getBuffer().array(), offset, payload, 0, payload.length);
                final Record[] queries = (new Message(payload)).getSectionArray(Section.QUESTION);
                if (queries != null)
                {
                    final List<String> queryList = new ArrayList<>();
                    for (Record query : queries)
                    {
                        queryList.add(query.getName().toString(true));
                    }
                    synchronized (dnsQueries)
                    {
                        dnsQueries.put(queryId, queryList);
                    }
                    logger.debug("DNS: lid={}, rid={}, queries={}", requestId, queryId, Arrays.toString(queryList.toArray(new String[0])));
                }
            }
            catch (Exception e)
            {
                logger.debug("Error logging DNS request", e);
            }
        }
    }

    /**
     * Logs answer records for rcode 0, warns when there are no answers, and warns on other rcodes.
     * It runs when this logger or Diagnostics has debug logging on.
     */
    private void logResponse(ConnectionType connectionType, int requestId, int queryId, ByteBuffer payload)
    {
        if (logger.isDebugEnabled() || Diagnostics.isDebugEnabled())
        {
            try
            {
                final Message msg = new Message(payload.array());
                if (msg.getHeader().getRcode() == 0)
                {
                    final Record[] answers = msg.getSectionArray(Section.ANSWER);
                    if (answers != null && answers.length > 0)
                    {
                        for (Record rec : answers)
                        {
                            logger.debug("DNS: lid={} rid={}, answer: {}", requestId, queryId, rec);
                        }
                    }
                    else
                    {
                        logger.warn("DNS: lid={} rid={}, no answers", requestId, queryId);
                    }
                }
                else
                {
                    final int rcode = msg.getHeader().getRcode();

                    logger.warn("DNS: lid={} rid={} rcode={}/{}", requestId, queryId, Rcode.string(rcode), rcode);
                    // rcode 3 is NXDOMAIN, so a missing name raises no notification; the
                    // notification ID, 100 plus the type ordinal, matches the one reportConnection
                    // cancels.
                    if (!errorReported && rcode != 0 && rcode != 3)
                    {
                        errorReported = true;
                        if (eventLog != null)
                        {
                            eventLog.showNotification(100 + connectionType.ordinal(), "Secure Business Error",
                                    String.format("DNS response: %s/%d", Rcode.string(rcode), rcode));
                        }
                    }
                }
            }
            catch (IOException ioe)
            {
                logger.error("Error parsing DNS response", ioe);
            }
        }
    }

    /**
     * Cancels the error notification for a network, using the same 100-plus-ordinal ID as
     * logResponse.
     */
    private void reportConnection(ConnectionType connectionType)
    {
        if (eventLog != null)
        {
            eventLog.cancelNotification(100 + connectionType.ordinal());
        }
    }

    @Override
    public final int getProtocol()
    {
        // 0x11 is the IP protocol number for UDP.
        return 0x11;
    }

    @Override
    public final int getPort()
    {
        return 0;
    }

    /**
     * Local and remote are mirrored: local is the first configured server and remote is
     * listenAddress.
     */
    @Override
    public final InetSocketAddress getLocalAddress()
    {
        return serverAddresses.get(0);
    }

    @Override
    public final InetSocketAddress getRemoteAddress()
    {
        return listenAddress;
    }

    @Override
    public final long getLastUsed()
    {
        return 0;
    }

    /**
     * True leads to a connectivity test that decides on a restart; false reports no connectivity
     * for that network directly.
     */
    private void onConnectivityChanged(ConnectionType connectionType, boolean isIpConnected)
    {
        if (isIpConnected)
        {
            runConnectivityTest(connectionType);
        }
        else
        {
            connectivityListener.onNoConnectivity(connectionType);
        }
    }

    /**
     * Tests only a network that is the current one, with ROAMING counting as cellular. The test
     * socket is protected through socketProtector before it connects to the configured address,
     * port and timeout. The callback restarts the VPN when the result is false or null, otherwise
     * reports no connectivity on all networks, and always clears the running flag.
     */
    private void runConnectivityTest(final ConnectionType connectionType)
    {
        final boolean isWifiMismatch = connectionType == ConnectionType.WIFI && networkMonitor.getConnectionType() != ConnectionType.WIFI;
        final boolean isCellMismatch = connectionType == ConnectionType.CELLULAR && (networkMonitor.getConnectionType() != ConnectionType.CELLULAR && networkMonitor.getConnectionType() != ConnectionType.ROAMING);

        if (isWifiMismatch || isCellMismatch)
        {
            return;
        }

        // getAndSet claims the flag atomically, so a call made while a test runs returns without
        // starting another.
        if (!connectivityTestRunning[connectionType.ordinal()].getAndSet(true))
        {
            final WifiBondingConfig bondingConfig = MoboConfigInstance.get().getGlobal().getWifiBonding();
            NetUtils.checkConnectivity(bondingConfig.getConnectionTestAddress(), bondingConfig.getConnectionTestPort(),
                    bondingConfig.getConnectionTestTimeoutMS(), new SocketConnector.SocketResolver()
            {
                @Override
                public InetSocketAddress createAddress(Socket sock, String host, int port) throws UnknownHostException
                {
                    socketProtector.protectSocket(sock);
                    return new InetSocketAddress(
                            host,
                            port);
                }
            }, new Callback()
            {
                @Override
                public void callback(Object connected)
                {
                    try
                    {
                        if (connected == null || !((Boolean) connected))
                        {
                            logger.error(networkMonitor.getConnectionType() + " has connectivity but reader bad, restarting VPN");
                            connectivityListener.restart("Recreated DNS excessively", 0, true, false);
                        }
                        else
                        {
                            logger.error("No connectivity with " + networkMonitor.getConnectionType() + " reader, not restarting");
                            connectivityListener.onNoConnectivity(ConnectionType.ALL);
                        }
                    }
                    finally
                    {
                        connectivityTestRunning[connectionType.ordinal()].set(false);
                    }
                }
            });
        }
    }

    /**
     * Returns true when the current network's reader is not good or when every network reader is
     * bad; restartReader passes this straight to onConnectivityChanged.
     */
    private boolean isReaderHealthy(int unansweredCountThreshold)
    {
        return !isPrimaryReaderGood(unansweredCountThreshold) || allReadersBad(unansweredCountThreshold);
    }

    /**
     * Check that the 'currently active reader' is not hung
     * @param unansweredCountThreshold the test threshold
     * @return true if the reader is OK
     */
    private boolean isPrimaryReaderGood(int unansweredCountThreshold)
    {
        // Only WIFI or CELLULAR map to a reader; any other type, ROAMING included, counts as not
        // good.
        final ConnectionType current = networkMonitor.getConnectionType();
        final UdpChannelReader reader;
        if (current == ConnectionType.WIFI)
        {
            reader = wifiReader;
        }
        else if (current == ConnectionType.CELLULAR)
        {
            reader = cellReader;
        }
        else
        {
            reader = null;
        }
        // With threshold 10, a running reader at 9 unanswered is good and at 10 it is not.
        final boolean result = reader != null && reader.running && reader.state.unansweredCount.get() < unansweredCountThreshold;
        logger.warn("isPrimaryNetworkReaderGood: {} good={} isRunning={} unansweredCount={} unansweredThreshold={}",
                current, result, reader != null && reader.running,
                reader != null ? reader.state.unansweredCount.get() : 0, unansweredCountThreshold);
        return result;
    }

    /**
     * A reader counts as bad when it is stopped or at or above the threshold; both readers must be
     * bad for true.
     */
    private boolean allReadersBad(int unansweredCountThreshold)
    {
        logger.warn("allReadersBad: cellReader.isRunning={} cellReader.unansweredCount={} wifiReader.isRunning={} wifiReader.unansweredCount={} unansweredCountThreshold={}",
                cellReader.running, cellReader.state.unansweredCount.get(),
                wifiReader.running, wifiReader.state.unansweredCount.get(),
                unansweredCountThreshold);
        return (!cellReader.running || cellReader.state.unansweredCount.get() >= unansweredCountThreshold) &&
                (!wifiReader.running || wifiReader.state.unansweredCount.get() >= unansweredCountThreshold);
    }

}
