/*
 * Collects per-request and per-connection usage records, grouped by normalized domain, until a
 * reporter drains them. Full requests arrive through recordRequest, and the short overload fills
 * every missing value with a default. Dormant (non-WIFI) connections work in two steps:
 * openConnection stores one pending connection, and closeConnection turns it into a record stamped
 * with the close time. Every record goes through addRequest, which counts records and can start a
 * flush callback early. Setting a reporter starts it, and that reporter pulls the batch through
 * drainRequests. A dormant flag set by setDormantTime is handed out once through takeDormantFlag.
 */
package com.velledex.proxyserver.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.manager.LifecycleCallbacks;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.core.Callback;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class DataUsageStatistics implements UsageRecorder {

    private static final Logger logger =
            LoggerFactory2.INSTANCE.getLogger(DataUsageStatistics.class.getSimpleName());

    /**
     * Domain to the records added since the last drain. The map object is also the lock for every
     * read and write of itself and of requestCount.
     */
    private final Map<String, List<ResourceRecord>> requestsByDomain;

    /**
     * Number of records added across all domains since the last drain. It is reset together with
     * the map.
     */
    private int requestCount;

    /**
     * A value of 0 or less turns off the early flush in addRequest. Nothing in this class assigns
     * it, so it keeps that default here.
     */
    private int flushThreshold;

    private Callback<Void> flushCallback;

    private LifecycleCallbacks reporter = null;

    /**
     * The one open dormant connection, which is waiting for closeConnection. It counts as open
     * while its domain is non-null.
     */
    private PendingConnection pendingConnection;

    /**
     * Set by a non-null dormant time and cleared by the first non-WIFI takeDormantFlag call, so at
     * most one request takes each dormant period.
     */
    private boolean dormantReady;

    private Date dormantTime;

    public DataUsageStatistics() {
        this.requestsByDomain = new HashMap<>();
        this.pendingConnection = new PendingConnection();
        this.dormantReady = false;
        this.dormantTime = null;
    }

    @Override
    public final LifecycleCallbacks getReporter() throws WrappedException {
        if (reporter == null) {
            throw new WrappedException("No statistics reporter");
        }

        return reporter;
    }

    /**
     * Starts the reporter as soon as it is attached. Passing null would fail on the onStart call.
     */
    @Override
    public final void setReporter(LifecycleCallbacks reporter) {
        this.reporter = reporter;
        reporter.onStart();
    }

    @Override
    public final void stopReporter() {
        if (reporter != null) {
            reporter.onStop();
        }
    }

    /**
     * Records nothing when the domain is null or the global stats switch is off. Otherwise it
     * builds one record keyed by the normalized domain. The boxed compressed-session bytes and the
     * elapsed time become 0 when null.
     */
    @Override
    public final void recordRequest(
            String path,
            String clientName,
            String referrer,
            String domain,
            String clientVersion,
            long openedAtMillis,
            long closedAtMillis,
            long bytesDomain,
            long bytesSession,
            boolean updateSession,
            boolean isTLS,
            String userAgent,
            boolean cached,
            ConnectionType connectionType,
            String contentType,
            int priority,
            String network,
            int optimizationLevel,
            boolean isCompressed,
            long compressedBytesDomain,
            Long compressedBytesSession,
            Long elapsedMillis,
            long downloadedBytes,
            long downloadTime,
            long downloadSpeed,
            long averageSpeed,
            boolean isIncogniteActive,
            boolean isPrivacyLeakDetected,
            int bondingLevel,
            long times,
            int wifiUsagePercentage,
            int signalStrength,
            long networkAccessPointId,
            ConnectionType activeNetwork,
            boolean isDoubleTapWinner,
            int connectionIndex,
            DomainStatisticTable.BondingMode bondingMode,
            int tcpRtt,
            boolean isKeepAlive,
            boolean isPushServiced) {
        if (domain == null) {
            return;
        }

        if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
            logger.info("DTSTAT: Skipping data usage stats collection");
            return;
        }

        // Records are grouped under this normalized form, so different spellings of one host share
        // a list.
        String normalizedDomain = DomainUtils.normalizeDomain(domain);
        String refererDomain;
        // A full URL referrer is reduced to its host before it is normalized. For example, a
        // referrer with a path and scheme keeps only its host name.
        try {
            URL refUrl = new URL(referrer);
            refererDomain = DomainUtils.normalizeDomain(refUrl.getHost());
        } catch (MalformedURLException e) {
            // A referrer that does not parse as a URL is normalized as it is. This includes the
            // empty string that the short overload passes.
            refererDomain = DomainUtils.normalizeDomain(referrer);
        }

        if (isDoubleTapWinner) {
            logger.debug("StatisticsManager update() domain={}, networkAccessPointId={} conntectionType= {} activeNetwork= {} isDoubleTapWinner= {}", normalizedDomain, networkAccessPointId, connectionType, activeNetwork, isDoubleTapWinner);
        }

        ResourceRecord resourceRecord =
                new ResourceRecord(
                        normalizedDomain,
                        path,
                        clientName,
                        refererDomain,
                        clientVersion,
                        openedAtMillis,
                        closedAtMillis,
                        bytesDomain,
                        bytesSession,
                        updateSession,
                        isTLS,
                        userAgent,
                        cached,
                        connectionType,
                        contentType,
                        priority,
                        network,
                        optimizationLevel,
                        isCompressed,
                        compressedBytesDomain,
                        compressedBytesSession == null ? 0L : compressedBytesSession.longValue(),
                        elapsedMillis != null ? elapsedMillis.longValue() : 0L,
                        downloadedBytes,
                        downloadTime,
                        downloadSpeed,
                        averageSpeed,
                        isIncogniteActive,
                        isPrivacyLeakDetected,
                        bondingLevel,
                        times,
                        wifiUsagePercentage,
                        signalStrength,
                        networkAccessPointId,
                        activeNetwork,
                        isDoubleTapWinner,
                        connectionIndex,
                        bondingMode
                );
        // These three values are not constructor arguments, so they are set on the record after it
        // is built.
        resourceRecord.tcpRtt = tcpRtt;
        resourceRecord.isKeepAlive = isKeepAlive;
        resourceRecord.isPushServiced = isPushServiced;
        addRequest(normalizedDomain, resourceRecord);
    }

    /**
     * Shorter form used when only the basics are known. It passes "" for the referrer, client
     * version and network, 0 or false for the numeric and flag values, null for the two boxed
     * values, and 0/false for tcpRtt, keep-alive and push.
     */
    @Override
    public final void recordRequest(String path,
                                    String clientName,
                                    String domain,
                                    long openedAtMillis,
                                    long bytesDomain,
                                    String userAgent,
                                    ConnectionType connectionType,
                                    String contentType,
                                    ConnectionType activeNetwork,
                                    long networkAccessPointId,
                                    int connectionIndex,
                                    boolean isDoubleTapWinner,
                                    DomainStatisticTable.BondingMode bondingMode
    ) {
        recordRequest(path, clientName, "", domain, "", openedAtMillis, 0L,
                bytesDomain, 0L, false, false, userAgent, false, connectionType,
                contentType, 0, "", 0, false, 0L,
                null, null, 0L, 0L, 0L, 0L, false, false,
                0, 0L, 0, 0,
                networkAccessPointId, activeNetwork, isDoubleTapWinner, connectionIndex, bondingMode, 0, false,
                false);
    }

    /**
     * Hands the current lists to the caller and starts empty. The lists themselves move into the
     * result without being copied, so the caller owns them after the map is cleared.
     */
    @Override
    public final Map<String, List<ResourceRecord>> drainRequests() {
        Map<String, List<ResourceRecord>> result = new HashMap<>();
        synchronized (requestsByDomain) {
            for (String domain : requestsByDomain.keySet()) {
                List<ResourceRecord> records = requestsByDomain.get(domain);
                result.put(domain, records);
            }
            // The counter is reset under the same lock as the clear, so an addRequest running at
            // the same time counts toward the next batch and not the drained one.
            requestCount = 0;
            requestsByDomain.clear();
        }
        return result;
    }

    /**
     * Synchronized on this object, not on the map, and paired with setDormantTime.
     */
    @Override
    public final synchronized boolean takeDormantFlag(ConnectionType requestConnectionType) {
        // Dormant time is not considered on WIFI.
        if (requestConnectionType == ConnectionType.WIFI) return false;

        // Returns true once for each dormant time that is set. A WIFI request returns false before
        // this point, so it leaves the flag for the next cellular request.
        if (dormantReady) {
            dormantReady = false;
            return true;
        }
        return false;
    }

    /**
     * Opens a dormant connection record, closing any earlier pending one first. The compressed
     * argument is stored as cached, and signalStrength is stored as priority.
     */
    @Override
    public final void openConnection(
            String clientName,
            String clientVersion,
            String httpsReferrer,
            String domain,
            String userAgent,
            boolean isTLS,
            String contentType,
            boolean compressed,
            ConnectionType connectionType,
            String network,
            int optimizationLevel,
            String serverRegionHost,
            int serverRegionPort,
            long networkAccessPointId,
            int signalStrength) {
        if (logger.isDebugEnabled()) {
            logger.debug("openConnection domain: " + domain + " OptimizationLevel: " + optimizationLevel + " ServerRegionHost: " + serverRegionHost + " ServerRegionPort: " + serverRegionPort + " NetworkAccessPointid: " + networkAccessPointId);
        }

        if (domain == null) {
            return;
        }

        if (!MoboConfigInstance.get().getGlobal().isDataUsageStatsEnabled()) {
            logger.info("Skipping data usage stats collection");
            return;
        }

        // An earlier pending connection is closed and recorded before the new one replaces it.
        // This runs ahead of the WIFI check, so a WIFI open call still flushes the previous
        // connection.
        if (pendingConnection.domain != null) {
            closeConnection();
        }

        // WIFI connections are never held as pending, so closeConnection will find nothing to
        // record for them.
        if (connectionType == ConnectionType.WIFI) {
            logger.warn("Received Open Dormant Connection request with connection type = WIFI ");
            return;
        }

        synchronized (pendingConnection) {
            String normalizedDomain = DomainUtils.normalizeDomain(domain);
            pendingConnection.domain = normalizedDomain;
            pendingConnection.clientName = clientName;
            pendingConnection.clientVersion = clientVersion;
            pendingConnection.referrer = httpsReferrer;
            pendingConnection.userAgent = userAgent;
            pendingConnection.secure = isTLS;
            pendingConnection.contentType = contentType;
            pendingConnection.cached = compressed;
            pendingConnection.connectionType = connectionType;
            pendingConnection.network = network;
            pendingConnection.optimizationLevel = optimizationLevel;
            pendingConnection.serverRegionHost = serverRegionHost;
            pendingConnection.serverRegionPort = serverRegionPort;
            // The open time is taken now, and closeConnection uses its own current time as the
            // end, so the record spans the two calls.
            pendingConnection.openedAt = new Date();
            pendingConnection.networkAccessPointId = networkAccessPointId;
            pendingConnection.priority = signalStrength;
        }
    }

    /**
     * Records nothing when no connection is pending, so a repeated close or a close without an
     * open is a no-op.
     */
    @Override
    public final void closeConnection() {
        if (pendingConnection.domain == null) {
            logger.debug("closeConnection domain is null");
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("closeConnection for: " + pendingConnection.domain);
        }

        synchronized (pendingConnection) {
            // The pending connection type fills both the connection type and the active network
            // arguments.
            ResourceRecord resourceRecord =
                    new ResourceRecord(
                            pendingConnection.domain,
                            pendingConnection.clientName,
                            pendingConnection.clientVersion,
                            pendingConnection.referrer,
                            pendingConnection.userAgent,
                            pendingConnection.secure,
                            pendingConnection.contentType,
                            pendingConnection.cached,
                            pendingConnection.connectionType,
                            pendingConnection.network,
                            pendingConnection.optimizationLevel,
                            pendingConnection.serverRegionHost,
                            pendingConnection.serverRegionPort,
                            pendingConnection.openedAt,
                            new Date(),
                            pendingConnection.networkAccessPointId,
                            pendingConnection.connectionType,
                            pendingConnection.priority
                    );

            addRequest(pendingConnection.domain, resourceRecord);

            // Clears the domain so the connection reads as closed. The next openConnection
            // overwrites all fields anyway.
            pendingConnection.reset();
        }
    }

    /**
     * Appends a record to its domain's list, creating a LinkedList the first time a domain is
     * seen.
     */
    private void addRequest(String domain, ResourceRecord resourceRecord) {

        if (logger.isDebugEnabled() && resourceRecord.isDoubleTapWinner) {
            logger.debug("DTSTAT: addRequest DTWinner: domain:  {}", resourceRecord.domain);
        }

        synchronized (requestsByDomain) {
            List<ResourceRecord> arr = requestsByDomain.get(domain);
            if (arr == null) {
                arr = new LinkedList<>();
            }
            arr.add(resourceRecord);
            requestsByDomain.put(domain, arr);

            // When the threshold is positive, every add at or above it calls the flush callback
            // again until a drain resets the count. With a threshold of 3, for example, the third
            // and fourth adds each trigger it. The callback runs while the map lock is held.
            requestCount++;
            if (flushThreshold > 0 && requestCount >= flushThreshold) {
                logger.warn(
                        "numberOfRequestStatistics {} meets threshold, triggering auto flush callback",
                        requestCount);
                flushCallback.callback(null);
            }
        }
    }

    /**
     * A null time clears a flag that has not been taken, and any non-null time sets it again.
     */
    @Override
    public final synchronized void setDormantTime(Date dormantTime) {
        this.dormantTime = dormantTime;
        if (dormantTime == null) this.dormantReady = false;
        else this.dormantReady = true;
    }

    /**
     * Mutable holder for the single pending dormant connection. It is reused across opens rather
     * than reallocated.
     */
    final class PendingConnection {

        String domain;

        String clientName;

        String clientVersion;

        String referrer;

        String userAgent;

        Date openedAt;

        boolean secure;

        String contentType;

        boolean cached;

        ConnectionType connectionType;

        String network;

        int optimizationLevel;

        String serverRegionHost;

        int serverRegionPort;

        long networkAccessPointId;

        int priority;

        PendingConnection() {
            domain = null;
            clientName = null;
            referrer = null;
            userAgent = null;
            openedAt = null;
            secure = false;
            contentType = "";
            cached = false;
            connectionType = null;
            network = null;
            optimizationLevel = 0;
            serverRegionHost = null;
            serverRegionPort = 0;
            networkAccessPointId = 0;
            priority = 0;
        }

        /**
         * Clears the fields that mark the connection as open. Fields not cleared here are
         * overwritten by the next openConnection.
         */
        public final void reset() {
            domain = null;
            clientName = null;
            userAgent = null;
            openedAt = null;
            secure = false;
            contentType = "";
            cached = false;
            connectionType = null;
            network = null;
            optimizationLevel = 0;
            serverRegionHost = null;
            serverRegionPort = 0;
            networkAccessPointId = 0;
        }
    }
}
