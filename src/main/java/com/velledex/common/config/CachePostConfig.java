/*
 * Normalizes a POST request for caching. It runs the inherited apply, removes every match of each
 * body filter regex, lowercases the body, drops Content-Length and optionally sorts the
 * &-separated fields. The filters and optional sorting run on the body as text.
 */
package com.velledex.common.config;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;

import java.text.ParseException;
import java.util.Arrays;

public class CachePostConfig extends CachedRequestConfig {
  private static final long serialVersionUID = 7240438988087304063L;
  // FILTER REQUEST BODY VALS USING REGULAR EXPRESSION
  private String[] filterBodyPatterns;
  private boolean sortInputs = false;

  @Override
  public HttpRequest apply(HttpRequest request) throws ParseException {
    HttpRequest r = super.apply(request);
    // Reads the original request's body, not r's. Content-Length is removed because the rewritten
    // body can differ in length.
    r.setBody(filterBody(request.getBodyAsString()).toLowerCase().getBytes());
    r.getHeaders().remove(HttpHeaders.HeaderName.CONTENT_LENGTH);
    if (sortInputs) {
      // Sorting adds a trailing '&': "b=2&a=1" becomes "a=1&b=2&".
      String[] inputs = r.getBodyAsString().split("&");
      Arrays.sort(inputs);
      StringBuilder sb = new StringBuilder();
      for (String input : inputs) {
        sb.append(input).append('&');
      }
      r.setBody(sb.toString().getBytes());
    }
    return r;
  }

  public void setFilterBodyPatterns(String[] filterBodyPatterns) {
    this.filterBodyPatterns = filterBodyPatterns;
  }

  public String[] getFilterBodyPatterns() {
    return filterBodyPatterns;
  }

  public void setSortInputs(boolean sortInputs) {
    this.sortInputs = sortInputs;
  }

  public boolean isSortInputs() {
    return this.sortInputs;
  }

  /**
   * Applies the patterns in order, deleting every match. For example, "ts=\\d+&?" turns
   * "a=1&ts=99&b=2" into "a=1&b=2". A null pattern list or body returns the body unchanged.
   */
  public String filterBody(String body) {
    if (filterBodyPatterns == null || body == null) {
      return body;
    }
    String result = body;
    for (int i = 0; i < filterBodyPatterns.length; i++) {
      result = result.replaceAll(filterBodyPatterns[i], "");
    }
    return result;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder(super.toString());
    sb.append("filter=").append(Arrays.toString(filterBodyPatterns));
    return sb.toString();
  }
}
