/*
 * Records, per account and URL, when a response was cached, in one size-bounded LRU map, and turns
 * that time into the seconds of freshness left. A missing entry gives 0. A separate static check
 * tells whether a response carries any freshness information of its own.
 */
package com.velledex.cache3;

import com.velledex.common.account.Account2;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpResponse;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ResponseCache {
    /**
     * Access-ordered LinkedHashMap of cache times in epoch milliseconds. An insert that leaves
     * more than 1024 entries drops the least recently used one. Reads reorder entries, so gets
     * take the lock too.
     */
    public final HashMap<AbstractMap.SimpleImmutableEntry<Integer, String>, Long> lruCache
            = new LinkedHashMap<AbstractMap.SimpleImmutableEntry<Integer, String>, Long>(256, 0.75f, true /* lru */ ) {
        @Override public final boolean removeEldestEntry(Map.Entry eldest) {
            return size() > 1024;
        }
    };

    /**
     * Returns the remaining freshness time for a cached entry.
     */
    public final long /* secs */ getRemainingFreshness(Account2 account, String url, int maxFreshness) {
        Long cacheDate = null;

        synchronized (lruCache) {
            cacheDate = lruCache.get(buildCacheKey(account, url));
        }

        if (cacheDate == null)
            return 0;

        Date date = new Date(cacheDate);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // maxFreshness counts hours. Cached at T with maxFreshness 2, the entry expires at T plus
        // 7,200,000 ms. Checked at T plus 3,600,500 ms, that leaves 3,599,500 ms, returned as
        // 3599.
        calendar.add(Calendar.HOUR_OF_DAY, maxFreshness);
        date = calendar.getTime();

        // returns SECONDS until freshness will expire, 0 if expired
        long nowTime = System.currentTimeMillis();

        long retTime = date.getTime() - nowTime;

        if (retTime < 0) {
            retTime = 0L;
        } else {
            retTime /= 1000L;
        }

        return retTime;
    }

    public static AbstractMap.SimpleImmutableEntry<Integer, String> buildCacheKey(Account2 account, String url) {
        assert (account != null);
        return new AbstractMap.SimpleImmutableEntry<>(account.accountId, url);
    }

    public static boolean lacksValidators(HttpResponse response) {
        String cacheControl = response.getHeaders().getFirst(HttpHeaders.HeaderName.CACHE_CONTROL);

        // True only when Expires and Last-Modified are both absent and Cache-Control is missing or
        // has no max-age text in any letter case.
        return (response.getHeaders().getFirst(HttpHeaders.HeaderName.EXPIRES) == null
                && response.getHeaders().getFirst(HttpHeaders.HeaderName.LAST_MODIFIED) == null
                && (cacheControl == null || !cacheControl.matches("(?i).*max-age.*")));
    }
}
