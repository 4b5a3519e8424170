/*
 * Maps handles to CacheStatisticsContext objects in a synchronized map; register creates a
 * handle's context, get throws WrappedException when none exists, setEndTimestamp stamps the
 * current Measurement time, and remove drops the entry.
 */
package com.velledex.f.stats;

import com.velledex.common.logging.stats.Measurement;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpRequest;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple registry containing all the data structures
 * associated with a resource during its lifecycle.
 */
public final class CacheStatisticsRegistry {
	private final Map<Long,CacheStatisticsContext> contexts =
		Collections.synchronizedMap(new HashMap<Long,CacheStatisticsContext>());
	
	public final CacheStatisticsContext register(long handle,
			HttpRequest requestHeaders, boolean cacheAllowed) {
		CacheStatisticsContext context = new CacheStatisticsContext(handle);
		context.requestHeaders = requestHeaders;
		context.cacheAllowed = cacheAllowed;
		
		// A second register for the same handle replaces the earlier context, losing any end
		// timestamp it held.
		this.contexts.put(handle, context);
		return context;
	};
	
	public final CacheStatisticsContext get(long handle) throws WrappedException {
		CacheStatisticsContext context = this.contexts.get(handle);
		if (context == null) {
			throw new WrappedException("No CacheStatisticsContext for handle=" + handle);
		} else {
			return context;
		}
	};
	
	public final void remove(long handle) {
		this.contexts.remove(handle);
	};
	
	public final void setEndTimestamp(long handle) throws WrappedException {
		// Throws before stamping when the handle is unknown, so callers can tell a missing context
		// from a stamped one.
		CacheStatisticsContext context = this.get(handle);
		context.endStatisticTimestamp = Measurement.now();
		this.contexts.put(handle, context);
	};
}
