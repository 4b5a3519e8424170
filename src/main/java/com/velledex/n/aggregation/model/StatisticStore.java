package com.velledex.n.aggregation.model;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Store for aggregated data.
 */
public enum StatisticStore {

	INSTANCE;
    
    private Map<RequestAggregateKey, List<StatisticAggregate>> requestAggregates
    = new HashMap<RequestAggregateKey, List<StatisticAggregate>>();
    
    private Map<StatisticGroupKey, List<StatisticAggregate>> connectionAggregates
    = new HashMap<StatisticGroupKey, List<StatisticAggregate>>();
    
    private Map<RequestAggregateKey, List<StatisticAggregate>> pendingAggregates
    = new HashMap<RequestAggregateKey, List<StatisticAggregate>>();

    
    /**
     * Removes and returns all current request aggregates.
     * 
     * @return all request aggregates
     */
    public final Map<RequestAggregateKey, List<StatisticAggregate>> drainRequestAggregates() {
		final Map<RequestAggregateKey, List<StatisticAggregate>> result = new HashMap<RequestAggregateKey, List<StatisticAggregate>>();

    	// The whole lock spans the copy and the clear, so no add can land between them and be
    	// lost; the lists themselves move to the caller, not copies of them.
    	synchronized( requestAggregates ) {
			for( RequestAggregateKey key : requestAggregates.keySet() ) {
				result.put( key, requestAggregates.get( key ) );
			}

			requestAggregates.clear();
		}
		
		return result;
	}
    
    /**
     * Returns all current request aggregates together with the pending ones,
     * without removing them.
     * 
     * @return all current request aggregates
     */
    public final Map<RequestAggregateKey, List<StatisticAggregate>> peekRequestAggregates() {
		final Map<RequestAggregateKey, List<StatisticAggregate>> result = new HashMap<RequestAggregateKey, List<StatisticAggregate>>();

    	synchronized( requestAggregates ) {
			for( RequestAggregateKey key : requestAggregates.keySet() ) {
				result.put( key, new LinkedList<StatisticAggregate>( requestAggregates.get( key ) ) );
			}
		}

    	// The two maps are locked one after the other, so the result is not one atomic snapshot of
    	// both.
    	synchronized( pendingAggregates ) {
			for( RequestAggregateKey key : pendingAggregates.keySet() ) {
				List<StatisticAggregate> pending = pendingAggregates.get( key );
				final List<StatisticAggregate> current = result.get( key );
				
				// When both maps hold a key, the result lists pending entries first, then current
				// ones. A key only in the pending map gets a copy of its stored list, while a key
				// with a null pending list maps to null and so drops its current entries.
				if ( pending != null ) {
					// copy so the stored pending list stays unchanged
					pending = new LinkedList<StatisticAggregate>( pending );
					if ( current != null ) {
						pending.addAll( current );
					}
				}
				
				result.put( key, pending );
			}
		}

		return result;
	}
    
    /**
     * Removes and returns all current connection aggregates.
     * 
     * @return all connection aggregates
     */
    public final Map<StatisticGroupKey, List<StatisticAggregate>> drainConnectionAggregates() {
		final Map<StatisticGroupKey, List<StatisticAggregate>> result = new HashMap<StatisticGroupKey, List<StatisticAggregate>>();

    	synchronized( connectionAggregates ) {
			for( StatisticGroupKey key : connectionAggregates.keySet() ) {
				result.put( key, connectionAggregates.get( key ) );
			}

			connectionAggregates.clear();
		}
		
		return result;
    }
    
    /**
     * Removes and returns all pending aggregates.
     * 
     * @return all pending aggregates
     */
    public final Map<RequestAggregateKey, List<StatisticAggregate>> drainPendingAggregates() {
		final Map<RequestAggregateKey, List<StatisticAggregate>> result = new HashMap<RequestAggregateKey, List<StatisticAggregate>>();

    	synchronized( pendingAggregates ) {
			for( RequestAggregateKey key : pendingAggregates.keySet() ) {
				result.put( key, pendingAggregates.get( key ) );
			}

			pendingAggregates.clear();
		}
		
		return result;
    }
    
    /**
     * Add all request aggregates to store. Each aggregate is appended to the list for its key.
     * 
     * @param values the request aggregates
     */
    public final void addRequestAggregates( final Map<RequestAggregateKey, StatisticAggregate> values ) {
        for( RequestAggregateKey key : values.keySet() ) {
        	// The lock is taken per key, so another thread can interleave between keys of one
        	// call. Each call appends one aggregate per key, so repeated batches for a key grow
        	// that key's list.
        	synchronized( requestAggregates ) {
        		List<StatisticAggregate> current = requestAggregates.get( key );
        		
        		if ( current == null ) {
        			current = new LinkedList<StatisticAggregate>();
        		}
        		
        		current.add( values.get( key ) );
        		
        		requestAggregates.put( key, current );
        	}
        }
    }
    
    /**
     * Add all connection aggregates to store. Each aggregate is appended to the list for its key.
     * 
     * @param values the connection aggregates
     */
    public final void addConnectionAggregates( final Map<StatisticGroupKey, StatisticAggregate> values ) {
        for( StatisticGroupKey key : values.keySet() ) {
        	synchronized( connectionAggregates ) {
        		List<StatisticAggregate> current = connectionAggregates.get( key );
        		
        		if ( current == null ) {
        			current = new LinkedList<StatisticAggregate>();
        		}
        		
        		current.add( values.get( key ) );
        		
        		connectionAggregates.put( key, current );
        	}
        }
    }
    
    /**
     * Add all pending aggregates to store.
     * 
     * @param values the pending aggregates
     */
    public final void addPendingAggregates( final Map<RequestAggregateKey, StatisticAggregate> values ) {
        // This works like addRequestAggregates, applied to the pending map that
        // peekRequestAggregates merges in.
        for( RequestAggregateKey key : values.keySet() ) {
        	synchronized( pendingAggregates ) {
        		List<StatisticAggregate> current = pendingAggregates.get( key );
        		
        		if ( current == null ) {
        			current = new LinkedList<StatisticAggregate>();
        		}
        		
        		current.add( values.get( key ) );
        		
        		pendingAggregates.put( key, current );
        	}
        }
    }
}
