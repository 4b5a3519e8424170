/*
 * Holds the settings for forwarding traffic through a compression proxy and applies them to
 * requests. The proxy host is looked up by serverRegion in one of two region-keyed maps, the
 * max-compression map when isMaxCompression is set. Raw string settings are turned into matchers
 * that the lookup methods read: proxyBypass plus fixed private ranges become proxyBypassSubnets,
 * and excludedApps become compiled patterns in excludedAppsRegEx. Those matchers are rebuilt only
 * by their setters, validate() and the copy constructor, so until one of these runs the defaults
 * have no effect. updateDcpRequest adds auth headers to requests bound for the proxy, and
 * cleanNonDcpRequest strips them from other requests unless they carry the test user agent.
 */
package com.velledex.common.config;

import com.velledex.core.Region;
import com.velledex.core.TextUtils2;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.net.cidr.CidrMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Proxy forwarding config
 */
public class DataCompressionProxyForwardingConfig implements MoboConfigBase { 
    private static final long serialVersionUID = -2737279692994673893L;
    
    /**
     * Loopback and private IPv4 ranges that initializeProxyBypassSubnets adds ahead of the
     * configured proxyBypass entries, so local addresses bypass the proxy even when proxyBypass is
     * null.
     */
    private static final String[] LOCAL_PROXY_BYPASS_CIDRS = new String[] {
        "127.0.0.0/8",
        "10.0.0.0/8",
        "172.16.0.0/12",
        "192.168.0.0/16"
    };

    /**
     * Region to proxy host for normal compression; the constructor fills the defaults and
     * setProxyHostnameMap merges over them.
     */
    private Map<Region, String> proxyHostnameMap = new HashMap<Region, String>();
    /**
     * Same as proxyHostnameMap but used when isMaxCompression is true.
     */
    private Map<Region, String> maxProxyHostnameMap = new HashMap<Region, String>();
    private Region serverRegion = Region.AUTO;
    private boolean enableForwarding = true;
    private boolean enableForwardingCellularOnly = false;
    private boolean enableProxyAuth = false;
    private boolean enableMoboProxyAuth = true;
    private int proxyPort = 80; 
    private boolean useSSL = false;
    private boolean isMaxCompression = false;
    /**
     * Sent as the CHROME_PROXY header by updateDcpRequest when enableProxyAuth is set and the
     * request lacks it.
     */
    private String proxyAuthHeader = "ps=PROXY_AUTH_PS_PLACEHOLDER, " +
        "sid=PROXY_AUTH_SID_PLACEHOLDER, b=2125, p=114, c=android";
    /**
     * Sent as the MOBO_PROXY_AUTHORIZATION header by updateDcpRequest when enableMoboProxyAuth is
     * set and the request lacks it.
     */
    private String moboProxyAuthHeader = "MoboProxy PROXY_AUTH_ID_PLACEHOLDER";
    private String moboDcpResponseHeader = "x-mobo-proxy";
    /**
     * Raw bypass ranges as configured; proxyBypassSubnets is derived from these plus
     * LOCAL_PROXY_BYPASS_CIDRS.
     */
    private String[] proxyBypass;
    /**
     * Null until initializeProxyBypassSubnets runs, and while null isProxyBypassAddress answers
     * false for every address.
     */
    private Set<CidrMatcher> proxyBypassSubnets;
    private int forwardingErrorBackoffMS = 30000; // backoff when errors occur
    private int consecutiveErrorsForBackoff = 5; // # of consecutive errors to backoff
    private int accessibilityTestTimeoutMS = 5000; // timeout for accessibility test
    private int accessibilityTestIntervalMS = 60000; // how often to test
    /**
     * A request whose User-Agent equals this value exactly keeps its auth headers in
     * cleanNonDcpRequest.
     */
    private String dcpTestUserAgent = "mobo-dcp-tester"; // user agent for internal tests
    private int testRetryDelayMS = 5000;
    private int testRetryMax = 6;
    /**
     * Scanned by isRetryableStatusCode; with the default, only 504 counts as retryable.
     */
    private int[] retryableStatusCodes = new int[] {504};
    private RequestMatcherConfig[] excludes = new RequestMatcherConfig[0];
    /**
     * Each pattern must match the whole app name, ignoring case through (?i): "com.hbo" matches
     * the third entry, but "com.hbo.go" does not. They are inert until createExcludedAppsRegEx
     * compiles them.
     */
    private String[] excludedApps = new String[] {
            "(?i)org\\.zwanoo\\.android\\.speedtest",
            "(?i)com\\.birdstep\\.android\\.cm",
            "(?i)com\\.HBO",
            "(?i)com\\.hbo\\.hbonow",
            "(?i)com\\.nperf\\.tester"
        };
    /**
     * Compiled forms of excludedApps that isExcludedRequest reads; empty until setExcludedApps,
     * validate or the copy constructor fills it.
     */
    private List<Pattern> excludedAppsRegEx = new ArrayList<Pattern>();
    /**
     * Null means no retry prompt is ever offered and no bypass cookie is recognised.
     */
    protected NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests = null;
    private boolean compressing;
    
    /**
     * Fills both maps with one host per region. AUTO and US map to the same host in each map, so
     * either region selects the same proxy.
     */
    public DataCompressionProxyForwardingConfig() {
        super();
        proxyHostnameMap = new HashMap<Region, String>();
        proxyHostnameMap.put(Region.AUTO, "dcp.proxy-host.example");
        proxyHostnameMap.put(Region.US_WEST, "dcp-usw.proxy-host.example");
        proxyHostnameMap.put(Region.US_EAST, "dcp-use.proxy-host.example");
        proxyHostnameMap.put(Region.EU, "dcp-eu.proxy-host.example");
        proxyHostnameMap.put(Region.ASIA_PACIFIC, "dcp-ap.proxy-host.example");
        proxyHostnameMap.put(Region.QA, "dcp-qa.proxy-host.example");
        proxyHostnameMap.put(Region.DEV, "dcp-dev.proxy-host.example");
        proxyHostnameMap.put(Region.US, "dcp.proxy-host.example");
        proxyHostnameMap.put(Region.CA_CENTRAL, "dcp-cac.proxy-host.example"); // Canada server
        
        maxProxyHostnameMap = new HashMap<Region, String>();
        maxProxyHostnameMap.put(Region.AUTO, "dcp-max.proxy-host.example");
        maxProxyHostnameMap.put(Region.US_WEST, "dcp-max-usw.proxy-host.example");
        maxProxyHostnameMap.put(Region.US_EAST, "dcp-max-use.proxy-host.example");
        maxProxyHostnameMap.put(Region.EU, "dcp-max-eu.proxy-host.example");
        maxProxyHostnameMap.put(Region.ASIA_PACIFIC, "dcp-max-ap.proxy-host.example");
        maxProxyHostnameMap.put(Region.QA, "dcp-max-qa.proxy-host.example");
        maxProxyHostnameMap.put(Region.DEV, "dcp-max-dev.proxy-host.example");
        maxProxyHostnameMap.put(Region.US, "dcp-max.proxy-host.example");
        maxProxyHostnameMap.put(Region.CA_CENTRAL, "dcp-max-cac.proxy-host.example"); // Canada server
    }

    /**
     * Copy constructor
     * 
     * @param copyfrom the config to copy
     */
    public DataCompressionProxyForwardingConfig(DataCompressionProxyForwardingConfig copyfrom) {
       super();
       // hostnames are copied; each region keeps its configured host
       for (Region region : copyfrom.proxyHostnameMap.keySet()) {
           // Every region present in the source carries over its configured hostname, so
           // getProxyHostname() on a copy returns the same host as the source.
           this.proxyHostnameMap.put(region, copyfrom.proxyHostnameMap.get(region));
       }
       // The max-compression map is merged the same way, so defaults for regions the source lacks
       // are kept.
       for (Region region : copyfrom.maxProxyHostnameMap.keySet()) {
           this.maxProxyHostnameMap.put(region, copyfrom.maxProxyHostnameMap.get(region));
       }
       // serverRegion is copied by reference; Region is used as a map key throughout, so the same
       // value selects the same host.
       this.serverRegion = copyfrom.getServerRegion();
       this.enableForwarding = copyfrom.enableForwarding;
       this.enableProxyAuth = copyfrom.enableProxyAuth;
       this.enableMoboProxyAuth = copyfrom.enableMoboProxyAuth;
       this.proxyPort = copyfrom.proxyPort;
       this.useSSL = copyfrom.useSSL;
       this.isMaxCompression = copyfrom.isMaxCompression;
       this.enableForwardingCellularOnly = copyfrom.enableForwardingCellularOnly;
       this.proxyAuthHeader = copyfrom.proxyAuthHeader;
       this.moboProxyAuthHeader = copyfrom.moboProxyAuthHeader;
       this.moboDcpResponseHeader = copyfrom.moboDcpResponseHeader;
       // The arrays are copied into new arrays, but their elements are shared with the source, so
       // changing a matcher or prompt object changes both configs.
       if (copyfrom.proxyBypass != null) {
           this.proxyBypass = new String[copyfrom.proxyBypass.length];
           System.arraycopy(copyfrom.proxyBypass, 0, this.proxyBypass, 0, copyfrom.proxyBypass.length);
       }
       // Must run after proxyBypass is copied, because it rebuilds the subnet set from this
       // object's proxyBypass rather than copying the source's set.
       this.initializeProxyBypassSubnets();
       this.forwardingErrorBackoffMS = copyfrom.forwardingErrorBackoffMS;
       this.consecutiveErrorsForBackoff = copyfrom.consecutiveErrorsForBackoff;
       if (copyfrom.excludes != null) {
           this.excludes = new RequestMatcherConfig[copyfrom.excludes.length];
           System.arraycopy(copyfrom.excludes, 0, this.excludes, 0, copyfrom.excludes.length);
       }
       this.accessibilityTestTimeoutMS = copyfrom.accessibilityTestTimeoutMS;
       this.accessibilityTestIntervalMS = copyfrom.accessibilityTestIntervalMS;
       this.dcpTestUserAgent = copyfrom.dcpTestUserAgent;
       this.testRetryDelayMS = copyfrom.testRetryDelayMS;
       this.testRetryMax = copyfrom.testRetryMax;
       if (copyfrom.excludedApps != null) {
           this.excludedApps = new String[copyfrom.excludedApps.length];
           System.arraycopy(copyfrom.excludedApps, 0, this.excludedApps, 0, copyfrom.excludedApps.length);
       }
       // Likewise recompiles from the copied excludedApps, so the copy's patterns match the
       // source's strings.
       this.createExcludedAppsRegEx();
       if (copyfrom.nonSecureRetryRequests != null) {
           this.nonSecureRetryRequests = new NonSecureDCPRetryPromptConfig[copyfrom.nonSecureRetryRequests.length];
           System.arraycopy(copyfrom.nonSecureRetryRequests, 0, this.nonSecureRetryRequests, 0, copyfrom.nonSecureRetryRequests.length);
       }
       this.compressing = copyfrom.compressing;
    }
    

    /**
     * Get a non secure retry prompt config
     * 
     * @return the prompt config to use, null if none matched
     */
    public NonSecureDCPRetryPromptConfig getNonSecureRetryPromptConfig(String url, HttpRequest req) {
        // Retry prompts are offered only when the proxy is reached over SSL. The first config
        // whose getPromptHtmlForRequest returns non-null wins, so array order sets priority.
        if (this.useSSL && this.nonSecureRetryRequests != null) {
            for (NonSecureDCPRetryPromptConfig pc : this.nonSecureRetryRequests) {
                if (pc.getPromptHtmlForRequest(url, req) != null)
                    return pc;
            }
        }
        return null;
    }


    /*
     * Property and getters
     */
    public String getProxyHostname() {
        // Returns null when serverRegion has no entry in the map in use, for example after
        // setProxyHostnameMapDirectly with a map lacking that region.
        return (isMaxCompression ? maxProxyHostnameMap : proxyHostnameMap).get(serverRegion);
    }
    
    /**
     * Merges into the existing map rather than replacing it, so default regions stay unless
     * overridden; the config loader builds the Region keys from their names, as the getter types
     * them, and fails on an unknown name.
     */
    public void setProxyHostnameMap(Map<Region, String> proxyHostnameMap) {
        // An incoming entry mapped to null replaces the default with null, and getProxyHostname
        // then returns null for that region.
        for(Region region: proxyHostnameMap.keySet()){
            this.proxyHostnameMap.put(region, proxyHostnameMap.get(region));
        }
    }
    
    /**
     * Drops every default and shares the caller's map, so later changes made through either
     * reference are seen by the other.
     */
    public void setProxyHostnameMapDirectly(Map<Region, String> proxyHostnameMap) {
        this.proxyHostnameMap = proxyHostnameMap;
    }
    
    public String getMaxProxyHostname() {
        // Always reads the max map, whatever isMaxCompression is set to.
        return maxProxyHostnameMap.get(serverRegion);
    }
    
    public void setMaxProxyHostnameMap(Map<Region, String> maxProxyHostnameMap) {
        for(Region region: maxProxyHostnameMap.keySet()){
            this.maxProxyHostnameMap.put(region, maxProxyHostnameMap.get(region));
        }
    }

    public Region getServerRegion() {
        return serverRegion;
    }

    public void setServerRegion(Region serverRegion) {
        this.serverRegion = serverRegion;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean isUseSSL() {
        return useSSL;
    }

    public void setUseSSL(boolean useSSL) {
        this.useSSL = useSSL;
    }
    
    public boolean isMaxCompression() {
        return this.isMaxCompression;
    }
    
    public void setIsMaxCompression(boolean isMaxCompression) {
        this.isMaxCompression = isMaxCompression;
    }


    public boolean isEnableForwarding() {
        return enableForwarding;
    }

    public void setEnableForwarding(boolean enableForwarding) {
        this.enableForwarding = enableForwarding;
    }

    public boolean isEnableForwardingCellularOnly() {
        return enableForwardingCellularOnly;
    }

    public void setEnableForwardingCellularOnly(boolean enableForwardingCellularOnly) {
        this.enableForwardingCellularOnly = enableForwardingCellularOnly;
    }

    public int getForwardingErrorBackoffMS() {
        return forwardingErrorBackoffMS;
    }

    public void setForwardingErrorBackoffMS(int forwardingErrorBackoffMS) {
        this.forwardingErrorBackoffMS = forwardingErrorBackoffMS;
    }

    public int getConsecutiveErrorsForBackoff() {
        return consecutiveErrorsForBackoff;
    }

    public void setConsecutiveErrorsForBackoff(int consecutiveErrorsForBackoff) {
        this.consecutiveErrorsForBackoff = consecutiveErrorsForBackoff;
    }


    public String getProxyAuthHeader() {
        return proxyAuthHeader;
    }

    public void setProxyAuthHeader(String proxyAuthHeader) {
        this.proxyAuthHeader = proxyAuthHeader;
    }

    public boolean isEnableProxyAuth() {
        return enableProxyAuth;
    }

    public void setEnableProxyAuth(boolean enableProxyAuth) {
        this.enableProxyAuth = enableProxyAuth;
    }

    public String getMoboProxyAuthHeader() {
        return moboProxyAuthHeader;
    }
    
    public void setMoboProxyAuthHeader(String moboProxyAuthHeader) {
        this.moboProxyAuthHeader = moboProxyAuthHeader;
    }

    public boolean isEnableMoboProxyAuth() {
        return enableMoboProxyAuth;
    }

    public void setEnableMoboProxyAuth(boolean enableMoboProxyAuth) {
        this.enableMoboProxyAuth = enableMoboProxyAuth;
    }
    
    public String getMoboDcpResponseHeader() {
        return moboDcpResponseHeader;
    }
    
    public void setMoboDcpResponseHeader(String moboDcpResponseHeader){
        this.moboDcpResponseHeader = moboDcpResponseHeader;
    }

    public String[] getProxyBypass() {
        return proxyBypass;
    }

    public void setProxyBypass(String[] proxyBypass) {
        // The subnet set is rebuilt at once; a null array leaves only the local ranges.
        this.proxyBypass = proxyBypass;
        this.initializeProxyBypassSubnets();
    }

    public void addProxyBypassSubnet(String subnetRange) {
        // Ranges that CidrMatcher rejects with IllegalArgumentException are dropped silently.
        // proxyBypassSubnets must already exist, so this is safe to call only after
        // initializeProxyBypassSubnets.
        try {
            proxyBypassSubnets.add(new CidrMatcher(subnetRange));
        } catch (IllegalArgumentException ignored) {
            
        }
    }

    public void initializeProxyBypassSubnets() {
        // A fresh set on every call means ranges removed from proxyBypass do not linger from an
        // earlier build.
        proxyBypassSubnets = new HashSet<CidrMatcher>();
        for (String subnetStr : LOCAL_PROXY_BYPASS_CIDRS) {
            addProxyBypassSubnet(subnetStr);
        }
        if (proxyBypass != null) {
            for (String subnetStr : proxyBypass) {
                addProxyBypassSubnet(subnetStr);
            }
        }
    }

    public boolean isProxyBypassAddress(String addrString) {
        if (proxyBypassSubnets != null) {
            for (CidrMatcher subnet : proxyBypassSubnets) {
                try {
                    if (subnet.matches(addrString)) {
                        return true;
                    }
                } catch (IllegalArgumentException ignored) {
                    
                }
            }
        }
        return false;
    }

    public RequestMatcherConfig[] getExcludes() {
        return excludes;
    }

    public void setExcludes(RequestMatcherConfig[] excludes) {
        // The array is copied but its elements are shared, and a null argument throws
        // NullPointerException.
        this.excludes = excludes.clone();
    }

    public String[] getExcludedApps() {
        return excludedApps;
    }

    private void createExcludedAppsRegEx() {
        // Cleared first so patterns from a previous list do not survive. A pattern that fails to
        // compile is skipped, so the other patterns still apply.
        excludedAppsRegEx.clear();
        if (excludedApps != null) {
            for (String excludeRegEx : excludedApps) {
                try {
                    excludedAppsRegEx.add(Pattern.compile(excludeRegEx));
                } catch (Throwable ignored) {
                    
                }
            }
        }
    }

    public void setExcludedApps(String[] excludedApps) {
        this.excludedApps = excludedApps;
        this.createExcludedAppsRegEx();
    }

    public boolean isExcludedRequest(String url, HttpRequest req, String appName) {
        // Request rules are checked only when a request is given; the app name check runs even
        // without one.
        if (excludes != null && req != null) {
            for (RequestMatcherConfig rc : excludes) {
                if (rc.isMatch(true, url, req.getHead(false), req.requestLine.method)) {
                    return true;
                }
            }
        }
        if (appName != null) {
            for (Pattern pattern : excludedAppsRegEx) {
                // matches() requires the whole name to match, unlike find().
                if (pattern.matcher(appName).matches()) {
                    return true;
                }
            }
        }
        return false;
    }

    public int getAccessibilityTestTimeoutMS() {
        return accessibilityTestTimeoutMS;
    }

    public void setAccessibilityTestTimeoutMS(int accessibilityTestTimeoutMS) {
        this.accessibilityTestTimeoutMS = accessibilityTestTimeoutMS;
    }

    public int getAccessibilityTestIntervalMS() {
        return accessibilityTestIntervalMS;
    }

    public void setAccessibilityTestIntervalMS(int accessibilityTestIntervalMS) {
        this.accessibilityTestIntervalMS = accessibilityTestIntervalMS;
    }
    
    
    public String getDcpTestUserAgent() {
        return dcpTestUserAgent;
    }

    public void setDcpTestUserAgent(String dcpTestUserAgent) {
        this.dcpTestUserAgent = dcpTestUserAgent;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.velledex.common.config.MoboConfigBase#validate()
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // Element validation errors propagate before the matchers are rebuilt, so a failed
        // validate leaves the previous matchers in place.
        if (excludes != null) {
            for (RequestMatcherConfig excludeConfig : excludes) {
                excludeConfig.validate();
            }
        }
        if (nonSecureRetryRequests != null) {
            for (NonSecureDCPRetryPromptConfig retryConf : nonSecureRetryRequests) {
                retryConf.validate();
            }
        }
        // Rebuilding here makes validate the point where the default excludedApps patterns first
        // take effect.
        this.initializeProxyBypassSubnets();
        this.createExcludedAppsRegEx();
    }
    
    public HttpRequest updateDcpRequest(HttpRequest req) {
        // Headers are only added when missing, so a value already on the request wins. The same
        // request object is changed and returned.
        if (this.isEnableMoboProxyAuth() && req.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_PROXY_AUTHORIZATION) == null) {
            req.getHeaders().set(HttpHeaders.HeaderName.MOBO_PROXY_AUTHORIZATION, 
                    this.getMoboProxyAuthHeader());
        }
        if (this.isEnableProxyAuth() && req.getHeaders().getFirst(HttpHeaders.HeaderName.CHROME_PROXY) == null) {
            req.getHeaders().set(HttpHeaders.HeaderName.CHROME_PROXY, 
                    this.getProxyAuthHeader());
        }
        return req;
    }

    // test requests keep their auth headers
    private boolean isDcpTesterUserAgent(HttpRequest req) {
        // A missing User-Agent becomes "", which never equals a non-empty tester agent; the
        // comparison is exact and case-sensitive.
        return (req.getHeaders() != null
            && TextUtils2.nullToEmpty(req.getHeaders().getFirst(HttpHeaders.HeaderName.USER_AGENT)).equals(this.dcpTestUserAgent));
    }
    
    public HttpRequest cleanNonDcpRequest(HttpRequest req) {
        // Null requests pass through unchanged. For all others except tester traffic, both auth
        // headers are removed so they do not reach servers other than the proxy.
        if (req != null && !isDcpTesterUserAgent(req)) {
            req.getHeaders().remove(HttpHeaders.HeaderName.MOBO_PROXY_AUTHORIZATION);
            req.getHeaders().remove(HttpHeaders.HeaderName.CHROME_PROXY);
        }
        return req;
    }

    
    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("DCPConfig:");

        buf.append(" enableForwarding=");
        buf.append(this.enableForwarding);
        
        buf.append(" proxyHostname=");
        // Resolves the host the same way getProxyHostname does, so the logged host is the one in
        // use.
        buf.append((isMaxCompression ? maxProxyHostnameMap : proxyHostnameMap).get(serverRegion));
        
        buf.append(" proxyPort=");
        buf.append(this.proxyPort);
        
        buf.append(" useSSL=");
        buf.append(this.useSSL);

        return buf.toString();
    }

    public int getTestRetryDelayMS() {
        return testRetryDelayMS;
    }

    public void setTestRetryDelayMS(int testRetryDelayMS) {
        this.testRetryDelayMS = testRetryDelayMS;
    }

    public int getTestRetryMax() {
        return testRetryMax;
    }

    public void setTestRetryMax(int testRetryMax) {
        this.testRetryMax = testRetryMax;
    }

    /**
     * Returns true if request has bypass cookie
     * @return true if bypass cookie found
     */
    public boolean requestHasBypassCookie(HttpRequest req) {
        // The cookie name only has to appear somewhere in the Cookie header, not as an exact name.
        // For example, with bypass cookie name "dcpbp", the header "x=1; dcpbp=1" returns true.
        // Unlike getNonSecureRetryPromptConfig, this check does not depend on useSSL.
        String cookie = req.getHeaders().getFirst(HttpHeaders.HeaderName.COOKIE);
        if (cookie != null && this.nonSecureRetryRequests != null) {
            for (NonSecureDCPRetryPromptConfig conf : this.nonSecureRetryRequests) {
                if (conf.getPromptHtml() != null && conf.getPromptHtml().getBypassCookieName() != null
                    && cookie.contains(conf.getPromptHtml().getBypassCookieName())) {
                    return true;
                }
            }
        }
        return false;
    }

    public NonSecureDCPRetryPromptConfig[] getNonSecureRetryRequests() {
        return nonSecureRetryRequests;
    }


    public void debugDump(Logger lg) {
        // The string is built only when debug is enabled, and only the map for the active
        // compression mode is dumped.
        if (lg.isDebugEnabled()) {
            StringBuilder buf = new StringBuilder(this.toString());
            if (this.isMaxCompression) {
                buf.append(" serverRegion=");
                buf.append(this.serverRegion.toString());
                buf.append(" maxProxyHostnameMap keys=");
                // Keys and values are printed as two arrays drawn from the same map, so they line
                // up by position.
                buf.append(Arrays.toString(this.maxProxyHostnameMap.keySet().toArray(new Region[0])));
                buf.append(" maxProxyHostnameMap values=");
                buf.append(Arrays.toString(this.maxProxyHostnameMap.values().toArray(new String[0])));
            } else {
                buf.append(" serverRegion=");
                buf.append(this.serverRegion.toString());
                buf.append(" proxyHostnameMap keys=");
                buf.append(Arrays.toString(this.proxyHostnameMap.keySet().toArray(new Region[0])));
                buf.append(" proxyHostnameMap values=");
                buf.append(Arrays.toString(this.proxyHostnameMap.values().toArray(new String[0])));
            }
            lg.debug(buf.toString());
        }
    }


    public int[] getRetryableStatusCodes() {
        return retryableStatusCodes;
    }

    public void setRetryableStatusCodes(int[] retryableStatusCodes) {
        this.retryableStatusCodes = retryableStatusCodes;
    }
    
    public boolean isRetryableStatusCode(int code) {
        // Linear scan; a null array or a code not listed gives false.
        boolean ret = false;
        if (this.retryableStatusCodes != null) {
            for (int retCode : this.retryableStatusCodes) {
                if (retCode == code) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }


    /**
     * Returns the live map, so callers that change it change this config's host lookup.
     */
    public Map<Region, String> getProxyHostnameMap() {
        return proxyHostnameMap;
    }


    public Map<Region, String> getMaxProxyHostnameMap() {
        return maxProxyHostnameMap;
    }


    public void setNonSecureRetryRequests(NonSecureDCPRetryPromptConfig[] nonSecureRetryRequests) {
        // Stored without copying; null disables retry prompts and bypass cookies.
        this.nonSecureRetryRequests = nonSecureRetryRequests;
    }
    
    public boolean isCompressing() {
        return compressing;
    }
    
    public void setCompressing(boolean compressing) {
        this.compressing = compressing;
    }
}
