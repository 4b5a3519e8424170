/*
 * Single operation that turns a request into a filtered copy.
 */
package com.velledex.common.config;

import com.velledex.http.HttpRequest;

import java.text.ParseException;

public interface CachedRequestFilterAPI {
  public HttpRequest apply(HttpRequest requestFilter) throws ParseException;
}
