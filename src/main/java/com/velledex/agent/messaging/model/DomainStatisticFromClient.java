package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The statistics of one domain (or of an aggregate of domains) that the client posts to the
 * management console; the counters hold the amounts since the last post.
 */
public class DomainStatisticFromClient implements Serializable {

    /**
     * Part of the serialized form; changing it stops older serialized instances from being read
     * back.
     */
    private static final long serialVersionUID = 1L;

    private String domain;
    private String statSource;
    /**
     * Null when unset, as with activeNetwork; toString then prints null.
     */
    private ConnectionType connectionType;
    private String connectionSubType;
    /**
     * Booleans default to false, so an unset flag cannot be told from one set to false.
     */
    private boolean tunnelled;
    private String operatingMode;
    private boolean domainCached;
    /**
     * Set only, never summed, like every int field of this class.
     */
    private int optimizationLevel;
    private String serverRegionHost;
    private int serverRegionPort;
    /**
     * From here to durationMillisFromCache every value is set, never summed: none has an increment
     * method.
     */
    private long dateTimeMillis;
    private long numberDaysActive;
    private boolean resourceActivityEntry;
    private long updateDate;
    private long createDate;
    private long durationMillis;
    private long durationMillisFromCache;
    /**
     * The counters from here to doubletapSwitches hold amounts since the last post and grow
     * through the increment methods below; nothing in this class resets them.
     */
    private long bytesInTotal;
    /**
     * Nothing keeps a part such as this one at or below its total; each counter is summed on its
     * own.
     */
    private long bytesInCachable;
    private long bytesOutTotal;
    private long bytesOutCachable;
    private long bytesOutFromCache;
    private long bytesInFromCache;
    private long bytesInFromNetworkChunkedProcessed;
    private long requests;
    private long requestsFromCache;
    private long requestsCachable;
    private long responsesChunkedProcessed;
    private long openConnectionCount;
    private long openConnectionDuration;
    private long originalContentLengthFromNetwork;
    private long compressedContentLengthFromNetwork;
    private long compressedRequestsTotal;
    private long compressedRequestsLargerThanOriginal;
    /**
     * Encrypted and non-encrypted amounts are summed on their own; nothing makes them add up to
     * bytesOutTotal or bytesInTotal.
     */
    private long bytesOutEncrypted;
    private long bytesInEncrypted;
    private long bytesOutNonEncrypted;
    private long bytesInNonEncrypted;
    private long requestsThrottled;
    private long videoSavings;
    private long doubletapConnections;
    private long doubletapWinners;
    /**
     * Summed like a counter although named a difference; negative amounts make it shrink.
     */
    private long loadBalanceThresholdDiff;
    private long connections;
    private long doubletapSwitches;
    private int videoThrottleRate;
    private ConnectionType activeNetwork;
    private int signalLevel;
    private int bondMode;
    private String apType;
    private String networkAccessPointId;
    private String networkId;

    public String getDomain() {
        return domain;
    }
    public void setDomain(String domain) {
        this.domain = domain;
    }
    public String getStatSource() {
        return statSource;
    }
    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }
    public ConnectionType getConnectionType() {
        return connectionType;
    }
    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }
    public String getConnectionSubType() {
        return connectionSubType;
    }
    public void setConnectionSubType(String connectionSubType) {
        this.connectionSubType = connectionSubType;
    }
    /**
     * The is prefix follows the bean convention, so bean-based mappers name the property
     * tunnelled, as with isDomainCached and isResourceActivityEntry.
     */
    public boolean isTunnelled() {
        return tunnelled;
    }
    public void setTunnelled(boolean tunnelled) {
        this.tunnelled = tunnelled;
    }
    public String getOperatingMode() {
        return operatingMode;
    }
    public void setOperatingMode(String operatingMode) {
        this.operatingMode = operatingMode;
    }
    public boolean isDomainCached() {
        return domainCached;
    }
    public void setDomainCached(boolean domainCached) {
        this.domainCached = domainCached;
    }
    public int getOptimizationLevel() {
        return optimizationLevel;
    }
    public void setOptimizationLevel(int optimizationLevel) {
        this.optimizationLevel = optimizationLevel;
    }
    public String getServerRegionHost() {
        return serverRegionHost;
    }
    public void setServerRegionHost(String serverRegionHost) {
        this.serverRegionHost = serverRegionHost;
    }
    public int getServerRegionPort() {
        return serverRegionPort;
    }
    public void setServerRegionPort(int serverRegionPort) {
        this.serverRegionPort = serverRegionPort;
    }
    public long getDateTimeMillis() {
        return dateTimeMillis;
    }
    public void setDateTimeMillis(long dateTimeMillis) {
        this.dateTimeMillis = dateTimeMillis;
    }
    public long getNumberDaysActive() {
        return numberDaysActive;
    }
    public void setNumberDaysActive(long numberDaysActive) {
        this.numberDaysActive = numberDaysActive;
    }
    public boolean isResourceActivityEntry() {
        return resourceActivityEntry;
    }
    public void setResourceActivityEntry(boolean resourceActivityEntry) {
        this.resourceActivityEntry = resourceActivityEntry;
    }
    public long getUpdateDate() {
        return updateDate;
    }
    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }
    public long getCreateDate() {
        return createDate;
    }
    public void setCreateDate(long createDate) {
        this.createDate = createDate;
    }
    public long getDurationMillis() {
        return durationMillis;
    }
    public void setDurationMillis(long durationMillis) {
        this.durationMillis = durationMillis;
    }
    public long getDurationMillisFromCache() {
        return durationMillisFromCache;
    }
    public void setDurationMillisFromCache(long durationMillisFromCache) {
        this.durationMillisFromCache = durationMillisFromCache;
    }
    public long getBytesInTotal() {
        return bytesInTotal;
    }
    public void setBytesInTotal(long bytesInTotal) {
        this.bytesInTotal = bytesInTotal;
    }
    public long getBytesInCachable() {
        return bytesInCachable;
    }
    public void setBytesInCachable(long bytesInCachable) {
        this.bytesInCachable = bytesInCachable;
    }
    public long getBytesOutTotal() {
        return bytesOutTotal;
    }
    public void setBytesOutTotal(long bytesOutTotal) {
        this.bytesOutTotal = bytesOutTotal;
    }
    public long getBytesOutCachable() {
        return bytesOutCachable;
    }
    public void setBytesOutCachable(long bytesOutCachable) {
        this.bytesOutCachable = bytesOutCachable;
    }
    public long getBytesOutFromCache() {
        return bytesOutFromCache;
    }
    public void setBytesOutFromCache(long bytesOutFromCache) {
        this.bytesOutFromCache = bytesOutFromCache;
    }
    public long getBytesInFromCache() {
        return bytesInFromCache;
    }
    public void setBytesInFromCache(long bytesInFromCache) {
        this.bytesInFromCache = bytesInFromCache;
    }
    public long getBytesInFromNetworkChunkedProcessed() {
        return bytesInFromNetworkChunkedProcessed;
    }
    public void setBytesInFromNetworkChunkedProcessed(long bytesInFromNetworkChunkedProcessed) {
        this.bytesInFromNetworkChunkedProcessed = bytesInFromNetworkChunkedProcessed;
    }
    public long getRequests() {
        return requests;
    }
    public void setRequests(long requests) {
        this.requests = requests;
    }
    public long getRequestsFromCache() {
        return requestsFromCache;
    }
    public void setRequestsFromCache(long requestsFromCache) {
        this.requestsFromCache = requestsFromCache;
    }
    public long getRequestsCachable() {
        return requestsCachable;
    }
    public void setRequestsCachable(long requestsCachable) {
        this.requestsCachable = requestsCachable;
    }
    public long getResponsesChunkedProcessed() {
        return responsesChunkedProcessed;
    }
    public void setResponsesChunkedProcessed(long responsesChunkedProcessed) {
        this.responsesChunkedProcessed = responsesChunkedProcessed;
    }
    public long getOpenConnectionCount() {
        return openConnectionCount;
    }
    public void setOpenConnectionCount(long openConnectionCount) {
        this.openConnectionCount = openConnectionCount;
    }
    public long getOpenConnectionDuration() {
        return openConnectionDuration;
    }
    public void setOpenConnectionDuration(long openConnectionDuration) {
        this.openConnectionDuration = openConnectionDuration;
    }
    public long getOriginalContentLengthFromNetwork() {
        return originalContentLengthFromNetwork;
    }
    public void setOriginalContentLengthFromNetwork(long originalContentLengthFromNetwork) {
        this.originalContentLengthFromNetwork = originalContentLengthFromNetwork;
    }
    public long getCompressedContentLengthFromNetwork() {
        return compressedContentLengthFromNetwork;
    }
    public void setCompressedContentLengthFromNetwork(long compressedContentLengthFromNetwork) {
        this.compressedContentLengthFromNetwork = compressedContentLengthFromNetwork;
    }
    public long getCompressedRequestsTotal() {
        return compressedRequestsTotal;
    }
    public void setCompressedRequestsTotal(long compressedRequestsTotal) {
        this.compressedRequestsTotal = compressedRequestsTotal;
    }
    public long getCompressedRequestsLargerThanOriginal() {
        return compressedRequestsLargerThanOriginal;
    }
    public void setCompressedRequestsLargerThanOriginal(long compressedRequestsLargerThanOriginal) {
        this.compressedRequestsLargerThanOriginal = compressedRequestsLargerThanOriginal;
    }
    public long getBytesOutEncrypted() {
        return bytesOutEncrypted;
    }
    public void setBytesOutEncrypted(long bytesOutEncrypted) {
        this.bytesOutEncrypted = bytesOutEncrypted;
    }
    public long getBytesInEncrypted() {
        return bytesInEncrypted;
    }
    public void setBytesInEncrypted(long bytesInEncrypted) {
        this.bytesInEncrypted = bytesInEncrypted;
    }
    public long getBytesOutNonEncrypted() {
        return bytesOutNonEncrypted;
    }
    public void setBytesOutNonEncrypted(long bytesOutNonEncrypted) {
        this.bytesOutNonEncrypted = bytesOutNonEncrypted;
    }
    public long getBytesInNonEncrypted() {
        return bytesInNonEncrypted;
    }
    public void setBytesInNonEncrypted(long bytesInNonEncrypted) {
        this.bytesInNonEncrypted = bytesInNonEncrypted;
    }
    public long getRequestsThrottled() {
        return requestsThrottled;
    }
    public void setRequestsThrottled(long requestsThrottled) {
        this.requestsThrottled = requestsThrottled;
    }
    public long getVideoSavings() {
        return videoSavings;
    }
    public void setVideoSavings(long videoSavings) {
        this.videoSavings = videoSavings;
    }
    public long getDoubletapConnections() {
        return doubletapConnections;
    }
    public void setDoubletapConnections(long doubletapConnections) {
        this.doubletapConnections = doubletapConnections;
    }
    public long getDoubletapWinners() {
        return doubletapWinners;
    }
    public void setDoubletapWinners(long doubletapWinners) {
        this.doubletapWinners = doubletapWinners;
    }
    public long getLoadBalanceThresholdDiff() {
        return loadBalanceThresholdDiff;
    }
    public void setLoadBalanceThresholdDiff(long loadBalanceThresholdDiff) {
        this.loadBalanceThresholdDiff = loadBalanceThresholdDiff;
    }
    public long getConnections() {
        return connections;
    }
    public void setConnections(long connections) {
        this.connections = connections;
    }
    public long getDoubletapSwitches() {
        return doubletapSwitches;
    }
    public void setDoubletapSwitches(long doubletapSwitches) {
        this.doubletapSwitches = doubletapSwitches;
    }
    public int getVideoThrottleRate() {
        return videoThrottleRate;
    }
    public void setVideoThrottleRate(int videoThrottleRate) {
        this.videoThrottleRate = videoThrottleRate;
    }
    public ConnectionType getActiveNetwork() {
        return activeNetwork;
    }
    public void setActiveNetwork(ConnectionType activeNetwork) {
        this.activeNetwork = activeNetwork;
    }
    public int getSignalLevel() {
        return signalLevel;
    }
    public void setSignalLevel(int signalLevel) {
        this.signalLevel = signalLevel;
    }
    public int getBondMode() {
        return bondMode;
    }
    public void setBondMode(int bondMode) {
        this.bondMode = bondMode;
    }
    public String getApType() {
        return apType;
    }
    public void setApType(String apType) {
        this.apType = apType;
    }
    public String getNetworkAccessPointId() {
        return networkAccessPointId;
    }
    public void setNetworkAccessPointId(String networkAccessPointId) {
        this.networkAccessPointId = networkAccessPointId;
    }
    public String getNetworkId() {
        return networkId;
    }
    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    /**
     * Each increment adds amount with plain +=: a negative amount subtracts, and a sum past
     * Long.MAX_VALUE wraps to a negative value without error. From 0, incrementBytesInTotal(1500)
     * then incrementBytesInTotal(2500) leaves 4000. A += on a long field is not atomic, so
     * increments from several threads need locking outside this class.
     */
    public void incrementBytesInTotal(long amount) {
        this.bytesInTotal += amount;
    }
    public void incrementBytesInCachable(long amount) {
        this.bytesInCachable += amount;
    }
    public void incrementBytesOutTotal(long amount) {
        this.bytesOutTotal += amount;
    }
    public void incrementBytesOutCachable(long amount) {
        this.bytesOutCachable += amount;
    }
    public void incrementBytesOutFromCache(long amount) {
        this.bytesOutFromCache += amount;
    }
    public void incrementBytesInFromCache(long amount) {
        this.bytesInFromCache += amount;
    }
    public void incrementBytesInFromNetworkChunkedProcessed(long amount) {
        this.bytesInFromNetworkChunkedProcessed += amount;
    }
    public void incrementRequests(long amount) {
        this.requests += amount;
    }
    public void incrementRequestsFromCache(long amount) {
        this.requestsFromCache += amount;
    }
    public void incrementRequestsCachable(long amount) {
        this.requestsCachable += amount;
    }
    public void incrementResponsesChunkedProcessed(long amount) {
        this.responsesChunkedProcessed += amount;
    }
    /**
     * Closing a connection subtracts nothing here; only a negative amount or the setter lowers
     * this count.
     */
    public void incrementOpenConnectionCount(long amount) {
        this.openConnectionCount += amount;
    }
    public void incrementOpenConnectionDuration(long amount) {
        this.openConnectionDuration += amount;
    }
    public void incrementOriginalContentLengthFromNetwork(long amount) {
        this.originalContentLengthFromNetwork += amount;
    }
    public void incrementCompressedContentLengthFromNetwork(long amount) {
        this.compressedContentLengthFromNetwork += amount;
    }
    public void incrementCompressedRequestsTotal(long amount) {
        this.compressedRequestsTotal += amount;
    }
    public void incrementCompressedRequestsLargerThanOriginal(long amount) {
        this.compressedRequestsLargerThanOriginal += amount;
    }
    public void incrementBytesOutEncrypted(long amount) {
        this.bytesOutEncrypted += amount;
    }
    public void incrementBytesInEncrypted(long amount) {
        this.bytesInEncrypted += amount;
    }
    public void incrementBytesOutNonEncrypted(long amount) {
        this.bytesOutNonEncrypted += amount;
    }
    public void incrementBytesInNonEncrypted(long amount) {
        this.bytesInNonEncrypted += amount;
    }
    public void incrementRequestsThrottled(long amount) {
        this.requestsThrottled += amount;
    }
    public void incrementVideoSavings(long amount) {
        this.videoSavings += amount;
    }
    public void incrementDoubletapConnections(long amount) {
        this.doubletapConnections += amount;
    }
    public void incrementDoubletapWinners(long amount) {
        this.doubletapWinners += amount;
    }
    public void incrementLoadBalanceThresholdDiff(long amount) {
        this.loadBalanceThresholdDiff += amount;
    }
    public void incrementConnections(long amount) {
        this.connections += amount;
    }
    public void incrementDoubletapSwitches(long amount) {
        this.doubletapSwitches += amount;
    }

    /**
     * Lists every field in declaration order; a new field needs its own line here.
     */
    @Override
    public String toString() {
        // The name is fixed text, so a subclass prints this name too.
        StringBuilder sb = new StringBuilder("DomainStatisticFromClient[");
        sb.append("domain=").append(domain);
        sb.append(", statSource=").append(statSource);
        sb.append(", connectionType=").append(connectionType);
        sb.append(", connectionSubType=").append(connectionSubType);
        sb.append(", tunnelled=").append(tunnelled);
        sb.append(", operatingMode=").append(operatingMode);
        sb.append(", domainCached=").append(domainCached);
        sb.append(", optimizationLevel=").append(optimizationLevel);
        sb.append(", serverRegionHost=").append(serverRegionHost);
        sb.append(", serverRegionPort=").append(serverRegionPort);
        sb.append(", dateTimeMillis=").append(dateTimeMillis);
        sb.append(", numberDaysActive=").append(numberDaysActive);
        sb.append(", resourceActivityEntry=").append(resourceActivityEntry);
        sb.append(", updateDate=").append(updateDate);
        sb.append(", createDate=").append(createDate);
        sb.append(", durationMillis=").append(durationMillis);
        sb.append(", durationMillisFromCache=").append(durationMillisFromCache);
        sb.append(", bytesInTotal=").append(bytesInTotal);
        sb.append(", bytesInCachable=").append(bytesInCachable);
        sb.append(", bytesOutTotal=").append(bytesOutTotal);
        sb.append(", bytesOutCachable=").append(bytesOutCachable);
        sb.append(", bytesOutFromCache=").append(bytesOutFromCache);
        sb.append(", bytesInFromCache=").append(bytesInFromCache);
        sb.append(", bytesInFromNetworkChunkedProcessed=").append(bytesInFromNetworkChunkedProcessed);
        sb.append(", requests=").append(requests);
        sb.append(", requestsFromCache=").append(requestsFromCache);
        sb.append(", requestsCachable=").append(requestsCachable);
        sb.append(", responsesChunkedProcessed=").append(responsesChunkedProcessed);
        sb.append(", openConnectionCount=").append(openConnectionCount);
        sb.append(", openConnectionDuration=").append(openConnectionDuration);
        sb.append(", originalContentLengthFromNetwork=").append(originalContentLengthFromNetwork);
        sb.append(", compressedContentLengthFromNetwork=").append(compressedContentLengthFromNetwork);
        sb.append(", compressedRequestsTotal=").append(compressedRequestsTotal);
        sb.append(", compressedRequestsLargerThanOriginal=").append(compressedRequestsLargerThanOriginal);
        sb.append(", bytesOutEncrypted=").append(bytesOutEncrypted);
        sb.append(", bytesInEncrypted=").append(bytesInEncrypted);
        sb.append(", bytesOutNonEncrypted=").append(bytesOutNonEncrypted);
        sb.append(", bytesInNonEncrypted=").append(bytesInNonEncrypted);
        sb.append(", requestsThrottled=").append(requestsThrottled);
        sb.append(", videoSavings=").append(videoSavings);
        sb.append(", doubletapConnections=").append(doubletapConnections);
        sb.append(", doubletapWinners=").append(doubletapWinners);
        sb.append(", loadBalanceThresholdDiff=").append(loadBalanceThresholdDiff);
        sb.append(", connections=").append(connections);
        sb.append(", doubletapSwitches=").append(doubletapSwitches);
        sb.append(", videoThrottleRate=").append(videoThrottleRate);
        sb.append(", activeNetwork=").append(activeNetwork);
        sb.append(", signalLevel=").append(signalLevel);
        sb.append(", bondMode=").append(bondMode);
        sb.append(", apType=").append(apType);
        sb.append(", networkAccessPointId=").append(networkAccessPointId);
        sb.append(", networkId=").append(networkId);
        sb.append("]");
        return sb.toString();
    }
}
