/*
 * Marks a request as served locally and registers its body source with a CacheManager under the
 * result's requestHandle. handleLocalBytes serves a response body held in memory. handleFileCache
 * creates a cache entry for a canned response's file. Both methods first check whether caching is
 * enabled in settings, then set the same CacheResult flags.
 */
package com.velledex.cache;

import com.velledex.f.responses.CannedResponses;
import com.velledex.cache2.CacheEntry;
import com.velledex.cache2.CacheFileFactory;
import com.velledex.cache2.CacheManager;
import com.velledex.cache2.FileResponseBody;
import com.velledex.cache2.InMemoryResponseBody;
import com.velledex.common.account.Account2;
import com.velledex.common.identity.Preferences;
import com.velledex.q.paths.AppDirectory;
import com.velledex.http.HttpResponse;

public final class ThrottleHelper {
    public static void handleLocalBytes(Account2 site,
            CacheResult cacheResult, HttpResponse resp, String requestLine,
            Preferences settings, int remoteId, CacheManager manager) {

        // With caching disabled nothing is registered: the result is set to need a refresh and
        // marked unstorable, and its other fields keep their values.
        if (!settings.cacheEnabled) {
            cacheResult.needsRefresh = true;
            cacheResult.storable = false;
            return;
        }

        // The handle carries the response and its in-memory body. The remote id comes from the
        // caller rather than from a connection context.
        manager.register(cacheResult.requestHandle,
                new CacheManager.CacheRequestHandle(
                        site,
                        null, //prefixed name
                        null, //entry
                        resp, //response
                        new InMemoryResponseBody(requestLine, resp.getBody()), //data source
                        remoteId, //remote id
                        cacheResult.requestHandle, //local handle
                        requestLine, //original request
                        null));

        // mark this as handled...the body is held in memory
        cacheResult.handled = true;

        // override needs refresh and allow storage
        cacheResult.needsRefresh = false;
        cacheResult.storable = true;

        // A null body counts as 0 bytes.
        cacheResult.contentLength = resp.getBody() == null ? 0
                : resp.getBody().length;

        cacheResult.fromBrowserCache = true;
    }

    public static void handleFileCache(Account2 site, CacheResult cacheResult,
            CannedResponses.CannedResponse cr, String requestLine, ProxyContext proxy,
            Preferences settings) {

        if (!settings.cacheEnabled) {
            cacheResult.needsRefresh = true;
            cacheResult.storable = false;
            return;
        }
        CacheFileFactory fileFactory = proxy.getFileFactory();
        // The connection count becomes the remote id of the registered handle.
        int remoteId = proxy.getConnectionContext().connectionCount;

        String prefixedName = cr.prefixedName;

        // The entry is created under the binary directory and flagged needsRefresh, while the
        // result below is set not to need a refresh.
        CacheEntry cacheEntry = fileFactory.createEntry(null, prefixedName,
                null, AppDirectory.BIN_DIR.toString());
        cacheEntry.needsRefresh = true;

        proxy.getCacheManager().register(cacheResult.requestHandle,
                new CacheManager.CacheRequestHandle(
                        site,
                        prefixedName,
                        cacheEntry, //cache entry
                        new FileResponseBody(cacheEntry.variantFile), //data source
                        remoteId, //remote id
                        cacheResult.requestHandle, //local handle
                        requestLine, //original request
                        null));

        // mark this as handled...the body is served from the cached file
        cacheResult.handled = true;

        // override needs refresh and allow storage
        cacheResult.needsRefresh = false;
        cacheResult.storable = true;
        cacheResult.fromBrowserCache = true;

        // A null or missing variant file reports 0 bytes and leaves cacheFilePath unchanged.
        if (cacheEntry.variantFile != null && cacheEntry.variantFile.exists()) {
            cacheResult.contentLength = cacheEntry.variantFile.length();
            cacheResult.cacheFilePath = cacheEntry.variantFile.getAbsolutePath();
        }
        else {
            cacheResult.contentLength = 0;
        }
    }

}
