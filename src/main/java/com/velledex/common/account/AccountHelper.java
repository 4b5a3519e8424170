package com.velledex.common.account;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.SpecialAccountIds;
import com.velledex.agent.core.task.AccountCache;
import com.velledex.common.config.AppConfig;
import com.velledex.common.config.AppConfigId;
import com.velledex.common.config.FormAuthConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.RequestMatcherConfig;
import com.velledex.http.HttpResponse;
import com.velledex.net.UrlUtil;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.slf4j.Logger;

public class AccountHelper {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(AccountHelper.class.getName());

    //Supress _constructor as it contains only static methods
    private AccountHelper()  { }
    
    /**
     * Matches when any configured response matcher accepts the head and body; a missing matcher
     * list only logs and never matches.
     */
    private static boolean matchesHeader(AppConfigId acctId, HttpResponse response) {
		if (acctId.getResponses() != null) {
			for (RequestMatcherConfig config : acctId.getResponses()) {
				if (config.isMatch(true, 
						null, 
						response.getHead(), 
						response.getBodyAsString())) {
					return true;
				}
			}
		} else {
			LOG.error("Missing header-based app ID");
		}
		
		return false;
	}
	
	
	public static AppConfig findAppConfigForResponse(Account2 acct, HttpResponse response) throws WrappedException {
		URL url;
        try {
            url = new URL(acct.url);  
        } catch (MalformedURLException e1) {
            throw new IllegalStateException("URL is invalid: " + acct.url);
        }

        try {
            // The account's resolved app is tried first; only if it fails is every configured app
            // searched.
            return findMatchingApp(url, response, 
                            new AppConfig[] {resolveApp(MoboConfigInstance.get(), acct)});
        } catch (WrappedException e) {
            //If the primary App no longer matches, fall back to the full App list
            LOG.debug("App no longer matches: app=" + resolveApp(MoboConfigInstance.get(), acct).getName() + ": acct=" + acct);
            return findMatchingApp(url, response, MoboConfigInstance.get().getApps());
        }
    }
	
    //just for header and domain
	private static boolean matchesApp(URL url, HttpResponse response, AppConfigId acctId) {

        try {
            if (acctId != null) {
                //Check header or body
                if ((url != null) && AppConfigId.AppIdMode.DOMAIN.matches(acctId.getMode()) && matchesDomain(acctId, url)) {
                    //URL is defined, and domain matches, but headers may disqualify
                    if (acctId.hasResponses()) {
                        // When the domain matches and response matchers exist, the headers must
                        // match too.
                        if (AccountHelper.matchesHeader(acctId, response)) {
                            return true;
                        }
                    } else {
                        //Success!
                        return true;
                    }
                } else if (response != null) {
                    if (AppConfigId.AppIdMode.HEADER.matches(acctId.getMode())) {
                        //No domain to match or no match on domain
                        if (AccountHelper.matchesHeader(acctId, response)) {
                            return true;
                        }
                    }
                }
            }
        } catch (WrappedException e) {
            //do nothing as a non-match
        }
        return false;
    }
	/**
	 * Iterates through all AppConfig entries and searches for a match 
	 * based on the URL
	 * <p> 
	 * @param url
	 * @param configAr Apps to search (note that this set may include the current App)
	 * @throws WrappedException
	 */
	private static AppConfig findMatchingApp(URL url, HttpResponse response, AppConfig[] configAr)  throws WrappedException {
		
		for (AppConfig config : configAr) {
			// Apps with neither id are skipped; either id matching selects the app, in array
			// order, first match winning.
			if (config.getId() != null || config.getConfigId() != null) {
			    if (matchesApp(url, response, config.getId()) || matchesApp(url, response, config.getConfigId())) {
                    return config;
                }
			}
		}
		
		throw new WrappedException("No matching App found: url=" + url 
				+ " response=" + response);
	}
	

	public static Account2 getAccountByUid(AccountManager mgr, int uid) throws WrappedException {
        Account2 result;
		try {
            result = mgr.getByUidIncludingReserved(uid);
		} catch (Exception e) {
            // Rethrows WrappedException unchanged and wraps every other exception, so callers see
            // one exception type.
            if (e instanceof WrappedException) {
                throw (WrappedException) e;
            }
            throw new WrappedException(e);
		}
        return result;
	}

    /**
     * Resolve the AppConfig for an account.
     *
     * @return current app config
     */
    public static AppConfig getAppConfig(Account2 acct) {
        return resolveApp(MoboConfigInstance.get(), acct);
    }

    /**
     * Determines the correct app to select based on cached and user-set app types.
     *
     * @param config app configuration
     * @param acct account instance
     * @return app config for account
     */
    private static AppConfig resolveApp(MoboConfig config, Account2 acct) {
        // Priority: directly set appConfig, then forcedAppType, then appType, then the default
        // app; each failed lookup drops to the next.
        if (acct == null) {
            return config.getDefaultApp();
        } else if ((acct.appConfig != null) || (acct.forcedAppType != null) ||
                (acct.appType != null)) {
            try {
                if (acct.appConfig != null) {
                    //The directly set object takes priority
                    assert acct.appType == null;

                    return acct.appConfig;
                } else {
                    throw new WrappedException("App not set");
                }
            } catch (WrappedException e) {
                try {
                    //Prefer the forced type over the regular one
                    return config.getApp(acct.forcedAppType);
                } catch (WrappedException e2) {
                    try {
                        return config.getApp(acct.getAppType());
                    } catch (WrappedException e3) {
                        //fall back to the default
                    }
                }
            }
        }
        return config.getDefaultApp();
    }
 

	/**
	 * @throws WrappedException always
	 */
	public static FormAuthConfig getFormAuthConfig() throws WrappedException {
		throw new WrappedException("Not supported");
	}
	 
	private static int getSyncDepth(Account2 acct) {
        int result;
		try {
			// If custom site sync depth is > 0, then use it
			if (acct.syncDepth <= 0) {
				throw new WrappedException("No custom sync depth defined");
			} else {
                result = acct.syncDepth;
			}
		} catch (WrappedException e) {
            result = resolveApp(MoboConfigInstance.get(), acct).getSync().getDepth();
		}

		return result;
	}

	public static boolean isValidIndex(int index) {
        int[] ids = SpecialAccountIds.getIds();
        // Assumes getIds() is sorted ascending and non-empty; the tested range is each bound minus
        // one, e.g. ids {10,20} give 9..19.
        return (index >= (ids[0] - 1) && (index <= (ids[ids.length - 1] - 1)));
    }

    /**
     * Use URL match rules and base URL to determine if the given account matches
     * the supplied URL
     * @param acct account to consider
     * @param requestUrl URL to match
     * @return true if request matches, otherwise false
     */
    public static boolean matchesRequest(Account2 acct, String requestUrl) {
        if (acct.enabled) {
            final AppConfig appConfig = resolveApp(MoboConfigInstance.get(), acct);

            // Either a prefix match or an options-based match on url or host aliases is enough;
            // disabled accounts never match.
            return UrlUtil.urlPrefixMatchesString(acct.url, acct.getHostAliasList(), requestUrl,
                    appConfig.isUrlIgnoreCase()) || UrlUtil.urlsMatchWithOptions(acct.url, acct.getHostAliasList(),
                    requestUrl, appConfig.isUrlIgnoreCase());
        }
        return false;
    }

	private static boolean matchesDomain(AppConfigId acctId, URL url) {
        try {
			// The host must match the domain pattern as a full regex; a null domain or a bad
			// pattern counts as no match.
			return url.getHost().matches(acctId.getDomain());
		} catch (RuntimeException e) {
			//e.g. NullPointer
			return false;
		}
    }

    /**
     * Configures the supplied account for the given configuration.
     *
     * @param acct account to configure
     * @param appConfig configuration to read
     */
    public static void applyAppConfig(Account2 acct, final AppConfig appConfig) {
        // Asserts that no appConfig object is set on the account.
        acct.setAppType(appConfig.getName());

        //Hostbase patterns
        if (appConfig.getHostAliases().length > 0) {
            //Check for and log overriding values
            if (acct.getHostAliases().length > 0) {
                LOG.warn("Clearing out old host aliases: " + Arrays.toString(acct.getHostAliases()));
            }

            acct.setHostAliases(appConfig.getHostAliases());
        }

        try {
            acct.testType = Account2.TestType.parse(appConfig.getTestType());
        } catch (WrappedException e) {
            LOG.error("Invalid test type: app=" + appConfig);
        }

        // Only ever turns username-in-key on; a false app setting leaves the account's value
        // unchanged.
        if (appConfig.isUsernameInLookupKey()) {
            LOG.warn("Enabling username-based caching: previous value=" + acct.usernameInKey);
            acct.usernameInKey = true;
        }
    }

    /**
     * Set the global default values on the given account.
     * <p>
     * Note that this method always sets values, regardless if the values previously were modified.
     *
     * @param acct account to update
     */
    public static void applyGlobalDefaults(Account2 acct) {
        MoboConfig appConfig = MoboConfigInstance.get();
        acct.autoBase = appConfig.getGlobal().getAutoBaseDefault();
        acct.usernameInKey = appConfig.getDefaultApp().isUsernameInLookupKey();
        acct.setCacheSizeLimit(appConfig.getGlobal().getDynamicCacheDefaultMaxMB(), appConfig.getGlobal()
                .getMaxSize());
    }

    /**
     * Copy significant properties from one account to another
     *
     * @param copyTo account to set values on
     * @param copyFrom account to retrieve values from
     */
    public static Account2 copyFrom(Account2 copyTo, Account2 copyFrom) {
		Account2 target = copyTo, source = copyFrom;

        if (source == null) {
			return target;
        } else if (source.isTemplate) {
			target.setTemplateUid(source.accountId);
		}
	
		target.setEnabled(source.enabled);
		target.followRedirects      = source.followRedirects;
		target.keepAlive            = source.keepAlive;
		target.verbose              = source.verbose;
		target.logEnabled           = source.logEnabled;
		target.trackStats           = source.trackStats;
		target.validateCert         = source.validateCert;
		target.compressed           = source.compressed;
		target.cacheEnabled         = source.cacheEnabled;
		
		target.autoBase             = source.autoBase;
		// localOnly receives the source's local-only setting.
		target.localOnly            = source.localOnly;

		target.overrideCache        = source.overrideCache;

        target.useDefaultTest = source.useDefaultTest;
        target.testInterval = source.testInterval;
		try {
            if (source.testTimeout != Integer.MIN_VALUE) {
				target.setTestTimeout(source.testTimeout);
            } else {
				throw new WrappedException("No test timeout set");
			}
		} catch (WrappedException e) {
			//Do nothing
		}

		// Default tests always use HTTP regardless of the source's testType.
		target.testType = source.useDefaultTest ? Account2.TestType.HTTP : source.testType;

        if (source.useDefaultTest || (source.port == null)) {
			target.setPort(source.getPort());
		} else {
			target.setPort(source.port);
		}

        if ((source.useDefaultTest) || (source.sourceUrl == null)) {
			target.sourceUrl = source.url;
		} else {
			target.sourceUrl = source.sourceUrl;
		}

		// Re-caps the copied size by the current global maximum.
		target.setCacheSizeLimit(source.maxCacheSize, MoboConfigInstance.get().getGlobal().getMaxSize());

        target.setHostAliases(source.getHostAliases());
		return target;
	}

    /**
     * Test the supplied username to match the given AppConfig username matching specification.
     *
     * @param appConfig app configuration to refer to
     * @param acct account instance to test
     * @param expectedUsername username to match
     * @return true if the matching is true
     */
    public static boolean matchesUsername(AppConfig appConfig, Account2 acct, String expectedUsername) {
        if (expectedUsername == null) {
			expectedUsername = "";
		}

        if (appConfig.isUsernameIgnoreCase()) {
            return acct.getLabel().equalsIgnoreCase(expectedUsername);
        } else {
            return acct.getLabel().equals(expectedUsername);
        }
    }

    /**
     * Creates a default account object instance, prepopulates it with the defaults and
     * passes the new instance to the cache.
     *
     * @param url URL to seed
     * @param cache account cache
     * @throws MalformedURLException on URL error
     */
    public static void createAccount(String url, AccountCache cache) throws MalformedURLException {
        Account2 account = new Account2();
        applyGlobalDefaults(account);
        int newDepth = getSyncDepth(account);

		// A positive maximum caps the depth, e.g. depth 5 and max 3 give 3; non-positive means
		// uncapped.
		if (account.maxSyncDepth > 0) {
			newDepth = (newDepth > account.maxSyncDepth ? account.maxSyncDepth : newDepth);
		}
		
		account.syncDepth = newDepth;
		
		int testInterval = (account.useDefaultTest
				? resolveApp(MoboConfigInstance.get(), account).getTestInterval() : account.testInterval);
		// The interval is raised to at least the global offline minimum.
		testInterval = Math.max(testInterval, MoboConfigInstance.get().getGlobal().getTestIntervalMinOffline());
		
		account.testInterval = testInterval;
        // Normalises the url to its root path; a malformed url throws before the account reaches
        // the cache.
        account.setUrl(false, false, url);
        account.autoBase = true;
        account.forceSync = true;
        cache.addAccount(account);
    }          
    
	public static boolean hasEndTime(Account2 acct) {
		// Zero means no end time has been set.
		return (acct.endTime == 0) ? false : true;
	}

}
