package com.velledex.common.cache;

import com.velledex.common.config.MoboConfig;
import com.velledex.core.Callback;

/** A set of int values that also receives MoboConfig callbacks. */
public interface IntSet extends Callback<MoboConfig> {
  /**
   * Callers receive config callbacks through Callback as well as the set operations.
   */
  void add(int v);
  boolean contains(int v);
}
