/*
 * Holds one application's settings as a bean and answers request-classification questions against
 * them. The nested cache config and the pending-write and refresh arrays do the matching, and
 * every lookup passes the shared isUrlIgnoreCase flag down to them. Array lookups return the first
 * match in array order. Overloads that take a parsed HttpRequest or raw parts build or split the
 * request, then delegate with the head text and the body. validate() checks the assembled state
 * and throws IllegalArgumentException at the first problem it finds.
 */
package com.velledex.common.config;

import com.velledex.core.Diagnostics;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpDate;
import com.velledex.http.HttpMessage;
import com.velledex.http.HttpRequest;
import com.velledex.net.UrlPattern;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Configuration of a single application: connection test settings, crawl and
 * cache configuration and the request matching rules used for lookups.
 */
public class AppConfig implements MoboConfigBase {
	private static final long serialVersionUID = 1324270371654563950L;
	private static final String PREAMBLE = "name";
	
	private String name;
	private String browser = "IE";
	private String testObj = null;
	private int testInterval = 300;
	private int offlineTestInterval = 10;
	private int testAttempts = 3;
	private int cacheEngineTestInterval = 300;
	private long testTimeout = 20000;
	private String testType = "HTTP";
	private long minFreshTime = 0;
	/**
	 * pendingWritesEnabledUseDefaultValue stays true until
	 * setPendingWritesEnabled is called. While it is true and
	 * Diagnostics.isDebugEnabled() holds, pending writes are reported
	 * as enabled regardless of pendingWritesEnabled.
	 */
	private boolean pendingWritesEnabled = true;
	private boolean pendingWritesEnabledUseDefaultValue = true;

	@Deprecated
	private AppConfigId id = new AppConfigId();
	private AppConfigId configId = new AppConfigId();
	/**
	 * Starts non-null, and validate() rejects a null value, so calling setSync(null) makes
	 * validation fail.
	 */
	private CrawlConfig sync = new CrawlConfig();
	/**
	 * May stay null: the match methods then report no match, while getCache and getCachePostConfig
	 * throw WrappedException.
	 */
	private CacheConfig cache;
	private ExtenderConfig extender;
	/**
	 * Null means no request is matched by ignorePostBodyDuringLookup, so that method returns
	 * false.
	 */
	private RequestMatcherConfig[] ignorePostBodyDuringLookup;

	/**
	 * Deprecated app level last modified value.
	 */
	@Deprecated
	private String lastMod;

	// Write requests matched by getWriteRequestConfig and isMobolized
	private WriteRequestConfig[] pendingWrites;
	// Requests that trigger a refresh
	private RefreshConfig[] refreshOnRequest;  

	/**
	 * When set, getTestObj falls back to MoboConfigInstance.getName()
	 * instead of throwing if no test object is configured.
	 */
	private boolean isDetectConfig = false;
	private boolean autoRestart = true;
	
	/**
	 * Host alias patterns; each one is checked with
	 * UrlPattern.isValidPattern in validate().
	 */
	private String[] hostAliases = {};

	/**
	 * Ignore-case flag passed to all URL matching of this app.
	 */
	private boolean isUrlIgnoreCase = true;
	
	private boolean includeSubdomains = false;

    /**
     * Requests using one of these verbs count as mobolized.
     */
    private String[] whitelistedVerbs =
        {"GET", "HEAD", "PROPFIND", "GETLIB"};

    private boolean usernameInLookupKey = false;

    private boolean isUsernameIgnoreCase = true;

    private boolean forceServerAuthOnline = false;

    private boolean forceServerAuthDuringFreshTime = true;

	/**
	 * Implies both forceServerAuthOnline and forceServerAuthDuringFreshTime.
     */
    private boolean reauthenticateAllRequests = false;

    private boolean namespaceProcessingDisabled = false;
    
    private boolean allowHostPortInLookupKey = true;
    
    private boolean allowHostPortInLookupKeySiteRoot = true; 

    /**
     * Each constant carries a display string returned by getName, whose case can differ from the
     * constant, for example GENERIC gives "Generic".
     */
    public enum AppConfigName {
        GENERIC("Generic"),
        MOSS2007("MOSS2007"),
        MOSS2010("MOSS2010"),
        MOSS2003("MOSS2003"),
        MSOPORTAL("MSOPortal"),
        MSOWA("MSOWA"),
        SALESFORCE("Salesforce"),
        MSCRM("MSCRM"),
        GOOGLEMAPS("GoogleMaps"),
        GOOGLEDOCS("GoogleDocs"),
        TECHCRUNCH("TechCrunch"),
        LATIMES("LATimes"),
        NYTIMES("NYTimes"),
        BING("Bing"),
        YMAPS("Ymaps"),
        CSOD("CSOD"),
        PULSE("Pulse");

        private final String name;
      
        private AppConfigName(String n) {
        	name = n;
        }

        public final String getName() {
            return name;
        }
     }
    
    public AppConfig() {
    	
    }
    
	public void setName(String n) {
		name = n;
	}

	public String getName() {
		return name;
	}

	public void setBrowser(String b) {
		browser = b;
	}

	public String getBrowser() {
		return browser;
	}

	public void setTestObj(String te) {
		testObj = te;
	}

	/**
	 * Falls back to MoboConfigInstance.getName() for detect configs.
	 */
	public String getTestObj() throws WrappedException {
		// Without a configured test object, only detect configs get a value; any other config
		// throws WrappedException instead of returning null.
		if (testObj == null) {
			if (!isDetectConfig) {
				throw new WrappedException("No test object specified.");
			} else {
				return MoboConfigInstance.getName();
			}
		}
		return testObj;
	}

	public void setTestInterval(int i) {
		testInterval = i;
	}

	public int getTestInterval() {
		return testInterval;
	}

	public long getTestTimeout() {
		return testTimeout;
	}

	public void setTestTimeout(long testTimeout) {
		this.testTimeout = testTimeout;
	}

	public void setTestType(String t) {
		testType = t;
	}

	public String getTestType() throws WrappedException {
		// testType starts as "HTTP", so this only throws after setTestType(null).
		if (testType == null) 
			throw new WrappedException("No test type set for: " + name);
		return testType;
	}
	
	public long getMinFreshTime() {
		return minFreshTime;
	}
	
	public void setMinFreshTime(long fTime) {
		minFreshTime = fTime;
	}
	
	@Deprecated
	public AppConfigId getId() {
		return id;
	}

	@Deprecated
	public void setId(AppConfigId i) {
		id = i;
	}

	public AppConfigId getConfigId() {
		return configId;
	}

	public void setConfigId(AppConfigId i) {
		configId = i;
	}

	public CrawlConfig getSync() {
		return sync;
	}

	public void setSync(CrawlConfig c) {
		sync = c;
	}

	public CacheConfig getCache() throws WrappedException {
		// Unlike the matching methods, which check the field and report no match, this accessor
		// throws when no cache config is set.
		if (cache == null) throw new WrappedException("No cache config defined: " + name);
		return cache;
	}

	public void setCache(CacheConfig c) {
		cache = c;
	}

	public RequestMatcherConfig[] getIgnorePostBodyDuringLookup() {
		return ignorePostBodyDuringLookup;
	}

	public void setIgnorePostBodyDuringLookup(
			RequestMatcherConfig[] ignorePostBodyDuringLookup) {
		this.ignorePostBodyDuringLookup = ignorePostBodyDuringLookup;
	}

	public static class ExtenderConfig implements Serializable {
		private static final long serialVersionUID = -713452593989283248L;
		private String importName;

		public ExtenderConfig() {
		}

		public String getImportName() {
			return importName;
		}

		public void setImport(String importName) {
			this.importName = importName;
		}
	}

	public void setExtender(ExtenderConfig e) {
		extender = e;
	}

	public ExtenderConfig getExtender() {
		return extender;
	}

	public void setIncludeSubdomains(boolean i) {
		this.includeSubdomains = i;
	}

	public boolean getIncludeSubdomains() {
		return includeSubdomains;
	}

	public void setUrlIgnoreCase(boolean isUrlIgnoreCase) {
		this.isUrlIgnoreCase = isUrlIgnoreCase;
	}
	
	public boolean isUrlIgnoreCase() {
		return isUrlIgnoreCase;
	}

	public boolean isDetectConfig() {
		return isDetectConfig;
	}

	public void setDetectConfig(boolean isDetectConfig) {
		this.isDetectConfig = isDetectConfig;
	}
	
	public void setHostAliases(String[] hostAliases) {
		this.hostAliases = hostAliases;
	}
	
	public String[] getHostAliases() {
		return hostAliases;
	}
	
	public boolean isPageNavigation(String url) {
		// With no cache config no URL counts as a page navigation.
		if (cache != null)
			return cache.isPageNavigation(url, this.isUrlIgnoreCase);
		return false;
	}

    public void setWhitelistedVerbs(String[] whitelistedVerbs) {
        // Keeps a copy so later edits to the caller's array do not change matching; a null
        // argument throws NullPointerException from clone.
        this.whitelistedVerbs = whitelistedVerbs.clone();
    }

    public String[] getWhitelistedVerbs() {
        // Returns a copy so callers cannot change the stored whitelist.
        return whitelistedVerbs.clone();
    }

    private boolean isWhitelistedVerb(String httpVerb) {
        // A null verb or a null list gives false; comparison is case-sensitive, so "get" does not
        // match "GET".
        if (httpVerb != null && whitelistedVerbs != null) {
            for (String verb : whitelistedVerbs) {
                if (httpVerb.equals(verb)) return true;
            }
        }
        return false;
    }

    /**
     * Checks run in order (cache, pending writes, refresh configs, then verb), and the first hit
     * returns true. Example: a POST whose URI matches none of the configs gives false, while a GET
     * gives true even when no config matches its URI.
     */
    public boolean isMobolized(String httpVerb, String uri, String viewState) {
        if (cache != null && cache.isMobolized(isUrlIgnoreCase, uri, viewState))
            return true;

        if (pendingWrites != null) {
            for (WriteRequestConfig wreq : pendingWrites) {
                if (wreq.isMatch(true, isUrlIgnoreCase, uri, viewState, null))
                    return true;
            }
        }

        if (refreshOnRequest != null) {
            for (RefreshConfig ref : refreshOnRequest) {
                if (ref.isMatch(true, isUrlIgnoreCase, uri, viewState, null))
                    return true;
            }
        }

        // Whitelisted verbs count as mobolized regardless of the URI
        if (isWhitelistedVerb(httpVerb))
            return true;
        return false;
    }

	public void setAutoRestart(boolean isAutoRestart) {
		this.autoRestart = isAutoRestart;
	}

	/**
	 *  Sets the last modified string from a date
     */
	public void setLastModified(HttpDate d) {
		// Stored as the date's string form so isModified(HttpDate) compares like with like.
		lastMod = d.toString();
	}

	/**
	 *  Sets the last modified string
     */
	public void setLastModified(String lmStr) {
		lastMod = lmStr;
	}

	public boolean isModified(HttpDate d) {
		// Comparison is by exact string, so the same instant written in another format counts as
		// modified; lastMod must have been set first.
		return !(lastMod.equals(d.toString()));
	}

	public boolean isModified(String lmStr) {
		return !(lastMod.equals(lmStr));
	}

	public boolean isAutoRestart() {
		return autoRestart;
	}
	
	public boolean isUsernameIgnoreCase() {
		return isUsernameIgnoreCase;
	}

	public boolean isUsernameInLookupKey() {
		return usernameInLookupKey;
	}

	public void setUsernameInLookupKey(boolean usernameInLookupKey) {
		this.usernameInLookupKey = usernameInLookupKey;
	}

	/**
	 * Picks the GET or POST cache config by the request method parsed from uri.
	 */
    public CachedRequestConfig getCachedRequestConfig(String host, String uri, String viewState) throws WrappedException,ParseException {
        // Fails when there is no cache config, or when it has neither GET nor POST entries.
        if (cache == null || (cache.getGets() == null && cache.getPosts() == null)) {
            throw new WrappedException("No Cache config for app: " + name);
        }
        // The uri string is parsed as request text, and its request line supplies the method.
        HttpRequest request = new HttpRequest(uri, (byte) 0);
        // Only an exact "GET" selects the GET config; any other method, for example HEAD or POST,
        // goes to the POST lookup together with viewState.
        if (request.requestLine.method.equals("GET")) {
            return cache.getGetConfig(isUrlIgnoreCase, host, uri);
        } else {
            return cache.getPostConfig(isUrlIgnoreCase, host, uri, viewState);
        } 
    }

	public void setPendingWrites(WriteRequestConfig[] pendingWrites) {
		// Stores a shallow copy, so the elements themselves are shared; a null argument throws
		// NullPointerException. The getter returns the stored array itself.
		this.pendingWrites = pendingWrites.clone();
	}
	
	public WriteRequestConfig[] getPendingWrites() {
		return pendingWrites;
	}
	

	public void setRefreshOnRequest(RefreshConfig[] ref) {
		this.refreshOnRequest = ref.clone();
	}
	
	public RefreshConfig[] getRefreshOnRequest() {
		return refreshOnRequest;
	}

	/**
	 * Convenience method for programmatic usage
     */
	public WriteRequestConfig getWriteRequestConfig(String host, HttpRequest httpRequest) {
		// Passes the request's head text as the uri and its body bytes to the matching overload.
		return getWriteRequestConfig(host, httpRequest.getHead(false), httpRequest.getBody());
	}

	public RefreshConfig getRefreshConfig(String host, String uri, String httpVersion, byte[] data) throws ParseException {
		HttpRequest msg = new HttpRequest(host, uri, httpVersion, data);
		// Builds a request from the parts and hands its head and body to the three-argument
		// overload.
		return getRefreshConfig(uri, msg.getHead(false), msg.getBody());
	}
	
	/**
	 * Returns the first refresh config matching the request, or null.
     */
	public RefreshConfig getRefreshConfig(String host, String uri, byte[] data) {
		// With no refresh configs, returns null without decoding the body.
		if (refreshOnRequest == null) return null;

		String viewState = null;
		
		// The body bytes are decoded to a string and matched as the view state; null data leaves
		// it null.
		if (data != null) viewState = HttpMessage.bytesToString(data);
		
		// When several configs match, array order decides which one wins.
		for (RefreshConfig ref : refreshOnRequest) {
		    if (ref.isMatch(isUrlIgnoreCase, host, uri, viewState)) {
		        return ref;
            }
		}
		return null;
	}

	/**
	 * Parses the request and matches it against the pending writes.
     */
	public WriteRequestConfig getWriteRequestConfig(
	    String host, 
	    String uri,
	    String httpVersion, 
	    byte[] data) 
	    throws ParseException {
	    
        // Returns before parsing anything when no pending writes exist.
        if (pendingWrites == null) return null;

        HttpRequest msg = new HttpRequest(host, uri, httpVersion, data);
        WriteRequestConfig wreq = getWriteRequestConfig(uri, msg.getHead(false), msg.getBody());
        if (wreq != null) return wreq;
        return null;
	}

	/**
	 * Returns the first pending write config matching the request, or null.
     */
	public WriteRequestConfig getWriteRequestConfig(String host, String uri, byte[] data) {
		if (pendingWrites == null) return null;

		String viewState = null;
		
		// The body is decoded the same way as in getRefreshConfig, and the first matching pending
		// write in array order is returned.
		if (data != null) viewState = HttpMessage.bytesToString(data);
		
		for (WriteRequestConfig wreq : pendingWrites) {
		    if (wreq.isMatch(isUrlIgnoreCase, host, uri, viewState)) {
		        return wreq;
            }
		}
		return null;
	}

	/**
	 * True only when a POST config matches and its canned response has a handler; a
	 * WrappedException from the lookup is treated as no match.
	 */
	public boolean isCannedPost(String host, String uri, String viewState) {
	    try {
    		if (cache != null) {
    			CachePostConfig cannedPost = 
    			    cache.getPostConfig(isUrlIgnoreCase, host, uri,viewState);
    			WriteRequestConfig.WriteResponseConfig cannedResponse = cannedPost.getCannedResponse();
    			if (cannedResponse != null && cannedResponse.getHandler() != null)
    			    return true;
    		}
	    } catch (WrappedException wre) {
	        /* No match */
	    }
	    return false;
	}


	public WriteRequestConfig.WriteResponseConfig getCannedPostConfig(String host, String uri, String viewState)
	    throws WrappedException {
		// Returns null both when no cache config exists (getCache throws and the exception is
		// caught) and when no POST config matches; each such case is logged to standard error.
		WriteRequestConfig.WriteResponseConfig ret = null;
		try {
			CachePostConfig cannedPost = 
			    getCache().getPostConfig(isUrlIgnoreCase, host, uri,viewState);
			ret = cannedPost.getCannedResponse();
		} catch(WrappedException wre) {
			System.err.println("Canned post config not found for: " + host);
		}
		return ret;
	}

	public boolean isCachedPost(String host, HttpRequest cmdObj, CachePostConfig[] yieldPost) {
	    // The request's head text serves as the uri and its body string as the view state.
	    return isCachedPost(host, cmdObj.getHead(false), cmdObj.getBodyAsString(), yieldPost);
	}
	
	public boolean isCachedPost(String host, String uri, String viewState) {
		// Passes null so no matched config is handed back.
		return isCachedPost(host, uri, viewState, null);
	}

	/**
	 * Stores the matching post config in yieldPost[0] when an array is given.
     */
	public boolean isCachedPost(String host, String uri, String viewState, CachePostConfig[] yieldPost) {
		try {
			if (cache == null)
				return false;
			// A returning lookup counts as cached, and a WrappedException counts as not cached.
			CachePostConfig dbjob = cache.getPostConfig(isUrlIgnoreCase, host, uri, viewState);
			// Acts as an out parameter: only slot 0 is written, and a null or empty array is
			// skipped.
			if (yieldPost != null && yieldPost.length > 0) 
				yieldPost[0] = dbjob;
			return true;
		} catch(WrappedException wre) {
		}
		return false;
	}

	public CachePostConfig getCachePostConfig(String host, String uri, String viewState)
	    throws WrappedException  {
		// Unlike isCachedPost, a missing cache config throws here instead of yielding false.
		if (cache == null)
			throw new WrappedException("No CachedPosts configured");
		return cache.getPostConfig(isUrlIgnoreCase, host, uri, viewState);
	}
	
	public boolean ignorePostBodyDuringLookup(
	    String host, String uri,String httpVersion, String body) {
	    
        // Null list means the body is never ignored during lookup.
        if (ignorePostBodyDuringLookup == null) return false;

		for (RequestMatcherConfig m : ignorePostBodyDuringLookup) {
		    // The first matcher that accepts host, uri and HTTP version decides.
		    if (m.isMatch(isUrlIgnoreCase, host, uri, httpVersion)) {
                return true;
            }
		}
		return false;
	}


    public void setAllowHostPortInLookupKey(boolean allowHostPort) {
        this.allowHostPortInLookupKey = allowHostPort;
    }

    public boolean isAllowHostPortInLookupKey() {
        return allowHostPortInLookupKey;
    }


    public void setAllowHostPortInLookupKeySiteRoot(boolean allowHostPort) {
        this.allowHostPortInLookupKeySiteRoot = allowHostPort;
    }

    public boolean isAllowHostPortInLookupKeySiteRoot() {
        return allowHostPortInLookupKeySiteRoot;
    }

	public void setCacheEngineTestInterval(int i) {
		cacheEngineTestInterval = i;
	}

	public int getCacheEngineTestInterval() {
		return cacheEngineTestInterval;
	}


    public void setTestAttempts(int testAttempts) {
        this.testAttempts = testAttempts;
    }

    public int getTestAttempts() {
        return testAttempts;
    }

	public void setOfflineTestInterval(int offlineTestInterval) {
		this.offlineTestInterval = offlineTestInterval;
	}

	
	public int getOfflineTestInterval() {
		return offlineTestInterval;
	}

	public WriteRequestConfig.ReplacementValuesConfig[] getReplacementValuesConfig(String host, HttpRequest request) 
	                                            throws WrappedException,ParseException {
		// Reuses getCachedRequestConfig with the head text and body string; GET requests get the
		// GET config's replacements and others the POST config's, and lookup exceptions propagate.
		CachedRequestConfig cachedRequest = getCachedRequestConfig(host, request.getHead(false),request.getBodyAsString());
		WriteRequestConfig.ReplacementValuesConfig[] replValues = cachedRequest.getReplacements();
		return replValues;
	}
        
    public void setForceServerAuthOnline(boolean forceAuth) {
        this.forceServerAuthOnline = forceAuth;
    }
    
    public boolean isForceServerAuthOnline() {
        // reauthenticateAllRequests overrides a false forceServerAuthOnline.
        return (forceServerAuthOnline || reauthenticateAllRequests);
    }

    public void setForceServerAuthDuringFreshTime(boolean forceAuth) {
        this.forceServerAuthDuringFreshTime = forceAuth;
    }

    public boolean isForceServerAuthDuringFreshTime() {
        // Any of the three flags makes this true. With defaults it is true, because
        // forceServerAuthDuringFreshTime starts true; with that flag set false and the other two
        // false it is false; setting reauthenticateAllRequests true turns it back to true.
        return (forceServerAuthDuringFreshTime || forceServerAuthOnline || reauthenticateAllRequests);
    }

    public void setReauthenticateAllRequests(boolean reauthenticateAllRequests) {
        this.reauthenticateAllRequests = reauthenticateAllRequests;
    }
    
    public boolean isReauthenticateAllRequests() {
        return reauthenticateAllRequests;
    }

    public boolean isNamespaceProcessingDisabled() {
        return namespaceProcessingDisabled;
    }

    public void setNamespaceProcessingDisabled(boolean namespaceProcessingDisabled) {
        this.namespaceProcessingDisabled = namespaceProcessingDisabled;
    }

	@Override
	public void validate() {
		// The name is required first, so the later error messages can include it.
		if (name == null)
			throw new IllegalArgumentException("Name is not set: app=" + name);

		// The deprecated id is only checked when present.
		if (id != null)
			id.validate();

		// The crawl config is required and checked, while the cache config is optional and only
		// checked when set.
		if (sync == null)
			throw new IllegalArgumentException("Crawl data is not set: app=" + name);
		sync.validate();
		
		if (cache != null)
			cache.validate();

		// Each host alias must pass UrlPattern.isValidPattern; the first bad one aborts
		// validation, and its text appears in the message.
		for (String s : hostAliases) {
			if (!UrlPattern.isValidPattern(s)) {
				throw new IllegalArgumentException(
						"Invalid host alias: " + s + " app=" + name);
			}
		}
		
		if (pendingWrites != null) {
			// Each pending write validates itself, and its exception propagates unchanged.
			for (WriteRequestConfig wr : pendingWrites) {
			  wr.validate();
			}
		}

	}

	public void setPendingWritesEnabled(boolean pendingWritesEnabled) {
	    // Clearing the default flag makes the getter honour the stored value even when debug is
	    // enabled.
	    this.pendingWritesEnabledUseDefaultValue = false;
		this.pendingWritesEnabled = pendingWritesEnabled;
	}

	public boolean getPendingWritesEnabled() {
	    // Example: debug on and never set gives true; debug on and set to false gives false; debug
	    // off returns pendingWritesEnabled, which starts true.
	    return (Diagnostics.isDebugEnabled() && this.pendingWritesEnabledUseDefaultValue) ? 
	               this.pendingWritesEnabledUseDefaultValue : pendingWritesEnabled;
	}
}
