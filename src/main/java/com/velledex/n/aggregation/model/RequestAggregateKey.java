/*
 * Value key that groups ResourceRecords for request summaries and totals: DomainBucket merges
 * records with equal keys into one StatisticAggregate, and StatisticStore keeps a list of
 * aggregates per key. The public constructor copies record fields into the private one by position
 * and reduces the bondingMode enum to an int. The timestamp is normalised with
 * DomainUtils.startOfDay, so records whose times normalise to the same value can share a key.
 * Equality and hashing compare all 21 fields, and the hash is computed once and cached.
 */
package com.velledex.n.aggregation.model;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.common.domain.DomainUtils;
import com.velledex.common.domain.ResourceRecord;

/**
 * Key for looking up aggregates. This class is not thread safe.
 */
public final class RequestAggregateKey {
	public final String domain;
	public final String statSource;
	public final String statSourceName;
	public final String refererDomain;
	public final boolean tunnelled;
	public final String operatingMode;
	public final boolean domainCached;
	public final ConnectionType connectionType;
	public final String connectionSubType;
	
	public final int optimizationLevel;
	public final String serverRegionHost;
	public final int serverRegionPort;
	/**
	 * Holds the value after DomainUtils.startOfDay, not the raw record time.
	 */
	public final long timestamp;
	public final boolean cacheable;
	public final boolean bytesInChunked;
	public final int videoThrottleRate;
	public final int protectionLevel;
	public final long networkAccessPointId;
	public final ConnectionType activeNetwork;
	public final int signalLevel;
	/**
	 * Ordinal of the record's bondingMode, or 0 when it is null.
	 */
	public final int bondMode;

	/**
	 * Null until hashCode first runs; afterwards it holds the hash, which is valid for good
	 * because every key field is final.
	 */
	private Integer cachedHash = null;
	
	/**
	 * Build a new key.
	 */
	private RequestAggregateKey(
			final String domain,
			final String statSource,
			final String statSourceName,
			final String refererDomain,
			final boolean tunnelled,
			final String operatingMode,
			final boolean domainCached,
			final ConnectionType connectionType,
			final String connectionSubType,
			final int optimizationLevel,
			final String serverRegionHost,
			final int serverRegionPort,
			final long timestamp,
			final boolean cacheable,
			final boolean bytesInChunked,
			final int videoThrottleRate,
			final int protectionLevel,
			final long networkAccessPointId,
			final ConnectionType activeNetwork,
			final int signalLevel,
			final int bondMode ) {
		this.domain = domain;
		this.statSource = statSource;
		this.statSourceName = statSourceName;
		this.refererDomain = refererDomain;
		this.tunnelled = tunnelled;
		this.operatingMode = operatingMode;
		this.domainCached = domainCached;
		this.connectionType = connectionType;
		this.connectionSubType = connectionSubType;
		this.optimizationLevel = optimizationLevel;
		this.serverRegionHost = serverRegionHost;
		this.serverRegionPort = serverRegionPort;
		// Only the timestamp is transformed; every other argument is stored as given.
		this.timestamp = DomainUtils.startOfDay( timestamp );
		this.cacheable = cacheable;
		this.bytesInChunked = bytesInChunked;
		this.videoThrottleRate = videoThrottleRate;
		this.protectionLevel = protectionLevel;
		this.networkAccessPointId = networkAccessPointId;
		this.activeNetwork = activeNetwork;
		this.signalLevel = signalLevel;
		this.bondMode = bondMode;
	}
	
	/**
	 * Build a new key from a statistic.
	 * 
	 * @param stats the statistic data
	 */
	public RequestAggregateKey( ResourceRecord stats ) {
		// Arguments bind by position, not name: stats.path becomes statSource, clientName
		// statSourceName, isTLS tunnelled, userAgent operatingMode, cached domainCached,
		// contentType connectionSubType, priority optimizationLevel, network serverRegionHost,
		// optimizationLevel serverRegionPort, updateSession cacheable, isCompressed
		// bytesInChunked, wifiUsagePercentage videoThrottleRate, signalStrength protectionLevel,
		// connectionIndex signalLevel. Reordering either list changes which field feeds which key
		// part. A null bondingMode and the enum's first constant both give 0, so they produce
		// equal keys.
		this(
			stats.domain,
			stats.path,
			stats.clientName,
			stats.refererDomain,
			stats.isTLS,
			stats.userAgent,
			stats.cached,
			stats.connectionType,
			stats.contentType,
			stats.priority,
			stats.network,
			stats.optimizationLevel,
			stats.timestamp,
			stats.updateSession,
			stats.isCompressed,
			stats.wifiUsagePercentage,
			stats.signalStrength,
			stats.networkAccessPointId,
			stats.activeNetwork,
			stats.connectionIndex, 
			stats.bondingMode == null ? 0 : stats.bondingMode.ordinal()
		);
	}
	
	@Override
	public int hashCode() {
		if ( cachedHash == null )
		{
			// Two threads may both compute the hash at once; since the fields are final they store
			// the same value.
			cachedHash = new HashCodeBuilder( 17, 37 )
			.append( domain )
			.append( statSource )
			.append( statSourceName )
			.append( refererDomain )
			.append( tunnelled )
			.append( operatingMode )
			.append( domainCached )
			.append( connectionType )
			.append( connectionSubType )
			.append( optimizationLevel )
			.append( serverRegionHost )
			.append( serverRegionPort )
			.append( timestamp )
			.append( cacheable )
			.append( bytesInChunked )
			.append( videoThrottleRate )
			.append( protectionLevel )
			.append( networkAccessPointId )
            .append( activeNetwork )
            .append( signalLevel )
            .append( bondMode )
			.toHashCode();
		}
		
		// Auto-unboxes the cached Integer.
		return cachedHash;
	}

	@Override
	public boolean equals( Object obj ) {
		if (obj == null ) { return false; }
		if (obj == this ) { return true; }
		// Keys are equal only to keys of exactly this class.
		if (obj.getClass() != getClass()) {
			return false;
		}
		
		RequestAggregateKey aggregateKey = (RequestAggregateKey)obj;
		
		// EqualsBuilder compares object fields null-aware, so two null fields count as equal.
		return new EqualsBuilder()
        .append( domain, aggregateKey.domain )
        .append( statSource, aggregateKey.statSource )
        .append( statSourceName, aggregateKey.statSourceName )
        .append( refererDomain, aggregateKey.refererDomain )
        .append( tunnelled, aggregateKey.tunnelled )
        .append( operatingMode, aggregateKey.operatingMode )
        .append( domainCached, aggregateKey.domainCached )
        .append( connectionType, aggregateKey.connectionType )
        .append( connectionSubType, aggregateKey.connectionSubType )
        .append( optimizationLevel, aggregateKey.optimizationLevel)
        .append( serverRegionHost, aggregateKey.serverRegionHost)
        .append( serverRegionPort, aggregateKey.serverRegionPort )
        .append( timestamp, aggregateKey.timestamp )
        .append( cacheable, aggregateKey.cacheable )
        .append( bytesInChunked, aggregateKey.bytesInChunked )
        .append( videoThrottleRate, aggregateKey.videoThrottleRate )
        .append( protectionLevel, aggregateKey.protectionLevel )
        .append( networkAccessPointId, aggregateKey.networkAccessPointId )
        .append( activeNetwork, aggregateKey.activeNetwork )
        .append( signalLevel, aggregateKey.signalLevel )
        .append( bondMode, aggregateKey.bondMode )
		.isEquals();
	}

	/**
	 * Labels the output RequestStatisticAggregateKey; the hashCode part prints null until hashCode
	 * has been called.
	 */
	@Override
	public String toString() {
	    return "RequestStatisticAggregateKey{" +
	        "domain='" + domain + '\'' +
	        ", statSource='" + statSource + '\'' +
	        ", statSourceName='" + statSourceName + '\'' +
	        ", refererDomain='" + refererDomain + '\'' +
	        ", isTunnelled=" + tunnelled +
	        ", operatingMode='" + operatingMode + '\'' +
	        ", isDomainCached=" + domainCached +
	        ", connectionType=" + connectionType +
	        ", connectionSubType='" + connectionSubType + '\'' +
	        ", optimizationLevel=" + optimizationLevel +
	        ", serverRegionHost='" + serverRegionHost + '\'' +
	        ", serverRegionPort=" + serverRegionPort +
	        ", timestamp=" + timestamp +
	        ", cacheable=" + cacheable +
	        ", bytesInFromNetworkChunkedProcessed=" + bytesInChunked +
	        ", videoThrottleRate=" + videoThrottleRate +
	        ", protectionLevel=" + protectionLevel +
	        ", networkAccessPointId=" + networkAccessPointId +
	        ", activeNetwork=" + activeNetwork +
	        ", signalLevel=" + signalLevel +
	        ", bondMode=" + bondMode +
	        ", hashCode=" + cachedHash +
	        '}';
	}
}
