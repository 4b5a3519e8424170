/*
 * Configures how a matched request is cached: which server responses qualify, fallback responses
 * for a missing cache entry or for offline use, a max age, freshness-window clearing,
 * commit-on-close behaviour and replacement values. The max age, commit flag, replacements and
 * both fallback responses stay null until set. Their getters throw WrappedException instead of
 * returning a default, so callers must handle the unset case. validate runs the parent checks
 * first and then validates each nested config.
 */
package com.velledex.common.config;

import com.velledex.common.config.WriteRequestConfig.ReplacementValuesConfig;
import com.velledex.q.error.WrappedException;

/**
 * <pre>
 * <b>Class Hierarchy</b>
 *
 * {@link MoboConfigBase} ->
 *  {@link RequestMatcherConfig} ->
 *   {@link CachedRequestFilterConfig} ->
 *    {@link CachedRequestConfig} 
 * 
 * </pre>
 * 
 */
public class CachedRequestConfig extends CachedRequestFilterConfig {

  private static final long serialVersionUID = 8109452654434732219L;

  public static final long MINFRESHTIME_UNSPECIFIED = -1;

  private ServerResponseConfig[] responses;

  private boolean clearFreshnessWindow = false;

  /**
   * Boxed so that null can mean no max age was set, in which case getMaxAge throws.
   */
  private Long maxAge = null;

  /**
   * Used when there is no cache for this Request 
   */
  private CacheResponseConfig notFoundResponse;
  /**
   * A special response that is used when offline.
   */
  private CacheResponseConfig offlineResponse;
  /**
   * Boxed so that null means unset rather than false.
   */
  private Boolean _alwaysCommitOnClose = null;
  private ReplacementValuesConfig[] _replacements = null;


  public void setNotFoundResponse(CacheResponseConfig response) {
    this.notFoundResponse = response;
  }

  public CacheResponseConfig getNotFoundResponse() throws WrappedException {
    if (this.notFoundResponse == null) {
      throw new WrappedException("NotFound response is not configured");
    }
    return notFoundResponse;
  }

  public void setResponses(ServerResponseConfig[] responses) {
    this.responses = responses;
  }

  public ServerResponseConfig[] getResponses() {
    return this.responses;
  }

  /**
   * Returns true at the first ServerResponseConfig that matches, and false when none match or no
   * responses are configured.
   */
  public boolean isResponseMatch(boolean isClient, String url, String headers) {
    if (this.responses != null) {
      for (ServerResponseConfig s : this.responses) {
        if (s.isMatch(true, isClient, null, url, headers)) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isClearFreshnessWindow() {
    return clearFreshnessWindow;
  }

  public void setClearFreshnessWindow(boolean clearFreshnessWindow) {
    this.clearFreshnessWindow = clearFreshnessWindow;
  }

  public void setMaxAge(long seconds) {
    this.maxAge = seconds;
  }

  public long getMaxAge() throws WrappedException {
    if (this.maxAge == null) {
      throw new WrappedException("No maxAge set");
    } else {
      return this.maxAge;
    }
  }

  public void setOfflineResponse(CacheResponseConfig response) {
    this.offlineResponse = response;
  }

  public CacheResponseConfig getOfflineResponse() throws WrappedException {
    if (this.offlineResponse == null) {
      throw new WrappedException("No offline response configured");
    }
    return this.offlineResponse;
  }

  @Override
  /**
   * 
   * @see com.velledex.common.config.MoboConfigBase#validate()
   */
  public void validate() {
    // The parent checks run before any nested config is validated.
    super.validate();
    // Validating a CacheResponseConfig also prebuilds its fixed response when it has no variables,
    // so it must happen before that response is served.
    if (this.notFoundResponse != null) {
      this.notFoundResponse.validate();
    }

    if (this.offlineResponse != null) {
      this.offlineResponse.validate();
    }

    if (this.responses != null) {
      for (ServerResponseConfig s : this.responses) {
        s.validate();
      }
    }
    if (this._replacements != null) {
      for (ReplacementValuesConfig r : this._replacements) {
        r.validate();
      }
    }

  }
  
  public boolean isAlwaysCommitOnClose() throws WrappedException {
    if(this._alwaysCommitOnClose == null) {
      throw new WrappedException("alwaysCommitOnClose not set");
    } else {
      return this._alwaysCommitOnClose.booleanValue();
    }
  }
  
  public void setAlwaysCommitOnClose(boolean b) {
    this._alwaysCommitOnClose = b;
  }

  public ReplacementValuesConfig[] getReplacements() throws WrappedException {
    if(this._replacements == null) {
      throw new WrappedException("no replacement configured");
    }
    return this._replacements;
  }
  
  public void setReplacements(ReplacementValuesConfig[] repls) {
    this._replacements = repls;
  }

  /**
   * Matcher for server responses whose validate rejects a subPath or a body pattern, since neither
   * is supported here.
   */
  public static class ServerResponseConfig extends RequestMatcherConfig {
    private static final long serialVersionUID = -6585553049622326297L;

    @Override
    public void validate() throws IllegalArgumentException {
      if (getSubPath() != null) {
        throw new IllegalArgumentException("subPath not allowed for ServerResponseConfig");
      }
      if (getBody() != null) {
        throw new IllegalArgumentException("Body matching not supported in ServerResponseConfig");
      }
    }
  }
}
