/*
 * Holds the settings for one form-based login flow: request matchers that spot login and logout
 * traffic, the login and target URLs, form and error selectors, action lists to run before and
 * after, and a request cache config. Getters for required parts throw WrappedException when those
 * parts are unset, while the two action getters return empty arrays instead. The login-URL pattern
 * is compiled only in validate, so isLoginUrl and getLoginUrlFromUrl work only after validate has
 * run with detectLoginUrl set.
 */
package com.velledex.common.config;

import com.velledex.common.model.ActionTree;
import com.velledex.q.error.WrappedException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Configuration for one form-based auth system.
 */
public class FormAuthConfig implements MoboConfigBase {
  private static final long serialVersionUID = -6502178484365432628L;

  private String sessionKeyName = "SID";
  private boolean loginAlways = false;
  // matchers for requests that log in
  private RequestMatcherConfig watchLogins[];
  // matchers for requests that log out
  private RequestMatcherConfig watchLogouts[];
  private String loginUrl;
  // URL to visit once logged in; falls back to loginUrl when null
  private String loginTargetUrl;
  private FormSelectorsConfig formSelectors;
  private String errorSelector;
  private String errorHTML;
  private String delegate;
  private String detectLoginUrl; // regular expression, if defined
  private Pattern detectLoginUrlPattern; // compiled pattern
  private String submitTarget;
  private ActionTree.ActionEntry[] preActions;
  private ActionTree.ActionEntry[] postActions;
  private CacheConfig requests;

  /**
   * Returns true as soon as any matcher accepts the request; a null or empty matcher array gives
   * false.
   */
  public boolean isWatchedLogin(boolean secure, String method, String url, String postStr) {
    if(watchLogins == null) return false;
    for(RequestMatcherConfig watchLogin : watchLogins) {
      if(watchLogin.isMatch(secure, method, url, postStr)) {
        return true;
      }
    }
    return false;
  }

  public RequestMatcherConfig[] getWatchLogins() {
    return watchLogins;
  }

  public void setWatchLogins(RequestMatcherConfig watchLogins[]) {
    this.watchLogins = watchLogins;
  }

  /**
   * Applies the same rule as isWatchedLogin to the logout matchers.
   */
  public boolean isWatchedLogout(boolean secure, String method, String url, String postStr) {
    if(watchLogouts == null) return false;
    for(RequestMatcherConfig watchLogout : watchLogouts) {
      if(watchLogout.isMatch(secure, method, url, postStr)) {
        return true;
      }
    }
    return false;
  }

  public RequestMatcherConfig[] getWatchLogouts() {
    return watchLogouts;
  }

  public void setWatchLogouts(RequestMatcherConfig watchLogouts[]) {
    this.watchLogouts = watchLogouts;
  }

  public void setLoginUrl(String loginUrl) {
    this.loginUrl = loginUrl;
  }

  public String getLoginUrl() throws WrappedException {
    if(loginUrl == null) {
      throw new WrappedException("No login URL configured.");
    }
    return loginUrl;
  }

  public void setLoginTargetUrl(String loginTargetUrl) {
    this.loginTargetUrl = loginTargetUrl;
  }

  /**
   * If both URLs are null, this throws the WrappedException from getLoginUrl.
   */
  public String getLoginTargetUrl() throws WrappedException {
    if(loginTargetUrl == null) {
      return getLoginUrl();
    }
    return loginTargetUrl;
  }

  public void setFormSelectors(FormSelectorsConfig formSelectors) {
    this.formSelectors = formSelectors;
  }

  public FormSelectorsConfig getFormSelectors() throws WrappedException {
    if(formSelectors == null) {
      throw new WrappedException("No form defined.");
    }
    return formSelectors;
  }

  public void setSessionKeyName(String name) {
    this.sessionKeyName = name;
  }

  public String getSessionKeyName() {
    return sessionKeyName;
  }

  public void setErrorSelector(String errorSelector) {
    this.errorSelector = errorSelector;
  }

  public String getErrorSelector() {
    return errorSelector;
  }

  public void setErrorHTML(String errorHTML) {
    this.errorHTML = errorHTML;
  }

  public String getErrorHTML() {
    return this.errorHTML;
  }

  public void setDelegate(String delegate) {
    this.delegate = delegate;
  }

  public String getDelegate() {
    return this.delegate;
  }

  public String getDetectLoginUrl() {
    return detectLoginUrl;
  }

  /**
   * Stores only the source text; the compiled pattern that isLoginUrl uses is rebuilt only when
   * validate runs again.
   */
  public void setDetectLoginUrl(String detectLoginUrl) {
    this.detectLoginUrl = detectLoginUrl;
  }

  /**
   * Uses matches(), so the whole URL must fit the pattern, not just part of it.
   */
  public boolean isLoginUrl(String url) throws WrappedException {
    if(detectLoginUrlPattern == null) {
      throw new WrappedException("No login URL pattern configured.");
    }
    return detectLoginUrlPattern.matcher(url).matches();
  }

  /**
   * Returns the last capturing group of a full match: the pattern x(\d+)y(\w+) on x12yab gives ab.
   * With no groups, groupCount is 0 and the whole input is returned; a last group that took no
   * part in the match gives null.
   */
  public String getLoginUrlFromUrl(String redirect) throws WrappedException {
    if(detectLoginUrlPattern == null) {
      throw new WrappedException("No login URL pattern configured.");
    }
    Matcher matcher = detectLoginUrlPattern.matcher(redirect);
    if(!matcher.matches()) {
      throw new WrappedException(redirect+" is not a login form");
    }
    return matcher.group(matcher.groupCount());
  }

  public void setSubmitTarget(String submitTarget) {
    this.submitTarget = submitTarget;
  }

  public String getSubmitTarget() {
    return this.submitTarget;
  }

  public void setPreActions(ActionTree.ActionEntry[] preActions) {
    this.preActions = preActions;
  }

  /**
   * Returns a new empty array when unset, so callers can loop without a null check.
   */
  public ActionTree.ActionEntry[] getPreActions() {
    if(preActions == null) return new ActionTree.ActionEntry[0];
    return preActions;
  }

  public void setPostActions(ActionTree.ActionEntry[] postActions) {
    this.postActions = postActions;
  }

  /**
   * Gets the post actions.
   */
  public ActionTree.ActionEntry[] getPostActions() {
    if(postActions == null) return new ActionTree.ActionEntry[0];
    return postActions;
  }

  public void setRequests(CacheConfig requests) {
    this.requests = requests;
  }

  /**
   * Unlike the action getters, a missing cache config is an error here.
   */
  public CacheConfig getRequests() throws WrappedException {
    if (requests == null) {
      throw new WrappedException("No request configs");
    }
    return requests;
  }

  public boolean isLoginAlways() {
    return loginAlways;
  }

  public void setLoginAlways(boolean loginAlways) {
    this.loginAlways = loginAlways;
  }

  /**
   * Compiles detectLoginUrl into detectLoginUrlPattern and reports bad syntax as an
   * IllegalArgumentException that carries the regex error text. It then validates the request
   * cache config if one is set. A null detectLoginUrl compiles nothing.
   */
  @Override
  public void validate() throws IllegalArgumentException {
    if (detectLoginUrl != null) {
      try {
        detectLoginUrlPattern = Pattern.compile(detectLoginUrl);
      } catch(PatternSyntaxException ex) {
        throw new IllegalArgumentException("Invalid login URL pattern: "+
                                           detectLoginUrl+
                                           " error="+ex.getMessage());
      }
    }
    if (requests != null) {
      requests.validate();
    }
  }
}
