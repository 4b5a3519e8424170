package com.velledex.core;

/**
 * Decides which preference values may be set.
 */
public interface OptimizationPolicy {
  /**
   * Switches whether non-default optimization levels are accepted.
   */
  void setOptimizationCapable(final boolean capable);
  /**
   * Returns false when the value must not be written for this key.
   */
  boolean isValueAllowed(PreferenceKey key, String value);
}
