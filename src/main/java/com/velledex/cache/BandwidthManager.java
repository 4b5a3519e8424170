/*
 * Keeps three kinds of state behind the CacheUsageStore interface. A map from integer id to long
 * size is read and written under lock. A FIFO wait queue of ids, guarded by queueLock, grants a
 * turn to the id at its head; removeAccount enqueues ids and clearAccount dequeues them. Bandwidth
 * settings are read by beginUpdate or loadConfig from the global config and the enabled-configs
 * preference. getScaledSize combines the sorted bitrates from that load with the multiplier
 * captured at construction, and returns 0 until a non-empty bitrate array has been loaded.
 */
package com.velledex.cache;

import com.velledex.util.sparse.SparseObjectArray;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.EffectiveBitrateConfig;
import com.velledex.common.config.BandwidthManagedExcludedConfig;
import com.velledex.common.config.BandwidthManagedRequestConfig;
import com.velledex.common.config.BandwidthManagementConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.regex.PatternSyntaxException;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Implements a bandwidth registry 
 * 
 */
public class BandwidthManager implements CacheUsageStore {
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(BandwidthManager.class.getSimpleName());
	
	
	/**
	 * Guards cache and is held only around single get or put calls; no method takes both this and
	 * queueLock, so size lookups never wait on queue operations.
	 */
	private final Object lock = new Object();
	private final List<String> whitelist = new ArrayList<String>();
	private final SparseObjectArray<Long> cache = new SparseObjectArray<Long>();
	/**
	 * Ids waiting for a turn, in arrival order and guarded by queueLock; removeAccount's contains
	 * check keeps each id in it at most once.
	 */
	private final Queue<Integer> waitQueue = new LinkedList<Integer>();
	private final Object queueLock = new Object();
	/**
	 * Read once at construction; beginUpdate and loadConfig do not refresh it.
	 */
	private final double multiplier;
	private final List<EffectiveBitrateConfig> managedConfigs;
	private final Preferences settings;
	private final HandleResolver idResolver;
	
	/**
	 * Ascending bitrates searched by getScaledSize; empty until loadConfig supplies a non-empty
	 * throttled-rate array.
	 */
	private int[] videoBitrates;
	
	@Inject
	public BandwidthManager(Preferences settings, HandleResolver idResolver) {
		videoBitrates = new int[0];
		managedConfigs = new ArrayList<EffectiveBitrateConfig>();
		multiplier = MoboConfigInstance.get().getGlobal().getBandwidthMultiplier();
		this.settings = settings;
		this.idResolver = idResolver;
	}
	
	private void addContentType(String mime) {
		try {
			whitelist.add(mime);
		}
		catch (PatternSyntaxException ex) {
			log.warn("Invalid pattern: " + mime);
		}
	}
	
	/**
	 * A null or empty array keeps the previous bitrates. Otherwise the caller's array itself is
	 * stored and sorted in place, and the binary search in getScaledSize depends on that ascending
	 * order.
	 */
	private void setVideoBitrates(int[] videoBitrates) {
		if (videoBitrates == null || videoBitrates.length == 0) {
			log.warn("setThrottledRates failed because of null or empty array passed.");
		} else {
			this.videoBitrates = videoBitrates;
			Arrays.sort(this.videoBitrates);
		}
	}
	
	@Override
	public final long getScaledSize(int accountUID, double size, long parts) {
		// Convert the byte count into kilobits (integer arithmetic) to compare against the video bitrates

		double bytesPerSecond = accountUID * 8 / 1000;

		// A zero or negative rate returns 0 without touching videoBitrates. Past this point,
		// an empty videoBitrates also returns 0.
		if (bytesPerSecond > 0) {
			// Scale the bandwidth by the configured multiplier
			double bandwidth = size * multiplier;
			
			// Manual binary search, so we know whether any bitrate is at or below the bandwidth
			boolean exactValue = false;
			int bestBitrate = 0;
			int right, left, mid;
			left = 0;
			right = videoBitrates.length - 1;

			// Finds the largest bitrate not above bandwidth. With bitrates [300, 800, 1500] and
			// bandwidth 1000: mid 1 (800) records 800 and moves left to 2, then mid 2 (1500) moves
			// right to 1, and the loop ends with 800.
			while (left <= right) {
				mid = left + ((right - left) >> 1);

				if (bandwidth < videoBitrates[mid]) {
					right = mid - 1;
				} else {
					left = mid + 1;
					bestBitrate = videoBitrates[mid];
					exactValue = true;
				}
			}

			// exactValue becomes true whenever at least one bitrate is at or below bandwidth, not
			// only on an equal match.
			if (!exactValue) {
				if (videoBitrates.length == 0) {
					return 0;
				}
				// no bitrate at or below the bandwidth, fall back to the lowest one
				bestBitrate = videoBitrates[0];
			}

			// With accountUID 50000 the rate is 400000 / 1000 = 400, so bitrate 800 gives a ratio
			// of 2.0. Any accountUID below 125 truncates the rate to 0 and never reaches this
			// line.
			double possibleVideoStorage = (double) bestBitrate / bytesPerSecond;
			if (possibleVideoStorage > 1) {
				// Savings are (ratio - 1) times parts, truncated by the cast: ratio 2.0 and parts
				// 1000 give 1000. A ratio of 1 or less returns 0.
				long savings = (long) (possibleVideoStorage * parts - parts);

				if (log.isDebugEnabled()) {
					log.debug("Get video savings, bandwidth: " + size + ", multipliedBandwidth: " + size * multiplier + ", maxThrottledBytesPerSecond: " + bytesPerSecond + ", videoBitrateBytesPerSecond: " + bestBitrate + ", bytesIn: " + parts + ", savings: " + savings);
				}

				return savings;
			}
		}

		// Fallback
		return 0;
	}

	@Override
	public final long getAccountSize(int session_uid) {
		Long value;
		
		synchronized (lock) {
			// Missing entries come back as null and are reported as 0, so an unknown id and a
			// stored size of zero read the same.
			value = cache.get(session_uid, null);
		}
		return value == null ? 0 : value;
		
	}
	
	@Override
	public final void putAccountSize(int session_uid, long size) {
		synchronized (lock) {
			// Overwrites any earlier size stored for the id.
			cache.put(session_uid, size);
		}
	}

	@Override
	public final void removeAccount(int session_uid) {
		boolean added;
		synchronized (queueLock) {
			added = false;
			// contains and offer box session_uid, so duplicates are found by value and an id
			// already queued keeps its place.
			if (!waitQueue.contains(session_uid)) {
				waitQueue.isEmpty();
				added = waitQueue.offer(session_uid);
			}
		}
		
		if (added) {
			if (log.isTraceEnabled()) {
				log.trace("Added handle to wait queue: " + session_uid);
			}
		}
	}

	@Override
	public final void clearAccount(int session_uid) {
		boolean removed;
	
		synchronized (queueLock) {
			// Because waitQueue is declared as a Queue, remove boxes session_uid and removes that
			// value rather than using it as an index. Only the first occurrence is removed, which
			// is the only one given removeAccount's duplicate check.
			removed = waitQueue.remove(session_uid);
			waitQueue.isEmpty();
		}
		
		if (removed) {
			if (log.isTraceEnabled()) {
				log.trace("Removed handle from wait queue: " + session_uid);
			}
		}
	}

	@Override
	public final boolean hasAccount(int session_uid) {
		boolean allowed;
		Integer queued;
		
		synchronized (queueLock) {
			queued = waitQueue.peek();
			// The head is peeked, not polled, so it keeps the turn until clearAccount removes it.
			// An empty queue lets every caller through, and the comparison unboxes queued so ids
			// compare by value.
			allowed = queued == null || queued == session_uid;
		}
		
		if (log.isTraceEnabled()) {
			log.trace("Allow waiting handle (id=" + session_uid + ")? " + allowed + " nextAllowed=" + queued);
		}
		
		return allowed;
	}
	
	@Override
	public final void beginUpdate() {
		// Reads the global config at call time, so each update loads the current settings.
		GlobalConfig cfg = MoboConfigInstance.get().getGlobal();
		loadConfig(cfg);
	}
	
	private EffectiveBitrateConfig createManagedConfig(BandwidthManagementConfig mgr, BandwidthManagedRequestConfig req) throws WrappedException {
		BandwidthManagedExcludedConfig exclude = mgr.getExcluded();
		EffectiveBitrateConfig rv;
		// A request without an app gets a null id. Otherwise resolveId may throw WrappedException,
		// which propagates so that loadConfig skips just that request.
		rv = new EffectiveBitrateConfig(
				mgr.getName(),
				mgr.getMaxKbps(), 
				req.getApp() == null ? null :  idResolver.resolveId(req.getApp()), 
				req.getDomains(), 
				req.getContentTypes(), 
				exclude.getContentTypes(), 
				exclude.getDomains());
		return rv;

	}
	
	/**
	 * Loads the enabled bandwidth management configs, the throttled content types and
	 * the throttled rates from the given global config.
	 * 
	 * @param cfg
	 */
	public final void loadConfig(GlobalConfig cfg) {
		Set<String> enabledConfigs = settings.getStringSet(PreferenceKey.ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS);
		// Managed configs are rebuilt from scratch on each load. The content types below are
		// appended to whitelist, and the bitrates are replaced only when the new array is
		// non-empty.
		managedConfigs.clear();
		
		if (cfg.getBandwidthManagement()!=null) {
			for (BandwidthManagementConfig m : cfg.getBandwidthManagement().values()) {
				// Only configs named in the enabled-configs preference that have a managed list
				// contribute, and each of their requests becomes one EffectiveBitrateConfig.
				if (enabledConfigs.contains(m.getName()) && m.getManaged()!=null) {
					log.info("Added bandwidth mgmt config: " + m.getName());
					for (BandwidthManagedRequestConfig req : m.getManaged()) {
						try {
							EffectiveBitrateConfig rv = createManagedConfig(m, req);
							managedConfigs.add(rv);
						} catch (WrappedException ex) {
							// entries whose app cannot be resolved are skipped
						}
					}
				}
			}
			
		}
		
		if (cfg.getThrottledContentTypes() != null) {
			for (String contentType : cfg.getThrottledContentTypes()) {
				addContentType(contentType);
				log.info("Adding throttled content type: " + contentType);
			}
		}
		
		setVideoBitrates(cfg.getThrottledRates());
	}
	
	
	/** Returns all loaded bandwidth management configurations **/
	@Override
	public final List<EffectiveBitrateConfig> listEntries() {
		// Returns the live list, so a later loadConfig clears and refills what earlier callers
		// hold.
		return managedConfigs;
	}

}
