/*
 * Declares the kinds of network events and maps a stored ordinal number back to its kind.
 */
package com.velledex.core;

/** Holds all the events related to the network modeling. */
public final class NetworkEvents {
  /** Types of network events. */
  public enum EventType {
    CONNECTION_CHANGE,
    SETTINGS_CHANGE,
    CAPTIVE_PORTAL_CAPTIVE,
    CAPTIVE_PORTAL_LOGGED_IN,
    MMC_REGISTERED,
    LICENSES_CHANGE,
    SERVICE_CHANGE,
    APPS_CHANGED,
    DCP_CHANGE,
    APP_PERMISSIONS_CHANGE,
    UI_OPENED,
    POWER_SAVE_MODE_CHANGE,
    DOZE_MODE_CHANGE,
    INITIALIZATION,
    BACKGROUND_RESTRICTIONS_CHANGE,
    UNKNOWN,
    ESTABLISHING_VPN,
    SERVICE_STATE_UPDATE;

    /**
     * Indexes into values(), so declaration order defines each ordinal; reordering or inserting
     * constants changes what stored numbers decode to. Out-of-range numbers, negatives included,
     * yield UNKNOWN.
     */
    public static EventType fromOrdinal(int ordinal) {
      try {
        return EventType.values()[ordinal];
      } catch (ArrayIndexOutOfBoundsException e) {
        return EventType.UNKNOWN;
      }
    }
  }
}
