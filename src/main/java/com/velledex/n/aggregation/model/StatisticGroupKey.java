/*
 * Value key for connection summaries: DomainBucket merges records with equal keys into one
 * StatisticAggregate, and StatisticStore keeps a list of aggregates per key. The public
 * constructor copies record fields into the private one by position, so stats.clientVersion
 * becomes statSourceName and stats.networkAccessPointId becomes updatedAt. statSourceName is
 * normalised by DomainUtils.canonicalKey and the timestamp by DomainUtils.startOfDay before
 * storage, so records whose values normalise alike share a key. Equality and hashing use every
 * field except connectionSubType, and the hash is computed once and cached.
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
public final class StatisticGroupKey {
	public final String domain;
	
	private final String statSource;
	public final String statSourceName;
	
	private final boolean tunnelled;
	private final String operatingMode;
	
	private final boolean domainCached;
	private final ConnectionType connectionType;
	/**
	 * Stored but left out of both hashCode and equals, so records that differ only here share a
	 * key.
	 */
	private final String connectionSubType;
	
	private final int optimizationLevel;
	private final String serverRegionHost;
	
    /**
     * Not final, but assigned only in the constructor, which the cached hash depends on.
     */
    private int serverRegionPort;
    
	public final long timestamp;
	
	private final boolean cacheable;
	/**
	 * Holds stats.networkAccessPointId, as passed by the public constructor.
	 */
	private long updatedAt;

	private Integer cachedHash = null;
	
	/**
	 * Build a new key.
	 * 
	 * @param domain the domain
	 * @param statSourceName the resource
	 * @param timestamp the event time
	 */
	private StatisticGroupKey(
		String domain,
		String statSource,
		String statSourceName,
		boolean tunnelled,
		String operatingMode,
		boolean domainCached,
		ConnectionType connectionType,
		String connectionSubType,
		int optimizationLevel,
		String serverRegionHost,
        int serverRegionPort,
		long timestamp,
		boolean cacheable,
		long updatedAt ) {
		this.domain = domain;
		this.statSource = statSource;
		// Equality compares the canonical form, not the raw value.
		this.statSourceName = DomainUtils.canonicalKey( statSourceName );
		this.tunnelled = tunnelled;
		this.operatingMode = operatingMode;
		this.domainCached = domainCached;
		this.connectionType = connectionType;
		this.connectionSubType = connectionSubType;
		this.optimizationLevel = optimizationLevel;
		this.serverRegionHost = serverRegionHost;
        this.serverRegionPort = serverRegionPort;
		this.timestamp = DomainUtils.startOfDay( timestamp );
		this.cacheable = cacheable;
		this.updatedAt = updatedAt;
	}
	
	/**
	 * Build a new key from a statistic.
	 * 
	 * @param stats the statistic data
	 */
	public StatisticGroupKey( ResourceRecord stats ) {
		// Order matters: each argument fills the private constructor's parameter in the same
		// position, whatever its name.
		this(
			stats.domain,
			stats.path,
			stats.clientVersion,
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
			stats.networkAccessPointId
		);
	}
	
	@Override
	public int hashCode() {
		if ( cachedHash == null )
		{
			// Includes the same fields that equals compares, which keeps equal keys hashing
			// equally.
			cachedHash = new HashCodeBuilder( 17, 37 )
			.append( domain )
			.append( statSource )
			.append( statSourceName )
			.append( tunnelled )
			.append( operatingMode )
			.append( domainCached )
			.append( connectionType )
			.append( optimizationLevel )
			.append( serverRegionHost )
			.append( serverRegionPort )
			.append( timestamp )
			.append( cacheable )
			.append( updatedAt )
			.toHashCode();
		}
		
		return cachedHash;
	}

	@Override
	public boolean equals( Object obj ) {
		if (obj == null ) { return false; }
		if (obj == this ) { return true; }
		if (obj.getClass() != getClass()) {
			return false;
		}
		
		StatisticGroupKey statisticGroupKey = (StatisticGroupKey)obj;
		
		// EqualsBuilder compares object fields null-aware, so two null fields count as equal.
		return new EqualsBuilder()
        .append( domain, statisticGroupKey.domain )
        .append( statSource, statisticGroupKey.statSource )
        .append( statSourceName, statisticGroupKey.statSourceName )
        .append( tunnelled, statisticGroupKey.tunnelled )
        .append( operatingMode, statisticGroupKey.operatingMode )
        .append( domainCached, statisticGroupKey.domainCached )
        .append( connectionType, statisticGroupKey.connectionType )
        .append( optimizationLevel, statisticGroupKey.optimizationLevel)
        .append( serverRegionHost, statisticGroupKey.serverRegionHost)
        .append( serverRegionPort, statisticGroupKey.serverRegionPort )
        .append( timestamp, statisticGroupKey.timestamp )
        .append( cacheable, statisticGroupKey.cacheable )
        .append( this.updatedAt, statisticGroupKey.updatedAt )
		.isEquals();
	}
}
