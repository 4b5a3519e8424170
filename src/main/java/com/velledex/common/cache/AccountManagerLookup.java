package com.velledex.common.cache;

import com.velledex.accountstore.AccountManager;
import com.velledex.common.account.Account2;
import com.velledex.common.cache2.CacheDefaults;
import com.velledex.common.cache2.RecentUrlRegistry;
import com.velledex.common.cache2.UrlCallback;
import com.velledex.common.identity.Preferences;
import com.velledex.common.storage.base.StorageException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpRequest;
import com.velledex.q.error.WrappedException;

import org.slf4j.Logger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * The account lookup over the account store: the accounts whose URL is a prefix of the request URL
 * are narrowed by user and then by path, file, fragment and query (UrlMatcher); engine-internal
 * URLs belong to the internal-URL account and everything else to the non-mobolized account.
 */
public class AccountManagerLookup implements AccountLookup {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(AccountManagerLookup.class.getSimpleName());
    /**
     * matches() must cover the whole URL, so only the internal prefix alone, or followed by "/"
     * and more, counts, in any letter case. The prefix followed directly by "x" or "?q" does not.
     */
    private static final Pattern INTERNAL_URL = Pattern.compile(CacheDefaults.internalUrlPattern + "(/.*)?",
            Pattern.CASE_INSENSITIVE);

    private final AccountManager accountManager;
    /**
     * May be null; markDetected then always returns false.
     */
    private final IdNameMap detectedAccounts;

    public AccountManagerLookup(AccountManager accountManager, IdNameMap detectedAccounts) {
        // Fails at construction rather than on the first lookup.
        if (accountManager == null) {
            throw new NullPointerException("AccountManager cannot be null.");
        }
        this.accountManager = accountManager;
        this.detectedAccounts = detectedAccounts;
    }

    /**
     * Nothing is held per connection: every lookup reads the account store.
     */
    @Override
    public void prepare() {
    }

    @Override
    public Account2 resolveAccount(long timestamp, String user, String url, HttpRequest request, boolean enabled,
                                   boolean checkRecent, RecentUrlRegistry recentUrls, Preferences prefs,
                                   UrlCallback nonCachedCallback) throws StorageException, WrappedException {
        final Account2 nonMobolized = this.accountManager.getNonMobolizedAccount();
        Account2 account = nonMobolized;
        // Null prefs count as enabled; otherwise both flags must allow caching before any store
        // lookup.
        if (enabled && (prefs == null || prefs.isEnabled())) {
            account = lookupAccount(user, url, prefs);
        }
        // The id check catches a non-mobolized account returned as a different instance. The
        // internal-URL account never gets the callback.
        if (account == nonMobolized || account.accountId == nonMobolized.accountId) {
            if (nonCachedCallback != null) {
                nonCachedCallback.onUrl(url);
            }
        } else if (checkRecent && logger.isDebugEnabled()) {
            logger.debug("Recently requested url {} for account {}", url, account.accountId);
        }
        return account;
    }

    @Override
    public Account2 lookupAccount(String user, String url, Preferences prefs) throws StorageException, WrappedException {
        // Checked first, so internal URLs go to the internal-URL account even when a stored
        // account's URL is also their prefix.
        if (url != null && INTERNAL_URL.matcher(url).matches()) {
            return this.accountManager.getInternalUrlAccount();
        }
        final Account2 nonMobolized = this.accountManager.getNonMobolizedAccount();
        if (url == null) {
            return nonMobolized;
        }
        final List<Account2> candidates = new ArrayList<Account2>();
        for (Account2 acct : this.accountManager.findAllByUrl(url)) {
            // A null user accepts any user; disabled accounts are never candidates.
            if (acct.enabled && (user == null || AccountMatcher.matchesUser(user, acct))) {
                candidates.add(acct);
            }
        }
        if (candidates.isEmpty()) {
            return nonMobolized;
        }
        // A single candidate is returned without parsing the URL, so a malformed URL fails only
        // when two or more candidates match.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        try {
            return UrlMatcher.findAccount(new URL(url), candidates.get(0), candidates);
        } catch (MalformedURLException e) {
            // A malformed URL surfaces as WrappedException, not as the ParseException the
            // interface allows.
            throw new WrappedException("Bad url: " + url, e);
        }
    }

    @Override
    public boolean markDetected(Account2 account, boolean detected) {
        // A null account, a false flag or no map records nothing and reports the account as not
        // new.
        if (account == null || !detected || this.detectedAccounts == null) {
            return false;
        }
        return this.detectedAccounts.put(account.accountId, account.getLabel());
    }

    @Override
    public void recordResponse(Account2 account, Preferences prefs, IntSet accountTracker) {
        // Same enabled rule as resolveAccount: null prefs count as enabled.
        if (account != null && accountTracker != null && (prefs == null || prefs.isEnabled())) {
            accountTracker.add(account.accountId);
        }
    }

    /**
     * Only enabled accounts that are not local-only go to their server. The connection flag does
     * not decide it: on a cache miss the engine asks with false whether the miss may go to the
     * server (CacheRequestHandler), which an enabled account's miss must.
     */
    @Override
    public boolean isAccountAvailable(Account2 account, boolean connectionEnabled) {
        return account != null && account.enabled && !account.localOnly;
    }

    @Override
    public void add(Account2 account) throws StorageException {
        try {
            this.accountManager.updateObject(account);
        } catch (WrappedException e) {
            // Store errors are rewrapped to fit the interface's StorageException.
            throw new StorageException(e);
        }
    }

    /**
     * Account matching rules shared by the account stores.
     */
    public static final class AccountFilter {
        private AccountFilter() {
        }

        /**
         * The host part of a URL, or of a bare "host[:port][/path]"; null stays null.
         */
        public static String hostOf(String url) {
            if (url == null) {
                return null;
            }
            String host = url.trim();
            final int scheme = host.indexOf("://");
            if (scheme >= 0) {
                host = host.substring(scheme + 3);
            }
            // Each pass cuts at the first place its char appears, so the result ends before the
            // earliest '/', '?' or '#'.
            for (char end : new char[]{'/', '?', '#'}) {
                final int i = host.indexOf(end);
                if (i >= 0) {
                    host = host.substring(0, i);
                }
            }
            // This runs after the path is cut, so an '@' in the path or query is not taken for
            // user info.
            final int at = host.lastIndexOf('@');
            if (at >= 0) {
                host = host.substring(at + 1);
            }
            // Only the port is dropped; the host keeps everything before the first ':'.
            final int colon = host.indexOf(':');
            if (colon >= 0) {
                host = host.substring(0, colon);
            }
            return host.toLowerCase(Locale.US);
        }

        /**
         * Whether acc is on the same host as checkAcct; a non-null hostPort or query must also
         * appear in acc's URL.
         */
        public static boolean matches(Account2 checkAcct, Account2 acc, String query, String hostPort) {
            // A null account or a null URL never matches.
            if (checkAcct == null || acc == null || checkAcct.url == null || acc.url == null) {
                return false;
            }
            // Host comparison ignores case, because hostOf lowercases both hosts.
            if (!hostOf(checkAcct.url).equals(hostOf(acc.url))) {
                return false;
            }
            final String accUrl = acc.url.toLowerCase(Locale.US);
            // hostPort is matched ignoring case, while the query below must match case exactly.
            if (hostPort != null && !accUrl.contains(hostPort.toLowerCase(Locale.US))) {
                return false;
            }
            return query == null || acc.url.contains(query);
        }
    }
}
