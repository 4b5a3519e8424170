package com.velledex.core;

/**
 * Collections of types of privacy requests.
 */
public final class PrivacyRequests {

  /**
   * Types of privacy requests.
   */
  public enum PrivacyRequestType {
    /** Request CCPA to know what data is collected. */
    CCPA_KNOW("know"),
    /** Request CCPA to delete collected data. */
    CCPA_DELETE("delete");

    /**
     * This field is public and not final, so callers can change the label of a shared constant.
     */
    public String label;

    PrivacyRequestType(String label) {
      this.label = label;
    }
  }

  public static String describe(PrivacyRequestType type) {
    String description = null;
    // A null type throws NullPointerException from the switch; an enum constant not listed here
    // returns null.
    switch (type) {
      case CCPA_KNOW:
        description = "Request to know data collected.";
        break;
      case CCPA_DELETE:
        description = "Request to delete data collected.";
        break;
    }
    return description;
  }
}
