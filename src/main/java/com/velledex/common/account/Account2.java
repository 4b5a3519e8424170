/*
 * Holds one account's settings: its URL, app type, cache limits, time range, template flags and
 * many deprecated options, persisted through StorageEntity. Identity is the final accountId, which
 * drives equals, hashCode and the per-account TrafficStats2 objects. AccountRowMapper fills
 * instances from database rows and AccountHelper reads and copies their fields and resolves their
 * app. Derived data is cached lazily: the host alias pattern list is rebuilt after setHostAliases
 * clears it, and cachedName is cleared by setUrl and read by getDisplayName.
 */
package com.velledex.common.account;

import com.velledex.agent.messaging.model.SyncSchedule;
import com.velledex.agent.messaging.model.TimeOfDay;
import org.apache.commons.lang3.StringUtils;
import com.velledex.common.config.AppConfig;
import com.velledex.common.logging.stats.TrafficStats2;
import com.velledex.common.model.TaskProgress;
import com.velledex.common.storage.base.StorageEntity;
import com.velledex.core.ResourceNames;
import com.velledex.net.UrlPattern;
import com.velledex.net.UrlUtil;
import com.velledex.q.error.WrappedException;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class Account2 extends StorageEntity implements Serializable, Cloneable {

	@Deprecated
	public boolean allowRedirects;

    @Deprecated
    public String label;

    @Deprecated
    private String[] backupAliases;

    @Deprecated
    private String[] hostAliases;
    
    @Deprecated
    private transient List<UrlPattern> hostAliasList;

	public long cacheSize;
	
	@Deprecated
    public byte[] cachedContent;

    public String url;

    @Deprecated
    Integer port;

    @Deprecated
    public String sourceUrl;

    @Deprecated
    public byte[] digest;

    public String appType;

    public String forcedAppType;

    @Deprecated
    public String description;

    @Deprecated
    public int retryCount = 0;

    @Deprecated
    private boolean autoRefresh = false;

    @Deprecated
    int syncDepth = 2;

    @Deprecated
	int maxSyncDepth = -1;

    @Deprecated
	private int maxAgeHours = 24;

    @Deprecated
	private int offsetMinutes = 0;

    @Deprecated
	private boolean autoSync = true;

    @Deprecated
	private boolean pendingSync = false;

    @Deprecated
	private SyncSchedule.Interval syncInterval = SyncSchedule.Interval.HOURLY;

    @Deprecated
	private boolean startOnBoot = true;

    @Deprecated
    private boolean useDefaultTests = true;

    public static final TimeOfDay dailySyncTime = TimeOfDay.from24HourClock(17, 0);

    public static final TimeOfDay dailyStartTime = TimeOfDay.from24HourClock(17, 0);

    @Deprecated
    private SyncSchedule.StartType startType = SyncSchedule.StartType.RELATIVE;

    @Deprecated
    private SyncSchedule.SyncMode syncMode = SyncSchedule.SyncMode.ALL;

    @Deprecated
    public boolean useDefaultTest = true;

    @Deprecated
    public int testInterval = 10;

    /**
     * Integer.MIN_VALUE marks "no timeout set"; setTestTimeout(null) restores it and
     * AccountHelper.copyFrom copies the value only when it differs from this marker.
     */
    @Deprecated
    int testTimeout = Integer.MIN_VALUE;
    
    @Deprecated
    public TestType testType = TestType.HTTP;

    @Deprecated
	public boolean forceRefresh;
	/** The user changed this account's cache size, so a server sync keeps it. */
	public boolean cacheSizeCustomized;

    @Deprecated
	public boolean reserved;

	/**
	 * Upper bound set through setCacheSizeLimit, which caps the requested size at a global
	 * maximum.
	 */
	public int maxCacheSize = 500;

	public boolean enabled = true;
	
	@Deprecated
	public TaskProgress progress = null;

	@Deprecated
	private Date startDate = null;

	@Deprecated
	private Date endDate = null;

	@Deprecated
	public boolean verified;

	@Deprecated
	public boolean overrideCache = false;

	transient AppConfig appConfig = null;

	@Deprecated
	public boolean autoBase = false;

    /**
     * Zero means unset; AccountHelper.hasEndTime reports an end time only when endTime is
     * non-zero.
     */
    public long startTime = 0;
    public long endTime   = 0;

	@Deprecated
    public boolean followRedirects = true;

	@Deprecated
    public boolean validateCert    = true;

	@Deprecated
    public boolean keepAlive       = true;

	@Deprecated
    public boolean compressed      = true;

	@Deprecated
    public boolean trackStats      = true;

	@Deprecated
    public boolean logEnabled      = true;

	@Deprecated
    public boolean verbose         = true;

	@Deprecated
    public boolean cacheEnabled    = true;

	@Deprecated
	public boolean localOnly = false;
	
    //Is a Template
    public boolean isTemplate      = false;
    public boolean isUrlRegex      = false;
    /**
     * Null means the account has no template; getTemplateUid throws in that case instead of
     * unboxing.
     */
    public Integer templateUid     = null;

    /** cached name value */
    @Deprecated
    private String cachedName = null;
	/**
	 * Returns the Template assigned UID, or throws a wrapped exception
	 * if templateUid is not valid
	 * @throws WrappedException if no templateUid
	 */
	public final int getTemplateUid() throws WrappedException {
		if (templateUid == null) {
			throw new WrappedException("No associated template UID for acct UID=" + accountId);
		}
		
		return templateUid;
	}
	
	public final void setTemplateUid(int templateUidIn) {
		this.templateUid = templateUidIn;
	}

    @Deprecated
    public String name = null;

    /**
     * Three states: null (never set) and false both make isRangeSet return false.
     */
    private Boolean rangeSet = null;

    @Deprecated
	private boolean pendingRange = false;

    public String siteConfigUrl = null;

    @Deprecated
    public boolean usernameInKey = true;

    @Deprecated
    public boolean forceSync = false;

    /**
     * Fixed at construction; equality, hashing and the statistics objects all key on it.
     */
    public final int accountId;

    public Account2() {
        int uuid = -1;
        // Pick a random non-negative id outside the reserved id range
        do {
            uuid = UUID.randomUUID().hashCode();
        }
        while (AccountHelper.isValidIndex(uuid) || uuid < 0);
        
        this.accountId = uuid;
	}

    /**
     * Creates an account with the given id.
     * @param accountId
     */
    public Account2(int accountId) {
        // No range check here, so ids read from storage, including reserved ones, are kept as
        // given.
        this.accountId = accountId;
    }

    /**
     * Shallow clone; the backup alias array is copied.
     *
     * @return clone
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly; only backupAliases gets its own array, while
            // hostAliases and the cached hostAliasList stay shared with the original.
            Account2 copy = (Account2) super.clone();
            copy.backupAliases = (this.backupAliases != null ? this.backupAliases.clone() : null);
            copy.listener = this.listener;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException("Base class is not cloneable", e);
        }
    }

    /**
     * Accounts with identical account ids are equal.
     *
     * @param obj object instance to compare with
     * @return true if account ids are identical
     */
    @Override
    public boolean equals(Object obj) {
        // Accounts with equal ids are equal regardless of other fields; any other object falls
        // back to the superclass comparison.
        if (obj instanceof Account2 && (((Account2) obj).accountId == this.accountId)) {
            return true;
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return this.accountId;
    }

    @Override
    public String toString() {
        return ((this.label == null || this.label.length() == 0) ? this.url : (this.label + "@" + this.url));
    }

    public final void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

	public final void setUrl(boolean autobases, boolean resetCache, String url) throws MalformedURLException {
		// With both flags set, the URL is stored as given, unnormalized, and cachedName is left
		// untouched.
		if (autobases && resetCache) {
			this.url = url;
			return;
		}

		// May throw MalformedURLException before any field changes, so a bad URL leaves the
		// account as it was.
		URL newUrl = UrlUtil.ensureRootPath(url);

		// cachedName is dropped only when the normalized URL actually differs, so getDisplayName
		// stops showing a name tied to the old URL.
		if (this.url == null || !this.url.equals(newUrl.toString())) {
			this.url = newUrl.toString();
			this.cachedName = null;
		}
	}

    @Deprecated
    public final String getLabel() {
        return this.label == null ? "" : this.label;
    }

    @Deprecated
    public final void setTestTimeout(Integer timeout) {
        if (timeout == null) {
            this.testTimeout = Integer.MIN_VALUE;
        } else {
            this.testTimeout = timeout;
        }
    }

    @Deprecated
	public final void setPort(int port) {
        this.port = port;
    }

    public final void setCacheSizeLimit(int size, int limit) {
        // For example, size 800 with limit 500 stores 500, and size 300 stores 300.
        maxCacheSize = Math.min(size, limit);
    }

    @Deprecated
	public final boolean matchesDigest(String digest) {
        return (Arrays.equals(this.digest, ResourceNames.digest(digest)));
    }

    public final void setAppType(String type) {
        // Keeps appType and appConfig exclusive; AccountHelper's app resolution asserts the
        // reverse when appConfig is set.
        assert appConfig == null;
        this.appType = type;
    }

    public final String getAppType() throws WrappedException {
        // Callers such as AccountHelper's app resolution catch this and fall back to the default
        // app.
        if (this.appType == null) {
			throw new WrappedException("App type not set");
		}

        assert appConfig == null;
        return this.appType;
    }

    final int getPort() {
		int port;

		try {
			URL urlObj = new URL(url);
			port = urlObj.getPort();
			if (port == -1) {
				// Use IANA assigned default port as fall back
				port = urlObj.getDefaultPort();
			}
		} catch (MalformedURLException e) {
			port = -1;
		}

		//Last fallback
		if (port == -1) {
			port = 80;
		}
		return port;
	}

    @Deprecated
    public final synchronized void setHostAliases(String[] aliases) {
        // Drops the parsed list so the next getHostAliasList call rebuilds it from the new array;
        // both methods synchronize on the account.
        this.hostAliasList = null;
        this.hostAliases = aliases;
    }

    @Deprecated
    public final String[] getHostAliases() {
        // Returns the stored array itself when set, and a new empty array when none is set.
        return this.hostAliases == null ? new String[0] : this.hostAliases;
    }

    @Deprecated
    public final synchronized List<UrlPattern> getHostAliasList() {
        // The list is built once per alias array, with one UrlPattern for each alias string.
        if (this.hostAliasList == null) {
            this.hostAliasList = new LinkedList<UrlPattern>();
            if (this.hostAliases != null) {
                for (String alias : this.hostAliases) {
                    this.hostAliasList.add(new UrlPattern(alias));
                }
            }
        }

        return this.hostAliasList;
    }
    
	public final void setStartTime(long startTime) {
		// Either time setter marks the range as set; a later setRangeSet call can still override
		// the flag.
		this.rangeSet = Boolean.TRUE;
		this.startTime = startTime;
	}
	
	public final void setEndTime(long endTime){
		this.rangeSet = Boolean.TRUE;
		this.endTime = endTime;
	}
	    
	public static enum TestType {
		TCP, HTTP;

		/**
		 * Matches the constant names ignoring case, so "tcp" gives TCP; a null argument throws
		 * NullPointerException at the first comparison.
		 */
		public static TestType parse(String type) throws WrappedException {
			if (type.equalsIgnoreCase(TCP.toString())) {
				return TCP;
			} else if (type.equalsIgnoreCase(HTTP.toString())) {
				return HTTP;
			} else {
				throw new WrappedException("Unknown test type: " + type);
			}
		}
	}

    @Deprecated
	public final boolean isInvalid() {
		// An account counts as invalid when it is local-only or has no label.
		if (this.localOnly) {
			return true;
		}

		 if (StringUtils.isEmpty(this.label)) {
			return true;
		}

		return false;
	}

	private TrafficStats2 cacheState;

	/**
	 * Created on first use with this account's id and reused afterwards; synchronized so
	 * concurrent callers share one instance.
	 */
	public final synchronized TrafficStats2 getCacheState() {
		if (cacheState == null) {
			cacheState = new TrafficStats2(accountId);
		}

		return cacheState;
	}

    @Deprecated
	private TrafficStats2 cacheStateLegacy;

    @Deprecated
	public final synchronized TrafficStats2 getCacheStateLegacy() {
		if (cacheStateLegacy == null) {
			cacheStateLegacy = new TrafficStats2(accountId);
		}

		return cacheStateLegacy;
	}

    @Deprecated
	public final void clearCache() {
		this.cachedContent = null;
		this.digest = null;
	}

    @Deprecated
    public final String getName() throws WrappedException {
        if (this.name == null || this.name.length() == 0) {
            throw new WrappedException("No name is set");
        }

	    return this.name;
	}

    /**
     * Matches the input against this template's URL, as a regex if the
     * template is a regex template, otherwise ignoring case.
     *
     * @param url
     *            to check for a match
     * @return true if the url matches
     */
	public final boolean matchesUrl(String url) throws WrappedException {
        // Only templates carry a matchable URL pattern.
        if (! this.isTemplate) {
            throw new WrappedException("Account is not a template");
        }

        try {
            return (this.isUrlRegex
                        ? url.matches(this.url)
                        : url.equalsIgnoreCase(this.url)
                    );
        } catch (RuntimeException e) {
            //e.g. NullPointer or PatternSyntaxException
            return false;
        }
	}

	public final boolean isRangeSet() {
		if (this.rangeSet == null) {
			return false;
		}

		return this.rangeSet;
	}

	public final void setRangeSet(boolean value) {
	    this.rangeSet = value;
	}
	
	public final String getDisplayName() {
		String displayName = null;
		try {
			displayName = getName();
		} catch (WrappedException e) {
			//undefined name
			String accountName;
			try {
				if (this.cachedName == null) {
					throw new WrappedException("No name defined");
				}
				
				accountName = this.cachedName;
			} catch (WrappedException e2) {
				accountName = "";	
			}
			
			{
				if (accountName.length() > 0) {
					accountName += " - ";
				}
				
				accountName += this.url;
				displayName = accountName;
			}
		}
		
		return displayName;
	}

}
