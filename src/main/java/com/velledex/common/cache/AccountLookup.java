package com.velledex.common.cache;

import com.velledex.common.account.Account2;
import com.velledex.common.cache2.RecentUrlRegistry;
import com.velledex.common.cache2.UrlCallback;
import com.velledex.common.identity.Preferences;
import com.velledex.common.storage.base.StorageException;
import com.velledex.http.HttpRequest;
import com.velledex.q.error.WrappedException;

import java.text.ParseException;

/**
 * Finds the account a request URL belongs to, and keeps track of the accounts seen in traffic.
 */
public interface AccountLookup {
    /**
     * Called when a cache connection opens, before any lookup on it.
     */
    void prepare();

    /**
     * The account that serves a request; the non-mobolized account when caching is off or no
     * account matches, in which case the callback receives the URL.
     */
    Account2 resolveAccount(long timestamp, String user, String url, HttpRequest request, boolean enabled,
                            boolean checkRecent, RecentUrlRegistry recentUrls, Preferences prefs,
                            UrlCallback nonCachedCallback) throws StorageException, WrappedException;

    /**
     * The account that matches the URL (and the user, when given); a URL that cannot be read may
     * be refused with a ParseException.
     */
    Account2 lookupAccount(String user, String url, Preferences prefs)
            throws StorageException, WrappedException, ParseException;

    /**
     * Marks the account as seen in traffic; true when it had not been seen before.
     */
    boolean markDetected(Account2 account, boolean detected);

    /**
     * Records that the account served a response.
     */
    void recordResponse(Account2 account, Preferences prefs, IntSet accountTracker);

    /**
     * Whether requests of the account may go to its server.
     */
    boolean isAccountAvailable(Account2 account, boolean connectionEnabled);

    /**
     * Stores a changed account.
     */
    void add(Account2 account) throws StorageException;
}
