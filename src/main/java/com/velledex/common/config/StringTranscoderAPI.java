/*
 * Contract for a single string-to-string transcoding step.
 */
package com.velledex.common.config;

public interface StringTranscoderAPI {
  public String transcode(String str);
}
