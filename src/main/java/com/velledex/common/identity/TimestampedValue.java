/*
 * Immutable string value stamped with the wall-clock time of its construction; the no-argument
 * constructor leaves value null and the time at -1. The time is private with no getter, so
 * toString is the only way it is read.
 */
package com.velledex.common.identity;

import java.io.Serializable;

public final class TimestampedValue implements Serializable {
  public final String value;
  private final long dateTimeMillis;

  public TimestampedValue() {
    this.value = null;
    this.dateTimeMillis = -1;
  }

  public TimestampedValue(String value) {
    this.value = value;
    this.dateTimeMillis = System.currentTimeMillis();
  }

  public final String toString() {
    return "Value: \"" + value + "\"; DateTimeMillis: " + dateTimeMillis;
  }
}
