package com.velledex.core;

/** Clock backed by the system time. */
public final class SystemClock2 implements Clock {
  @Override
  public final long now() {
    // Wall-clock time can jump if the system clock is changed, unlike a monotonic source.
    return System.currentTimeMillis();
  }
}
