package com.velledex.core;

/**
 * Counts of stored Wi-Fi sessions: protected (secured) and unprotected ones, and how many of each
 * were boosted.
 */
public final class TrafficTotals {
  public int protectedSessions;
  public int unprotectedSessions;
  public int boostedProtectedSessions;
  public int boostedUnprotectedSessions;

  /**
   * Arguments go in field order: protected, unprotected, then the boosted count of each.
   */
  public TrafficTotals(int protectedSessions, int unprotectedSessions,
      int boostedProtectedSessions, int boostedUnprotectedSessions) {
    this.protectedSessions = protectedSessions;
    this.unprotectedSessions = unprotectedSessions;
    this.boostedProtectedSessions = boostedProtectedSessions;
    this.boostedUnprotectedSessions = boostedUnprotectedSessions;
  }
}
