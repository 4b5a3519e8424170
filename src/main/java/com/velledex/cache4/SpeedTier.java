/*
 * Buckets an average speed in kbps into bands whose thresholds act as inclusive upper bounds, with
 * UNKNOWN for negative input.
 */
package com.velledex.cache4;

public enum SpeedTier {
  POOR(250),
  MODERATE(400),
  GOOD(650),
  EXCELLENT(1000),
  BLAZING(2200),
  FASTEST(Integer.MAX_VALUE),
  UNKNOWN(-1);
  public int threshold=0;
  SpeedTier(int threshold) {
    this.threshold=threshold;
  }
  /**
   * Checks bands in ascending order, so 400 gives MODERATE, 400.5 gives GOOD and anything above
   * 2200 gives FASTEST; the FASTEST and UNKNOWN thresholds are never compared.
   */
  public static SpeedTier fromSpeed(double averageKbps) {
    if (averageKbps < 0) {
      return UNKNOWN;
    }
    if (averageKbps <= SpeedTier.POOR.threshold ) {
      return SpeedTier.POOR;
    }else if (averageKbps <= SpeedTier.MODERATE.threshold) {
      return SpeedTier.MODERATE;
    }else if (averageKbps <= SpeedTier.GOOD.threshold) {
      return SpeedTier.GOOD;
    }else if (averageKbps <= SpeedTier.EXCELLENT.threshold) {
      return SpeedTier.EXCELLENT;
    }else if (averageKbps <= SpeedTier.BLAZING.threshold) {
      return SpeedTier.BLAZING;
    }else {
      return SpeedTier.FASTEST;
    }
  }
}
