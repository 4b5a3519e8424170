/*
 * Schedules a repeating task that measures free cache space and, when allowed, passes it to a
 * DynamicCacheAllocator. Each run turns off the connection context's Chrome caching flag, reloads
 * the size and compares it with the previous run's value; a drop larger than the configured
 * threshold forces a report even when the LogPostScheduler would not allow one. start, stop and
 * flush are synchronized on the reporter, and flush restarts only a task that is running.
 */
package com.velledex.f.stats;

import com.velledex.cache.ProxyContext;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.cache2.CacheSize;
import com.velledex.core.Diagnostics;
import com.velledex.core.Scheduler;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.EntryReader;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.mmcclient.LogPostScheduler;

import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;

/**
 * Periodically reports the free cache space. A drop in free space
 * above the configured threshold forces a report regardless of
 * the reporting policy.
 */
public class CacheStatisticsReporter {
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(CacheStatisticsReporter.class.getSimpleName());
	private long reportingInterval;
	private long freeSpaceDelta;
	private ScheduledFuture<?> reportingTask;
	private boolean freeSpaceDropped = false;
	private final ProxyContext cache;
	private final DynamicCacheAllocator reporter;
	private final CacheSize freeSpaceMonitor;
	private final LogPostScheduler reportingPolicy;

	public CacheStatisticsReporter(ProxyContext c,
			DynamicCacheAllocator reporter,
			EntryReader cacheReader,
			LogPostScheduler reportingPolicy) {
		this.cache = c;
		this.reporter = reporter;
		this.freeSpaceMonitor = new CacheSize(cacheReader);
		this.reportingPolicy = reportingPolicy;
	}
	
	public final synchronized void start() {
		log.warn("CacheStatisticsReporter started");
		// start must not be called while a task is scheduled; stop clears the field so the
		// reporter can be started again.
		Diagnostics.check(this.reportingTask == null);

		// The interval is read fresh on every start and serves as both the initial delay and the
		// period.
		this.reportingInterval = MoboConfigInstance.get()
			.getGlobal().getStatisticsReportingInterval();
		
		this.freeSpaceDelta = 0;

		this.reportingTask = Scheduler.INSTANCE.schedule(new Runnable() {
			@Override
			public final void run() {
				final long start = System.currentTimeMillis();
				boolean continueExecution = false;
				try { 
					cache.getConnectionContext().setChromeCachingEnabled(false);

					// Get free space
					CacheSize monitor = freeSpaceMonitor;
					// The first run compares against whatever size the CacheSize held before any
					// load.
					final long lastFreeSpace = monitor.size;
					monitor.size = monitor.loadSize();
					
					CacheSize.log.debug("lastFreeSpace={}, currentFreeSpace={}", Long.valueOf(lastFreeSpace), Long.valueOf(monitor.size));
					
					freeSpaceDelta = monitor.size - lastFreeSpace;
					// Example: 500 MB free before and 380 MB now gives a delta of -120 MB and a
					// reduction of 120 MB; with a 100 MB threshold that forces a report.
					long freeSpaceReduction = -1 * freeSpaceDelta;
					long thresholdMB = MoboConfigInstance.get().getGlobal()
						.getFreeSpaceReductionThresholdMB() * 1024L * 1024L;
					freeSpaceDropped = freeSpaceReduction > thresholdMB;

					// Report when free space dropped or the reporting policy allows it
					continueExecution = freeSpaceDropped
						|| reportingPolicy.isReportingAllowed();
						
					if (!continueExecution) return;

					if (freeSpaceDropped) {
						log.warn("Free space dropped by {}", freeSpaceDelta);
					}

					// Report free space
					final long diskSize = monitor.size;
					// recordThrottle runs even if allocate throws, so the policy counts every
					// attempt; the exception then reaches the outer catch and is logged.
					try {
						reporter.allocate(diskSize);
					} finally {
						// Whether report was actually sent or not, mark a throttle occurrence
						reportingPolicy.recordThrottle();
					}
				} catch (Throwable t) {
					log.warn("Error reporting stats", t);
				} finally {
					log.debug("Cache task finished: {}", System.currentTimeMillis() - start);
				}
			}
		}, reportingInterval, reportingInterval);
	}

	/** Restarts a running report task, so the next report comes a full interval from now. */
	public final synchronized void flush() {
		if (reportingTask != null) {
			stop();
			start();
		}
	}

	public final synchronized void stop() {
		if (reportingTask != null) {
			reportingTask.cancel(true);
			reportingTask = null;
		}
	}
}
