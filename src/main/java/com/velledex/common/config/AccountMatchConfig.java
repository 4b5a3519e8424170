package com.velledex.common.config;

import com.velledex.common.account.Account2;
import com.velledex.q.error.WrappedException;
import com.velledex.net.UrlUtil;

/**
 * Request matcher config that can also require the request url's host to match the account's url
 * or one of its host aliases.
 */
public class AccountMatchConfig extends RequestMatcherConfig {

    
    private static final long serialVersionUID = 580969513207867911L;
    
    /**
     * Both host checks are off by default, so a match from the superclass is returned unchanged
     * unless one of them is set.
     */
    private boolean hostPort = false;
    private boolean _hostMatch = false;
    
    /**
     * Provides a similar function to the superclass, then does an additional host/port
     * or host match of the request url against the account url if the matched config asks for it.
     * 
     * @param matchers The matcher configs to search
     * @param account The account whose url and host aliases are checked
     * @param requestUrl The URL that you want to match
     * @return the first matching AccountMatchConfig
     * @throws WrappedException if the host/port of the request url does not match the account
     */
    public static AccountMatchConfig getFirstMatch(RequestMatcherConfig[] matchers, Account2 account, boolean regex, 
            String requestUrl, String defaultScheme, String defaultPathSuffix) throws WrappedException {
        
        
        // The cast assumes every entry in matchers is an AccountMatchConfig. When nothing matches
        // and null comes back, the host checks below throw a NullPointerException.
        AccountMatchConfig matcher = (AccountMatchConfig) RequestMatcherConfig.getFirstMatch(matchers, regex, 
                requestUrl, defaultScheme, defaultPathSuffix);
        
        
        // If the match is hostPort or hostMatch, the request url must also match the account's host
        
        
        if ((matcher.getHostPort() && !UrlUtil.hostMatchesUrlWithOptions(account.url, account.getHostAliasList(), requestUrl, false)) ||
            (matcher.isHostMatch() && !UrlUtil.hostMatchesUrlWithOptions(account.url, account.getHostAliasList(), requestUrl, true))) {
            
            // The message carries both urls so that a mismatch can be traced back to its account.
            String errorInfo = "Mismatch on the host/port: reqUrl="+requestUrl+" acctUrl="+account.url;            
            throw new WrappedException(errorInfo);
        
        } 
        
        return matcher;
        
    }
    
    /**
     * No-argument constructor; both host checks start off.
     */
    public AccountMatchConfig() {
        
    }
    
    public void setHostPort(boolean hostPort) {
        this.hostPort = hostPort;
    }
    
    public boolean getHostPort() {
        return hostPort;
    }

    public void setHostMatch(boolean _hostMatch) {
        this._hostMatch = _hostMatch;
    }

    public boolean isHostMatch() {
        return _hostMatch;
    }
}
