/*
 * Mutable pair of a key and a byte count that starts at zero.
 */
package com.velledex.common.cachestats;

public final class CacheKeyStats {
  public String key;
  public long bytes = 0;
}
