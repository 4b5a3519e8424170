/*
 * Stores ints in a concurrent skip-list set, so add and contains need no outside lock. Every
 * MoboConfig callback empties the set.
 */
package com.velledex.common.cache;

import com.velledex.common.config.MoboConfig;

import java.util.concurrent.ConcurrentSkipListSet;

public final class ConcurrentIntSet implements IntSet {
  private final ConcurrentSkipListSet<Integer> values = new ConcurrentSkipListSet<Integer>();

  @Override
  public final void add(int v) { values.add(v); }

  @Override
  public final boolean contains(int v) { return values.contains(v); }

  @Override
  public final void callback(MoboConfig o) { values.clear(); }
}
