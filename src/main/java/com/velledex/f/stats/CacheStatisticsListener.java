package com.velledex.f.stats;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.ProxyContext;
import com.velledex.cache2.ConnectionContext;
import com.velledex.common.account.Account2;
import com.velledex.common.cache2.BackedValue;
import com.velledex.cache.HandlerType;
import com.velledex.common.identity.Preferences;
import com.velledex.common.logging.stats.AbstractStat;
import com.velledex.common.logging.stats.HandleStat;
import com.velledex.common.logging.stats.Measurement;
import com.velledex.common.logging.stats.StatRecord;
import com.velledex.common.logging.stats.StatisticsCollector;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.util.HashMap;
import java.util.Map;

public class CacheStatisticsListener extends StatisticsCollector implements StatisticsObserver {
	private final CacheStatisticsRegistry contextRegistry = new CacheStatisticsRegistry();
	private boolean enabled = true;
	private final ConnectionContext accountHolder;
	private final BackedValue preferences;

	public CacheStatisticsListener(ConnectionContext accountHolder,
			BackedValue preferences) {
		super();
		this.accountHolder = accountHolder;
		this.preferences = preferences;
	}
	
	/**
	 * Marks the measurement as cached on a 304 response and sets
	 * the end timestamp when the response ends the statistic.
	 */
	@Override
	public final void onResponse(long handle, HttpResponse responseHeaders) {
		int code = (responseHeaders == null ? 0 :
			responseHeaders.statusLine.statusCode);

		// On 304, mark the record of the matching handle as cached
		if (code == 304) {
			// Iteration holds the active lock because other threads may add or end measurements.
			synchronized (active) {
				for (final String s : active.keySet()) {
					Measurement m = active.get(s);
					if (m == null) continue;
					AbstractStat abstractStat = m.stat;
					if (abstractStat == null || !(abstractStat instanceof HandleStat)) continue;
					HandleStat stat = (HandleStat) abstractStat;
					// Only the first matching handle with a record is marked. Active is keyed by
					// string, so the handle is matched by scanning.
					if (stat == null || stat.handleId.longValue() != handle) continue;
	
					StatRecord record = stat.statRecord;
					if (record != null) {
						record.cached = Boolean.TRUE;
						break;
					}
				}
			}
		}

		/*
		 * Check if a given handle should end: if Content-Length is 0,
		 * or if the request is a HEAD.
		 */
		try {
			CacheStatisticsContext context = this.contextRegistry.get(handle);
			if (context.shouldEnd(responseHeaders)) {
				this.contextRegistry.setEndTimestamp(handle);
				if (logger.isDebugEnabled()) {
					this.logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
		} catch (WrappedException ex) {
			if (this.enabled) {
				this.logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
			}
			return;
		}
	}
	
	/**
	 * Handles a network connection being opened. A new stat
	 * item is created for the handle and its measurement started.
	 */
	@Override
	public final void onOpenCacheMobilized(long handle, String host,
			String method, String uri, String version,
			HttpRequest requestHeaders, ConnectionType connectionType) {
		// Has no account when the holder config is null, so the handle is neither registered nor
		// measured.
		if (!enabled) return;

		String skip = HandlerType.matchesAny(host) ? host : null;
		if (skip != null) {
			logger.info("onOpenCacheMobilized: skipping internal url=" + host);
			return;
		}

		Account2 account;
		try {
			ConnectionContext holder = this.accountHolder;
			if (holder.config != null) {
				account = holder.config;
			} else {
				throw new WrappedException("Non-mobolized account doesn't exist");
			}
		} catch (final WrappedException ex) {
			return;
		}

		// Register the handle to place measured callbacks into
		this.contextRegistry.register(handle, requestHeaders, false);

		// Begin the measurement
		HandleStat stat = new HandleStat(Long.valueOf(handle));
		stat.setUrl(host);
		// No cache: cacheMin=1, cachePreviousResponse=0
		StatRecord record = this.createRecord(account, Boolean.TRUE,
				Boolean.FALSE, method, uri, version, connectionType);
		stat.statRecord = record;
		this.startMeasurement(stat);
	}
	
	/**
	 * Handles a network connection being opened. A new stat
	 * item is created for the handle and its measurement started.
	 */
	@Override
	public final void onOpenCacheMobilizedAccount(Account2 account,
			boolean cachePreviousResponse, boolean cacheMin,
			long handle, String host, String method, String uri,
			String version, HttpRequest requestHeaders,
			ConnectionType connectionType) {
		// A cached-account open is expected to have at least one cache flag set.
		assert(cachePreviousResponse || cacheMin);
		if (!this.enabled) return;

		String skip = HandlerType.matchesAny(host) ? host : null;
		if (skip != null) {
			logger.info("onOpenCacheMobilized: skipping internal url=" + host);
			return;
		}

		// Register the handle to place measured callbacks into
		this.contextRegistry.register(handle, requestHeaders, true);

		// Begin the measurement
		HandleStat stat = new HandleStat(Long.valueOf(handle));
		stat.setUrl(host);
		StatRecord record = this.createRecord(account,
			Boolean.valueOf(cacheMin), Boolean.valueOf(cachePreviousResponse),
			method, uri, version, connectionType);
		stat.statRecord = record;
		this.startMeasurement(stat);
	}

	/**
	 * Ends the measurement of a handle with the transferred size
	 * and drops the handle's context.
	 */
	@Override
	public final void onTransferComplete(ProxyContext cache,
			long handle, long totalBytesTransferred,
			boolean requestSuccessful, boolean cacheStored, boolean alreadyCached) {
		// For cache hits the stored header length is added to the byte count. A WrappedException
		// leaves the count unchanged.
		if (alreadyCached) try {
			HttpResponse cachedHeaders = cache.getCacheManager().getHandle(handle).parsedHeaders;
			int cachedHeadersLength = cachedHeaders.getHead().length();
			this.logger.debug("Adding cachedHeadersLength to bytes from cache: " + cachedHeadersLength);

			// Shove it in as if it was accumulated as transferred
			totalBytesTransferred += cachedHeadersLength;
		} catch (WrappedException ex) {
		} catch (Throwable ex) {
			this.logger.error("Unexpected error retrieving cached header length", ex);
		}

		StatRecord record = null;
		boolean cacheAllowed = true;
		Long endStatisticTimestamp = null;
		// A missing context keeps cacheAllowed true and no end timestamp, so the end time is left
		// to endMeasurement.
		try {
			CacheStatisticsContext context = this.contextRegistry.get(handle);
			cacheAllowed = context.cacheAllowed;
			// Set end if available
			try {
				if (context.endStatisticTimestamp == null) throw new WrappedException("No endStatisticTimestamp set");
				endStatisticTimestamp = context.endStatisticTimestamp;
			} catch (WrappedException ex) { }
		} catch (WrappedException ex) {
			// NOOP
		}

		// INTELLIGENTLY_FRESH is the fallback when the preferences cannot be read.
		Preferences.CacheMode cachePolicy = Preferences.CacheMode.INTELLIGENTLY_FRESH;
		try {
			final Preferences preferences = this.preferences.getValue();
			cachePolicy = preferences.cacheMode;
		} catch (Throwable ex) {
			this.logger.warn("Error retrieving preferences", ex);
		}

		// When caching was not allowed or the policy is NEVER,
		// record whether the response came from cache
		if (!cacheAllowed || (cachePolicy != null && cachePolicy == Preferences.CacheMode.NEVER)) {
			synchronized (active) {
				for (final String s : active.keySet()) {
					Measurement m = active.get(s);
					if (m == null) continue;
					AbstractStat abstractStat = m.stat;
					if (abstractStat == null || !(abstractStat instanceof HandleStat)) continue;
					HandleStat stat = (HandleStat) abstractStat;
					if (stat == null || stat.handleId.longValue() != handle) continue;
	
					record = stat.statRecord;
					if (record != null) {
						record.cached = alreadyCached;
						// The result of equals is discarded, so region is never changed here.
						record.region.equals(Preferences.CacheMode.NEVER.toString());
						break;
					}
				}
			}
		}

		try {
			synchronized (active) {
				// Unlike the earlier loop, a null measurement here would throw. The finally block
				// still removes the context.
				if (active.keySet() != null) for (final String s : active.keySet()) {
					Measurement m = active.get(s);
					if (m.stat != null
							&& m.stat instanceof HandleStat
							&& ((HandleStat) m.stat).handleId.longValue() == handle) {
						// A fresh stat with the same handle is what endMeasurement receives, which
						// records the size in OBJECT_SIZE_BYTES.
						HandleStat stat = new HandleStat(Long.valueOf(handle));
						
						String code = String.valueOf(totalBytesTransferred);
						Map<String,String> passthrough = new HashMap<String,String>();
						passthrough.put("OBJECT_SIZE_BYTES", code);
						this.endMeasurement(stat, passthrough, endStatisticTimestamp);
						break;
					}
				}
			}
		} finally {
			// Removing the context last frees the handle's entry even when ending the measurement
			// fails.
			this.contextRegistry.remove(handle);
		}
	}

	/**
	 * Sets the end timestamp when the response ends the statistic.
	 */
	@Override
	public final void onResponseEnd(long handle, HttpResponse responseHeaders) {
		/*
		 * Check if a given handle should end: if Content-Length is 0,
		 * or if the request is a HEAD.
		 */
		try {
			CacheStatisticsContext context = this.contextRegistry.get(handle);
			if (context.shouldEnd(responseHeaders)) {
				this.contextRegistry.setEndTimestamp(handle);
				if (logger.isDebugEnabled()) {
					this.logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			}
		} catch (WrappedException ex) {
			if (this.enabled) {
				this.logger.info("Unable to find CacheStatisticsContext for handle=" + handle);
			}
			return;
		}
	}

	@Override
	public final void onBytesTransferred(long handle, int responseHeaderLength, int contentLength, long totalLength) {
		// Example: 200 header bytes and 800 content bytes end the statistic once the total reaches
		// 1000.
		if (responseHeaderLength + contentLength == totalLength) {
			/*
			 * All header and content bytes have been received: end the statistic.
			 */
			try {
				this.contextRegistry.setEndTimestamp(handle);
				if (logger.isDebugEnabled()) {
					this.logger.trace("Setting EndStatistic timestamp for handle=" + handle);
				}
			} catch (WrappedException ex) {
				if (this.enabled) {
					this.logger.warn("Unable to find CacheStatisticsContext for handle=" + handle);
				}
				return;
			}
		}
	}

	@Override
	public final void onFlagChanged(long handle, boolean plain) {
	}

}
