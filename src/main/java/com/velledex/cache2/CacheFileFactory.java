package com.velledex.cache2;

import com.velledex.common.account.Account2;

/**
 * Creates the file objects that make up one cache entry.
 */
public interface CacheFileFactory {

    /**
     * Constructs the file objects of a cache entry and returns
     * a CacheEntry structure that includes the relevant files.
     *
     * @param url      Entire URL string which was requested
     * @param account  {@link Account2}
     * @return a {@link CacheEntry}
     */
    CacheEntry createEntry(final Account2 account, final String url, final String variantKey,
                           final String variantEncoding);
}
