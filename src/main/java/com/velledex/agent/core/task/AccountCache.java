package com.velledex.agent.core.task;

import com.velledex.common.account.Account2;

import java.util.List;

/**
 * A working copy of the stored accounts: changes are made to the copy and reach the store on
 * commit.
 */
public interface AccountCache {

    /** Reads the stored accounts again, dropping changes not yet committed. */
    List<Account2> loadAccounts();

    /** The accounts of the working copy, as a new list. */
    List<Account2> getAllAccounts();

    /** The accounts of the working copy whose url is the given one. */
    List<Account2> getAccountsForUrl(String url);

    /** Adds the account to the working copy, or replaces the copy's account with the same id. */
    void addAccount(Account2 account);

    /** Takes the account out of the working copy; removedAccounts is the caller's own list and is left as it is. */
    void mergeAccount(Account2 account, List<Account2> removedAccounts);

    /** Writes the added and removed accounts to the store. */
    void commit();
}
