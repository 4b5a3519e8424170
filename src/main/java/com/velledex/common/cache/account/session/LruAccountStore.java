/*
 * Caches up to cacheSize recently used accounts, keyed by accountId, and separately keeps the URL
 * of every account last given to setAccounts. containsMatch scans those URLs. Both structures are
 * guarded by the lock on lru. setAccounts drops cached accounts that are absent from the new
 * array, addAccount and markUsed refresh recency, and getUrl and collectMatching do no real
 * lookup.
 */
package com.velledex.common.cache.account.session;

import com.velledex.common.account.Account2;
import com.velledex.common.cache.AccountManagerLookup;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class LruAccountStore implements AccountStore {
    
    private final static Logger logger = LoggerFactory2.INSTANCE.getLogger(
        LruAccountStore.class.getSimpleName());
    
    static final class LruMap extends LinkedHashMap<Integer, Account2> {

        private final int capacity;
        
        public LruMap(final int capacity) {
            // With access order set to true, both get and put move an entry to the end, so the
            // eldest entry is the one used least recently.
            super(capacity, 0.75f, true);
            this.capacity = capacity;
        }

        @Override
        protected final boolean removeEldestEntry(final Map.Entry<Integer, Account2> eldest) {
            // This check runs after each put. For example, with capacity 2, putting A and B,
            // getting A, then putting C evicts B.
            return size() > capacity;
        }
    }

    private final Set<String> urls = new HashSet<String>();
    private final LruMap lru;
    
    public LruAccountStore(int cacheSize) {
        super();
        lru = new LruMap(cacheSize);
    }

    @Override
    public final void setAccounts(Account2[] arr) {
        synchronized (lru) {
            urls.clear();
            if (arr != null) {
                if (logger.isDebugEnabled()) {
                     logger.debug("Account cache: All accounts: {}", 
                         Arrays.toString(arr));
                }
                Set<Account2> missing = new HashSet<Account2>(Arrays.asList(arr));
                // Removing through the values view deletes the whole map entry for each cached
                // account that is not in the new array, as judged by Account2 equality.
                lru.values().retainAll(missing);
                for (Account2 acc : missing) {
                    // URLs are recorded for every account in the array, not only for the accounts
                    // that are cached.
                    urls.add(acc.url);
                }
            } else {
                // A null array empties the cache. urls was already cleared above.
                lru.clear();
            }
            if (logger.isDebugEnabled()) {
                 logger.debug("Account cache: In memory accounts: {}",
                     Arrays.toString(lru.values().toArray(new Account2[0])));
            }
        }
    }
    
    @Override
    public final void addAccount(Account2 a) {
        if (a != null) {
            synchronized (lru) {
                // Reusing an accountId replaces the earlier account and marks it most recent. The
                // put may evict the eldest entry.
                lru.put(a.accountId, a);
            }
        }
        // Reads lru under its lock.
        if (logger.isDebugEnabled()) {
            final Account2[] inMemory;
            synchronized (lru) {
                inMemory = lru.values().toArray(new Account2[0]);
            }
            logger.debug("Account cache: In memory accounts: {}",
                Arrays.toString(inMemory));
        }
    }
    
    @Override
    public final void markUsed(final Account2 a) {
        if (a != null) {
            synchronized (lru) {
                // The result is discarded. The lookup is made only for its side effect of moving
                // the entry to the most recent end.
                lru.get(a.accountId);
            }
            logger.debug("Account cache: used account {}", a);
        }
    }
    
    @Override
    public final boolean containsMatch(final String url) {
        try {
            final Pattern ptn 
                = Pattern.compile("(?i).*" + AccountManagerLookup.AccountFilter.hostOf(url) + ".*");
            synchronized (lru) {
                for (String u : urls) {
                    if (ptn.matcher(u).matches()) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("Error checking for " + url, e);
        }
        return false;
    }
    
    @Override
    public final Account2[] getAccounts() {
        synchronized (lru) {
            // An empty cache gives null rather than an empty array.
            return lru.isEmpty() ? null : lru.values().toArray(new Account2[0]);
        }
    }

    @Override
    public final URL getUrl(Account2 acc) throws WrappedException {
        throw new WrappedException("Not supported");
    }

    @Override
    public final List<Account2> collectMatching(List<Account2> matches, Account2 checkAcct,
            String query, String hostPort) {
        // Returns the given list unchanged, with nothing added.
        return matches;
    }
}
