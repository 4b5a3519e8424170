package com.velledex.proxyserver;

import com.velledex.cache.CacheResult;

/**
 * Told when a revalidated cache document is served again (the origin answered 304), with the
 * document's cache result.
 */
public interface ResponseObserver {
    /**
     * result is the stored document's, since a 304 response carries no body.
     */
    void onResponse(CacheResult result);
}
