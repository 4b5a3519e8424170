/*
 * A GET cache rule that matches through the inherited four-argument matcher, always with a null
 * body.
 */
package com.velledex.common.config;

public class CacheGetConfig extends CachedRequestConfig {
  private static final long serialVersionUID = 7621619619775496491L;

  public boolean isMatch(boolean https, String url, String headers) {
    return super.isMatch(https, url, headers, null /*body*/);
  }
}
