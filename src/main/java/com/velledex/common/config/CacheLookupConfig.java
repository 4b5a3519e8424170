/*
 * Holds the header names to filter during cache lookup and a cap on accounts per session, where 0
 * means unlimited. Default names come from HeaderName constants plus two literal names. validate
 * lowercases the stored names in place. Because setFilteredHeaders stores the caller's array
 * itself, that array is lowercased too.
 */
package com.velledex.common.config;

import com.velledex.http.HttpHeaders;

/**
 * Cache lookup relevant config. 
 */
public class CacheLookupConfig implements MoboConfigBase {
  private static final long serialVersionUID = -7849806664191771515L;
  /**
   * Connection, auth, cookie, conditional and client-identity headers, as listed.
   */
  private String[] _filteredHeaders = new String[] {
    HttpHeaders.HeaderName.USER_AGENT.toString(),
    HttpHeaders.HeaderName.HOST.toString(), 
    HttpHeaders.HeaderName.CONNECTION.toString(), 
    HttpHeaders.HeaderName.KEEP_ALIVE.toString(), 
    HttpHeaders.HeaderName.PROXY_AUTHENTICATE.toString(),
    HttpHeaders.HeaderName.PROXY_AUTHORIZATION.toString(), 
    HttpHeaders.HeaderName.TE.toString(),
    HttpHeaders.HeaderName.TRAILERS.toString(), 
    HttpHeaders.HeaderName.TRANSFER_ENCODING.toString(),
    HttpHeaders.HeaderName.UPGRADE.toString(),
    HttpHeaders.HeaderName.CACHE_CONTROL.toString(),
    HttpHeaders.HeaderName.COOKIE.toString(),
    HttpHeaders.HeaderName.DATE.toString(),
    HttpHeaders.HeaderName.REFERER.toString(), 
    HttpHeaders.HeaderName.IF_MODIFIED_SINCE.toString(),
    HttpHeaders.HeaderName.IF_NONE_MATCH.toString(), 
    HttpHeaders.HeaderName.TRANSLATE.toString(),
    HttpHeaders.HeaderName.WWW_AUTHENTICATE.toString(),
    HttpHeaders.HeaderName.AUTHORIZATION.toString(),
    HttpHeaders.HeaderName.X_OFFICE_VERSION.toString(),
    HttpHeaders.HeaderName.DNT.toString(), "x-requested-with", "cookie2"
  }; 

  // 0 means unlimited
  private int maxSessionAccounts = 0;

  @Override
  public void validate() throws IllegalArgumentException {
    // A null array is allowed and left as is.
    if (_filteredHeaders != null) {
      for (int iHeader = 0; iHeader < _filteredHeaders.length; iHeader++) {
        _filteredHeaders[iHeader] = _filteredHeaders[iHeader].toLowerCase();
      }
    }
  }

  public String[] getFilteredHeaders() {
    return _filteredHeaders;
  }

  public void setFilteredHeaders(String[] filteredHeaders) {
    this._filteredHeaders = filteredHeaders;
  }

  public int getMaxSessionAccounts() {
    return this.maxSessionAccounts;
  }

  public void setMaxSessionAccounts(int maxSessionAccounts) {
    this.maxSessionAccounts = maxSessionAccounts;
  }
  
  /**
   * Only exactly 0 counts as unlimited; negative values do not.
   */
  public boolean isUnlimitedSessionAccounts() {
    return this.maxSessionAccounts == 0;
  }
}
