/*
 * Decides, for each proxied request, whether its socket goes over Wi-Fi or cellular, and keeps
 * switching the primary network between the two as Wi-Fi quality changes. selectConnectionType
 * picks a network from the bonding, roaming and load-balancing state, and onRequestStarted binds
 * the socket, tracking outstanding Wi-Fi ids in the shared ConnectionPool. While double tapping, a
 * request's parent connection goes on a waiting list, and a self-rescheduling task starts a second
 * connection on the other network once the request has waited more than a second. Latency,
 * wait-time, read, connect and double-tap-win events fill bounded history lists, and those lists
 * drive calls to switchPrimary. Subclasses supply network presence, binding, roaming and the
 * actual primary switch.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.pool.ConnectionPool;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.database.schema.DomainStatisticTable.BondingMode;
import com.velledex.core.Callback;
import com.velledex.core.Diagnostics;
import com.velledex.core.J2ObjcEnvironment;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.Scheduler;
import com.velledex.core.SynchronizedList;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpUtils;
import com.velledex.net.SocketCallbackSsl;
import com.velledex.proxyserver.ClientConnection;
import com.velledex.proxyserver.PassThroughHandler;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyServerContext;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Subclasses provide network presence, socket binding, roaming and the primary switch through the
 * abstract hooks. The class is Runnable so that scheduleDtTask and run can hand this same object
 * to the Scheduler as the double-tap task.
 */
public abstract class BondingConnectionManager implements ProxyConnectionManager, Runnable {
    protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(BondingConnectionManager.class.getSimpleName());
    // Primary connection type
    protected ConnectionType primaryConnectionType;
    /**
     * Set to the current time when the primary moves from Wi-Fi to cellular while Wi-Fi is still
     * connected, and set back to 0 on any other primary change. A non-zero value means cellular is
     * the primary, which selectConnectionType relies on.
     */
    protected long bondStartTime;
    /**
     * Future of the last scheduled double-tap task, read and replaced only under dtLock.
     */
    protected ScheduledFuture<?> dtTaskFuture;
    /**
     * Consecutive Wi-Fi lookups of at most 1000 ms counted while cellular is the primary. Reset
     * when cellular becomes primary or Wi-Fi is judged bad.
     */
    protected int goodWifiDnsCount;
    /**
     * Consecutive Wi-Fi double-tap wins counted while cellular is the primary. Reset by a cellular
     * win or when cellular becomes primary.
     */
    protected int goodWifiRequestCount;
    /**
     * Cached capacity of the read and connect timestamp lists, computed on first use by
     * getHistorySize outside debug mode.
     */
    protected Integer historySize;
    protected long totalDnsCount;
    protected long heartbeatCount;
    protected int doubleTapWaitTime;
    protected long lastSwitchTime;
    protected Preferences settings;
    /**
     * Load-balancing pool: an enabled flag, a reserved limit, the ids of outstanding Wi-Fi
     * requests, and snapshots that selectConnectionType reads.
     */
    protected ConnectionPool loadBalanceState;
    protected CacheManager notifier;
    protected UsageRecorder statsReporter;
    // Captive portal
    protected boolean captive;
    /**
     * Null means no choice has been made for the current captive state; setCaptive resets it to
     * null whenever the captive flag flips.
     */
    protected Boolean useWifiWhileCaptive;
    /**
     * Sampling counters for the debug logs in onDataRead and onConnected, reset to 0 each time
     * they log.
     */
    private int wifiReadCount;
    private int wifiConnectCount;
    protected ConnectionStateManager connectionMetrics;
    /**
     * Parsed value, clamped to 0..100, that setWifiBondingPercent turns into the cellular weight.
     */
    protected int wifiBondingPercent;
    protected long lastActivityTime;
    /**
     * Set when cellular waits exceed 2000 ms, or when Wi-Fi looks slow but cellular has no
     * recorded lookups. Cleared by any cellular lookup and by cellular waits of 2000 ms or less.
     */
    private boolean cellUnresponsive = false;
    /**
     * Stays -1 until setCellSignal is called; used only in log output here.
     */
    private int cellSignal = -1;
    /**
     * Serialises primary changes, including the nested call from onNetworkLost; Java monitors are
     * reentrant, so that nesting does not deadlock.
     */
    private final Object primaryLock = new Object();
    /**
     * Guards the weighted draw and its counters in updateNextConnectionType.
     */
    private final Object nextTypeLock = new Object();
    protected boolean singleNetworkMode = false;
    protected final Random random = new Random();
    /**
     * Index 0 is Wi-Fi and index 1 is cellular; typeUseCounts and typeWeights follow the same
     * indexes.
     */
    protected ConnectionType[] connectionTypes = new ConnectionType[]{ConnectionType.WIFI, ConnectionType.CELLULAR};
    protected int[] typeUseCounts = new int[]{0, 0};
    /**
     * With the default 45/10 weights, Wi-Fi is drawn with probability 45/55 until
     * setWifiBondingPercent replaces them.
     */
    protected int[] typeWeights = new int[]{45, 10};
    /**
     * Upper bound for random.nextInt, so it must stay positive. It is recomputed whenever the
     * weights change.
     */
    protected int totalWeight = typeWeights[0] + typeWeights[1];
    /**
     * Network that the load-balancing branch of selectConnectionType hands out next. Redrawn after
     * every successful bind attempt.
     */
    protected ConnectionType nextConnectionType = connectionTypes[0];
    /**
     * When true, updateNextConnectionType always draws cellular.
     */
    protected boolean forceCellular = false;
    protected final AtomicInteger requestCounter = new AtomicInteger();
    protected final AtomicInteger activeRequestCount = new AtomicInteger();
    /**
     * Parent client connections whose requests are being watched for double tapping. The list's
     * own monitor guards it, and run keeps rescheduling itself while the list is non-empty.
     */
    protected final ArrayList<ClientConnection> waitingHandlers = new ArrayList<>();
    protected final ConcurrentHashMap<SocketChannel, SocketCallbackSsl> channelHandlers = new ConcurrentHashMap<>();
    protected boolean doubleTapActive = false;
    /**
     * Index 0 holds the time the bonding notification was shown and index 1 the time active
     * bonding ended after it was shown; both are guarded by the array's monitor.
     */
    protected long[] notifyTimes = new long[]{0, 0};
    protected final Object dtLock = new Object();
    /**
     * The two DNS lists hold wait times in milliseconds, capped at 10 entries by addTimestamp. The
     * connect and read lists hold event timestamps capped by getHistorySize.
     */
    protected LinkedList<Long> wifiDnsTimes = new SynchronizedList<>();
    protected LinkedList<Long> cellDnsTimes = new SynchronizedList<>();
    protected LinkedList<Long> wifiConnectTimes = new SynchronizedList<>();
    protected LinkedList<Long> cellConnectTimes = new SynchronizedList<>();
    protected LinkedList<Long> wifiReadTimes = new SynchronizedList<>();
    protected LinkedList<Long> cellReadTimes = new SynchronizedList<>();
    /**
     * Cellular double-tap wins in a row while Wi-Fi is not primary. Two in a row trigger a switch
     * to cellular; a Wi-Fi connect during double tapping or resetStats sets it back to 0.
     */
    protected AtomicInteger consecutiveCellularWins = new AtomicInteger();
    protected List<ConnectionTypeListener> listeners = new ArrayList<>();
    /**
     * Ring buffer of the last 10 connection types recorded while double tapping; recentWifiCount
     * counts the WIFI entries currently in it.
     */
    protected ConnectionType[] recentTypes = new ConnectionType[10];
    protected int recentIndex = 0;
    protected int recentWifiCount = 0;
    /**
     * Starts at -127, which fails the -70 test in hasGoodSignal until a real reading is stored.
     */
    protected int wifiRssi = -127;
    /**
     * Matched against handler.getUserAgent2(); a match makes onRequestStarted bind that request to
     * cellular.
     */
    protected HashSet<String> cellularHosts = new HashSet<>();
    /**
     * Wall-clock time of the last onConnected call, whether or not double tapping is on.
     */
    protected final AtomicLong lastConnectTime = new AtomicLong();

    public enum BondingState {
        INACTIVE,
        REQUESTING,
        RELEASING,
        AVAILABLE
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public final boolean isValid(final ConnectionType type) {
        return isTypeValid(type);
    }

    @Override
    public final void onHeartbeat(final boolean heartbeat) {
        // Each call is counted, and heartbeat calls are also counted separately, so every 100th
        // call logs the ratio, for example 200 total with 37 heartbeats.
        ++totalDnsCount;
        if (heartbeat) {
            ++heartbeatCount;
        }
        if ((totalDnsCount) % 100 == 0) {
            log.warn("Total DNS: " + totalDnsCount + " heartbeat: " + heartbeatCount);
        }
    }

    @Override
    public final void resetStats() {
        // Only the DNS latency lists and the cellular streak are reset; read and connect histories
        // and the primary are kept.
        wifiDnsTimes.clear();
        cellDnsTimes.clear();
        consecutiveCellularWins.set(0);
    }

    @Override
    public final boolean isBonding() {
        // Bonding is on if either load balancing or double tapping is enabled.
        return loadBalanceState.enabled || doubleTapActive;
    }

    @Override
    public void setBondingEnabled(boolean enabled) {
        loadBalanceState.enabled = enabled;
    }

    @Override
    public void setWifiRequestLimit(int limit) {
        loadBalanceState.reserved = limit;
        // A limit of 0 also drops every outstanding Wi-Fi id tracked in the pool.
        if (limit == 0) {
            loadBalanceState.ids.clear();
        }
    }

    /**
     * An unparsable value leaves the previous percent in place; the clamp and the weight update
     * still run. For example, "30" gives a Wi-Fi weight of 70 and a cellular weight of 30, so
     * totalWeight is 100, and "150" is clamped to 100, so Wi-Fi is never drawn.
     */
    @Override
    public void setWifiBondingPercent(String configValue) {
        try {
            wifiBondingPercent = Integer.parseInt(configValue);
        } catch (NumberFormatException nfx) {
            log.error("providePathManager: '" + configValue + "' bad format");
        }
        log.warn("Wi-fi bonding percent: " + wifiBondingPercent);
        if (wifiBondingPercent > 100) {
            wifiBondingPercent = 100;
        }
        if (wifiBondingPercent < 0) {
            wifiBondingPercent = 0;
        }
        // Wifi
        typeWeights[0] = 100 - wifiBondingPercent;
        // Cellular
        typeWeights[1] = wifiBondingPercent;
        totalWeight = typeWeights[0] + typeWeights[1];
        log.debug("Load balancing pct: {}", configValue);
    }

    @Override
    public final void setSingleNetworkMode(boolean singleNetworkMode) {
        this.singleNetworkMode = singleNetworkMode;
    }

    /**
     * Works in stages. If bonding and cellular is connected, it updates the bonding notification
     * and may return Wi-Fi when roaming is excluded, or cellular when cellular is primary. It
     * returns null unless both networks are up. Load balancing then picks a network, double
     * tapping falls back to the primary when nothing was picked, and the result is mirrored into
     * the handler's bond mode.
     */
    @Override
    public final ConnectionType selectConnectionType(PassThroughHandler handler) {
        if (isBonding() && isCellConnected()) {
            if (bondStartTime > 0) {
                Diagnostics.check(primaryConnectionType == ConnectionType.CELLULAR);
                // The unlocked check skips the lock on every request once notified; the check is
                // repeated under the lock so only one thread reports.
                if (notifyTimes[0] == 0) {
                    boolean report = false;
                    synchronized (notifyTimes) {
                        final long now = System.currentTimeMillis();
                        // Bonding started
                        if (notifyTimes[0] == 0 && now - bondStartTime > 10_000) {
                            notifyTimes[0] = now;
                            notifyTimes[1] = 0;
                            report = true;
                        }
                    }
                    log.info("Notify bonding: start={} notifyTimes={}", bondStartTime, notifyTimes);
                    if (report) {
                        notifier.showNotificationWithUri(15,
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifBondActiveTitle.name()),
                                LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notifBondActiveText.name()),
                                true, "sampleapp://featurescreen/bond");
                        final BondingConnectionManager observer = BondingConnectionManager.this;
                        // Stats reporting is handed to the Scheduler with no delay, so the request
                        // path does not wait for it.
                        Scheduler.INSTANCE.schedule(() -> observer.reportStats(), 0L, 0L);
                    }
                }
            } else {
                // Bonding is no longer active: the first pass records when it stopped, and once
                // more than 60 s have passed after that, clearBondingNotification removes
                // notification 15. For example, stopping at 100000 clears at the first request
                // after 160000.
                synchronized (notifyTimes) {
                    // If we had previously notified, cancel notification
                    if (notifyTimes[0] > 0) {
                        log.debug("No longer actively bonding to cell");
                        notifyTimes[0] = 0;
                        notifyTimes[1] = System.currentTimeMillis();
                    } else if (notifyTimes[1] > 0 && System.currentTimeMillis() - notifyTimes[1] > 60_000) {
                        clearBondingNotification();
                    }
                }
            }
            // Cellular is roaming and load balancing is disabled for roaming: stay on wifi
            if (isWifiConnected() && isRoaming() && !settings.getBoolean(PreferenceKey.WIFI_LOADBAL_ROAMING)) {
                log.debug("LB: WIFI primary, forcing WIFI because Cellular is roaming and LB disabled for roaming");
                // Ensure the right notification is shown!
                handler.setBondMode(BondingMode.WIFI_BONDING_ENABLED);
                return ConnectionType.WIFI;
            } else if (primaryConnectionType == ConnectionType.CELLULAR) {
                log.debug("LB: CELLULAR primary, e.g. wifi bad, forcing CELLULAR");
                // Ensure the right notification is shown!
                handler.setBondMode(BondingMode.DOUBLETAPPED_CELLULAR);
                return ConnectionType.CELLULAR;
            }
        }
        // Read after the first stage, because that stage returns early only for cellular-primary
        // or roaming cases.
        final boolean haveBondingNetworks = isBonding() && isWifiConnected() && isCellConnected();
        if (log.isTraceEnabled()) {
            log.trace("bonding={} wifi={} cell={}", isBonding(), isWifiConnected(), isCellConnected());
        }
        final ConnectionType loadBalType;
        ConnectionType result = null;
        // If wifi is currently off, use default manager
        if (!haveBondingNetworks) {
            log.debug("LB: Do not have both networks, returning NULL to let caller use default");
            handler.setBondMode(BondingMode.WIFI_BONDING_DISABLED);
            return null;
        }
        if (loadBalanceState.enabled) {
            final ConnectionPool.Snapshot state = loadBalanceState.snapshot();
            // On a full snapshot, the enabled flag and both networks are checked again and a fresh
            // snapshot decides: still full gives WIFI, otherwise CELLULAR. If the recheck fails,
            // result stays null.
            if (state.full) {
                ConnectionPool lbState = loadBalanceState;
                final boolean wifiConnected = isWifiConnected();
                final boolean cellConnected = isCellConnected();
                if (lbState.enabled && wifiConnected && cellConnected) {
                    if (lbState.snapshot().full) {
                        loadBalType = ConnectionType.WIFI;
                    } else {
                        loadBalType = ConnectionType.CELLULAR;
                    }
                    result = loadBalType;
                    ConnectionPool.log.debug("LB: nextConnectionType={}, outstanding wifi requests={}", result, lbState.ids.size());
                }
                if (log.isDebugEnabled()) {
                    log.debug("LB: threshold, openPendingWifis={} next={}", state.size, result);
                }
            } else {
                // nextConnectionType was drawn by updateNextConnectionType after the previous
                // bind, so this request uses that earlier draw.
                loadBalType = nextConnectionType;
                if (loadBalType == ConnectionType.CELLULAR) {
                    // For a cellular pick, the handler's override level is set to the snapshot's
                    // free value.
                    handler.setOverrideLevel(state.free);
                }
                if (log.isDebugEnabled()) {
                    log.debug("LB: %, openPendingWifis={} overThreshold={} next={}", state.size, state.free, loadBalType);
                }
                result = loadBalType;
            }
        }
        // With both modes off, result is still null here and falls to the unexpected-type branch
        // below.
        if (doubleTapActive) {
            if (result == null) {
                // The primary can itself be null, in which case the handler ends up with
                // WIFI_BONDING_DISABLED.
                result = primaryConnectionType;
            }
            log.debug("LB: using={} primaryConnectionType={}", result, primaryConnectionType);
        }
        // Now let the handler know the result for the caller
        BondingMode mode = BondingMode.WIFI_BONDING_DISABLED;
        if (result == ConnectionType.WIFI) {
            mode = BondingMode.WIFI_BONDING_ENABLED;
        } else if (result == ConnectionType.CELLULAR) {
            mode = BondingMode.LOADBALANCED_CELLULAR;
        } else {
            Diagnostics.checkCondition(false, "Unexpected connection type: {}" + result);
        }
        handler.setBondMode(mode);
        return result;
    }

    /**
     * Weighted draw: r in [0, totalWeight) below the Wi-Fi weight picks Wi-Fi unless forceCellular
     * is set. With the default 45/10, r = 44 gives Wi-Fi and r = 45 gives cellular; with weights
     * 70/30, r = 69 gives Wi-Fi. The counters add up once per draw, so the summary logs on every
     * 100th draw.
     */
    private void updateNextConnectionType() {
        synchronized (nextTypeLock) {
            int r = random.nextInt(totalWeight);
            if (r < typeWeights[0] && !forceCellular) {
                nextConnectionType = connectionTypes[0];
                ++typeUseCounts[0];
            } else {
                nextConnectionType = connectionTypes[1];
                ++typeUseCounts[1];
            }
            log.trace("nextConnectionType: " + nextConnectionType + " r " + r);
            int totalUses = typeUseCounts[0] + typeUseCounts[1];
            if (totalUses % 100 == 0) {
                log.warn("LB: updateNextConnectionType: tot " + totalUses + " " + connectionTypes[0] + "=" + typeUseCounts[0] + " " +
                        connectionTypes[1] + "=" + typeUseCounts[1]);
            }
        }
    }

    @Override
    public final void setDoubleTapping(final boolean enabled) {
        log.warn("setDoubleTap: {}", enabled);
        setDoubleTapActive(enabled, true);
    }

    protected final void setDoubleTapActive(final boolean enabled, final boolean requestAppRefresh) {
        doubleTapActive = enabled;
        if (requestAppRefresh) requestNetworkRefresh();
    }

    @Override
    public final void setWaitTime(final int waitTimeInSeconds) {
        applyWaitTime(waitTimeInSeconds, true);
    }

    /**
     * Stores the wait time, and the refresh is optional in the same way as for setDoubleTapActive.
     */
    protected final void applyWaitTime(final int waitTimeInSeconds, final boolean requestAppRefresh) {
        doubleTapWaitTime = waitTimeInSeconds;
        if (requestAppRefresh) requestNetworkRefresh();
    }

    /**
     * Only WIFI, CELLULAR or null are accepted, and an unchanged value returns early so listeners
     * hear only real changes. Moving to cellular resets both good-Wi-Fi counters and, when coming
     * from Wi-Fi with Wi-Fi connected, starts the bonding timer. Any other change stops the timer.
     * Listeners are called while primaryLock and the listener lock are held, each inside its own
     * try so one failing listener does not stop the rest.
     */
    protected final void setPrimaryConnectionType(final ConnectionType primaryConnectionType) {
        synchronized (primaryLock) {
            Diagnostics.check(primaryConnectionType == ConnectionType.WIFI || primaryConnectionType == ConnectionType.CELLULAR || primaryConnectionType == null);
            if (primaryConnectionType == this.primaryConnectionType) {
                return;
            }
            if (primaryConnectionType == ConnectionType.CELLULAR) {
                goodWifiDnsCount = 0;
                goodWifiRequestCount = 0;
                // Start notification if needed
                if (this.primaryConnectionType == ConnectionType.WIFI && isWifiConnected()) {
                    log.info("Notify bonding: primary cellular");
                    bondStartTime = System.currentTimeMillis();
                }
            } else if (bondStartTime > 0) {
                // Cancel notification if needed
                log.info("Notify bonding: primary {}", this.primaryConnectionType);
                bondStartTime = 0;
            }
            this.primaryConnectionType = primaryConnectionType;
            log.warn("Set primaryConnectionType to {}", this.primaryConnectionType);
            final ConnectionType current = this.primaryConnectionType;
            synchronized (listeners) {
                for (ConnectionTypeListener l : listeners) {
                    try {
                        l.onPrimaryConnectionChanged(current);
                    } catch (final Exception e) {
                        log.warn("onPrimaryConnectionChanged error", e);
                    }
                }
            }
        }
        // The developer notification is shown after the lock is released, so it reads the field
        // again and can see a later change.
        if (settings.isDeveloperMode() && J2ObjcEnvironment.isJ2objc()) {
            notifier.showNotificationWithUri(16,
                    "Primary now " + String.valueOf(this.primaryConnectionType),
                    null,
                    false,
                    "sampleapp://featurescreen/bond");
        }
    }

    @Override
    public final ConnectionType getPrimaryConnectionType() {
        return primaryConnectionType;
    }

    /**
     * Only waits over 2000 ms can make Wi-Fi bad. With no cellular lookups recorded and Wi-Fi up,
     * it flags cellular as unresponsive and refuses to switch. Four slow Wi-Fi lookups make it
     * bad. Otherwise it is bad only when neither the connect history nor the read history shows
     * its threshold of events within 2 s. For example, a wait of 2500 ms with 3 Wi-Fi reads in the
     * last 2 s and a reads threshold of 3 is not bad.
     */
    private boolean isWifiBad(final long waitTime) {
        if (waitTime > 2_000) {
            // If the wait time for WIFI is over 2000 and we haven't had any recent
            // connections/reads, mark WIFI as bad
            if (cellDnsTimes.size() == 0 && isWifiConnected()) {
                cellUnresponsive = true;
                log.warn("Wifi bad: waittime=" + waitTime + " but cellUnresponsive, not switching primary");
                return false;
            }
            // Several slow wifi DNS lookups mean wifi is bad
            if (hasSlowWifiDns(wifiDnsTimes)) {
                return true;
            }
            boolean hasRecentConnections = hasRecentConnections(ConnectionType.WIFI,
                    settings.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD));
            // Check if there's been recent data
            boolean hasRecentDataRead = hasRecentDataRead(ConnectionType.WIFI,
                    settings.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD));
            boolean bad = !hasRecentConnections && !hasRecentDataRead;
            log.warn("wifi bad: waittime={} hasConns={} hasReads={} signal=W{}/C{} connected=W{}/C{}",
                    waitTime, hasRecentConnections, hasRecentDataRead,
                    wifiRssi, cellSignal, isWifiConnected(), isCellConnected());
            return bad;
        }
        return false;
    }

    /**
     * Walks from newest to oldest and counts lookups of at least 1000 ms, stopping at 4. For
     * example, [300, 1200, 1500, 900, 2000, 1100] has four, so it returns true. An empty list
     * gives false.
     */
    private static boolean hasSlowWifiDns(final LinkedList<Long> wifiDns) {
        boolean result;
        int count = 0;
        synchronized (wifiDns) {
            Iterator<Long> iterator = wifiDns.descendingIterator();
            while (iterator.hasNext()) {
                if (iterator.next() >= 1_000) {
                    ++count;
                }
                if (count >= 4) {
                    break;
                }
            }
            result = count >= 4;
        }
        if (result) {
            log.warn("Wifi bad: count={} times={}", count, wifiDns);
        }
        return result;
    }

    /**
     * A type other than Wi-Fi or cellular leaves the list null, and hasRecentEvents then returns
     * false.
     */
    private boolean hasRecentConnections(final ConnectionType type, final int connectionsThreshold) {
        LinkedList<Long> data = null;
        if (type == ConnectionType.CELLULAR) {
            data = cellConnectTimes;
        } else if (type == ConnectionType.WIFI) {
            data = wifiConnectTimes;
        }
        boolean hasRecentEvents = hasRecentEvents(data, connectionsThreshold);
        try {
            log.warn("hasRecentConnections: " + type + ": threshold=" + connectionsThreshold + " " + hasRecentEvents + " " + data);
        } catch (Exception x) {
            // Logging failures are ignored
        }
        return hasRecentEvents;
    }

    /**
     * Same pattern as hasRecentConnections, over the read timestamps recorded by onDataRead.
     */
    private boolean hasRecentDataRead(final ConnectionType type, final int readsThreshold) {
        LinkedList<Long> data = null;
        if (type == ConnectionType.CELLULAR) {
            data = cellReadTimes;
        } else if (type == ConnectionType.WIFI) {
            data = wifiReadTimes;
        }
        boolean hasRecentEvents = hasRecentEvents(data, readsThreshold);
        log.warn("hasRecentDataRead: " + type + ": threshold=" + readsThreshold + " " + hasRecentEvents + " " + data);
        return hasRecentEvents;
    }

    /**
     * True when the newest `threshold` entries all lie within 2000 ms of now. With threshold 3,
     * now 10000 and newest entries 9800, 9000 and 8500, it is true; if 8500 were 7500, the loop
     * stops at i = 2 and it is false. A list with fewer than threshold entries, or a null list,
     * gives false. A threshold of 0 gives true for any non-null list.
     */
    private static boolean hasRecentEvents(final LinkedList<Long> events, final int threshold) {
        boolean success = false;
        if (events != null) {
            synchronized (events) {
                if (events.size() >= threshold) {
                    Iterator<Long> iterator = events.descendingIterator();
                    final long now = System.currentTimeMillis();
                    int i = 0;
                    while (i < threshold) {
                        try {
                            long t = iterator.next();
                            // If the event was more than 2000 ms in the past
                            if ((now - t) > 2_000) {
                                break;
                            }
                            i++;
                        } catch (final NoSuchElementException e) {
                            break;
                        }
                    }
                    // If the last threshold events were all recent
                    success = i >= threshold;
                }
            }
        }
        return success;
    }

    /**
     * Priority order is captive Wi-Fi, then cellular for listed hosts, then double tapping, then
     * load balancing using the handler's preferred type. Only the last two set connectionTypeUsed,
     * so only they can add the id to the pool's outstanding Wi-Fi set, which onResponseComplete
     * empties again.
     */
    @Override
    public final void onRequestStarted(final PassThroughHandler handler, final InetSocketAddress destination, final ProxyServerContext context) throws IOException {
        ConnectionType connectionTypeUsed = null;
        boolean bindWifiWhileCaptive = false;
        // Captive portal
        if (captive && useWifiWhileCaptive != null && useWifiWhileCaptive) {
            log.debug("Force binding to WiFi while captive: to={}", destination);
            bindWifiWhileCaptive = true;
        }
        if (bindWifiWhileCaptive) {
            bindSocketWithCallback(handler.getSocketInfo(),
                    ConnectionType.WIFI, destination, handler.getConnectionId(),
                    context, createBindCallback(handler, ConnectionType.WIFI));
        } else {
            boolean bindCellularFromFile = false;
            // The lookup key is whatever getUserAgent2 returns, and a null value never matches.
            if (!cellularHosts.isEmpty()) {
                String host = handler.getUserAgent2();
                if (host != null && cellularHosts.contains(host)) {
                    bindCellularFromFile = true;
                }
            }
            if (bindCellularFromFile) {
                // Bind to cellular if we can, even if we can't return that to the handler
                bindSocketWithCallback(handler.getSocketInfo(),
                        ConnectionType.CELLULAR, destination, handler.getConnectionId(),
                        context, createBindCallback(handler, ConnectionType.CELLULAR));
            } else if (doubleTapActive) {
                connectionTypeUsed = handleDoubleTapRequest(handler, destination, context);
            } else if (loadBalanceState.enabled) {
                // A null preferred type skips binding and leaves the socket to the caller's
                // default.
                connectionTypeUsed = handler.preferredConnectionType;
                if (connectionTypeUsed != null) {
                    bindSocketWithCallback(handler.getSocketInfo(),
                            connectionTypeUsed, destination, handler.getConnectionId(), context,
                            createBindCallback(handler, connectionTypeUsed));
                }
            }
        }
        final int id = handler.getConnectionId();
        final String statSource = handler.getPath();
        log.debug("onRequestStarted: id={} connectionTypeUsed={}", id, connectionTypeUsed);
        // Track outstanding wifi requests for load balancing
        if (loadBalanceState.isActive() && connectionTypeUsed == ConnectionType.WIFI) {
            loadBalanceState.ids.add(id);
            if (ConnectionPool.log.isDebugEnabled()) {
                ConnectionPool.log.debug("LB: id={} outstanding {} added from {} to {}", id, loadBalanceState.ids.size(), statSource, destination);
            }
        }
    }

    /**
     * bindSocketWithCallback calls this from its finally block with the bind result. Success
     * records the network on the handler, and failure, including an early rejection, marks bonding
     * disabled for it.
     */
    private Callback<Boolean> createBindCallback(final PassThroughHandler handler,
                                                 final ConnectionType connectionType) {
        return new Callback<Boolean>() {
            @Override
            public void callback(Boolean success) {
                if (success == null || handler == null) {
                    return;
                }

                if (success) {
                    handler.setConnectionType(connectionType);
                } else {
                    handler.setBondMode(BondingMode.WIFI_BONDING_DISABLED);
                }
            }
        };
    }

    @Override
    public final void setCellularHosts(final String[] hosts) {
        // The set is replaced rather than merged; duplicate entries collapse, and a null array
        // throws when the loop starts.
        cellularHosts.clear();
        for (String h : hosts) {
            cellularHosts.add(h);
        }
    }

    /**
     * Runs under the waitingHandlers lock. If the parent connection is already waiting and this
     * handler is the double-tap one, it binds to the network opposite the parent's current one and
     * sets the override level to 0. Otherwise it enlists the parent, makes sure the DT task is
     * scheduled and binds the preferred type. The chosen type is returned even when the bind
     * fails.
     */
    private ConnectionType handleDoubleTapRequest(final PassThroughHandler handler,
                                                  final InetSocketAddress destination, final ProxyServerContext context) {
        synchronized (waitingHandlers) {
            ConnectionType result = null;
            if (waitingHandlers.contains(handler.getHandler())) {
                final ClientConnection parent = handler.getHandler();
                if (handler.isDoubleTap()) {
                    final ConnectionType desired = getOtherNetwork(parent.getConnectionType());
                    result = desired;
                    if (desired != null && bindSocketWithCallback(handler.getSocketInfo(), desired, destination, handler.getConnectionId(), context,
                            createBindCallback(handler, desired))) {
                        log.debug("DT: id={} starting second connection on {}", handler.getConnectionId(), desired);
                        handler.setOverrideLevel(0);
                    }
                }
            } else {
                // If we're double tapping, add to list
                if (doubleTapActive) {
                    ConnectionType assignedType = handler.preferredConnectionType;
                    result = assignedType;
                    if (assignedType != null) {
                        // Without a parent there is nothing for the DT task to watch, so no bind
                        // happens, but the preferred type is still returned.
                        if (handler.getHandler() == null) {
                            log.warn("DT: PTH {} with no parent, not adding to wait list", handler);
                        } else {
                            log.debug("DT: Adding id={} to list", handler.getConnectionId());
                            waitingHandlers.add(handler.getHandler());
                            scheduleDtTask(true);
                            if (bindSocketWithCallback(handler.getSocketInfo(),
                                    assignedType, destination, handler.getConnectionId(), context,
                                    createBindCallback(handler, assignedType))) {
                                log.debug("DT: id={} starting first connection on {}", handler.getConnectionId(), assignedType);
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    /**
     * Roaming counts as cellular, so its other network is Wi-Fi. NONE and null give null, and any
     * other value fails the diagnostic check and also gives null.
     */
    private static ConnectionType getOtherNetwork(ConnectionType used) {
        ConnectionType other = null;
        if (used == ConnectionType.WIFI) {
            other = ConnectionType.CELLULAR;
        } else if (used == ConnectionType.CELLULAR || used == ConnectionType.ROAMING) {
            other = ConnectionType.WIFI;
        } else {
            Diagnostics.checkCondition(used == ConnectionType.NONE || used == null, "Unexpected network type: " + used);
        }
        return other;
    }

    /**
     * While double tapping, a connect ends the watch on the parent, clears the cellular streak on
     * a Wi-Fi connect, and records the type in the ring buffer and connect history. The connect
     * time is stored in every case.
     */
    @Override
    public final void onConnected(final PassThroughHandler handler) {
        if (doubleTapActive) {
            log.debug("Connected id={} on {}, statSource={}", handler.getConnectionId(), handler.getConnectionKind(), handler.getPath());
            // If this connection ended up being the last one for a handler, remove the handler from the list
            removeWaitingHandler(handler);
            final ConnectionType kind = handler.getConnectionKind();
            if (kind == ConnectionType.WIFI) {
                log.debug("DT: connected on wifi, cleared cellular DT streak");
                consecutiveCellularWins.set(0);
            }
            recordConnectionType(kind);
            onIdle();
            if (Diagnostics.isDebugEnabled()) {
                // Every 10th Wi-Fi connect, in debug mode only, logs how many connects fell in the
                // last 2 s.
                if (kind == ConnectionType.WIFI && ++wifiConnectCount % 10 == 0) {
                    wifiConnectCount = 0;
                    log.warn(kind + " connected: " + " DTcount=" + countRecent(wifiConnectTimes) + " rssi=" + wifiRssi + " connectTimes=" + wifiConnectTimes);
                }
            }
        }
        lastConnectTime.set(System.currentTimeMillis());
    }

    /**
     * Types other than Wi-Fi or cellular give a null list, which recordEvent ignores. Every 30th
     * Wi-Fi read is logged in debug mode.
     */
    @Override
    public final void onDataRead(ConnectionType connectionType) {
        LinkedList<Long> data = null;
        if (connectionType == ConnectionType.CELLULAR) {
            data = cellReadTimes;
        } else if (connectionType == ConnectionType.WIFI) {
            data = wifiReadTimes;
        }
        recordEvent(data);
        log.debug("{} readTimes: {}", connectionType, data);
        if (Diagnostics.isDebugEnabled()) {
            if (connectionType == ConnectionType.WIFI) {
                if (++wifiReadCount % 30 == 0) {
                    wifiReadCount = 0;
                    log.warn(connectionType + " data in: " + " DTcount=" + countRecent(wifiReadTimes) + " rssi=" + wifiRssi + " readTimes=" + wifiReadTimes);
                }
            }
        }
    }

    /**
     * Counts the entries from the last two seconds.
     */
    static int countRecent(final LinkedList<Long> times) {
        // Uses a strict test: with now 5000, entries 3000 and 3001 give a count of 1.
        long now = System.currentTimeMillis();
        synchronized (times) {
            int result = 0;
            for (Long t : times) {
                if (now - t < 2_000) {
                    ++result;
                }
            }
            return result;
        }
    }

    @Override
    public final long getLastConnectTime() {
        return lastConnectTime.get();
    }

    /**
     * Closing any request of a watched parent removes that parent, as onConnected does.
     */
    @Override
    public final void onClosed(final PassThroughHandler handler) {
        if (doubleTapActive) {
            log.debug("Closed id={} on {}", handler.getConnectionId(), handler.getConnectionKind());
            // If a connection closed for a handler and the parent is in the list, remove it
            removeWaitingHandler(handler);
        }
    }

    /**
     * Returns true only while double tapping and for IOException or UnresolvedAddressException; a
     * null exception returns false.
     */
    @Override
    public final boolean onConnectException(final PassThroughHandler handler, final Exception e) {
        boolean handled = false;
        log.warn("onConnectException: id={}, exception={}", handler, e);
        if (isRetryableException(e)) {
            handled = true;
        }
        return handled;
    }

    /**
     * Enlists the parent for retry only before any response data was read, when the request can be
     * rewound, the parent exists and the exception is retryable. It returns true even if the
     * parent was already listed. Unlike handleDoubleTapRequest, it does not schedule the DT task.
     */
    @Override
    public final boolean onProcessException(final PassThroughHandler handler,
                                            final Exception exception, final boolean firstReadOccurred,
                                            final boolean canRewindRequest) {
        boolean added = false;
        if (!firstReadOccurred && canRewindRequest &&
                handler.getHandler() != null &&
                isRetryableException(exception)) {
            synchronized (waitingHandlers) {
                if (!waitingHandlers.contains(handler.getHandler())) {
                    log.debug("Adding id={} to list", handler.getConnectionId());
                    waitingHandlers.add(handler.getHandler());
                }
                added = true;
            }
        }
        if (added) {
            log.warn("onProcessException: id={}, exception={}, firstReadOccurred={}, canRewindRequest={}",
                    handler, exception, firstReadOccurred, canRewindRequest);
        } else {
            log.info("onProcessException: id={}, exception={}, firstReadOccurred={}, canRewindRequest={}",
                    handler, exception, firstReadOccurred, canRewindRequest);
        }
        return added;
    }

    /**
     * A write can be retried only while double tapping, before the first read, and when neither
     * the flag nor the parsed request marks a POST. For example, a null flag with a GET request
     * gives true.
     */
    @Override
    public final boolean canRetryWrite(final PassThroughHandler handler, final boolean firstReadOccurred,
                                       HttpRequest httpRequest, Boolean isPostRequest) {
        boolean canRetry = !firstReadOccurred && doubleTapActive &&
                (isPostRequest == null || !isPostRequest) && !HttpUtils.isPostRequest(httpRequest);
        if (log.isDebugEnabled()) {
            log.debug("canRetryWrite: {} id={}, firstReadOccurred={}, httpRequest={}, isPostRequest={}",
                    canRetry, handler, firstReadOccurred, (httpRequest == null ? "<NULL>" : httpRequest.requestLine), isPostRequest);
        }
        return canRetry;
    }

    private boolean isRetryableException(final Exception e) {
        return doubleTapActive && e != null &&
                (e instanceof IOException || e instanceof UnresolvedAddressException);
    }

    /**
     * Removes the parent even when other requests of the same parent remain open. Passing false to
     * scheduleDtTask does nothing.
     */
    private void removeWaitingHandler(final PassThroughHandler handler) {
        synchronized (waitingHandlers) {
            log.debug("Removing id={} from list", handler.getConnectionId());
            waitingHandlers.remove(handler.getHandler());
            scheduleDtTask(false);
        }
    }

    /**
     * Submits the task only when none is pending or the last one has finished, so at most one
     * chain of the task runs at a time.
     */
    private void scheduleDtTask(final boolean newWaitingHandler) {
        if (newWaitingHandler) {
            synchronized (dtLock) {
                if (dtTaskFuture == null || dtTaskFuture.isDone()) {
                    log.debug("DT: Submitted DT task immediate");
                    dtTaskFuture = Scheduler.INSTANCE.schedule(this, 0L, 0L);
                } else {
                    log.debug("DT: Skipping submit, already submitted");
                }
            }
        }
    }

    /**
     * Checks waiting parents, then reschedules itself after 1000 ms while any remain; once the
     * list empties, the chain stops until scheduleDtTask starts it again. Locks are taken as
     * waitingHandlers then dtLock.
     */
    @Override
    public void run() {
        log.debug("DT: Running DT task");
        if (doubleTapActive) {
            // If we're enabled, check all of the requests to see if they've been running for the timeout period
            checkWaitingHandlers(false);
            synchronized (waitingHandlers) {
                if (waitingHandlers.size() > 0) {
                    synchronized (dtLock) {
                        log.debug("DT: Submitted next DT task");
                        // Schedule again in one second
                        dtTaskFuture = Scheduler.INSTANCE.schedule(this, 1000L, 0L);
                    }
                } else {
                    log.debug("DT: No more waiting handlers");
                }
            }
        }
        log.debug("DT: Ending DT task");
    }

    /**
     * Works on a copy so that connectOtherNetwork runs without holding the list lock.
     * getRequestDuration is used as a send timestamp, and 0 means not sent yet. For example, now
     * 5000 and a send at 3800 gives 1200 ms, which exceeds 1000 and starts the second network. A
     * parent is not removed here, so it is checked again on the next run until onConnected or
     * onClosed removes it.
     */
    final void checkWaitingHandlers(boolean forceDoubleTap) {
        List<ClientConnection> toCheck;
        synchronized (waitingHandlers) {
            // ArrayList.clone copies only the list, so the unchecked cast is sound.
            toCheck = (List<ClientConnection>) waitingHandlers.clone();
        }
        // Get the current system time here and not within the loop
        final long now = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug("DT: Checking {} waiting handlers {}", toCheck.size(), Arrays.toString(toCheck.toArray(new ClientConnection[0])));
        }
        for (final ClientConnection connection : toCheck) {
            final long requestSent = connection.getRequestDuration();
            final ConnectionType connectionType = connection.getConnectionType();
            if (!canConnectOtherNetwork(connection)) {
                // Skips only this connection: one that cannot reach the other network does not
                // stop later waiting connections from being checked in this run.
                log.debug("{} Can't connect to other network, skipping ", connection);
                continue;
            }
            if (forceDoubleTap) {
                log.debug("{} Forcing double tap", connection);
                connectOtherNetwork(connection, true);
                continue;
            }
            if (requestSent != 0) {
                long waitedTooLong = now - requestSent;
                if (isLongWait(waitedTooLong)) {
                    log.debug("{} Timeout reached: used {} waited {} ********************************************************", connection, connectionType, waitedTooLong);
                    connectOtherNetwork(connection, false);
                    continue;
                }
            }
            log.debug("{} Timeout not reached requestSent={}", connection, requestSent);
        }
    }

    /**
     * A handler with a request id can always double tap. A CONNECT-style request can double tap
     * only if the platform network opposite its current one is held. Anything else, including a
     * missing handler, cannot.
     */
    private boolean canConnectOtherNetwork(final ClientConnection connection) {
        final PassThroughHandler handler = (PassThroughHandler) connection.getRequestHandler();
        if (handler == null) {
            return false;
        }
        if (handler.getRequestId() != null) {
            return true;
        } else if (handler.isConnectRequest()) {
            final ConnectionType type = connection.getConnectionType();
            final ConnectionType other = getOtherNetwork(type);
            if (isNetworkHeld(other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Forced mode closes the connection through wakeup2 when the second connection fails. Timed
     * mode only logs a failure, leaving the parent listed so a later run retries it, and does
     * nothing when the current type is null.
     */
    private static void connectOtherNetwork(final ClientConnection connection, boolean forceDT) {
        if (forceDT) {
            if (!connection.doubleTap()) {
                log.error("DT: id={}, connectOtherNetwork failed, closing...", connection.getId());
                connection.wakeup2();
            }
        } else {
            final ConnectionType currentType = connection.getConnectionType();
            final ConnectionType desiredType = getOtherNetwork(currentType);
            log.debug("DT: id={} Handler={}, desired={}", connection.getId(), currentType, desiredType);
            if (currentType != null) {
                if (!connection.doubleTap()) {
                    log.error("DT: id={}, connectOtherNetwork failed, going to retry", connection.getId());
                }
            }
        }
    }

    /**
     * Tracked only while double tapping. A Wi-Fi wait is recorded, and then either a bad Wi-Fi
     * verdict moves the primary to cellular, or a wait of at most 1000 ms counts toward returning.
     * Waits between 1000 and 2000 ms neither count nor reset. For example, with cellular primary
     * and an RSSI of -60, the sixth consecutive good lookup brings the count to 6, which is over
     * 5, and switches back to Wi-Fi. A cellular wait is recorded and marks cellular responsive.
     */
    @Override
    public final void onNetworkLatency(ConnectionType connectionType, long waitTime) {
        Diagnostics.check(connectionType == ConnectionType.WIFI || connectionType == ConnectionType.CELLULAR);
        // Only tracked while double tapping
        if (!doubleTapActive) {
            return;
        }

        log.debug("{} {}: time={} count={} signal={}/{} handlers={}",
                connectionType.name(), (waitTime > 2_000 ? "BAD" : "GOOD"), waitTime, goodWifiDnsCount, wifiRssi, cellSignal, waitingHandlers.size());
        if (connectionType == ConnectionType.WIFI) {
            // Add this connection type's wait time to the end of the DNS list
            // so we can keep track of the last X number of DNS lookups
            addTimestamp(wifiDnsTimes, waitTime);
            if (isWifiBad(waitTime)) {
                goodWifiDnsCount = 0;
                log.warn("Wifi bad: time={} count={} signal={}/{} wifiDns={} cellDns={}",
                        waitTime, goodWifiDnsCount, wifiRssi, cellSignal, wifiDnsTimes.toString(), cellDnsTimes.toString());
                switchPrimary(ConnectionType.CELLULAR);
            } else if (waitTime <= 1_000) {
                onWifiGood();
                if (primaryConnectionType == ConnectionType.CELLULAR) {
                    // While on cellular, count consecutive good wifi lookups
                    goodWifiDnsCount++;
                    // If we have X number of good wifi's, return to wifi
                    if (goodWifiDnsCount > 5) {
                        if (hasGoodSignal()) {
                            log.warn("Wifi good: time={} goodWifiDNSCount={}, signal={}/{} wifiDns={} cellDns={}",
                                    waitTime, goodWifiDnsCount, wifiRssi, cellSignal, wifiDnsTimes.toString(), cellDnsTimes.toString());
                            switchPrimary(ConnectionType.WIFI);
                        } else {
                            log.debug("Wifi good: goodWifiDNSCount={}, rssi={} too low ", goodWifiDnsCount, wifiRssi);
                        }
                    } else {
                        log.debug("Good wifi: time={} goodWifiDNSCount={}", waitTime, goodWifiDnsCount);
                    }
                }
            }
        } else {
            // Add this connection type's wait time to the end of the DNS list
            // so we can keep track of the last X number of DNS lookups
            addTimestamp(cellDnsTimes, waitTime);
            // Mark this as responsive
            cellUnresponsive = false;
        }
    }

    /**
     * Keeps the newest 10 values by dropping the oldest once the list holds 10.
     */
    private static void addTimestamp(final LinkedList<Long> list, final long timestamp) {
        synchronized (list) {
            // Allow up to 10
            if (list.size() == 10) {
                list.removeFirst();
            }
            list.add(timestamp);
        }
    }

    /**
     * Ignored unless double tapping. A bad Wi-Fi wait switches the primary to cellular; a cellular
     * wait over 2000 ms flags cellular unresponsive, and any shorter one clears the flag.
     */
    @Override
    public final void onWaitTime(final ConnectionType connectionType, long waitTime) {
        if (!doubleTapActive) {
            return;
        }
        if (connectionType == ConnectionType.WIFI && isWifiBad(waitTime)) {
            log.warn("Wifi bad: waittime={} goodWifiDNSCount={}, rssi={} wifiDns={} cellDns={}",
                    waitTime, goodWifiDnsCount, wifiRssi, wifiDnsTimes.toString(), cellDnsTimes.toString());
            goodWifiDnsCount = 0;
            switchPrimary(ConnectionType.CELLULAR);
        } else if (connectionType == ConnectionType.CELLULAR) {
            if (waitTime > 2_000) {
                cellUnresponsive = true;
                log.warn("cellUnresponsive={} waitTime={}", cellUnresponsive, waitTime);
            } else {
                cellUnresponsive = false;
                log.trace("cellUnresponsive={} waitTime={}", cellUnresponsive, waitTime);
            }
        }
    }

    /**
     * Stops tracking the finished request as an outstanding Wi-Fi request in the pool.
     */
    @Override
    public final void onResponseComplete(int connectionId) {
        log.debug("onResponseComplete: id={} complete", connectionId);
        ConnectionPool lbState = loadBalanceState;
        if (lbState.isActive()) {
            lbState.ids.remove(connectionId);
        }
    }

    /**
     * Roaming counts as cellular. Two cellular wins in a row while Wi-Fi is primary switch the
     * primary to cellular and mark the handler retried. While cellular is primary, the sixth Wi-Fi
     * win in a row with RSSI above -70 switches back to Wi-Fi, and a cellular win resets that
     * count.
     */
    @Override
    public final void onDoubleTapWin(PassThroughHandler handler) {
        ConnectionType received = handler.getConnectionKind();
        if (received == ConnectionType.ROAMING) received = ConnectionType.CELLULAR;
        log.warn("onDoubleTapWin: id={}, connectionType={} statSource={}", handler, received, handler.getPath());
        if (doubleTapActive) {
            if (received == ConnectionType.CELLULAR) {
                handler.setBondMode(BondingMode.DOUBLETAPPED_CELLULAR);
                goodWifiRequestCount = 0;
                if (primaryConnectionType != ConnectionType.CELLULAR) {
                    int wins = consecutiveCellularWins.incrementAndGet();
                    if (wins >= 2) {
                        log.warn("DT: {} consecutive cellular DTs, requesting primary to cellular: signal={}/{}", consecutiveCellularWins.get(), wifiRssi, cellSignal);
                        switchPrimary(ConnectionType.CELLULAR);
                        handler.markRetried();
                    }
                }
            } else if (received == ConnectionType.WIFI) {
                handler.setBondMode(BondingMode.WIFI_BONDING_ENABLED);
                onWifiGood();
                if (primaryConnectionType == ConnectionType.CELLULAR) {
                    // After more than 5 good requests, return the primary connection type to wifi
                    goodWifiRequestCount++;
                    if (goodWifiRequestCount > 5) {
                        if (hasGoodSignal()) {
                            log.debug("Wifi good: goodWifiRequestCount={}, rssi={}", goodWifiRequestCount, wifiRssi);
                            switchPrimary(ConnectionType.WIFI);
                        } else {
                            log.debug("Wifi good: goodWifiRequestCount={}, rssi={} too low ", goodWifiRequestCount, wifiRssi);
                        }
                    } else {
                        log.debug("Good wifi: goodWifiRequestCount={}", goodWifiRequestCount);
                    }
                }
            } else {
                Diagnostics.checkCondition(false, "Unexpected connection type: {}" + received);
            }
        }
    }

    /**
     * Called after each good Wi-Fi lookup and each Wi-Fi double-tap win.
     */
    protected abstract void onWifiGood();

    /**
     * Strictly above -70: -70 itself counts as weak, and the initial -127 does too.
     */
    protected final boolean hasGoodSignal() {
        return wifiRssi > -70;
    }

    /**
     * Only WIFI and CELLULAR can be valid, reported from the subclass's connection state. ROAMING
     * fails the diagnostic check and returns false, and a null type throws when the switch runs.
     */
    private boolean isTypeValid(ConnectionType type) {
        boolean valid = false;
        switch (type) {
            case WIFI:
                valid = isWifiConnected();
                break;
            case CELLULAR:
                valid = isCellConnected();
                break;
            case NONE:
                break;
            default:
                Diagnostics.checkCondition(false, "Unexpected connection type: {}" + type);
        }
        log.trace("{}: isValid={}", type, valid);
        return valid;
    }

    /**
     * Rejects a null provider, a null or unconnected type, or a non-Wi-Fi bind to a destination
     * the context allows, without redrawing the next type. Otherwise it binds through the subclass
     * and redraws nextConnectionType. The finally block gives the callback the final ok value on
     * every path, including false when a bind hook throws.
     */
    private boolean bindSocketWithCallback(final ProxySocketProvider socketProvider, final ConnectionType connectionType,
                                           final InetSocketAddress destination, final int connectionId,
                                           final ProxyServerContext context, final Callback<Boolean> bondingCallback) {
        boolean ok = false;
        try {
            if (socketProvider == null || connectionType == null || !isTypeValid(connectionType) ||
                    // Non-wifi binds skip allowed destinations
                    (connectionType != ConnectionType.WIFI && context.isAllowedAddress(destination))) {
                log.info("bindSocketToNetwork: nextConnectionType={} no update possible.", connectionType);
                return false;
            }
            if (connectionType == ConnectionType.WIFI) {
                ok = canBindWifi(socketProvider, connectionId);
                log.info("Bound id={} to wi-fi: {}", connectionId, ok);
            } else if (connectionType == ConnectionType.CELLULAR) {
                ok = canBindCellular(socketProvider);
                log.info("Bound id={} to cellular: {}", connectionId, ok);
            } else {
                Diagnostics.checkCondition(false, "Unexpected connection type: {}" + connectionType);
            }
            updateNextConnectionType();
            return ok;
        } finally {
            if (bondingCallback != null) {
                bondingCallback.callback(ok);
            }
        }
    }

    /**
     * Bind a socket to the given network.
     *
     * @return true if the bind was successful
     */
    @Override
    public final boolean bindSocket2(final ProxySocketProvider socketProvider, final ConnectionType connectionType, final int connectionId) {
        boolean ok = false;
        if (connectionType == null || !isTypeValid(connectionType)) {
            log.debug("bindSocketToNetwork: nextConnectionType={} no update possible.", connectionType);
            return false;
        } else if (connectionType == ConnectionType.WIFI) {
            ok = canBindWifi(socketProvider, connectionId);
            log.debug("Bound id={} to wi-fi: {}", connectionId, ok);
        } else if (connectionType == ConnectionType.CELLULAR) {
            ok = canBindCellular(socketProvider);
            log.debug("Bound id={} to cellular: {}", connectionId, ok);
        } else {
            Diagnostics.checkCondition(false, "Unexpected connection type: {}" + connectionType);
        }
        updateNextConnectionType();
        return ok;
    }

    /**
     * Synchronized on this object and active only while double tapping. Each slot's old WIFI entry
     * is subtracted before it is overwritten; for example, writing at index 9 moves the index to
     * 10, which wraps to 0. The event is also appended to the matching connect history.
     */
    private synchronized void recordConnectionType(ConnectionType connectionType) {
        if (doubleTapActive) {
            // Remove previous connection type for this slot
            if (recentTypes[recentIndex] == ConnectionType.WIFI) {
                --recentWifiCount;
            }
            // Record connection type
            recentTypes[recentIndex++] = connectionType;
            if (connectionType == ConnectionType.WIFI) {
                ++recentWifiCount;
            }
            // If we've wrapped back to the beginning
            if (recentIndex >= recentTypes.length) {
                recentIndex = 0;
            }
            LinkedList<Long> data = null;
            if (connectionType == ConnectionType.CELLULAR) {
                data = cellConnectTimes;
            } else if (connectionType == ConnectionType.WIFI) {
                data = wifiConnectTimes;
            }
            recordEvent(data);
            try {
                log.debug("{} connectionTimes: {}", connectionType, data);
            } catch (Exception x) {
                // Logging failures are ignored
            }
        }
    }

    /**
     * When the list is exactly at capacity, the oldest entry is dropped before the current time is
     * appended. A null list is ignored.
     */
    private void recordEvent(final LinkedList<Long> events) {
        if (events != null) {
            synchronized (events) {
                if (events.size() == getHistorySize()) {
                    events.removeFirst();
                }
                events.add(System.currentTimeMillis());
            }
        }
    }

    /**
     * In debug mode the capacity is recomputed on each call and is at least 50; otherwise it is
     * cached on first use and is at least 10. For example, thresholds of 3 and 5 give 10, or 50 in
     * debug mode.
     */
    private int getHistorySize() {
        if (Diagnostics.isDebugEnabled()) {
            return Math.max(50, Math.max(settings.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD),
                    settings.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD)));
        }
        if (historySize == null) {
            historySize = Math.max(10,
                    Math.max(settings.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD),
                            settings.getInt(PreferenceKey.DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD)));
        }
        return historySize;
    }

    /**
     * Registers a listener for connection changes.
     */
    @Override
    public final void addListener(final ConnectionTypeListener listener) {
        synchronized (listeners) {
            if (listeners.add(listener)) {
                log.debug("Added listener {}", listener);
            } else {
                log.warn("Didn't add listener {}", listener);
            }
        }
        resumeNetworkRequests();
    }

    /**
     * Removes the first entry equal to the listener; a missing one is only logged.
     */
    @Override
    public final void removeListener(final ConnectionTypeListener listener) {
        synchronized (listeners) {
            if (listeners.remove(listener)) {
                log.debug("Removed listener {}", listener);
            } else {
                log.warn("Couldn't remove listener {}", listener);
            }
        }
    }

    /**
     * Flipping the captive flag discards the earlier Wi-Fi choice, so Wi-Fi is not forced until
     * setUseWifiWhileCaptive is called again. Setting the same value keeps the choice.
     */
    @Override
    public void setCaptive(final boolean enabled) {
        log.warn("CP: captive: {}, was {}", enabled, captive);
        if (enabled != captive) {
            useWifiWhileCaptive = null;
        }
        captive = enabled;
    }

    @Override
    public void setUseWifiWhileCaptive(final boolean enabled) {
        log.warn("CP: use wifi while captive: {}", enabled);
        useWifiWhileCaptive = enabled;
    }

    @Override
    public void onConnectionChange(ConnectionType currentActiveNetwork) {
        log.warn("onConnectionChange: currentActiveNetwork=" + currentActiveNetwork);
    }

    /**
     * Losing Wi-Fi makes cellular primary if it is connected, or null otherwise, and drops the
     * Wi-Fi lookups. Losing cellular clears the primary only if it was cellular. The bonding
     * notification is cleared and listeners are told after primaryLock is released.
     */
    protected final void onNetworkLost(final ConnectionType type) {
        log.warn("Lost {} network", type);
        synchronized (primaryLock) {
            if (type == ConnectionType.WIFI) {
                if (isCellConnected()) {
                    setPrimaryConnectionType(ConnectionType.CELLULAR);
                } else {
                    setPrimaryConnectionType(null);
                }
                wifiDnsTimes.clear();
            } else {
                Diagnostics.check(type == ConnectionType.CELLULAR);
                if (primaryConnectionType == ConnectionType.CELLULAR) {
                    setPrimaryConnectionType(null);
                }
                cellDnsTimes.clear();
            }
        }
        // If wifi has been lost, don't notify we're bonding any more
        if (type == ConnectionType.WIFI) {
            clearBondingNotification();
        }
        notifyDisconnected(type);
    }

    /**
     * Each listener's exception is logged and does not stop delivery to the rest.
     */
    protected final void notifyDisconnected(final ConnectionType type) {
        synchronized (listeners) {
            for (final ConnectionTypeListener l : listeners) {
                try {
                    l.onDisconnected(type);
                } catch (final Exception e) {
                    log.warn("onDisconnected error", e);
                }
            }
        }
    }

    /**
     * Same isolation as notifyDisconnected, passing the network's addresses through unchanged.
     */
    protected final void notifyConnected(final ConnectionType type, final List<InetAddress> addresses) {
        synchronized (listeners) {
            for (final ConnectionTypeListener l : listeners) {
                try {
                    l.onConnected(type, addresses);
                } catch (final Exception e) {
                    log.warn("onConnected error", e);
                }
            }
        }
    }

    @Override
    public final void setCellSignal(int signal) {
        cellSignal = signal;
    }

    /**
     * Runs on the Scheduler from selectConnectionType when bonding is first reported; a
     * WrappedException from the reporter is logged and swallowed.
     */
    private void reportStats() {
        try {
            statsReporter.getReporter().onDestroy();
        } catch (WrappedException we) {
            // No stats reporter available
            log.error("No stats reporter, ignoring: " + we.getMessage());
        }
    }

    /**
     * Called after double-tap or wait-time changes when a refresh is requested.
     */
    protected abstract void requestNetworkRefresh();

    /**
     * Stops the bonding timer and both notification times. Notification 15 is cancelled only if
     * one was shown or a pending clear was recorded. The notifyTimes lock is reentrant, so the
     * call from inside selectConnectionType's lock is allowed.
     */
    private void clearBondingNotification() {
        boolean clear = false;
        synchronized (notifyTimes) {
            // Cancel any notification
            log.info("Notify bonding, clearing: times={}", notifyTimes);
            bondStartTime = 0;
            // True if we need to clear
            clear = notifyTimes[0] > 0 || notifyTimes[1] > 0;
            notifyTimes[0] = 0;
            notifyTimes[1] = 0;
        }
        if (clear) {
            notifier.cancelNotification(15);
        }
    }

    /**
     * Strictly over 1000 ms, so exactly 1000 ms does not trigger a double tap.
     */
    private static boolean isLongWait(long waitTime) {
        return waitTime > 1_000;
    }

    @Override
    public final boolean matchesPrimary(ConnectionType observed, ConnectionType primary) {
        // A null observed network always counts as matching the primary.
        return observed == null || observed == primary;
    }

    /**
     * Called when Wi-Fi is judged bad, after two cellular wins in a row, and after six good Wi-Fi
     * lookups or wins.
     */
    protected abstract void switchPrimary(ConnectionType connectionType);

    protected abstract boolean isRoaming();

    /**
     * No-op by default; onConnected calls it while double tapping.
     */
    @Override
    public void onIdle() {
    }

    @Override
    public final int nextIndex() {
        // Ids start at 1 and are unique across threads.
        return requestCounter.incrementAndGet();
    }

    /**
     * Used by both bind paths for cellular binds; the result becomes the bind's ok value.
     */
    protected abstract boolean canBindCellular(ProxyConnectionManager.ProxySocketProvider socketProvider);

    /**
     * Wi-Fi counterpart of canBindCellular, which also receives the connection id.
     */
    protected abstract boolean canBindWifi(ProxyConnectionManager.ProxySocketProvider socketProvider, int connectionId);

    /**
     * Both connection checks drive isTypeValid, bonding availability and the notification logic.
     */
    protected abstract boolean isWifiConnected();

    protected abstract boolean isCellConnected();

    /**
     * Whether the platform network of the type is held, so a connection can be made on it.
     */
    public abstract boolean isNetworkHeld(ConnectionType type);

    /**
     * Requests the Wi-Fi and cellular networks again, so their state reaches the listeners.
     */
    public abstract void resumeNetworkRequests();

    public abstract int getWifiSignalLevel();

    public abstract boolean isSignalQuestionable();
}
