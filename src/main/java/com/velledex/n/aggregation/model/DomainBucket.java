package com.velledex.n.aggregation.model;

import com.velledex.common.domain.ResourceRecord;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Container class for processed data.
 */
public class DomainBucket {
    public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger( DomainBucket.class.getName() );
	
    /**
	 * The domain aggregated by this bucket.
	 */
	public final String domain;
	
	/**
	 * Whether connection summaries are collected for this domain.
	 */
	public final boolean connectionEnabled;
	
	/**
	 * Aggregates for this domain, by key.
	 */
	public final Map<RequestAggregateKey, StatisticAggregate> requestSummaries = new HashMap<RequestAggregateKey, StatisticAggregate>();
	public final Map<StatisticGroupKey, StatisticAggregate> connectionSummaries = new HashMap<StatisticGroupKey, StatisticAggregate>();
	public final Map<RequestAggregateKey, StatisticAggregate> requestTotals = new HashMap<RequestAggregateKey, StatisticAggregate>();

	/**
	 * Creates an empty bucket for a domain.
	 *
	 * @param domain the domain associated with this group of data
	 * @param connectionEnabled whether connection summaries are collected
	 */
	public DomainBucket( String domain, boolean connectionEnabled ) {
		this.domain = domain;
		this.connectionEnabled = connectionEnabled;
	}
	
    /**
     * Add a new total for this domain;
     */
	public final void addRequestTotal( ResourceRecord stats ) {
		final RequestAggregateKey key = new RequestAggregateKey( stats );
		
		synchronized( requestTotals ) {
			StatisticAggregate value = requestTotals.get( key );

			// The first record for a key creates the aggregate; later records with an equal key
			// fold into it.
			if ( value == null ) {
				value = new StatisticAggregate();
			}

			value.accumulate( stats );

			requestTotals.put( key, value );
		}
	}

    /**
     * Add a new connection summary.
     */
	public final void addConnectionSummary( ResourceRecord stats ) {
	    // only cacheable requests get a connection summary
	    if ( !stats.updateSession ) {
	        return;
	    }
	    
        final StatisticGroupKey key = new StatisticGroupKey( stats );
        
        synchronized( connectionSummaries ) {
            StatisticAggregate value = connectionSummaries.get( key );

            if ( value == null ) {
                value = new StatisticAggregate();
            }

            value.accumulate( stats );

            connectionSummaries.put( key, value );
        }
    }

    /**
     * Add a new request summary.
     */
    public final void addRequestSummary( ResourceRecord stats ) {
        final RequestAggregateKey key = new RequestAggregateKey( stats );
        
        synchronized( requestSummaries ) {
            StatisticAggregate value = requestSummaries.get( key );

            if ( value == null ) {
                value = new StatisticAggregate();
            }

            value.accumulate( stats );

            requestSummaries.put( key, value );
        }
    }
}
