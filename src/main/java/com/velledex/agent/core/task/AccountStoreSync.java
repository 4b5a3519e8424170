package com.velledex.agent.core.task;

import com.velledex.accountstore.AccountManager;
import com.velledex.cache4.CacheAllocator;
import com.velledex.common.account.Account2;
import com.velledex.common.cache.AccountLookup;
import com.velledex.common.storage.base.StorageException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.ReaderFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;

/**
 * The account cache over the account store. Accounts not in the store when it was read are
 * created on commit, the others updated; removed ones are deleted. A store failure is logged and
 * the account stays pending for the next commit.
 */
public final class AccountStoreSync implements AccountCache {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(AccountStoreSync.class.getSimpleName());

    private final AccountManager accountManager;
    private final AccountLookup accountLookup;
    private final ReaderFactory readerFactory;
    private final CacheAllocator cacheAllocator;

    /**
     * Null until the first load; the other methods load on first use, and commit does nothing
     * before it.
     */
    private Map<Integer, Account2> accounts;
    /**
     * Ids in the store as last read or written: decides update over create, and whether a removal
     * needs a delete.
     */
    private final Set<Integer> stored = new LinkedHashSet<Integer>();
    /**
     * Added ids whose save has not yet succeeded.
     */
    private final Set<Integer> changed = new LinkedHashSet<Integer>();
    /**
     * Stored accounts awaiting delete; an id is never here and in changed at once.
     */
    private final Map<Integer, Account2> removed = new LinkedHashMap<Integer, Account2>();

    public AccountStoreSync(AccountManager accountManager, AccountLookup accountLookup,
            ReaderFactory readerFactory, CacheAllocator cacheAllocator) {
        this.accountManager = accountManager;
        this.accountLookup = accountLookup;
        this.readerFactory = readerFactory;
        this.cacheAllocator = cacheAllocator;
    }

    @Override
    public final synchronized List<Account2> loadAccounts() {
        // Clearing the pending sets means a reload discards uncommitted adds and removals.
        accounts = new LinkedHashMap<Integer, Account2>();
        stored.clear();
        changed.clear();
        removed.clear();
        try {
            Account2[] all = accountManager.getAll();
            if (all != null) {
                for (Account2 account : all) {
                    accounts.put(account.accountId, account);
                    stored.add(account.accountId);
                }
            }
        } catch (StorageException e) {
            // The copy and stored then stay empty, so commit creates accounts added afterwards
            // instead of updating them.
            logger.error("Unable to read the accounts", e);
        }
        return new ArrayList<Account2>(accounts.values());
    }

    @Override
    public final synchronized List<Account2> getAllAccounts() {
        if (accounts == null) {
            return loadAccounts();
        }
        return new ArrayList<Account2>(accounts.values());
    }

    @Override
    public final synchronized List<Account2> getAccountsForUrl(String url) {
        List<Account2> result = new ArrayList<Account2>();
        for (Account2 account : getAllAccounts()) {
            if (url != null && url.equals(account.url)) {
                result.add(account);
            }
        }
        return result;
    }

    @Override
    public final synchronized void addAccount(Account2 account) {
        if (accounts == null) {
            loadAccounts();
        }
        accounts.put(account.accountId, account);
        // This cancels a pending delete; the id is still stored, so commit updates it.
        removed.remove(account.accountId);
        changed.add(account.accountId);
    }

    @Override
    public final synchronized void mergeAccount(Account2 account, List<Account2> removedAccounts) {
        if (accounts == null) {
            loadAccounts();
        }
        accounts.remove(account.accountId);
        changed.remove(account.accountId);
        // A never-stored account has nothing to delete.
        if (stored.contains(account.accountId)) {
            removed.put(account.accountId, account);
        }
    }

    @Override
    public final synchronized void commit() {
        if (accounts == null) {
            return;
        }
        // Loops over copies because successful saves and deletes shrink changed and removed.
        for (Integer id : new ArrayList<Integer>(changed)) {
            Account2 account = accounts.get(id);
            try {
                if (stored.contains(id)) {
                    accountManager.updateObject(account);
                } else {
                    accountManager.createObject(account);
                    stored.add(id);
                }
                // Only on success, so a failed save is retried on the next commit.
                changed.remove(id);
            } catch (Exception e) {
                logger.error("Unable to save account " + account.url, e);
            }
        }
        for (Account2 account : new ArrayList<Account2>(removed.values())) {
            try {
                accountManager.deleteObject(account);
                removed.remove(account.accountId);
                stored.remove(account.accountId);
            } catch (Exception e) {
                logger.error("Unable to delete account " + account.url, e);
            }
        }
    }
}
