package com.velledex.proxyserver;

import com.velledex.cache.BufferSlice;
import com.velledex.cache.CacheResult;
import com.velledex.cache.ProxyContext;
import com.velledex.core.Callback;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpRequest;

import org.slf4j.Logger;

/**
 * Serves a response whose resource is already in the request cache. This becomes the callback for
 * the ProxyBuffer: whenever the ProxyBuffer wants data to send to the client, it calls this class,
 * which hands over the next buffer of data from the request cache, first the headers and then the body.
 */
public class CachedResponse implements ProxyConnection.ConnectionMetrics {
    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(CachedResponse.class.getSimpleName());
    protected boolean headersPending = true;
    protected boolean bodyPending = true;

    protected ProxyContext cache;
    protected HttpRequest request;
    protected CacheResult entry;
    protected String cacheHandle;

    protected final Callback<Void> completionCallback;
    protected final Callback<Long> byteCountCallback;

    /**
     * Bytes served so far: headers only, body only, and both together.
     */
    protected long headerBytesServed = 0;
    protected long bodyBytesServed = 0;
    protected long totalBytesServed = 0;

    /**
     * Constructor of the CachedResponse class.
     * @param cache request cache instance
     * @param request instance of the HttpRequest being served.
     * @param entry instance of the cache entry.
     * @param completionCallback called once headers and body have both been served
     * @param byteCountCallback receives the number of bytes served in each round
     */
    public CachedResponse(ProxyContext cache, HttpRequest request, CacheResult entry, Callback<Void> completionCallback, Callback<Long> byteCountCallback) {
        this.cache = cache;
        this.request = request;
        this.entry = entry;
        this.cacheHandle = Long.toHexString(entry.requestHandle);
        this.completionCallback = completionCallback;
        this.byteCountCallback = byteCountCallback;
    }

    @Override
    public final long getBytesOut() {
        return totalBytesServed;
    }

    @Override
    public final long getBytesIn() {
        long len = request.getHead(false).length();
        if (request.getBody() != null) {
            len += request.getBody().length;
        }
        return len;
    }

    @Override
    public final long computeBytesBuffered(final ProxyBuffer2 buffer) {
        // Reserves 8192 bytes of write space, the same figure the header step compares against to
        // decide whether the header read came up short.
        buffer.ensureCapacity(8192);
        long bytesServedThisRound = 0;
        /** This is a standard mechanism for getting data into the ProxyBuffer
         */
        if (buffer.getReadableLength() == 0) {
            buffer.clearData();
            if ( headersPending ) {
                BufferSlice slice = cache.readHeader(entry.requestHandle, "All_raw_CRLF", buffer.getWriteBuffer());
                buffer.updateDataEnd();
                bytesServedThisRound += slice.position;
                headerBytesServed += slice.position;
                totalBytesServed += slice.position;
                if ( logger.isDebugEnabled()) logger.debug("Served headers "+headerBytesServed+" cacheHandle: "+cacheHandle);
                // A header read of exactly 8192 bytes is taken as possibly truncated and leaves
                // headersPending set, so the next round reads headers again; any shorter read ends
                // the header phase.
                if (slice.position < 8192) {
                    if ( logger.isDebugEnabled()) logger.debug("Served headers *complete* cacheHandle: "+cacheHandle);
                    headersPending = false; // now serving body
                }
            } else if ( bodyPending ) {
                // The body offset is cast to int, so bodies past Integer.MAX_VALUE bytes would
                // wrap to a negative offset.
                BufferSlice slice = cache.readBody(entry.requestHandle, (int)bodyBytesServed, buffer.getWriteBuffer());
                buffer.updateDataEnd();
                // entry may be updated at this point with a new contentLength now that we have more raw data
                bytesServedThisRound += slice.position;
                bodyBytesServed += slice.position;
                totalBytesServed += slice.position;
                // The handle is re-read from entry after each body read, so the debug lines name
                // the entry's current handle.
                cacheHandle = Long.toHexString(entry.requestHandle);
                if (logger.isDebugEnabled()) logger.debug("Served body "+bodyBytesServed+" cacheHandle: "+cacheHandle);
                // Only an empty read ends the body phase; reaching contentLength just logs, so one
                // extra round that returns zero bytes always follows the last data.
                if (slice.position == 0) {
                    logger.debug("No more cached bytes left cacheHandle: "+cacheHandle);
                    bodyPending = false; // no more
                }
                if (bodyBytesServed >= entry.contentLength) {
                    if ( logger.isDebugEnabled()) logger.debug("Served body *complete* cacheHandle: "+cacheHandle);
                    if ( logger.isDebugEnabled()) logger.debug("Cached object size: "+entry.contentLength+" cacheHandle: "+cacheHandle);
                }
            }
            buffer.markDataEnd(); //marking that the buffer now has data in it..
        }
        // With both phases finished this fires on every later call too, not just the first, so the
        // completion callback can run more than once.
        if (!headersPending && !bodyPending) {
            // have served the last byte of data!
            if (completionCallback != null) {
                completionCallback.callback(null); //callback that indicates we are done handling the request.
            }
        }
        if (byteCountCallback != null) {
            // Reported every call, including zero-byte rounds.
            byteCountCallback.callback(bytesServedThisRound);
        }
        return bytesServedThisRound;
    }

    @Override
    public final boolean isActive() {
        // A cached response never counts as an active connection.
        return false;
    }

    @Override
    public final boolean isReadyForMetrics() {
        return true;
    }

    @Override
    public final void onStatus(int status) {
        if (logger.isInfoEnabled()) logger.info("Closing cache: "+Long.toHexString(entry.requestHandle));
        // check the entry back in to the cache
        cache.closeCache(entry.requestHandle, entry.contentLength, true);
    }
}
