/*
 * Holds per-connection state shared by the cache engine: pending request keys and request,
 * response and min-fresh timestamps per network id, message and request queues, and a table of
 * defaults per connection type. The table is indexed by ConnectionType ordinal and guarded by
 * stateLock, while the pending-request map is guarded by lock. updateConnectionTypeInfo compares
 * the requested type, subtype and security type with the entry of the current type. On a
 * difference it replaces the table entry and, when an account is loaded, pushes the new info to
 * the compression proxy manager.
 */
package com.velledex.cache2;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.TransferRecorder;
import com.velledex.f.queue.PendingMessageQueue;
import com.velledex.cache3.ResponseCache;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.account.Account2;
import com.velledex.common.cache.AccountRegistry;
import com.velledex.common.cache.IdNameMap;
import com.velledex.core.Preferences;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Diagnostics;
import com.velledex.core.Encryption;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.n.sql.FileKey;
import com.velledex.mmcclient.ManagementConsoleManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

public class  ConnectionContext {

    /**
     * Maps a network id to its pending file keys in insertion order; it is changed only under
     * lock.
     */
    public final Map<Integer, LinkedHashSet<FileKey>> pendingRequests;
    private final static Logger log = LoggerFactory2.INSTANCE.getLogger("com.velledex.cache.CacheEngine");
    /**
     * Guards pendingRequests.
     */
    private final Object lock;
    public final List<TransferRecorder> listeners;
    public final Map<Integer, Long> requestTimes;
    public final Map<Integer, Long> responseTimes;
    public final List<String> history;
    public final Map<Integer, Long> minFreshTimes;
    private final IdNameMap timer;

    public final PendingMessageQueue messageQueue;
    public final ResponseCache requestQueue;
    public final AccountRegistry scheduler;

    /**
     * Guards connectionDefaults and currentConnectionType.
     */
    private final Object stateLock;

    public final AtomicLong sequence;
    public int connectionCount;
    public boolean enabled;
    public String lastSubType;

    // defaults per connection type, indexed by ConnectionType ordinal
    private ConnectionTypeInfo[] connectionDefaults;

    private ConnectionType currentConnectionType;

    private final DataCompressionProxyManager proxyManager;
    public Account2 config;
    public boolean cachingEnabled;
    public boolean forceRefresh;
    public String subType;
    public ManagementConsoleManager proxyConfig;

    public ConnectionContext(DataCompressionProxyManager proxyManager) {
        pendingRequests = new HashMap<Integer, LinkedHashSet<FileKey>>();
        lock = new Object();
        stateLock = new Object();
        listeners = new ArrayList<TransferRecorder>();
        requestTimes = new HashMap<Integer, Long>();
        responseTimes = new HashMap<Integer, Long>();
        history = new LinkedList<String>();
        minFreshTimes = new HashMap<Integer, Long>();
        timer = new IdNameMap();

        messageQueue = new PendingMessageQueue();
        requestQueue = new ResponseCache();
        scheduler = new AccountRegistry();
        sequence = new AtomicLong();
        connectionCount = 0;
        enabled = false;
        lastSubType = null;
        // The array order must follow the ConnectionType ordinal order. updateConnectionTypeInfo
        // checks each slot's type through Diagnostics.check and rejects ordinals past the end.
        connectionDefaults = new ConnectionTypeInfo[] {
                        new ConnectionTypeInfo(ConnectionType.WIFI, "SECURED", Encryption.WPA),
                        new ConnectionTypeInfo(ConnectionType.CELLULAR, "UNKNOWN", Encryption.NOT_APPLICABLE),
                        new ConnectionTypeInfo(ConnectionType.NONE, "UNKNOWN", Encryption.NOT_APPLICABLE),
                        new ConnectionTypeInfo(ConnectionType.ALL, "SECURED", Encryption.NOT_APPLICABLE),
                        new ConnectionTypeInfo(ConnectionType.ROAMING, "SECURED", Encryption.NOT_APPLICABLE),
        };

        // Starts as WIFI, so getConnectionInfo(null) returns the WIFI slot until an update
        // switches the type.
        currentConnectionType = ConnectionType.WIFI;
        cachingEnabled = false;
        forceRefresh = false;

        this.proxyManager = proxyManager;
    }

    /**
     * Overwrites any earlier start time for the same network id with wall-clock milliseconds.
     */
    public final void recordRequestStart(final int netId) {
        requestTimes.put(netId, System.currentTimeMillis());
    }

    /**
     * A key equal to the new one is removed first and then re-added, so it moves to the end of the
     * set. A plain add would keep its old position, and the removal is what makes the assertion
     * hold.
     */
    public final void addPendingRequest(int netId, String requestUrl, Long timeStamp, final long requestSeqId) {
        FileKey fileKey = new FileKey(requestUrl, timeStamp, requestSeqId);
        synchronized(lock) {
            LinkedHashSet<FileKey> fileKeySet = pendingRequests.get(netId);

            if(fileKeySet == null) {
                fileKeySet = new LinkedHashSet<FileKey>();
                pendingRequests.put(netId, fileKeySet);
            } else {
                fileKeySet.remove(fileKey);
            }

            boolean noDuplicates = fileKeySet.add(fileKey);
            assert noDuplicates;
        }
    }

    /** Ends the min-fresh grace of the account: its cached copies need a refresh again. */
    public final void clearFreshnessWindow(Account2 account) {
        minFreshTimes.put(account.accountId, 0L);
    }

    /**
     * Stores 0 for the account's id, overwriting any recorded response time.
     */
    public final void resetResponseTime(Account2 accountId) {
        responseTimes.put(accountId.accountId, 0L);
    }

    public final ConnectionTypeInfo getCurrentConnectionInfo() {
        return getConnectionInfo(currentConnectionType);
    }

    /**
     * A null type falls back to the current type. Reading under stateLock sees the slot as last
     * replaced by updateConnectionTypeInfo.
     */
    public final ConnectionTypeInfo getConnectionInfo(final ConnectionType type) {
        synchronized(stateLock) {
            return type != null
                    ? connectionDefaults[type.ordinal()]
                    : connectionDefaults[currentConnectionType.ordinal()];
        }
    }

    public final boolean setConnectionTypeInfo(final ConnectionType newType, final String subtype, Encryption enc, final Preferences appSettings, final NetworkCallbacks settings) {
        return updateConnectionTypeInfo(true, newType, subtype, enc, appSettings, settings);
    }

    /**
     * With accountLoaded false, the current type is not switched and the proxy manager is not
     * told, but a changed slot is still replaced. Returns true only when a slot was replaced.
     */
    public final boolean updateConnectionTypeInfo(boolean accountLoaded, final ConnectionType newType, final String subtype, Encryption enc, final Preferences appSettings, final NetworkCallbacks networkSettings) {
        ConnectionType type = newType;

        if(type == null) {
            type = currentConnectionType;
        }

        // Example: the table holds five entries, so an ordinal of 5 or more throws.
        if (type.ordinal() > (connectionDefaults.length - 1)) {
            throw new IllegalStateException("Unsupported connection type");
        }

        if(log.isDebugEnabled()) {
            log.debug("setConnectionTypeInfo: ConnectionType=" + type + " connectionSubType=" + subtype + " wifiConnectionSecurityType=" + enc);
        }

        ConnectionTypeInfo newConnectionInfo = null;
        boolean updated = false;
        synchronized(stateLock) {
            // Captured before the possible switch, so the comparison below is against the entry of
            // the previous current type.
            ConnectionType curr = currentConnectionType;

            if(accountLoaded) {
                currentConnectionType = type;
            }

            int index = type.ordinal();
            boolean typeEquals = type == connectionDefaults[index].connectionType;
            Diagnostics.check(typeEquals);
            ConnectionType newConnectionType = connectionDefaults[index].connectionType;
            String newSubType = connectionDefaults[index].subType;
            String secType = connectionDefaults[index].securityType;


            if(type != null) {
                newConnectionType = type;
            }

            // A null or empty subtype keeps the subtype stored in the slot.
            if(subtype != null && !subtype.isEmpty()) {
                newSubType = subtype;
            }

            // The security type comes from enc only for WIFI. Every other type gets
            // NOT_APPLICABLE, whatever enc is.
            if (enc != null && type != null && type == ConnectionType.WIFI) {
                secType = enc.toString();
            }

            if (type != ConnectionType.WIFI) {
                secType = Encryption.NOT_APPLICABLE.toString();
            }

            // Example: the current type is WIFI/"SECURED"/WPA and the call passes CELLULAR with a
            // null subtype. The types differ, so the CELLULAR slot becomes a new
            // CELLULAR/"UNKNOWN"/NOT_APPLICABLE entry and true is returned.
            ConnectionTypeInfo oldConnectionInfo = connectionDefaults[curr.ordinal()];

            boolean equals = true;

            if(!oldConnectionInfo.connectionType.equals(newConnectionType)) {
                equals = false;
            } else {
                if(!oldConnectionInfo.subType.equals(newSubType)) {
                    equals = false;
                } else if(!oldConnectionInfo.securityType.equals(secType))
                    equals = false;
            }

            if(!equals) {
                newConnectionInfo = new ConnectionTypeInfo(newConnectionType, newSubType, secType);
                connectionDefaults[index] = newConnectionInfo;
                updated = true;
            }
        }

        // Runs outside stateLock, after the slot has already been replaced.
        if(updated && accountLoaded) {
            proxyManager.updateDcpConfig(newConnectionInfo, appSettings, networkSettings);
        }

        return updated;
    }

    /**
     * The global config can force this off: a true argument becomes false when Chrome proxy
     * caching is disabled there. The second warning logs the final value either way.
     */
    public final void setChromeCachingEnabled(boolean enabled) {
        if (!MoboConfigInstance.get().getGlobal().isEnableChromeDataCompressionProxyCaching()) {
            enabled = false;
            log.warn("Chrome DCP caching disabled by config");
        }
        log.warn("Chrome DCP caching enabled=" + enabled);
        cachingEnabled = enabled;
    }
}
