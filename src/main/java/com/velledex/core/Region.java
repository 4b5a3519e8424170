/*
 * Lists service regions, each carrying a code string that toString returns and fromCode matches
 * case-insensitively.
 */
package com.velledex.core;

public enum Region {
  AUTO("AUTOSELECT"),
  US_WEST("US_WEST"),
  US_EAST("US_EAST"),
  EU("EU"),
  ASIA_PACIFIC("ASIA_PACIFIC"),
  QA("QA"),
  DEV("DEV"),
  US("US"),
  CA_CENTRAL("CA_CENTRAL"),
  ;
  private String code;

  private Region(String code) {
    this.code = code;
  }

  @Override
  public final String toString() {
    return code;
  }

  /**
   * Matches against codes, not constant names, so "auto" fails to match AUTOSELECT and, like any
   * unknown code, falls back to AUTO.
   */
  public static Region fromCode(String code) {
    if (code.equalsIgnoreCase(AUTO.toString())) return AUTO;
    for (Region region : values()) {
      if (code.equalsIgnoreCase(region.toString())) {
        return region;
      }
    }
    return AUTO;
  }
}
