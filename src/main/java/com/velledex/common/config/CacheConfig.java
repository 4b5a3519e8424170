/*
 * Groups the cache rules: GET, POST and page-navigation matchers, account matchers, exclusion
 * matchers, a Set-Cookie exclusion regex and a nested lookup config. The GET and POST lookups
 * first reduce an absolute URL to its path and query. They return the first matching entry in
 * array order, so entry order matters, and they throw WrappedException when nothing matches.
 * validate cascades only into the GET and POST entries and the lookup config.
 */
package com.velledex.common.config;

import com.velledex.common.account.Account2;
import com.velledex.q.error.WrappedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class CacheConfig implements MoboConfigBase {
  private static final long serialVersionUID = 8314776763138806012L;

  private boolean alwaysCommitOnClose = false;

  private CacheGetConfig[] gets;
  private CachePostConfig[] posts;
  private String excludeSetCookies;
  /**
   * Built only by setExcludeSetCookies, which keeps it in step with excludeSetCookies.
   */
  private Pattern excludeSetCookiesPattern;

  private AccountMatchConfig[] accountMatch;
  private RequestMatcherConfig[] pageNavigations;

  // Requests matching any of these are excluded
  private RequestMatcherConfig[] excludes = null;
  private CacheLookupConfig cacheLookup;

  private boolean onlineOfficeCoAuthoring = false;

  /**
   * Defaults to 60 seconds.
   */
  private long reloadExtensionWindowSeconds = 60;

  public void setPageNavigations(RequestMatcherConfig[] pageNavigations) {
    this.pageNavigations = pageNavigations;
  }

  public RequestMatcherConfig[] getPageNavigations() {
    return pageNavigations;
  }

  /**
   * Matches without headers or body; the first matching entry decides.
   */
  public boolean isPageNavigation(String url, boolean isHttps) {
    if (pageNavigations != null) {
      for (RequestMatcherConfig config : pageNavigations) {
        if (config.isMatch(isHttps, url, null /*headers*/, null)) {
          return true;
        }
      }
    }
    return false;
  }

  public void setGets(CacheGetConfig[] gets) {
    this.gets = gets;
  }

  public CacheGetConfig[] getGets() {
    return gets;
  }

  public CacheGetConfig getGetConfig(boolean https, String url, String headers)
      throws WrappedException {
    if (gets == null) {
      throw new WrappedException("No GET configs");
    }
    try {
      URL u = new URL(url);
      url = u.getFile();
    } catch (MalformedURLException e) {
      // Not an absolute URL; match it as given
    }
    for (CacheGetConfig config : gets) {
      if (config.isMatch(https, url, headers)) {
        return config;
      }
    }
    throw new WrappedException("No GET configs match url=" + url + " headers=" + headers);
  }

  public void setPosts(CachePostConfig[] posts) {
    this.posts = posts;
  }

  public CachePostConfig[] getPosts() {
    return posts;
  }

  /**
   * Like getGetConfig, but the matchers also see the body.
   */
  public CachePostConfig getPostConfig(boolean https, String url, String headers, String body)
      throws WrappedException {
    try {
      URL u = new URL(url);
      url = u.getFile();
    } catch (MalformedURLException e) {
      // Not an absolute URL; match it as given
    }
    if (posts == null) {
      throw new WrappedException("No POST configs");
    }
    for (CachePostConfig config : posts) {
      if (config.isMatch(https, url, headers, body)) {
        return config;
      }
    }
    throw new WrappedException("No POST configs match url=" + url + " headers=" + headers +
        " body=" + body);
  }

  /**
   * With no regex configured, every Set-Cookie counts as excluded. With a regex, a null header is
   * not excluded and any other header must match the regex in full.
   */
  public boolean isSetCookieExcluded(String setCookieHeader) {
    return excludeSetCookies == null || (setCookieHeader != null &&
        excludeSetCookiesPattern.matcher(setCookieHeader).matches());
  }

  public String getExcludeSetCookies() {
    return excludeSetCookies;
  }

  public void setExcludeSetCookies(String excludeSetCookies) {
    this.excludeSetCookies = excludeSetCookies;
    if (this.excludeSetCookies == null) {
      excludeSetCookiesPattern = null;
    } else {
      excludeSetCookiesPattern = Pattern.compile(excludeSetCookies);
    }
  }

  /**
   * Throws when no account matchers are set; otherwise the choice is made by
   * AccountMatchConfig.getFirstMatch.
   */
  public AccountMatchConfig getAccountMatchConfig(Account2 account, boolean https, String url,
      String headers, String body) throws WrappedException {
    if (accountMatch == null) {
      throw new WrappedException("No config");
    }
    return AccountMatchConfig.getFirstMatch(accountMatch, account, https, url, headers, body);
  }

  public void setAccountMatch(AccountMatchConfig[] accountMatch) {
    this.accountMatch = accountMatch;
  }

  public AccountMatchConfig[] getAccountMatch() {
    return accountMatch;
  }

  @Override
  public void validate() throws IllegalArgumentException {
    if (gets != null) {
      for (CacheGetConfig g : gets) {
        g.validate();
      }
    }
    if (posts != null) {
      for (CachePostConfig p : posts) {
        p.validate();
      }
    }
    if (cacheLookup != null) {
      cacheLookup.validate();
    }
  }

  /**
   * True if any GET, POST or navigation matcher accepts the request through the five-argument
   * isMatch overload. That overload is called with true and a null body. Unlike the GET and POST
   * lookups, the URL is passed as given, not reduced to its path.
   */
  public boolean isMobolized(boolean https, String url, String headers) {
    if (gets != null) {
      for (CacheGetConfig get : gets) {
        if (get.isMatch(true, https, url, headers, null)) {
          return true;
        }
      }
    }
    if (posts != null) {
      for (CachePostConfig post : posts) {
        if (post.isMatch(true, https, url, headers, null)) {
          return true;
        }
      }
    }
    if (pageNavigations != null) {
      for (RequestMatcherConfig nav : pageNavigations) {
        if (nav.isMatch(true, https, url, headers, null)) {
          return true;
        }
      }
    }
    return false;
  }

  public void setReloadExtensionWindowSeconds(long reloadExtensionWindowSeconds) {
    this.reloadExtensionWindowSeconds = reloadExtensionWindowSeconds;
  }

  public long getReloadExtensionWindowSeconds() {
    return reloadExtensionWindowSeconds;
  }

  public boolean isAlwaysCommitOnClose() {
    return alwaysCommitOnClose;
  }

  public void setAlwaysCommitOnClose(boolean alwaysCommitOnClose) {
    this.alwaysCommitOnClose = alwaysCommitOnClose;
  }

  public CacheLookupConfig getCacheLookup() {
    return cacheLookup;
  }

  public void setCacheLookup(CacheLookupConfig cacheLookup) {
    this.cacheLookup = cacheLookup;
  }

  public boolean isOnlineOfficeCoAuthoring() {
    return onlineOfficeCoAuthoring;
  }

  public void setOnlineOfficeCoAuthoring(boolean onlineOfficeCoAuthoring) {
    this.onlineOfficeCoAuthoring = onlineOfficeCoAuthoring;
  }

  /**
   * Throws when unset, whereas isRequestExcluded treats a null array as nothing excluded.
   */
  public RequestMatcherConfig[] getExcludes() throws WrappedException {
    if (excludes == null) {
      throw new WrappedException("No excludes configured");
    }
    return excludes;
  }

  public void setExcludes(RequestMatcherConfig[] excludes) {
    this.excludes = excludes;
  }

  /**
   * Any single matching entry excludes the request.
   */
  public boolean isRequestExcluded(boolean https, String url, String headers, String body) {
    if (excludes != null) {
      for (RequestMatcherConfig match : excludes) {
        if (match.isMatch(https, url, headers, body)) {
          return true;
        }
      }
    }
    return false;
  }
}
