package com.velledex.n.aggregation.model;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import com.velledex.common.domain.DomainUtils;

/**
 * Key for looking up aggregates. This class is not thread safe.
 */
public final class DomainTimeKey {
	public final String domain;
	public final long bucket;
	public final ConnectionType connectionType;
	
	private final String tag;
	
	private Integer cachedHash = null;
	
	/**
	 * Build a new key.
	 * 
	 * @param domain the domain
	 * @param bucket the date bucket
	 * @param connectionType the connection type
	 * @param tag the tag
	 */
	public DomainTimeKey( String domain, long bucket, ConnectionType connectionType, String tag ) {
		this.domain = domain;
		// The time is cut to the start of its day, so all events of one day share a key.
		this.bucket = DomainUtils.startOfDay( bucket );
		this.connectionType = connectionType;
		this.tag = tag;
	}
	
	@Override
	public int hashCode() {
		if ( cachedHash == null )
		{
			// The hash is computed once and cached; this is sound only because every field in it
			// is final.
			cachedHash = new HashCodeBuilder( 17, 37 )
			.append( domain )
			.append( bucket )
			.append( connectionType )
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
		
		final DomainTimeKey key = (DomainTimeKey)obj;
		
		// The tag is left out of both equals and hashCode, so keys that differ only by tag are
		// equal.
		return new EqualsBuilder()
        .append( domain, key.domain )
        .append( bucket, key.bucket )
        .append( connectionType, key.connectionType )
		.isEquals();
	}
}
