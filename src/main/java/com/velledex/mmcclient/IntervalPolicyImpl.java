/*
 * Supplies TimeSource intervals from three sources: global config for the session timeout and
 * retry delay, the shared MMC_REQUEST_INTERVAL preference for the idle timeout, and two fixed
 * fields for the backoff limit and poll interval.
 */
package com.velledex.mmcclient;

import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

public final class IntervalPolicyImpl implements TimeSource {
  private final Preferences config;
  private volatile long requestIntervalMillis = 5 * 60 * 1000L;
  private volatile long cacheIntervalMillis = 5 * 60 * 1000L;

  public IntervalPolicyImpl(Preferences config) {
    // Replaces the 5-minute field initializer, so getBackoffLimit reports 30 000 ms; no method
    // here changes either field afterwards.
    this.requestIntervalMillis = 30 * 1000L;
    this.config = config;
    this.cacheIntervalMillis = 5 * 60 * 1000L;
  }

  /**
   * @return the minimum amount of time between posts/gets.
   */
  @Override
  public final long getSessionTimeout() {
    // The configured value is scaled by 1000, so a setting of 60 yields 60 000.
    return MoboConfigInstance.get().getGlobal().getMmcMinIntervalCellular() * 1000L;
  }

  @Override
  public final long getIdleTimeout() {
    return config.getLong(PreferenceKey.MMC_REQUEST_INTERVAL);
  }

  @Override
  public final long getRetryDelay() {
    return MoboConfigInstance.get().getGlobal().getDynamicCacheAllocationInterval();
  }

  @Override
  public final long getBackoffLimit() {
    return requestIntervalMillis;
  }

  @Override
  public final long getPollInterval() {
    return cacheIntervalMillis;
  }
}
