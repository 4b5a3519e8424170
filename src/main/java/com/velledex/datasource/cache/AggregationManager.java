/*
 * Runs one scheduled pass that groups each domain's ResourceRecords into a DomainBucket and
 * appends the bucket's three aggregate maps to a StatisticStore, then calls
 * DataUsageAggregator.INSTANCE.aggregateStats. Known domains are loaded once from the database
 * field and decide whether a domain's bucket collects connection summaries. The public fields
 * intermediateStorage, database and callback are read when the task runs, so they must be set
 * before start schedules it; a null intermediateStorage makes the run log and skip. The
 * aggregating flag keeps two runs from overlapping, and stop cancels the scheduled task.
 */
package com.velledex.datasource.cache;

import com.velledex.common.cachestats.CacheEntryInfo;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.core.Scheduler;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.n.aggregation.model.DomainBucket;
import com.velledex.n.aggregation.model.StatisticStore;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

/**
 * Intermediate aggregation.
 */
public enum AggregationManager {
    
	/**
	 * Single shared instance; all state below is shared by every caller.
	 */
	INSTANCE;
	
    static final Logger LOG = LoggerFactory2.INSTANCE.getLogger( AggregationManager.class.getSimpleName() );
    
	/**
	 * Set by start and cleared by stop; start assigns a new handle on each call, and stop cancels
	 * only the latest one.
	 */
	private ScheduledFuture<?> aggregationTask;
    public StatisticStore intermediateStorage = null;
	
	/**
	 * Swapped for a whole new set by setKnownDomains rather than changed in place; read by
	 * isKnownDomain.
	 */
	private Set<String> configuredDomains = new HashSet<String>();
    
    private final Object lock = new Object();

    /**
     * Becomes true only after a successful load, so a failed or skipped load is tried again on the
     * next run.
     */
    private boolean storeLoaded = false;
    
    /**
     * With no database, no domain is known, so no bucket collects connection summaries.
     */
    public DataUsageAggregator database = null;
    public AggregationCallback callback = null;
    
    /**
     * True while a run is in progress; getAndSet(true) both tests and claims it in one step.
     */
    AtomicBoolean aggregating = new AtomicBoolean(false);
    
    public synchronized void stop()
    {
		if ( aggregationTask != null )
		{
	        LOG.info( "Terminating intermediate aggregation" );
	        // Passing true lets a run that is already executing be interrupted.
	        aggregationTask.cancel( true );
	        aggregationTask = null;
		}
		else
		{
			LOG.warn( "Intermediate aggregation not running" );
		}
    }
    
    /**
     * The map is captured by reference and read only when the task runs, so changes made to it
     * before then are seen by the run.
     */
    public synchronized void start( final Map<String, List<ResourceRecord>> resourcesByDomain )
    {
    	aggregationTask = Scheduler.INSTANCE.schedule(
            new Runnable() {

                @Override
                public void run() {
                    try {
                    	// A run that finds the flag already set returns here, outside the inner
                    	// finally, so it leaves the other run's flag untouched.
                    	if ( aggregating.getAndSet(true) )
                    	{
                    		LOG.info("Already aggregating");
                    		return;
                    	}
                    	
                    	try
                    	{
                            LOG.info( "Starting intermediate aggregation" );
                            
                            // Runs before the storage check, so known domains are loaded even when
                            // the run then skips.
                            loadKnownDomains();
                            
                            if ( intermediateStorage == null )
                            {
                            	LOG.warn( "IntermediateStorage not configured, skipping processing" );
                            	// This return still passes through the finally below, which clears
                            	// the flag.
                            	return;
                            }

                            // Called only once storage is present and before any bucket is filled.
                            if ( callback != null ) callback.beforeAggregation();
                            
                            LOG.info( "Starting aggregation" );
                            
                    		long startTime = System.currentTimeMillis();
                    		
                    		int itemCount = 0;
                    		
                    		for ( String domain : resourcesByDomain.keySet() )
                    		{
                    			// A known domain gets a bucket with connection summaries enabled;
                    			// every domain gets a fresh bucket per run.
                    			DomainBucket bucket = new DomainBucket( domain, isKnownDomain( domain ) );
                    			
                    			List<ResourceRecord> resources = resourcesByDomain.get( domain );
                    			
                    			for( ResourceRecord stat : resources )
                    			{
                    				// Records filed under the wrong domain are logged and dropped;
                    				// a record with a null domain throws here, which ends the
                    				// whole run in the catch below.
                    				if ( !stat.domain.equals( bucket.domain ) )
                    				{
                    					DomainBucket.LOG.info( "Invalid stat: expected domain=" + bucket.domain + " stat domain=" + stat.domain );
                    					continue;
                    				}
                    				
                    				// Records with a start date go to the totals, which the store
                    				// keeps as pending aggregates; the others go to request
                    				// summaries and, for known domains, to connection summaries.
                    				if ( stat.startDate != null )
                    				{
                                        bucket.addRequestTotal( stat );
                                    }
                                    else
                                    {
                                        bucket.addRequestSummary( stat );

                                        if ( bucket.connectionEnabled )
                                        {
                                        	bucket.addConnectionSummary( stat );
                                        }
                                    }
                    			}
                    			
                    			// Counts every record in the list, skipped ones included: a list
                    			// of 5 with 1 mismatched domain adds 5.
                    			itemCount += resources.size();
                    			
                    			intermediateStorage.addRequestAggregates( bucket.requestSummaries );
                    			intermediateStorage.addConnectionAggregates( bucket.connectionSummaries );
                    			intermediateStorage.addPendingAggregates( bucket.requestTotals );
                    		}
                    		
                    		// Runs once, after every domain's buckets have been added to the
                    		// store.
                    		int[] statSaveResults = DataUsageAggregator.INSTANCE.aggregateStats();
                            
                    		long duration = System.currentTimeMillis() - startTime;
                    		
                    		LOG.warn( "Aggregation: time={} count={}/{}", duration, itemCount, statSaveResults );
                    	}
                    	finally
                    	{
                    		// Clears the flag on normal end, early return or exception, so the
                    		// next run can proceed.
                    		aggregating.set( false );
                    	}
                    } catch ( Throwable ex ) {
                        // Catching Throwable keeps any failure, including from the callback or
                        // aggregateStats, inside run; it is only logged.
                        LOG.warn( "Error running aggregation", ex );
                    }
                }
            },
            0, 0 );
    }
    
    final synchronized void loadKnownDomains()
    {
        // Does nothing once loaded or while database is null.
        if ( !storeLoaded && database != null )
        {
	        try {
	            setKnownDomains( database.getTopSites2() );
            
	            storeLoaded = true;
	        }
            catch (SQLException ex) {
                // Only SQLException is handled here; storeLoaded stays false so the next run
                // retries the load.
                LOG.error( "Database error", ex );
            }
        }
    }
    
    /**
     * Determine whether the domain is one of the known domains.
     * @param domain the domain to query
     * @return true if the domain is known
     */
    final boolean isKnownDomain( String domain )
    {
    	// Looks up in whichever set is current at the time of the call.
    	synchronized ( configuredDomains )
    	{
    		return configuredDomains.contains( domain );
    	}
    }
    
    /**
     * Replaces the set of known domains.
     * 
     * @param topSites entries whose domains become the known domains
     */
    public void setKnownDomains( List<CacheEntryInfo> topSites )
    {
        // The new set is filled before the swap, so a reader sees either the old set or the
        // complete new one; duplicate domains collapse, and an empty list leaves no domain known.
        final Set<String> knownDomains = new HashSet<String>( topSites.size() ); 
        
    	for( CacheEntryInfo topSite : topSites )
    	{
    		knownDomains.add( topSite.domain );
    	}
    	
    	synchronized (lock)
        {
    	    configuredDomains = knownDomains;
        }
    }
}
