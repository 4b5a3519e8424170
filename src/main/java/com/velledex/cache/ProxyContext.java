/*
 * Declares the operations that request handlers and helpers use to reach the cache engine. These
 * cover opening, reading, writing, committing and closing cache entries, looking up accounts, and
 * shared services such as the file factory, cache manager and statistics reporter. Most data
 * operations identify an entry by a long handle, such as the one connectCache returns.
 * ThrottleHelper.handleFileCache gets the file factory, connection context and cache manager
 * through it to register file-backed responses.
 */
package com.velledex.cache;

import com.velledex.f.request.OpenCacheRequest;
import com.velledex.f.stats.CacheStatisticsReporter;
import com.velledex.cache2.CacheFileFactory;
import com.velledex.cache2.CacheManager;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ReloadWindow;
import com.velledex.cache2.ResponseCacheIndex;
import com.velledex.accountstore.AccountManager;
import com.velledex.cache4.DynamicCacheAllocator;
import com.velledex.common.cache.AccountLookup;
import com.velledex.common.account.Account2;
import com.velledex.common.cache2.BackedValue;
import com.velledex.common.storage.base.StorageException;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpResponse;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface ProxyContext {

    /** Opens a cache handle for a connection to host:port. */
    long connectCache(String hostname, int port) throws FileNotFoundException;

    boolean hasNoStore(HttpResponse resp);

    BackedValue getPreferences();

    /**
     * ThrottleHelper.handleFileCache uses this context's connectionCount as the remote id of the
     * handles it registers.
     */
    ConnectionContext getConnectionContext();

    ReloadWindow getReloadWindow();

    int write(long cacheHandle, ByteBuffer buffer);

    AccountManager getAccountManager();

    AccountLookup getAccountLookup();

    Account2 lookupAccount(String dotName, boolean[] restrictedByOtherAccts)
    throws FileNotFoundException, StorageException, WrappedException;

    boolean isDetectedAccount(Account2 acct);

    /**
     * Both reads take a ByteBuffer from the caller and return their result as a BufferSlice.
     */
    BufferSlice readHeader(long handle, String key, ByteBuffer buf);

    BufferSlice readBody(long handle, int requestedBytes, ByteBuffer buf);

    CacheResult openCache(OpenCacheRequest req) throws IOException,
            WrappedException, StorageException;

    Threshold writeHeaders(long cacheHandle, String headerText);

    void commitBody(long handle);

    void closeCache(long handle, long ttl, boolean incomplete);

    void reportStatistics(boolean interactiveUserAgent);

    DynamicCacheAllocator getAllocator();

    void releaseResources(long handle);

    void markDetectedAccount(Account2 acct);

    CacheFileFactory getFileFactory();

    ResponseCacheIndex getAccountCache();

    CacheStatisticsReporter getRequestThrottle();

    void clearPendingWrite(long handle) throws WrappedException;

    void flushThrottle();

    /** Starts the engine's periodic statistics reporting; called once after construction. */
    void initialize();

    /** Stops the periodic reporting and reports the pending statistics. */
    void uninitialize(boolean quick);

    CacheManager getCacheManager();

}
