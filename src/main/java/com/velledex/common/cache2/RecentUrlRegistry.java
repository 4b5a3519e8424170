/*
 * Answers whether a URL, paired with a cache-hit flag, is registered. containsRecent turns
 * findRecent's not-found WrappedException into false. Lookups read entries by UrlKey while holding
 * the entriesByHash monitor, so writers to these maps should hold that same monitor.
 */
package com.velledex.common.cache2;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import com.velledex.q.error.WrappedException;

/**
 * Keeps track of recently retrieved URLs
 */
public final class RecentUrlRegistry {
    private final Map<UrlKey, RecentUrl> entries = new HashMap<UrlKey, RecentUrl>();
    private final Map<Long, LinkedList<RecentUrl>> entriesByHash = new HashMap<Long, LinkedList<RecentUrl>>();

    private RecentUrl findRecent(String url, boolean cacheHit)
            throws WrappedException {
        synchronized (this.entriesByHash) {
            RecentUrl ret = this.entries.get(new UrlKey(url, cacheHit));
            if (ret == null) {
                throw new WrappedException("URL not recently retrieved: " + url);
            }
            return ret;
        }
    }

    public final boolean containsRecent(String url, boolean cacheHit) {
        try {
            this.findRecent(url, cacheHit);
            return true;
        } catch (WrappedException e) {
            return false;
        }
    }

    /**
     * Entry in URL registry
     */
    public static final class RecentUrl {
        private String url;

        @Override
        public final String toString() {
            return this.url;
        }
    }

    /**
     * Map lookup key for URL registry
     */
    final static class UrlKey {
        private final String url;
        private final boolean cacheable;

        public UrlKey(String url, boolean cacheable) {
            this.url = url;
            this.cacheable = cacheable;
        }

        @Override
        public final int hashCode() {
            // Hashes the url:flag string from toString, which is equal whenever equals holds, so
            // the hashCode/equals contract is kept. For example, "a" with true hashes the string
            // "a:true".
            return this.toString().hashCode();
        }

        @Override
        public final boolean equals(Object obj) {
            if (!(obj instanceof UrlKey)) {
                return false;
            }
            UrlKey other = (UrlKey) obj;
            // Both parts must match, so the same URL with cacheable true and with cacheable false
            // gives two distinct keys.
            return this.url.equals(other.url)
                    && this.cacheable == other.cacheable;
        }

        @Override
        public final String toString() {
            return this.url + ":" + (this.cacheable ? "true" : "false");
        }
    }
}
