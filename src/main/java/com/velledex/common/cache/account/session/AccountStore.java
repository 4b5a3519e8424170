package com.velledex.common.cache.account.session;

import com.velledex.common.account.Account2;
import com.velledex.q.error.WrappedException;

import java.net.URL;
import java.util.List;

/** Provides a collection of accounts for consideration for matching to a URL */
public interface AccountStore {
    /**
     * Appends matching accounts to the provided matches.
     * @param matches a collection to append selected accounts to.
     * @param checkAcct an example account to use in determining matches, may be null.
     */
    List<Account2> collectMatching(final List<Account2> matches, final Account2 checkAcct, final String query,
        final String hostPort);
        
    /**
     * Add an account.  Note that behavior when the accounts already exists is
     * dependent upon the implementation.
     */    
    void addAccount(final Account2 a);
    /**
     * Replaces the whole set of accounts; how null is handled depends on the implementation.
     */
    void setAccounts(Account2[] arr);
    
    /** 
    * Returns whether there are matching accounts for host
    */
    boolean containsMatch(String host);
    
    /** 
    * Returns accounts 
    */
    Account2[] getAccounts();
    
    /**
     * Mark an account as having been used.
     * @param a the account in question.
     */
    void markUsed(Account2 a);
    
    /**
     * Obtain a URL for a given account
     * @param acc
     * @return a URL, never null
     * @throws WrappedException
     */
    URL getUrl(Account2 acc) throws WrappedException;
}
