package com.velledex.common.objectstore;

import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.config.AppConfig;
import com.velledex.accountstore.AccountFilter;
import com.velledex.q.error.WrappedException;
import com.velledex.net.UrlUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Encapsulates account object matching logic, e.g. filter by url, disabled etc.
 * 
 */
class AccountManagerMatcher extends ObjectManagerMatcher<Account2> {

    private static final long serialVersionUID = 3764133457927986236L;

    // /////////////////////////////////////////////////////
    // Protected Fields
    // /////////////////////////////////////////////////////

    // The exact url to match.
    private String _url;

    // The exact host to match
    private String _host;

    // The exact port to match
    private Integer _port;

    // The appType to match.
    private String _appType;

    // Indicate whether a sub-path qualifies as a match
    private boolean _includeSubPaths = true;

    // flag to include reserved accounts
    private boolean _includeReservedAccounts = false;

    // loginuser
    private String _loginUser;

    private String _user;

    private Boolean _enabled = null;

    private Boolean _usageBasedAccount = null;

    // /////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////

    /**
     * Constructor.
     * 
     * @param uid
     *            if specified, the account id will be matched. Ignored if null.
     */
    public AccountManagerMatcher(final Integer uid, final String user, final String url,
            final boolean includeSubPaths, final AccountFilter filter,
            String appType, String loginUser, Boolean isAccountTemplate, Boolean enabled) {
        // A null uid adds no uid constraint.
        if (uid != null) {
            _fields.put("accountId", uid);
        }
        if (isAccountTemplate != null) {
            _fields.put("isTemplate", isAccountTemplate);
        }

        _appType = appType;
        _url = url;
        _includeSubPaths = includeSubPaths;
        // The filter's domain and category become the host and port to match. A null filter leaves
        // both null.
        _host = (filter == null) ? null : filter.domain;
        _port = (filter != null) ? filter.category : null;
        _loginUser = loginUser;
        _user = user;
        _enabled = enabled;
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
            final boolean includeSubPaths, final AccountFilter filter,
            String appType, String loginUser, Boolean isAccountTemplate) {
        this(uid, user, url, includeSubPaths, filter, appType, loginUser, isAccountTemplate, null);
    }

    /**
     * Constructor.
     * 
     * @param uid
     *            if specified, the account id will be matched. Ignored if null.
     */
    public AccountManagerMatcher(final Integer uid, final String user, final String url,
            final boolean includeSubPaths, final AccountFilter filter,
            String appType) {
        this(uid, user, url, includeSubPaths, filter, appType, null, Boolean.FALSE, null);
    }

    /**
     * Constructor.
     */
    public AccountManagerMatcher(final Integer uid, final String user, final String url,
            final AccountFilter filter,
            String appType) {
        this(uid, user, url, true, filter, appType);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
            final AccountFilter filter,
            String appType, String loginUser) {
        this(uid, user, url, filter, appType, loginUser, null);
    }

    public AccountManagerMatcher(final Integer uid, final String user, final String url,
            final AccountFilter filter,
            String appType, String loginUser, Boolean isAccountTemplate) {
        this(uid, user, url, true, filter, appType, loginUser, Boolean.FALSE, isAccountTemplate);
    }

    /**
     * Constructor. make accountId null which indicates it matches all
     */
    public AccountManagerMatcher(String loginUser) {
        // Only loginUser is set, so the only field constraint is the non-template flag.
        this(null, null, null, true, null, null, loginUser, Boolean.FALSE, null);
    }

    /**
     * Constructor.
     */
    public AccountManagerMatcher(int accountId) {
        this(Integer.valueOf(accountId), null, null, null, null);
    }

    /**
     * Constructor.
     * 
     * @param domain
     *            may be null.
     * @param port
     *            may be null
     */
    public AccountManagerMatcher(final String domain, final Integer port) {
        // A null domain disables host matching, and a null port is passed through to
        // hostPortMatches.
        this(null, null, null, new AccountFilter(domain, port), null);
    }

    /**
     * Constructor.
     * <p>
     * Intentionally blank.
     */
    public AccountManagerMatcher() {
        // no-op
    }

    @Override
    public final boolean match(final Account2 object) {
        // Accounts whose accountId passes isValidIndex count as reserved and are excluded unless
        // explicitly included.
        if (!_includeReservedAccounts && AccountHelper.isValidIndex(object.accountId)) {
            return false;
        }

        // appConfig is used unguarded by the URL, subdomain, app type and user checks below.
        AppConfig appConfig = AccountHelper.getAppConfig(object);

        // evaluate the match
        boolean gc = true;

        // Default behavior is to include ALL accounts, however we can exclude usage based accounts if
        // the _usageBasedAccount flag is set.
        if (_usageBasedAccount != null && !object.forceSync) {
            gc = false;
        }

        // Evaluate the requested URL against the account URL to determine a match result.
        // The behaviour of matching depends on the returned value of _includeSubPaths flag.
        if (_url != null && !object.isUrlRegex) {
            if (_includeSubPaths) {
                gc &= UrlUtil.urlPrefixMatchesString(object.url, object.getHostAliasList(), _url,
                        appConfig.isUrlIgnoreCase());
            } else {
                gc &= UrlUtil.urlsMatchWithOptions(object.url, object.getHostAliasList(), _url,
                        appConfig.isUrlIgnoreCase());
            }
        }

        if (_host != null && !object.isUrlRegex) {
            gc &= UrlUtil.hostPortMatches(object.url, object.getHostAliasList(), _host, _port);
        }

        // The subdomain fallback can turn a false result back to true, which also discards an
        // earlier usage-based exclusion.
        if (!gc && _host != null && !object.isUrlRegex && appConfig.getIncludeSubdomains()) {
            String suffix = UrlUtil.getDomainSuffix(_host).toLowerCase();
            try {
                URL objectUrl = new URL(object.url);
                gc = objectUrl.getHost().toLowerCase().endsWith(suffix);
            } catch (MalformedURLException e) {
            }
        }

        // This assignment replaces the result instead of combining it, so earlier failures are
        // discarded whenever _appType is set. The checks after it can only set false.
        if (_appType != null) {
            try {
                gc = object.getAppType().equals(_appType);
            } catch (WrappedException e) {
                // Falls back to the config name when the account's own app type cannot be read.
                gc = appConfig.getName().equals(_appType);
            }
        }

        if (_loginUser != null && !(_loginUser.equalsIgnoreCase(System.getenv("USERNAME")))) {
            gc = false;
        }

        if (_user != null && !AccountHelper.matchesUsername(appConfig, object, _user)) {
            gc = false;
        }

        // Boolean.valueOf never returns null, so this reduces to checking _enabled against null.
        if (_enabled != null && Boolean.valueOf(object.enabled) != null) {
            if (object.enabled != _enabled.booleanValue()) {
                gc = false;
            }
        }

        // A missing field constraint is ignored, and the result stays as computed above.
        try {
            // match the rest
            if (!super.match(object)) {
                gc = false;
            }
        } catch (NoSuchFieldException e) {
            // do nothing
        }

        return gc;
    }

    // /////////////////////////////////////////////////////
    // Public Methods
    // /////////////////////////////////////////////////////

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getAppType() {
        return _appType;
    }

    public void setAppType(String appType) {
        _appType = appType;
    }

    public void setIncludeReservedAccounts(boolean includeReservedAccounts) {
        _includeReservedAccounts = includeReservedAccounts;
    }

    public boolean isIncludeReservedAccounts() {
        return _includeReservedAccounts;
    }

    public boolean isIncludeSubPaths() {
        return _includeSubPaths;
    }

    public void setIncludeSubPaths(boolean includeSubPaths) {
        _includeSubPaths = includeSubPaths;
    }

    public Boolean getUsageBasedAccount() {
        return _usageBasedAccount;
    }

    public void setUsageBasedAccount(Boolean usageBasedAccount) {
        _usageBasedAccount = usageBasedAccount;
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(_fields.toString());
        buf.append(",url=").append(_url);

        return buf.toString();
    }
}
