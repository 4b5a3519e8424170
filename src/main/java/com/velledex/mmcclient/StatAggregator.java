/*
 * Folds a batch of connection stats into one domain statistic for each distinct combination of
 * seven connection attributes. Each statistic gets the counters that each stat gained since its
 * last post. aggregate builds an AggregationKey from each stat, looks up or creates the matching
 * DomainStatisticFromClient in a map, overwrites its descriptive fields from the stat and
 * increments its counters. Results pile up in the aggregates map across calls, since nothing here
 * clears it, so a caller reads the map after feeding in all the batches it wants combined.
 */
package com.velledex.mmcclient;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.DomainStatisticFromClient;
import com.velledex.common.cachestats.ConnectionStat;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.lang.EqualsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Aggregates connection stats into one domain statistic per key of connection type, connection sub type, tunnelling,
 * operating mode, active network, signal level and bond mode.
 */
public final class StatAggregator {
    /**
     * Keyed by value equality of AggregationKey, so stats that agree on all seven key fields share
     * one target; being a HashMap, it gives no order when iterated.
     */
    Map<AggregationKey, DomainStatisticFromClient> aggregates = new HashMap<>();

    /**
     * Collects connection stats into an aggregate.
     *
     * @param items The source statistic collection.  If
     * {@code null}, no aggregation performed.
     */
    public final void aggregate(List<ConnectionStat> items, long logTime) {
        // A null list leaves the map unchanged, and an empty list adds nothing either.
        if (items != null) {
            for (ConnectionStat item : items) {
                AggregationKey key = new AggregationKey(item);
                DomainStatisticFromClient target = aggregates.get(key);
                // A new target is created only the first time a key is seen; it is put back in the
                // map after every stat, which changes nothing for an existing entry.
                if (target == null) {
                    target = new DomainStatisticFromClient();
                }
                target.setDomain("AGGREGATED");
                target.setStatSource("");
                // connection stat
                target.setConnectionType(item.connectionType);
                target.setConnectionSubType(item.connectionSubType);
                target.setTunnelled(item.tunnelled);
                target.setOperatingMode(item.operatingMode);
                target.setActiveNetwork(item.activeNetwork);
                target.setSignalLevel(item.signalLevel);
                target.setBondMode(item.bondMode);
                target.setDomainCached(false);
                target.setDateTimeMillis(logTime);
                target.setActiveNetwork(item.activeNetwork);
                // counters since the last post
                target.incrementBytesInTotal(item.bytesInTotal - item.lastPostBytesInTotal);
                target.incrementBytesInCachable(item.bytesInCachable - item.lastPostBytesInCachable);
                target.incrementBytesOutTotal(item.bytesOutTotal - item.lastPostBytesOutTotal);
                target.incrementBytesOutCachable(item.bytesOutCachable - item.lastPostBytesOutCachable);
                target.incrementBytesOutFromCache(item.bytesOutFromCache - item.lastPostBytesOutFromCache);
                target.incrementBytesInFromCache(item.bytesInFromCache - item.lastPostBytesInFromCache);
                target.incrementBytesInFromNetworkChunkedProcessed(item.bytesInFromNetworkChunkedProcessed
                        - item.lastPostBytesInFromNetworkChunkedProcessed);
                target.incrementRequests(item.requestsTotal - item.lastPostRequestsTotal);
                target.incrementRequestsFromCache(item.requestsServedFromCache - item.lastPostRequestsServedFromCache);
                target.incrementRequestsCachable(item.requestsCachable - item.lastPostRequestsCachable);
                target.incrementResponsesChunkedProcessed(item.responsesChunkedProcessed
                        - item.lastPostResponsesChunkedProcessed);
                target.incrementOpenConnectionCount(item.openConnectionsCount - item.lastPostOpenConnectionsCount);
                target.incrementOpenConnectionDuration(item.openConnectionsDuration - item.lastPostOpenConnectionsDuration);
                // Durations have no increment method, so each is read, summed with the difference
                // and written back.
                target.setDurationMillis(target.getDurationMillis() + (item.durationMillis - item.lastPostDurationMillis));
                target.setDurationMillisFromCache(target.getDurationMillisFromCache()
                        + (item.durationMillisFromCache - item.lastPostDurationMillisFromCache));
                target.incrementOriginalContentLengthFromNetwork(item.originalContentLengthFromNetwork
                        - item.lastPostOriginalContentLengthFromNetwork);
                target.incrementCompressedContentLengthFromNetwork(item.compressedContentLengthFromNetwork
                        - item.lastPostCompressedContentLengthFromNetwork);
                target.incrementCompressedRequestsTotal(item.compressedRequestsTotal - item.lastPostCompressedRequestsTotal);
                target.incrementCompressedRequestsLargerThanOriginal(item.compressedRequestsLargerThanOriginal
                        - item.lastPostCompressedRequestsLargerThanOriginal);
                target.incrementBytesOutEncrypted(item.bytesOutEncrypted - item.lastPostBytesOutEncrypted);
                target.incrementBytesInEncrypted(item.bytesInEncrypted - item.lastPostBytesInEncrypted);
                target.incrementBytesOutNonEncrypted(item.bytesOutNonEncrypted - item.lastPostBytesOutNonEncrypted);
                target.incrementBytesInNonEncrypted(item.bytesInNonEncrypted - item.lastPostBytesInNonEncrypted);
                // Video savings and throttled requests are added as whole values with no last-post
                // subtraction, while the throttle rate is set, so the last stat under a key
                // decides it.
                target.incrementVideoSavings(item.videoSavings);
                target.incrementRequestsThrottled(item.requestsThrottled);
                target.setVideoThrottleRate(item.videoThrottleRate);
                target.incrementDoubletapConnections(item.doubletappedConnections - item.lastPostDoubletappedConnections);
                target.incrementDoubletapWinners(item.doubletapWinners - item.lastPostDoubletapWinners);
                target.incrementLoadBalanceThresholdDiff(item.lbThresholdDiff
                        - item.lastPostLbThresholdDiff);
                target.incrementConnections(item.connections - item.lastPostConnections);
                target.incrementDoubletapSwitches(item.dtSwitches - item.lastPostDtSwitches);
                // Update and create dates, like the throttle rate, end up as those of the last
                // stat processed for the key in list order.
                target.setUpdateDate(item.updateDate);
                target.setCreateDate(item.createDate);
                // The config switch is read for each stat; when it is off, the access point fields
                // are set to null, so no access point data leaves with the aggregate.
                if (MoboConfigInstance.get().getGlobal().isPostWifiSessionsToMmc()) {
                    target.setApType(item.apType);
                    target.setNetworkAccessPointId(item.networkAccessPointId);
                    target.setNetworkId(item.networkId);
                } else {
                    target.setApType(null);
                    target.setNetworkAccessPointId(null);
                    target.setNetworkId(null);
                }
                aggregates.put(key, target);
            }
        }
    }

    /** A normalized map key for a connection stat. */
    static final class AggregationKey {
        /**
         * The seven fields are copied from the stat at construction, and hashCode and equals both
         * use exactly these seven, which keeps them consistent as HashMap requires. Adding a field
         * to one but not the other would split or merge aggregates.
         */
        private final ConnectionType connectionType;
        private final String connectionSubType;
        private final boolean tunnelled;
        private final String operatingMode;
        private final ConnectionType activeNetwork;
        private final int signalLevel;
        private final int bondMode;

        public AggregationKey(ConnectionStat connectionStat) {
            connectionType = connectionStat.connectionType;
            connectionSubType = connectionStat.connectionSubType;
            tunnelled = connectionStat.tunnelled;
            operatingMode = connectionStat.operatingMode;
            activeNetwork = connectionStat.activeNetwork;
            signalLevel = connectionStat.signalLevel;
            bondMode = connectionStat.bondMode;
        }

        @Override
        public final int hashCode() {
            // HashCodeBuilder folds the fields in a fixed order, starting from 17 with multiplier
            // 37; null references add a fixed amount instead of throwing.
            return new HashCodeBuilder(17, 37)
                    .append(connectionType)
                    .append(connectionSubType)
                    .append(tunnelled)
                    .append(operatingMode)
                    .append(activeNetwork)
                    .append(signalLevel)
                    .append(bondMode)
                    .toHashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            // Null and same-instance checks come first, and the exact class test means a key never
            // equals an instance of any other class.
            if (obj == null) {
                return false;
            }
            if (obj == this) {
                return true;
            }
            if (obj.getClass() != getClass()) {
                return false;
            }
            AggregationKey other = (AggregationKey) obj;
            // Compares the seven fields pairwise through EqualsBuilder and reads the outcome from
            // its equal field.
            return new EqualsBuilder()
                    .append(connectionType, other.connectionType)
                    .append(connectionSubType, other.connectionSubType)
                    .append(tunnelled, other.tunnelled)
                    .append(operatingMode, other.operatingMode)
                    .append(activeNetwork, other.activeNetwork)
                    .append(signalLevel, other.signalLevel)
                    .append(bondMode, other.bondMode)
                    .equal;
        }
    }
}
