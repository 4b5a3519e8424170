package com.velledex.common.config;

import com.velledex.core.Diagnostics;

public class ConfigUtils {
    
  //
  // Validates a field's length; throws only when debug diagnostics are enabled.
  //
  public static void validateFieldLength(String fieldName, String value, int maxLength) throws IllegalArgumentException {
    // Null values always pass; the length check applies only to non-null values.
    if (value != null && value.length() > maxLength) {
      String msg = fieldName + " exceeds max length: " + maxLength + "\n\tfieldValue=" + value;
      // Without debug diagnostics, an over-long value is accepted silently.
      if (Diagnostics.isDebugEnabled()) {
        throw new IllegalArgumentException(msg);
      }
    }
  }
  
}
