/*
 * Keeps accounts in an SQL table named account through a Database wrapper: an AccountRowMapper
 * turns rows into Account2, and buildValueMap turns an Account2 into column values for inserts and
 * updates. Reads select a fixed column list, filtered by a reserved uid range and the template
 * flag. URL lookups first narrow candidates with a LIKE query on the host, then filter them in
 * memory by URL prefix, host and port, subdomain and enabled state. Each database call runs while
 * holding the shared lock object and begins a transaction on the data source first. Three
 * special-id accounts are cached lazily in fields under the same lock, and updateObject hands each
 * saved account to the registered listeners.
 */
package com.velledex.common.objectstore;

import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.account.AccountRowMapper;
import com.velledex.common.cache.impl.BlacklistColumns;
import com.velledex.common.cache.impl.StringColumnReader;
import com.velledex.common.config.AppConfig;
import com.velledex.common.db.query.BindValues;
import com.velledex.common.db.query.Database;
import com.velledex.common.db.query.QueryBuilder;
import com.velledex.common.storage.base.StorageException;
import com.velledex.common.storage.base.ValueListener;
import com.velledex.common.cache.AccountManagerLookup;
import com.velledex.accountstore.AccountFilter;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.SpecialAccountIds;
import com.velledex.net.UrlUtil;
import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;

import java.net.MalformedURLException;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * All mutable state, meaning the listener list and the three cached special accounts, is read and
 * written only while holding lock.
 */
public class AccountManagerSql implements AccountManager {
    /*
    Private Fields
     */
    private static final Account2[] EMPTY_RESULT = new Account2[0];

    /**
     * Highest uid in the reserved range, which runs from 0 up to this value; for example, with 4
     * special ids it is 3, so uids 0 through 3 are reserved.
     */
    private static final int MAX_RESERVED_UID = SpecialAccountIds.all().length - 1;
    /**
     * One row mapper is reused by every select in this class to build Account2 objects from rows.
     */
    private final AccountRowMapper rowMapper = new AccountRowMapper();
    /**
     * Single monitor guarding database calls, the listener list and the lazily cached special
     * accounts.
     */
    private final Object lock = new Object();
    private final Database dataSource;
    /**
     * Listeners added through addObjectManagerListener; the list is only touched while holding
     * lock.
     */
    private final List<ValueListener<Account2>> listeners = new ArrayList();
    /**
     * SQL condition that keeps negative uids and uids above MAX_RESERVED_UID; with
     * MAX_RESERVED_UID 3 it reads (uid < 0 OR uid > 3), so rows with uid 0 to 3 are left out.
     */
    private static final String NON_RESERVED = "(uid < 0 OR uid > " + MAX_RESERVED_UID + ")";
    private static final String NON_RESERVED_NO_TEMPLATES = NON_RESERVED + " and is_template=0";
    /**
     * Selects only template rows (is_template=1) among non-reserved uids; findTemplates uses it.
     */
    private static final String NON_RESERVED_WITH_TEMPLATES = NON_RESERVED + " and is_template=1";

    /**
     * Columns read by every select here; buildValueMap writes each of these names except oid, with
     * app_type and template_uid written only when non-null.
     */
    private static final String[] ACCOUNT_COLUMNS = {
        "oid",
        "url",
        "cache_max",
        "enabled",
        "uid",
        "app_type",
        "app_type_force",
        "site_config_oid",
        "server_oid",
        "cache_size",
        "mmc_confirmed",
        "site_config_url",
        "is_template",
        "template_uid",
        "is_url_regex"
    };
    /**
     * Created in memory by getInternalUrlAccount on first use; this class never writes it to the
     * table.
     */
    private Account2 internalUrlAccount;
    /*
    Constructor
    */
    public AccountManagerSql(Database source) {
        this.dataSource = source;
    }

    @Override
    public Account2[] getAll() throws StorageException {
        // The lock keeps this query from interleaving with writes on the shared data source.
        synchronized (lock) {
            List<Account2> list = getAllNormal();
            // List.toArray returns the passed zero-length array itself when no rows came back, and
            // otherwise a new array of the right size.
            return list.toArray(EMPTY_RESULT);
        }
    }

    /**
     * Shared select for non-reserved, non-template rows; it takes no lock itself, so callers hold
     * lock around it, as getAll and getBy do.
     */
    private List<Account2> getAllNormal() throws StorageException {
        String query = QueryBuilder.buildSelect(
                "account", AccountManagerSql.ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, BlacklistColumns.GROUP_BY, 
                BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
                BlacklistColumns.LIMIT);
        try {
            this.dataSource.beginTransaction();
            List<Account2> accounts = this.dataSource.queryList(
                    query, BlacklistColumns.NO_ARGS, this.rowMapper
            );
            return accounts;
        } catch (SQLException e) {
            // SQL failures are wrapped in StorageException, so callers see a single storage error
            // type.
            throw new StorageException(e);
        } finally {
        }
    }

    /**
     * Runs the same non-reserved, non-template select and returns its first row; an empty result
     * raises WrappedException rather than returning null.
     */
    public Account2 getFirst() throws StorageException, WrappedException {
        String query = QueryBuilder.buildSelect(
                "account", AccountManagerSql.ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, BlacklistColumns.GROUP_BY, BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
                BlacklistColumns.LIMIT);
        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();
                Account2 account = this.dataSource.queryObject(
                        query, BlacklistColumns.NO_ARGS, this.rowMapper, false
                );
                if (account == null) {
                    throw new WrappedException();
                }
                return account;
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }
        }
    }

    /**
     * Maps an account's fields onto the column names used by createObject and updateObject;
     * boolean fields are written as 1 or 0.
     */
    @SuppressWarnings("deprecation")
    private BindValues buildValueMap(Account2 account) {
        // Build value map
        BindValues values = new BindValues();
        values.put("url", account.url);
        values.put("cache_max", account.maxCacheSize);
        values.put("enabled", account.enabled ? 1 : 0);
        values.put("uid", account.accountId);

        String appType = account.appType;
        // A null app type is left out of the map entirely, so that column is not part of the
        // write.
        if (appType != null) {
            values.put("app_type", appType);
        }

        values.put("app_type_force", account.forcedAppType);
        values.put("site_config_oid", account.startTime);
        values.put("server_oid", account.endTime);
        values.put("cache_size", account.cacheSize);
        values.put("mmc_confirmed", account.isRangeSet() ? 1 : 0);
        values.put("site_config_url", account.siteConfigUrl);
        values.put("is_template", account.isTemplate ? 1 : 0);

        // Template UID
        Integer templateUid = account.templateUid;
        // A null templateUid is left out the same way; the cast unboxes the value only once it is
        // known to be non-null.
        if (templateUid != null) {
            values.put("template_uid", (int)templateUid);
        }

        values.put("is_url_regex", account.isUrlRegex ? 1 : 0);
        return values;
    }

    /**
     * Inserts the account only after checking that its uid is unused; a uid already present raises
     * LoadException and nothing is inserted.
     */
    @Override
    public void createObject(Account2 account) throws StorageException, LoadException {

        Account2 obj = account;
        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();


                // Make sure UID isn't taken
                int uid = obj.accountId;
                // The count has no reserved or template filter, so a reserved or template row with
                // the same uid also blocks the insert.
                String query =
                        "select count(*) as row_count from account where uid = " + String.valueOf(uid);

                Integer count = this.dataSource.rawQuery(
                        query, new StringColumnReader("row_count")
                );
                if (count > 0) {
                    throw new LoadException();
                }

                BindValues values = this.buildValueMap(obj);

                // Insert
                this.dataSource.insert("account", values);
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }

            for (ValueListener<Account2> l : this.listeners) {
            }
        }
    }

    /**
     * Deletes by uid alone, so a reserved or template row with that uid is removed too; if no row
     * is deleted, WrappedException is raised.
     */
    @Override
    public void deleteObject(Account2 account) throws StorageException, WrappedException {
        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();


                // The uid is bound as a string argument to the UID = ? placeholder.
                int res = this.dataSource.delete(
                        "account", "UID = ?",
                        new String[] { Integer.toString(account.accountId) }
                );

                if (res == 0) {
                    throw new WrappedException();
                }
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }

            for (ValueListener<Account2> l : this.listeners) {
            }
        }
    }

    /**
     * Rewrites every mapped column of the row whose uid matches; if no row matches,
     * WrappedException is raised before any listener runs.
     */
    @Override
    public void updateObject(Account2 account) throws StorageException, WrappedException {

        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();


                BindValues values = this.buildValueMap(account);

                int rows = this.dataSource.update(
                        "account", values,
                        "UID = ?",
                        new String[] { Integer.toString(account.accountId) }
                );

                if (rows == 0) {
                    throw new WrappedException();
                }
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }

            // Listeners run synchronously on the caller's thread, still inside lock, and only
            // after a successful update.
            for (ValueListener<Account2> l : this.listeners) {
                l.onValue(account);
            }
        }
    }

    /**
     * Adding under lock keeps the list from changing while updateObject iterates it.
     */
    public void addObjectManagerListener(ValueListener<Account2> valueListener) {
        synchronized (lock) {
            this.listeners.add(valueListener);
        }
    }

    /**
     * Looks up a uid among non-reserved, non-template rows only, so a uid in the reserved range
     * raises WrappedException even if its row exists.
     */
    @Override
    public Account2 getByUid(int uid) throws StorageException, WrappedException {

        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();


                String query = QueryBuilder.buildSelect(
                        "account",
                        AccountManagerSql.ACCOUNT_COLUMNS,
                        "UID = ? AND " + NON_RESERVED_NO_TEMPLATES,
                        BlacklistColumns.GROUP_BY, BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
                        BlacklistColumns.LIMIT);

                Account2 account = this.dataSource.queryObject(
                        query, new String[] { Integer.toString(uid) },
                        this.rowMapper, false
                );

                if (account == null) {
                    throw new WrappedException();
                }

                return account;
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }
        }
    }

    /**
     * Same lookup without the reserved-range filter, though templates are still excluded;
     * getNonMobolizedAccount reads its special account through this method.
     */
    @Override
    public Account2 getByUidIncludingReserved(int uid) throws StorageException, WrappedException {

        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();


                String query = QueryBuilder.buildSelect(
                        "account",
                        AccountManagerSql.ACCOUNT_COLUMNS,
                        "UID = ? AND is_template=0",
                        BlacklistColumns.GROUP_BY, BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
                        BlacklistColumns.LIMIT);

                Account2 account = this.dataSource.queryObject(
                        query, new String[] { Integer.toString(uid) },
                        this.rowMapper, false
                );

                if (account == null) {
                    throw new WrappedException();
                }

                return account;
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }
        }
    }

    /**
     * The uid argument is never used; the result is the first non-reserved, non-template account
     * accepted by matchSubPath, which is simply the first account when subPath is null. The list
     * is fetched under lock, but matching happens after the lock is released.
     */
    @Override
    public Account2 getBy(String uid, String subPath) throws StorageException, WrappedException {
        Account2 result = null;
        List<Account2> accounts;
        synchronized (lock) {
            accounts = this.getAllNormal();
        }
        for (Account2 a : accounts) {
            if (this.matchSubPath(a, subPath)) {
                result = a;
                break;
            }
        }
        if (result == null) {
            throw new WrappedException();
        }
        return result;
    }

    /**
     * Returns non-reserved rows of both kinds, templates and non-templates.
     */
    @Override
    public List<Account2> getAllIncludingTemplates() throws StorageException {
        String query = QueryBuilder.buildSelect(
                                                "account", AccountManagerSql.ACCOUNT_COLUMNS, NON_RESERVED, BlacklistColumns.GROUP_BY, BlacklistColumns.HAVING,
                                                BlacklistColumns.ORDER_BY, BlacklistColumns.LIMIT);

        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();
                List<Account2> accounts = this.dataSource.queryList(
                        query, BlacklistColumns.NO_ARGS, this.rowMapper
                );
                return accounts;
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }
        }
    }

    public List<Account2> findTemplates() throws StorageException {
        String query = QueryBuilder.buildSelect(
                "account", AccountManagerSql.ACCOUNT_COLUMNS, NON_RESERVED_WITH_TEMPLATES, BlacklistColumns.GROUP_BY, BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
                BlacklistColumns.LIMIT);
        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();
                List<Account2> accounts = this.dataSource.queryList(
                        query, BlacklistColumns.NO_ARGS, this.rowMapper
                );
                return accounts;
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }
        }
    }

    @Override
    public Account2[] findAllByDomain(String domain) throws StorageException {

        // Match any account whose URL contains the given hostname.
        domain = AccountManagerLookup.AccountFilter.hostOf(domain);

        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();


                String query = QueryBuilder.buildSelect(
                        "account",
                        AccountManagerSql.ACCOUNT_COLUMNS,
                        "URL LIKE ? AND " + NON_RESERVED_NO_TEMPLATES,
                        BlacklistColumns.GROUP_BY,
                        BlacklistColumns.HAVING,
                        BlacklistColumns.ORDER_BY,
                        BlacklistColumns.LIMIT);

                List<Account2> list = this.dataSource.queryList(
                        query,
                        new String[] { "%" + domain + "%" }, this.rowMapper
                );

                return list.toArray(AccountManagerSql.EMPTY_RESULT);
            } catch (SQLException e) {
                throw new StorageException(e);
            }
            finally {
            }
        }
    }

    /**
     * Narrows candidates to accounts whose url contains the URL's host, then keeps those that
     * isMatch accepts; an unparsable URL returns EMPTY_RESULT instead of throwing.
     */
    @Override
    public Account2[] findBy(
            String url, AccountFilter accountFilter, Boolean selectedTabShowTurbo)
            throws StorageException {

        try {
            URL uurl = new URL(url);
            Account2[] resultArray = this.findAllByDomain(uurl.getHost());
            if (resultArray.length == 0) {
                return resultArray;
            }

            // We already have a short list of candidates with the same domain name

            // Return object
            Account2[] resultAccounts = null;

            // With a single candidate the candidate array itself is returned; with several, the
            // matches are copied into a new array. Both paths give the same result.
            if (resultArray.length == 1) {
                if (this.isMatch(
                                 resultArray[0], url, accountFilter, selectedTabShowTurbo
                )) {
                    resultAccounts = resultArray;
                } else {
                    resultAccounts = AccountManagerSql.EMPTY_RESULT;
                }
            } else {
                // Keep every candidate that matches the filters

                List<Account2> list = new LinkedList<>();

                for (Account2 account : resultArray) {
                    if (this.isMatch(
                                     account, url, accountFilter, selectedTabShowTurbo
                    )) {
                        list.add(account);
                    }
                }

                // Convert to array
                resultAccounts = new Account2[0];
                resultAccounts = list.toArray(resultAccounts);
            }
            return resultAccounts;
        } catch (MalformedURLException e) {
        }
        // Reached only when the URL could not be parsed.
        return AccountManagerSql.EMPTY_RESULT;
    }

    /**
     * Returns whether a given account matches a set of filters.
     */
    private boolean isMatch(Account2 account, String url,
            AccountFilter accountFilter, Boolean selectedTabShowTurbo) {
        // Starts out true only for a null url and then ORs in the sub-path test; matchSubPath
        // already accepts a null path, so the result equals the sub-path test alone.
        boolean isMatch = (url == null);
        isMatch |= (this.matchSubPath(account, url));

        // The host/port filter and the enabled flag can only turn a match off, and a null filter
        // or flag skips its check; for example, selectedTabShowTurbo TRUE drops accounts whose
        // enabled is false.
        if ((accountFilter != null) && (!this.matchHostPort(account, accountFilter))) {
            isMatch = false;
        }

        if ((selectedTabShowTurbo != null) && (!selectedTabShowTurbo.equals(account.enabled))) {
            isMatch = false;
        }
        return isMatch;
    }

    @Override
    public Account2[] findAllByUrl(String url) throws StorageException {

        try {
            URL uurl = new URL(url);
            Account2[] resultArray = this.findAllByDomain(uurl.getHost());
            if (resultArray.length == 0) {
                return resultArray;
            }

            // We already have a short list of candidates with the same domain name

            // Return object
            Account2[] resultAccounts = null;

            if (resultArray.length == 1) {
                if (url.startsWith(resultArray[0].url)) {
                    resultAccounts = resultArray;
                } else {
                    resultAccounts = AccountManagerSql.EMPTY_RESULT;
                }
            } else {
                // Keep every candidate whose URL is a prefix of the given one

                List<Account2> list = new LinkedList<>();

                for (Account2 account : resultArray) {
                    if (url.startsWith(account.url)) {
                        list.add(account);
                    }
                }

                // Convert to array
                resultAccounts = new Account2[0];
                resultAccounts = list.toArray(resultAccounts);
            }
            return resultAccounts;
        } catch (MalformedURLException e) {
        }
        return AccountManagerSql.EMPTY_RESULT;
    }

    /**
     * Every non-template row, including rows with reserved uids.
     */
    @Override
    public List<Account2> findAllIncludingReserved() throws StorageException {

        String query = QueryBuilder.buildSelect(
                "account",
                AccountManagerSql.ACCOUNT_COLUMNS,
                "is_template=0",
                BlacklistColumns.GROUP_BY, BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
                BlacklistColumns.LIMIT);

        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();

                List<Account2> list = this.dataSource.queryList(
                        query, BlacklistColumns.NO_ARGS, this.rowMapper
                );

                return list;
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }
        }
    }

    /**
     * Runs the non-reserved, non-template select, then drops accounts that are not enabled in
     * memory.
     */
    @Override
    public List<Account2> findAllEnabled() throws StorageException {

        String query = QueryBuilder.buildSelect(
                "account", AccountManagerSql.ACCOUNT_COLUMNS, NON_RESERVED_NO_TEMPLATES, BlacklistColumns.GROUP_BY, BlacklistColumns.HAVING, BlacklistColumns.ORDER_BY,
                BlacklistColumns.LIMIT);
        synchronized (lock) {
            try {
                this.dataSource.beginTransaction();
                List<Account2> list = this.dataSource.queryList(
                        query, BlacklistColumns.NO_ARGS, this.rowMapper
                );

                // Removing through the iterator is the way to delete entries while looping without
                // a ConcurrentModificationException.
                for (Iterator<Account2> it = list.iterator(); it.hasNext();) {
                    Account2 account = it.next();
                    if (!Boolean.TRUE.equals(account.enabled)) {
                        it.remove();
                    }
                }

                return list;
            } catch (SQLException e) {
                throw new StorageException(e);
            } finally {
            }
        }
    }
    /**
     * Cached special account, filled on the first getNonMobolizedAccount call.
     */
    private Account2 nonMobolizedAccount;

    @Override
    public Account2 getNonMobolizedAccount() throws WrappedException {
        synchronized (this.lock) {
            if (this.nonMobolizedAccount == null) {

                try {
                    // getByUidIncludingReserved and createObject lock the same monitor again,
                    // which works because Java monitors are reentrant.
                    this.nonMobolizedAccount =
                            this.getByUidIncludingReserved(SpecialAccountIds.NON_MOBOLIZED - 1);
                } catch (StorageException e) {
                    // A storage error is printed and then treated the same as a missing row.
                    e.printStackTrace();
                } catch (WrappedException e1) {
                }

                if (this.nonMobolizedAccount == null) {

                    // Uses the same uid as the lookup above, so a later lookup finds the row
                    // inserted here.
                    this.nonMobolizedAccount = new Account2(SpecialAccountIds.NON_MOBOLIZED - 1);
                    this.nonMobolizedAccount.name = "Non-Mobolized";
                    try {
                        this.nonMobolizedAccount.setUrl(false, false, "http://unlisted.bogus-host.example");
                    } catch (MalformedURLException e) {
                        // The URL is a fixed literal, so a parse failure is turned into an
                        // unchecked error.
                        throw new IllegalStateException("Invalid URL for Non Mobo Account.");
                    }

                    try {
                        this.createObject(this.nonMobolizedAccount);
                    } catch (Exception e) {
                        // Any failure from createObject, including LoadException for a uid that is
                        // already taken, is rethrown as WrappedException carrying the original
                        // message.
                        throw new WrappedException("Unable to save Non Mobo Account: " + e.getMessage());
                    }
                }
            }
            return this.nonMobolizedAccount;
        }
    }

    @Override
    public boolean backupAccounts() {
        // Always reports false; this method makes no backup.
        return false;
    }

    @Override
    public Account2 getInternalUrlAccount() {
        synchronized (this.lock) {
            if (this.internalUrlAccount == null) {
                // Built in memory on first call and cached; it is neither read from nor written to
                // the table.
                this.internalUrlAccount = new Account2(SpecialAccountIds.INTERNAL_URL - 1);
            }
            return this.internalUrlAccount;
        }
    }
    private Account2 syncPendingAccount;

    @Override
    public Account2 getSyncPendingAccount() {
        synchronized (this.lock) {
            if (this.syncPendingAccount == null) {
                // Cached the same way as the internal URL account, and also never stored in the
                // table.
                this.syncPendingAccount = new Account2(SpecialAccountIds.SYNC_PENDING - 1);
            }
            return this.syncPendingAccount;
        }
    }

    /**
     * True when path is null, when the account url is a regex (the url is then not checked at
     * all), or when UrlUtil.urlPrefixMatchesString accepts path against the url and host aliases,
     * with case handling taken from the account's AppConfig.
     */
    private boolean matchSubPath(Account2 account, String path) {
        boolean match = false;
        AppConfig config = AccountHelper.getAppConfig(account);
        if ((path == null) || account.isUrlRegex
                || UrlUtil.urlPrefixMatchesString(account.url, account.getHostAliasList(),
                path, config.isUrlIgnoreCase())) {
            match = true;
        }
        return match;
    }

    /**
     * First accepts a null filter domain, a regex account, or a UrlUtil host/port match that uses
     * the filter's domain and category as host and port. Otherwise, if the config includes
     * subdomains, it tests whether the account's lowercased host ends with the query's domain
     * suffix; for example, a suffix example.com accepts a host shop.example.com.
     */
    private boolean matchHostPort(Account2 account, AccountFilter accountFilter) {
        String queryHost = accountFilter.domain;
        Integer queryPort = accountFilter.category;
        boolean result = false;
        if ((queryHost == null) || account.isUrlRegex
                || UrlUtil.hostPortMatches(account.url, account.getHostAliasList(),
                        queryHost, queryPort)) {
            result = true;
        }

        AppConfig config = AccountHelper.getAppConfig(account);
        if (!result && (queryHost != null) && !account.isUrlRegex
                && config.getIncludeSubdomains()) {
            // If we are configured to match subdomains, compare them.
            String queryDomainSuffix = UrlUtil.getDomainSuffix(queryHost).toLowerCase();

            try {
                String accountHost = new URL(account.url).getHost().toLowerCase();
                if (accountHost.endsWith(queryDomainSuffix)) {
                    result = true;
                }
            } catch (MalformedURLException e1) {
                // Do nothing.
            }
        }
        return result;
    }
}
