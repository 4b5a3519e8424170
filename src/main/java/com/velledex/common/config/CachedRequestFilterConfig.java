/*
 * Filters a request by deleting every match of the configured regex patterns from its URL and from
 * its serialized header text. The result is a new request with the same method and no body. The
 * class also holds an optional canned response.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.WriteResponseConfig;
import com.velledex.http.HttpRequest;

import java.text.ParseException;

public class CachedRequestFilterConfig extends RequestMatcherConfig implements CachedRequestFilterAPI {

  private static final long serialVersionUID = -5651483664227808426L;
  private WriteResponseConfig cannedResponse;
  private String[] filterHeaderPatterns;
  private String[] filterUrlPatterns;



  @Override
  public HttpRequest apply(HttpRequest requestFilter) throws ParseException {
    String filteredUrl = filterUrl(requestFilter.requestLine.url);
    String filteredHeaders = filterHeaders(requestFilter.getHeaders().toString());
    // The body argument is null, so the filtered copy never carries the original body.
    return new HttpRequest(requestFilter.requestLine.method, filteredUrl, filteredHeaders, null);
  }

  public void setCannedResponse(WriteResponseConfig cannedResponse) {
    this.cannedResponse = cannedResponse;
  }

  public WriteResponseConfig getCannedResponse() {
    return this.cannedResponse;
  }

  public void setFilterUrlPatterns(String[] filterUrlPatterns) {
    this.filterUrlPatterns = filterUrlPatterns;
  }

  public String[] getFilterUrlPatterns() {
    return this.filterUrlPatterns;
  }

  public String filterUrl(String url) {
    if (this.filterUrlPatterns != null && url != null) {

      for (int f = 0; f < this.filterUrlPatterns.length; f++) {
        // Patterns run in array order, each on the output of the one before; for example,
        // "[?&]ts=\\d+" turns "/a?ts=5" into "/a".
        url = url.replaceAll(this.filterUrlPatterns[f], "");
      }
    }
    return url;
  }

  public void setFilterHeaderPatterns(String[] filterHeaderPatterns) {
    this.filterHeaderPatterns = filterHeaderPatterns;
  }

  public String[] getFilterHeaderPatterns() {
    return this.filterHeaderPatterns;
  }

  public String filterHeaders(String headers) {
    // Null patterns or null headers return the input unchanged, just as filterUrl does.
    if (this.filterHeaderPatterns != null && headers != null) {
      for (int f = 0; f < this.filterHeaderPatterns.length; f++) {
        headers = headers.replaceAll(this.filterHeaderPatterns[f], "");
      }
    }
    return headers;
  }
}
