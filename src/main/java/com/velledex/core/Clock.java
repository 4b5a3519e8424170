package com.velledex.core;

/** Interface for mocking system time. */
public interface Clock {
  /** Returns the current time in UTC millis. */
  long now();
}
