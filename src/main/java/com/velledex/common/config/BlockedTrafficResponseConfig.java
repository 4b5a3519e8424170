/*
 * Decides whether intercepted traffic is a blocking response, in one of two modes: comparing one
 * byte of a raw buffer with a TLS record type, or matching an HTTP response by status code,
 * headers and body regex. validate rejects a config that sets a TLS record type together with any
 * HTTP criterion. It also rebuilds the body Pattern through setBodyRegex, which is the only place
 * that Pattern is built. The HTTP check also writes a retry flag into a caller-supplied array,
 * based on whether the request's user agent is a browser.
 */
package com.velledex.common.config;

import com.velledex.core.Diagnostics;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.nio.ByteBuffer;
import java.util.regex.Pattern;

public class BlockedTrafficResponseConfig implements MoboConfigBase {
  // For TLS record matching
  private int tlsRecordType = -1;

  // For http matching
  private int statusCode = -1;
  /**
   * When true, the raw-buffer check never reports non-secure connections as blocked.
   */
  private boolean handshakeOnly = false;
  /**
   * When true, the HTTP check writes retryCrossLogin[0] based on the request's user agent.
   */
  private boolean excludeBrowser = true;

  @Deprecated
  private int blockedHttpStatusCode = 303;
  private HeaderMatchConfig[] blockedHeaders = new HeaderMatchConfig[0];

  private String bodyRegex;
  private Pattern bodyPattern;

  public BlockedTrafficResponseConfig() {}

  public BlockedTrafficResponseConfig(int blockedHttpStatusCode, HeaderMatchConfig[] blockedHeaders) {
    this.blockedHttpStatusCode = blockedHttpStatusCode;
    this.blockedHeaders = blockedHeaders;
  }

  /**
   * The explicit code wins when set. For example, statusCode=-1 with the default gives 303, while
   * statusCode=403 gives 403.
   */
  public int getStatusCode() {
    if (statusCode >= 0) {
      return statusCode;
    }
    return blockedHttpStatusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public HeaderMatchConfig[] getBlockedHeaders() {
    return blockedHeaders;
  }

  public void setBlockedHeaders(HeaderMatchConfig[] blockedHeaders) {
    this.blockedHeaders = blockedHeaders;
  }

  public String getBodyRegex() {
    return bodyRegex;
  }

  /**
   * Compiles the regex before storing it, so an invalid or null regex leaves both fields unchanged
   * and surfaces as IllegalStateException.
   */
  public void setBodyRegex(String regex) throws IllegalStateException {
    try {
      this.bodyPattern = Pattern.compile(regex);
    } catch (Exception e) {
      throw new IllegalStateException("Invalid body regex for " + regex);
    }
    this.bodyRegex = regex;
  }

  /**
   * Reads the byte at the absolute index offset, so the buffer's position is not moved.
   */
  public boolean isBlocked(ByteBuffer request, int offset, boolean isSecure) {
    if (handshakeOnly && !isSecure) {
      return false;
    }
    Diagnostics.check(tlsRecordType >= 0);
    return request.get(offset) == tlsRecordType;
  }

  public boolean isBlocked(HttpResponse response, HttpRequest request,
      boolean[] retryCrossLogin) {
    // Requires at least one HTTP criterion set directly; the deprecated status code alone does not
    // count.
    Diagnostics.check(statusCode >= 0
        || blockedHeaders.length > 0
        || bodyRegex != null);
    if (response == null) {
      return false;
    }
    // A response with no status line passes this filter rather than failing it.
    if (getStatusCode() >= 0
        && response.statusLine != null
        && response.statusLine.statusCode != getStatusCode()) {
      return false;
    }
    // The header matchers are ORed together: one match is enough, and an empty array skips the
    // filter.
    if (blockedHeaders != null && blockedHeaders.length > 0 && response.getHeaders() != null) {
      HttpHeaders headers = response.getHeaders();
      boolean found = false;
      for (HeaderMatchConfig header : blockedHeaders) {
        if (header.isMatch(headers)) {
          found = true;
          break;
        }
      }
      if (!found) {
        return false;
      }
    }
    // retryCrossLogin is an out-parameter. Browser agents get false and all others get true. It is
    // left untouched when excludeBrowser is off or the request has no headers, and it is written
    // even if the body check below then fails.
    if (excludeBrowser && retryCrossLogin != null && request != null
        && request.getHeaders() != null) {
      String userAgent = request.getHeaders().getFirst(HttpHeaders.HeaderName.USER_AGENT);
      if (userAgent != null
          && MoboConfigInstance.get().getGlobal().isBrowserUserAgent(userAgent)) {
        retryCrossLogin[0] = false;
      } else {
        retryCrossLogin[0] = true;
      }
    }
    // With no regex or no body, passing the earlier filters is enough. Otherwise matches()
    // requires the regex to cover the whole body.
    if (bodyPattern == null || response.getBody() == null) {
      return true;
    }
    return bodyPattern.matcher(response.getBodyAsString()).matches();
  }

  @Override
  public void validate() throws IllegalArgumentException {
    // Keeps the TLS and HTTP modes exclusive.
    if (tlsRecordType >= 0 && (statusCode >= 0
        || blockedHeaders.length > 0
        || bodyRegex != null)) {
      throw new IllegalStateException("Can't mix http with https");
    }
    if (blockedHeaders != null) {
      for (HeaderMatchConfig h : blockedHeaders) {
        h.validate();
      }
    }
    if (bodyRegex != null) {
      setBodyRegex(bodyRegex);
    }
  }

  public boolean isHandshakeOnly() {
    return handshakeOnly;
  }

  public void setHandshakeOnly(boolean handshakeOnly) {
    this.handshakeOnly = handshakeOnly;
  }

  public boolean isExcludeBrowser() {
    return excludeBrowser;
  }

  public void setExcludeBrowser(boolean excludeBrowser) {
    this.excludeBrowser = excludeBrowser;
  }
}
