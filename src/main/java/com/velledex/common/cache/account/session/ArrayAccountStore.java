/*
 * Keeps accounts in an array, together with a map from each non-template account to its parsed
 * URL. Every change and read of this state is synchronized on the store. setAccounts replaces the
 * array and rebuilds the map, addAccount puts a new account at the front, and getUrl answers from
 * the map. collectMatching filters the array against an example account, while containsMatch and
 * markUsed do nothing.
 */
package com.velledex.common.cache.account.session;

import com.velledex.common.account.Account2;
import com.velledex.common.cache.AccountManagerLookup;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ArrayAccountStore implements AccountStore {
    
    private final static Logger logger = LoggerFactory2.INSTANCE.getLogger(
        ArrayAccountStore.class.getSimpleName());
    
    private Account2[] accounts = null;
    private Map<Account2, URL> urlByAccount = new HashMap<Account2, URL>();

	@Override
	public final synchronized void setAccounts(Account2[] arr) {
		accounts = arr;
		if (arr != null) {
		    urlByAccount.clear();
		    for (Account2 a : arr) {
		        if (!a.isTemplate) {
        		    try {
                        // When an account's URL is malformed, the account is logged and stays in
                        // the array without a map entry. getUrl then throws for that account.
                        urlByAccount.put(a, new URL(a.url));
                    } catch (MalformedURLException e) {
                        logger.warn("Bad account URL: " + a, e);
                    }
		        }
		    }
		}
	}

	@Override
	public final synchronized void addAccount(Account2 a) {
	    if (a == null)
	        return;
	    // The new account goes first, ahead of the existing ones. Template accounts get no URL.
	    if (!a.isTemplate) {
	        try {
	            urlByAccount.put(a, new URL(a.url));
	        } catch (MalformedURLException e) {
	            logger.warn("Bad account URL: " + a, e);
	        }
	    }
	    // Each add builds a new array, so an array that getAccounts returned earlier is not
	    // changed.
	    List<Account2> copy = new ArrayList<Account2>();
	    copy.add(a);
	    if (accounts != null)
	        copy.addAll(Arrays.asList(accounts));
	    accounts = copy.toArray(new Account2[0]);
	}
	
	@Override
	public final synchronized Account2[] getAccounts() {
	    // Returns the internal array itself. It is null until an array is set or an account is
	    // added.
	    return accounts;
	}

    @Override
    public final synchronized List<Account2> collectMatching(List<Account2> matches, Account2 checkAcct, String query,
        String hostPort) {
        if (accounts != null) {
            for (Account2 acc : accounts) {
                // The query and hostPort arguments are not used here, and nulls are passed in
                // their place.
                if (AccountManagerLookup.AccountFilter.matches(checkAcct, acc, null, null)) {
                    matches.add(acc);
                }
            }
        }
        return matches;
    }

    @Override
    public final boolean containsMatch(final String url) {
        return false;
    }

    @Override
    public final void markUsed(final Account2 a) {
        // NOOP
    }

    @Override
    public final synchronized URL getUrl(Account2 a) throws WrappedException {
        URL ret = urlByAccount.get(a);
        // Template accounts, accounts with malformed URLs and accounts that are not in the store
        // all end up here.
        if (ret == null) {
            throw new WrappedException("Account " + a + " not found");
        }
        return ret;
    }
}
