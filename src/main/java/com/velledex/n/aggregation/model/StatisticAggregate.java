package com.velledex.n.aggregation.model;

import com.velledex.common.database.schema.DomainStatisticTable;
import com.velledex.common.domain.ResourceRecord;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Object to hold aggregates. Main purpose of this class is to store running
 * totals. This class is not thread safe.
 * <p>
 * What the totals hold (the domain_statistic and user_statistics columns they feed): request and
 * response bytes are the bytes in from the network and from the cache, connect and transfer
 * millis the bytes out to the network and from the cache; totalBytesIn/Out the request duration
 * and its part served from the cache; maxLatency/totalLatency the original and compressed content
 * lengths; the cache and peer totals the encrypted and non-encrypted bytes in and out.
 */
public class StatisticAggregate {
	private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger( StatisticAggregate.class.getName() );

	public long totalRequestBytes = 0;
	public long totalResponseBytes = 0;
	public long totalConnectMillis = 0;
	public long totalTransferMillis = 0;
	public int requestCount = 0;
	
	public int timedCount = 0;
	public long totalDurationMillis = 0;

	public int nonEmptyCount = 0;

	public long totalBytesIn = 0;
	public long totalBytesOut = 0;
	
	public long maxLatency = 0;
	public long totalLatency = 0;

	public long totalCacheBytes = 0;
	public long totalCacheMisses = 0;
	
	public long totalPeerBytes = 0;
	public long totalPeerMillis = 0;
	
	public int compressedCount = 0;
    public int trustedCount = 0;

    public int throttledCount = 0;
    
    public int totalRetries = 0;
    public long totalTimeoutMillis = 0;
    private int totalPorts = 0;
    public long totalSentAt = 0;
    public long totalReceivedAt = 0;
    public int resetCount = 0; 
    public int roamingCount = 0;
    public int totalResponseStatus = 0;
    public int persistentCount = 0;
    public int privateCount = 0;
    
    /**
     * This adds one record. The counts are ints and the totals are longs, so counts can overflow
     * first on very large inputs.
     */
    public void accumulate( ResourceRecord stats ) {

		totalRequestBytes += stats.bytesDomain;
		totalResponseBytes += stats.bytesSession;

        totalConnectMillis += stats.openedAtMillis;
        totalTransferMillis += stats.closedAtMillis;

        
        requestCount++;

        if ( stats.bondingMode == DomainStatisticTable.BondingMode.DOUBLETAPPED_CELLULAR ) {
			resetCount++;
        }
		
		// Only records with a positive byte count count as non-empty; zero and negative counts are
		// excluded.
		if ( stats.bytesSession > 0 ) {
			nonEmptyCount++;
		}
		
        // A duration is added only when both dates exist, so the average is totalDurationMillis
        // divided by timedCount, not by requestCount. For example, dates 1000 ms apart add 1000.
        if ( stats.startDate != null && stats.endDate != null ) {
            timedCount++;
            long d = stats.endDate.getTime() - stats.startDate.getTime();
            totalDurationMillis += d;
            StatisticAggregate.LOG.debug( "IntermediateStatisticAggregated: " + stats.domain + " Duration: " + d );
        }
        
        totalBytesIn += stats.compressedBytesDomain;
        totalBytesOut += stats.bytesSession > 0 ? stats.compressedBytesDomain : 0;
        
        
        // This adds the larger of the two counts. For example, values 5 and 3 add 5 here, and
        // throttledCount rises by one.
        maxLatency += stats.elapsedMillis > stats.compressedBytesSession ? stats.elapsedMillis : stats.compressedBytesSession;
        totalLatency += stats.elapsedMillis;

		if ( stats.isIncogniteActive ) {
		    trustedCount++;
		}
		
		if ( stats.isPrivacyLeakDetected ) {
		    compressedCount++;
		}
		
		// A record with seenCount 0 is never counted as throttled.
		if ( stats.compressedBytesSession > 0 && stats.elapsedMillis > stats.compressedBytesSession ) {
			throttledCount++;
		}

		totalCacheBytes += stats.downloadedBytes;
		totalCacheMisses += stats.downloadTime;

		totalPeerBytes += stats.downloadSpeed;
		totalPeerMillis += stats.averageSpeed;

        totalRetries += stats.bondingLevel;
        totalTimeoutMillis += stats.times;
        totalPorts += stats.wifiUsagePercentage;
        totalSentAt += stats.tcpRtt;
        totalReceivedAt += stats.signalStrength;
        
        if ( stats.isKeepAlive ) { 
			roamingCount++;
        }

        totalResponseStatus += stats.connectionIndex;
        
        if ( stats.isPushServiced ) {
			persistentCount++;
        }
        
        if ( stats.isDoubleTapWinner ) {
			privateCount++;
        }
	}
}
