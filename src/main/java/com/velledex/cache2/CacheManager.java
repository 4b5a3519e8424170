package com.velledex.cache2;

import com.velledex.common.config.AppConfig;
import com.velledex.f.request.OpenCacheRequest;
import com.velledex.common.config.CachedRequestConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.WriteRequestConfig;
import com.velledex.common.account.Account2;
import com.velledex.common.account.AccountHelper;
import com.velledex.common.cache2.CacheDataFile;
import com.velledex.common.cache2.CacheDirectory;
import com.velledex.common.cache2.CacheKey;
import com.velledex.common.cache2.CacheMapFile;
import com.velledex.core.Diagnostics;
import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.engine.RequestContext;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpResponse;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.Checksum;

import org.slf4j.Logger;

/**
 * A class that keeps track of a the list of all request that are currently using
 * and waiting on cached content
 */
public class CacheManager {

    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(CacheManager.class.getName());
    /**
     * List of all cache related requests. Each request is defined by a
     * CacheRequestHandle.
     */
    public final Map<Long, CacheRequestHandle> handles = Collections
            .synchronizedMap(new HashMap<Long, CacheRequestHandle>());

    /**
     * Ids of registered requests whose thread name isn't ignored
     */
    public final Set<Long> waitSet = Collections.synchronizedSet(new HashSet<Long>());


    // Thread name patterns whose requests are not added to the wait set
    private final List<String> threadPatterns = new LinkedList<String>();

    /**
     * Unique Id of the last request associated with this CacheManager
     */
    public long lastId = 0;
    public long lastChange = 0;

    public CacheManager() {
    }

    /**
     * Register the given request in the list of active requests
     *
     * @param id            Request Id
     * @param cacheRequest  Request to register
     */
    public final void register(long id, final CacheRequestHandle cacheRequest) {
        // A handle already under this id has its body source closed before it is replaced, so the
        // old stream is not left open.
        CacheRequestHandle handle = handles.get(id);
        if (handle != null && handle.bodySource != null) {
            handle.bodySource.close();
        }
        handles.put(id, cacheRequest);
        String threadName = Thread.currentThread().getName();
        // Requests from threads matching an ignored pattern are tracked in handles but not in
        // waitSet.
        if (!isThreadIgnored(threadName)) {
            waitSet.add(id);
        }
    }

    public final void clear() {
        // Every handle is released before the maps are emptied, so open channels and streams get
        // closed.
        for (CacheRequestHandle handle : handles.values()) {
            handle.release();
        }
        handles.clear();
        waitSet.clear();
    }

    /**
     * Retrieve the {@link CacheRequestHandle} that corresponds to the
     * given request.
     *
     * @param id Request Id
     * @return The corresponding {@link CacheRequestHandle}
     */
    public final CacheRequestHandle getHandle(long id) throws WrappedException {
        CacheRequestHandle handle = handles.get(id);
        if (handle == null) {
            // The id is shown in hexadecimal, matching the wait set log.
            throw new WrappedException("unable to find cacheRequestHandle = " + Long.toHexString(id));
        }
        return handle;
    }

    /**
     * Restores a {@link CacheRequestHandle} in the list of requests
     * that use cached content
     */
    public final void restore(long id, CacheRequestHandle handle) {
        // Unlike register, this leaves waitSet unchanged and does not close an existing handle's
        // body source.
        handles.put(id, handle);
    }

    private boolean isThreadIgnored(String threadName) {
        for (String pattern : threadPatterns) {
            // Patterns are full regular expressions matched against the whole thread name.
            if (threadName.matches(pattern)) {
                return true;
            }
        }
        return false;
    }

    public final void logWaitSet() {
        if (logger.isDebugEnabled()) {
            final ArrayList<String> waitSetList = new ArrayList<String>();
            // Iterating a synchronized set requires holding its lock to avoid concurrent
            // modification.
            synchronized (waitSet) {
                for (Long id : waitSet) {
                    waitSetList.add(Long.toHexString(id));
                }
            }
            logger.debug("Cache Wait Set: " + waitSetList);
        }
    }

    /**
     * Represents a request that depends on cache.
     * Defined by a unique filename and associated
     * {@link ReadHandler}.
     * <p/>
     * This handle contains all the information that's
     * necessary to service the request.
     */
    public static final class CacheRequestHandle {

        private final Account2 account;
        public AppConfig appConfig;

        /**
         * Filename of the associated cache entry. Note that this field
         * is only relevant when this request needs to use disk cache.
         */
        public final String lookupKey;

        public final String requestUrl;

        public final String variantKey;

        public String label;

        private File tempHeaderFile;
        private File tempBodyFile;

        public CacheKey requestKey;

        /**
         * Instance of the cache file being accessed by this request
         */
        public final CacheEntry cacheEntry;
        public CacheDataFile headerStore;
        public final CacheDataFile bodyStore;
        final CacheDataFile requestHeaderStore;

        public HttpResponse parsedHeaders;
        String hashCodeHeader;
        private boolean hasEntry = false;

        public Checksum checksum;
        public WriteHandler writeHandler;
        private RandomAccessFile bodyAccessFile = null;
        public boolean headersDirty = false;
        public FileChannel fileChannel = null;
        public CachedRequestConfig cachedRequestConfig = null;
        private volatile Map<HeaderName, String> pendingHeaders = null;
        public ReadHandler bodySource;

        public WriteRequestConfig.ReplacementValuesConfig[] replacementValues = null;

        private boolean inUse = false;
        private boolean cached = false;
        private boolean stale = false;
        private boolean aborted = false;

        public RequestContext requestContext = null;
        public boolean handled = false;
        public CacheFreshness requestWriter;
        public String method;
        public String requestHeaders;
        public OpenCacheRequest requestInfo;
        public RequestFlags requestFlags;
        public boolean pendingWrite = false;
        public boolean notModified = false;
        public com.velledex.cache.Threshold headerResult;


        /**
         * Instantiates a new CacheRequestHandle object.
         *
         * @param account                              {@link Account2} that scopes cache (if this value is null,
         *                                             only canned requests are accessed)
         * @param lookupKey                            a {@link String} that will be used to construct names of
         *                                             {@link File} objects which store the relevant state file (data,
         *                                             headers, etc)
         * @param cacheEntry                           a {@link CacheEntry} which refers to existing files.
         * @param headers                              {@link HttpResponse}
         * @param bodySource                           {@link ReadHandler}
         * @param requestId                            a unique id for the request
         * @param originalLength                       a {@link File#length() long} identifying current length of the cache
         *                                             {@link String}
         * @param requestUrl                           a {@link String}
         * @param variantKey a {@link String}
         */
        public CacheRequestHandle(
                final Account2 account,
                final String lookupKey,
                final CacheEntry cacheEntry,
                final HttpResponse headers,
                final ReadHandler bodySource,
                final int requestId,
                final long originalLength,
                final String requestUrl,
                final String variantKey) {
            this.account = account;
            this.appConfig = AccountHelper.getAppConfig(this.account);
            this.lookupKey = lookupKey;
            this.cacheEntry = cacheEntry;
            // Without a cache entry there are no header or body stores, and touch or flushHeaders
            // would then fail on headerStore.
            if (cacheEntry != null) {
                headerStore = new CacheDataFile(
                        cacheEntry.getDirectory(),
                        requestId,
                        originalLength,
                        "hdr",
                        cacheEntry.needsRefresh);

                bodyStore = new CacheDataFile(
                        cacheEntry.getDirectory(),
                        requestId,
                        originalLength,
                        "bdy",
                        cacheEntry.needsRefresh);
            } else {
                headerStore = null;
                bodyStore = null;
            }
            this.parsedHeaders = headers;
            if (this.parsedHeaders != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(parsedHeaders.getHead());
                }
                hasEntry = true;
                // The hash code header is read once from the parsed headers at construction.
                assert (hashCodeHeader == null);
                hashCodeHeader = this.parsedHeaders.getHeaders().getFirst(HeaderName.MOBO_HASHCODE);
            }
            this.bodySource = bodySource;
            this.requestUrl = requestUrl;
            this.variantKey = variantKey;
            boolean enableDatafileContentDisposition = MoboConfigInstance.get().getGlobal().getEnableDatafileContentDisposition();

            // If the map file reference can't be read, the body is moved to a name taken from the
            // content disposition and a new map file is written.
            if (this.cacheEntry != null && !this.cacheEntry.needsRefresh) {
                try {
                    new CacheMapFile(lookupKey, CacheDirectory.getAccountDirectory(account)).readReference();
                } catch (WrappedException e) {
                    // rename
                    try {
                        this.bodyStore.rename(lookupKey, (new ContentDispositionParser(requestUrl, this.parsedHeaders)).parseFileName(enableDatafileContentDisposition));
                        File oldAccountFile = new File(CacheDirectory.getAccountDirectory(account), this.bodySource.getValue());
                        // The body source is closed before renaming so the underlying file is not
                        // held open.
                        this.bodySource.close();
                        if (oldAccountFile.exists() && !oldAccountFile.renameTo(bodyStore.file)) {
                            String errMsg = "Error renaming " + this.bodySource.getValue() + " to " + bodyStore.file;
                            logger.error(errMsg);
                            throw new WrappedException(errMsg);
                        }
                        this.bodyStore.writeMapFile();
                        File refNewAccountFile = new File(CacheDirectory.getAccountDirectory(account), this.bodyStore.file.getName());
                        // The handle and the entry both point at the renamed file from here on.
                        this.bodySource = new FileResponseBody(refNewAccountFile);
                        this.cacheEntry.variantFile = refNewAccountFile;

                    } catch (WrappedException | LoadException | ParseException ef) {
                    }
                }
            }


            // Request headers are stored only when diagnostics debugging is on.
            if (Diagnostics.isDebugEnabled() && cacheEntry != null) {
                requestHeaderStore = new CacheDataFile(
                        cacheEntry.getDirectory(),
                        requestId,
                        originalLength,
                        "reqhdr",
                        cacheEntry.needsRefresh);
            } else {
                requestHeaderStore = null;
            }
        }


        /**
         * Returns null when the key file is missing or unreadable, so the handle is built without
         * parsed headers.
         */
        private static HttpResponse parseHeaders(CacheEntry cacheEntry) {
            try {
                return new HttpResponse(cacheEntry.keyFile);
            } catch (ParseException | IOException ex) {
                return null;
            }
        }

        public CacheRequestHandle(
                final Account2 account,
                final CacheKey key,
                final CacheEntry cacheEntry,
                final ReadHandler bodySource,
                final int requestId,
                final long originalLength,
                final String requestUrl,
                final String variantKey) {
            this(account, key.toString(), cacheEntry, bodySource, requestId, originalLength, requestUrl, variantKey);
            // The full key is kept only when some debug logging is on.
            if (Diagnostics.isDebugEnabled() || logger.isDebugEnabled()) {
                this.requestKey = key;
            }
        }

        public CacheRequestHandle(
                final Account2 account,
                final String lookupKey,
                CacheEntry cacheEntry,
                ReadHandler bodySource,
                int requestId,
                long originalLength,
                String requestUrl,
                String variantKey) {
            this(account, lookupKey, cacheEntry, parseHeaders(cacheEntry),
                    bodySource, requestId, originalLength, requestUrl, variantKey);
        }


        /**
         * Retrieve the {@link Account2} associated with this handle
         *
         * @return a {@link Account2}
         */
        /** False for the locally answered handles (canned, stubbed, internal) that have no account. */
        public final boolean hasAccount() {
            return account != null;
        }

        public final Account2 getAccount() throws WrappedException {
            if (account == null) {
                throw new WrappedException("No account set");
            }
            return account;
        }

        public final void release() {

            if (this.fileChannel != null) {
                try {
                    this.fileChannel.close();
                } catch (IOException fe) {
                    logger.warn("Error closing FileChannel for lookupKey=" + lookupKey, fe);
                }
            }
            if (this.bodySource != null) {
                this.bodySource.close();
            }
            // The random access file is closed after five seconds on a daemon thread so that
            // readers still using it can finish first.
            if (this.bodyAccessFile != null) {
                // close the body file after a delay on a low priority daemon thread
                Thread t = new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        try {
                            Thread.sleep(5000);
                        } catch (InterruptedException ie) {
                            ///ignore
                        }
                        // The field is checked again because the delayed thread may run after
                        // another close.
                        if (bodyAccessFile != null) {
                            try {
                                bodyAccessFile.close();
                            } catch (IOException ex) {
                            }
                            bodyAccessFile = null;
                        }
                    }
                });
                t.setPriority(Thread.MIN_PRIORITY);
                t.setDaemon(true);
                t.start();
            }
        }

        /**
         * See if we should 'touch' the file so that future loads
         * don't use a stale timestamp value.
         *
         * @return true if the body modification time was queued as a pending header
         */
        public final boolean touch() {
            boolean headersLogged = false;
            // When the age check is on, the body modification time is queued as a header instead
            // of touching the key file.
            if (shouldCheckAgeDifference(true) && (this.bodySource != null && this.bodySource instanceof FileResponseBody)) {
                final HeaderName header = HeaderName.MOBO_RESPONSE_BODY_LAST_MODIFIED;
                final String value = Long.toString(System.currentTimeMillis());

                // Double-checked locking on the volatile field creates the pending map only once
                // across threads.
                if (this.pendingHeaders == null) {
                    synchronized (this) {
                        if (this.pendingHeaders == null) {
                            this.pendingHeaders = new ConcurrentHashMap<HeaderName, String>();
                        }
                    }
                }
                this.pendingHeaders.put(header, value);
                headersLogged = true;
            }
            // Otherwise the key file's modification time is set to now, only when the header store
            // is writable.
            if (cacheEntry != null && !this.headerStore.readOnly && !headersLogged) {
                long lastModified = System.currentTimeMillis();
                File file = this.cacheEntry.keyFile;
                if (file != null) {
                    try {
                        boolean rval = file.setLastModified(lastModified);
                        logger.debug("Update fresh: file=" + file.getName() + " last_modified=" + lastModified + " rval=" + rval);
                    } catch (RuntimeException re) {
                        logger.error("Error updating last modified date for " + lookupKey + " exception: " + re.getMessage(), re);
                    }
                }
            }
            return headersLogged;
        }


        /**
         * Writes pending header updates to the header store and finalizes it
         * under the response headers file name.
         */
        public final void flushHeaders() {
            // Pending values are applied to the parsed headers in place, so the in-memory headers
            // change too.
            if (this.parsedHeaders != null && this.pendingHeaders != null) {
                HttpResponse newHeaders = this.parsedHeaders;
                for (Map.Entry<HeaderName, String> entry : this.pendingHeaders.entrySet()) {
                    logger.debug("Updating header: lookupKey=" + lookupKey + " header=" + entry.getKey() + " value=" + entry.getValue());
                    newHeaders.getHeaders().set(entry.getKey(), entry.getValue());
                }
                try {
                    headerStore.write(newHeaders.getHead().getBytes(), false);
                    headersDirty = true;

                } catch (IOException e) {
                    logger.warn("Error updating headers: lookupkey=" + lookupKey, e);
                }
            }
            // Headers marked dirty elsewhere are finalized even when no pending values were
            // written.
            if (headersDirty) {
                headerStore.finalizeFile(CacheDataFile.getResponseHeadersFileName(this.lookupKey), true);
            }
        }

        public final boolean isCompleted() {
            // Only a finished file-backed body counts as completed; getBodyLastModified casts on
            // this basis.
            return bodySource != null && bodySource.isDone() && bodySource instanceof FileResponseBody;
        }

        public final long getBodyLastModified() {
            assert (isCompleted());
            // The queued header value takes priority; an unparsable value falls back to the file's
            // own time.
            if (this.parsedHeaders != null) {
                final String value = this.parsedHeaders.getHeaders().getFirst(HeaderName.MOBO_RESPONSE_BODY_LAST_MODIFIED);
                if (value != null) {
                    try {
                        logger.debug("Lookupkey=" + lookupKey + " bodyLastModified=" + value);
                        return Long.parseLong(value);
                    } catch (NumberFormatException nfe) {
                        logger.error("Error parsing header " + HeaderName.MOBO_RESPONSE_BODY_LAST_MODIFIED + " val=" + value);
                    }
                }
            }
            long lastModified = ((FileResponseBody) bodySource).file.lastModified();
            logger.debug("Lookupkey=" + lookupKey + " bodyLastModified=" + lastModified);
            return lastModified;
        }

        /**
         * Checks the global config; if the response files age check is enabled, returns <code>true</code>.
         */
        public static boolean shouldCheckAgeDifference(boolean recordModifiedDate) {
            // recordModifiedDate does not affect the result; only the global setting decides.
            if (MoboConfigInstance.get().getGlobal().isBrowserCheckResponseFilesAgeDifference()) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Returns a string of the form lookupKey@requestUrl. Intended strictly for logging purposes.
         *
         * @return a formatted {@link String}
         */
        @Override
        public final String toString() {
            return this.lookupKey + '@' + this.requestUrl;
        }

        @Override
        protected final void finalize() throws Throwable {
            // Temporary header and body files are deleted when the handle is garbage collected.
            super.finalize();
            if (this.tempHeaderFile != null) {
                tempHeaderFile.delete();
            }
            if (this.tempBodyFile != null) {
                tempBodyFile.delete();
            }
        }
    }
}
