/*
 * Keeps DNS sessions in a map keyed by a random unused id. One private lock guards every access to
 * the map, so threads can create, look up and remove sessions concurrently.
 */
package com.velledex.network.dns;

import com.velledex.core.logging.LoggerFactory2;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.slf4j.Logger;

public class DnsSessionManager {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(DnsSessionManager.class.getSimpleName());
    private final Map<Integer, DnsSession> sessions;
    private final Object lock;
    private final Random random;

    public DnsSessionManager() {
        this.lock = new Object();
        this.sessions = new HashMap<>();
        this.random = new Random();
    }

    public final DnsSession createSession(int protocol, InetSocketAddress client, InetSocketAddress server, boolean isPortUnreachable) {
        DnsSession session;
        int sessionId;

        synchronized (this.lock) {
            // Draws ids from 0 to 65534 and redraws until one is not in the map, so two live
            // sessions never share an id.
            for (sessionId = random.nextInt(65535); this.sessions.keySet().contains(sessionId); sessionId = random.nextInt(65535));
            // isPortUnreachable is stored as the session's persistent flag.
            session = new DnsSession(protocol, sessionId, client, server, isPortUnreachable);
            sessions.put(sessionId, session);
        }

        return session;
    }

    public final DnsSession getSession(int key) {
        DnsSession session;
        synchronized (lock) {
            // Returns null when no session has this id; removeSession does the same.
            session = sessions.get(key);
        }
        return session;
    }

    public final DnsSession removeSession(int key) {
        DnsSession session;
        synchronized (lock) {
            session = sessions.remove(key);
        }
        return session;
    }

    public final void logSessions() {
        // The level is tested before the lock is taken, so nothing is locked when debug logging is
        // off.
        if (LOG.isDebugEnabled()) {
            synchronized (lock) {
                LOG.debug("dnsMap entries: {}", Arrays.toString(sessions.keySet().toArray(new Integer[0])));
            }
        }
    }

    /**
     * The constructor sets only protocol, id, addresses and persistent; the time and byte counters
     * start at 0 for callers to fill.
     */
    public static final class DnsSession {
        public long expiresAt = 0L;
        public int sessionId;
        public int protocol;
        public long createdAt;
        public long lastActivityAt;
        public InetSocketAddress serverAddress;
        public InetSocketAddress clientAddress;
        public long bytesSent;
        public boolean persistent;
        
        public DnsSession(int protocol, int sessionId, InetSocketAddress clientAddress, InetSocketAddress serverAddress,
                          boolean persistent) {
            this.protocol = protocol;
            this.sessionId = sessionId;
            this.clientAddress = clientAddress;
            this.serverAddress = serverAddress;
            this.persistent = persistent;
        }

        public static boolean isActive(long startedAt, long updatedAt) {
            // True when startedAt is 0 or updatedAt is positive: (0, 0) gives true, (5, 0) gives
            // false and (5, 7) gives true.
            return startedAt == 0L || updatedAt > 0L;
        }
    }
}
