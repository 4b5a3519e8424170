package com.velledex.proxyserver;

import com.velledex.cache.ProxyContext;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.http.ResponseListener;
import com.velledex.net.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;

/**
 * The Cache writing body handler parses a response and writes its body to the cache,
 * committing the document once the body is fully read.
 *
 */
public class CacheWritingBodyHandler extends ProxyObservableHandler {

    /**
     * The cache to write to
     */
    protected ProxyContext cache;

    /**
     * The cache document to use for storing the response
     */
    protected long cacheHandle;

    /**
     * Flag indicating the cache write was finished or cancelled
     */
    protected boolean cacheWriteDone;

    /**
     * Flag indicating request is no-store
     */
    protected boolean noStore = false;

    protected long bodyBytes = 0;

    /**
     * Bytes left in the current chunk, negative when a chunk size line is expected
     */
    protected int chunkRemaining = -1;
    
    /**
     * Buffer for reading in the length of the current chunk line (hex value plus crlf)
     */
    protected ByteArrayOutputStream chunkSizeLine = new ByteArrayOutputStream();

    /**
     * Creates a cache writing body handler
     * @param request Request the response belongs to
     * @param responseListener Response Customer to notify
     * @param cache Cache to write response document to
     * @param cacheHandle Cache document to write body too
     */
    public CacheWritingBodyHandler(
            final HttpRequest request, final ResponseListener responseListener,
            final ProxyContext cache, final long cacheHandle) {

        super(request, responseListener);

        this.cache = cache;
        this.cacheHandle = cacheHandle;
    }



    @Override
    public void parseRequest(final int bufferId, final ProxyBuffer2 buffer) throws IOException, ParseException {

        // If we're no-store, only forward the data to observers
        if (this.noStore) {

            if (this.hasObservers()) {

                super.parseRequest(bufferId, buffer);

            } else {

                this.logger.debug("Skip processing, response is no-store");
            }

        } else {

            if (this.connectionRecord.isHeadersComplete()) {

                // If we've already completed parsing headers, just write data
                this.writeBody(buffer.getReadBuffer());
                // The body write has consumed the data, so the buffer is reset for the next read.
                buffer.advance(0);

            } else {

                // Otherwise add the data and let the delegate status parser signal when the headers
                // and body are ready.  We don't care about handling messages without headers
                final InputStream inputStream = buffer.getInputStream();

                if (inputStream == null) {

                    throw new IOException("Can't parse headers");
                }

                // Feed the data to the response parser
                this.connectionRecord.addIncrementalData(inputStream, this.stats, this.logger, null, this);

                // Need to do a second check here.  Just because we add incremental data doesn't
                // mean finishReadingBody was called by the delegate response parser
                if (!this.noStore && inputStream.available() > 0) {

                    // Otherwise the body was started...

                    // Position the buffer at the start of the body
                    final ByteBuffer proxyBuffer = buffer.getReadBuffer();
                    // Skips the header bytes the parser consumed so only body bytes reach the
                    // cache.
                    proxyBuffer.position(buffer.getReadOffset());

                    // Write the body portion
                    this.writeBody(proxyBuffer);

                    // Reset to the very start
                    buffer.advance(0);
                }
            }

            // Signal completion to get the next buffer
            this.notifyChange(bufferId, buffer);
        }
    }

    /**
     * Specialized body writer, handles chunk boundaries and buffer underflows
     * 
     * @param proxyBuffer Buffer containing body to write, or partial body
     * @throws IOException If a chunk can't be parsed or written
     */
    private void writeBody(final ByteBuffer proxyBuffer) throws IOException {

        // Unchunked bodies are written whole, chunked ones chunk by chunk

        if (this.chunkRemaining < 0 && !this.connectionRecord.isChunked()) {

            // Simple case, write the entire remainder
            this.bodyBytes += proxyBuffer.remaining();

            // Unchunked bodies go to the cache as they arrive; completion waits for the expected
            // length.
            this.cache.write(this.cacheHandle, proxyBuffer);
            
            // Finish once the expected body length was read
            if (this.bodyBytes >= this.stats.contentLength) {

                this.onResponseProgress(this.connectionRecord, this.stats.state);
            }

        } else {

            while (proxyBuffer.remaining() > 0) {

                // Each call handles one size line, one data slice or one trailing CRLF, so a
                // buffer can span several chunks.
                this.writeChunk(proxyBuffer);
            }
        }
    }

    /**
     * Writes the next part of a chunked body to the cache
     *
     * @param proxyBuffer Buffer containing the body to write to the chunk
     */
    private void writeChunk(final ByteBuffer proxyBuffer) throws IOException {

        if (this.chunkRemaining < 0) {

            // The size line must be wholly in this buffer; a line split across buffers throws.
            this.chunkRemaining = this.readChunkLength(proxyBuffer);

            // Special case, was the last chunk
            if (this.chunkRemaining == 0) {

                //the end

                // Consume the rest of the buffer
                proxyBuffer.position(proxyBuffer.limit());
                // A zero-size chunk ends the body; any trailer bytes left in the buffer are
                // discarded.
                this.onResponseProgress(this.connectionRecord, this.stats.state);

                // Don't write anything to the cache

                return;
            }

        } else if (this.chunkRemaining == 0) {

            // End of chunk, need the trailing crlf...
            if (proxyBuffer.get() != '\r' || (proxyBuffer.remaining() <= 0 || proxyBuffer.get() != '\n')) {

                throw new IOException("Can't find chunk end");
            }

            // Negative means the next bytes are a size line.
            this.chunkRemaining = -1;

            // Note, we may still be on the last chunk, will check during the next iteration
            return;
        }

        //
        // Chunked data is read
        //

        if (this.chunkRemaining > proxyBuffer.remaining()) {

            // Simple case, read more chunked data then what is available
            final int remaining = proxyBuffer.remaining();

            if (this.cache.write(this.cacheHandle, proxyBuffer) != remaining) {

                throw new IOException("Can't write chunk");
            }

            this.chunkRemaining -= remaining;
            this.bodyBytes += remaining;

        } else /* this.chunkRemaining <= buffer.remaining */ {

            // Read less or the same amount of chunk data as is available

            final int limit = proxyBuffer.limit();

            // Limits the write to this chunk, e.g. position 10 with 5 bytes left in the chunk sets
            // the limit to 15.
            proxyBuffer.limit(proxyBuffer.position() + this.chunkRemaining);

            // Write exactly the rest of the chunk
            if (this.cache.write(this.cacheHandle, proxyBuffer) != this.chunkRemaining) {

                throw new IOException("Can't write chunk");
            }

            // Restores the limit so the following chunk's CRLF and size line stay readable.
            proxyBuffer.limit(limit);

            // Done with chunk, even if there is further data available
            this.bodyBytes += this.chunkRemaining;
            this.chunkRemaining = 0;
        }
    }

    /**
     * Reads the chunk metadata...
     *
     * Chunk logic can read one or more bytes of chunk size
     *
     * @param proxyBuffer Buffer positioned at a chunk size line
     * @return The chunk length
     * @throws IOException If the chunk size line can't be parsed
     */
    private int readChunkLength(final ByteBuffer proxyBuffer) throws IOException {

        int chunkSize;

        // Cache partial chunk line until get the \r\n
        this.chunkSizeLine.reset();

        while (proxyBuffer.hasRemaining()) {

            // Consume the byte
            final byte b = proxyBuffer.get();

            // Found the end
            if (b == '\r' && (proxyBuffer.remaining() > 0 && proxyBuffer.get() == '\n')) {

                try {

                    // Chunk extensions after a semicolon make this parse fail and throw.
                    chunkSize = Integer.parseInt(this.chunkSizeLine.toString(), 16);

                } catch (final NumberFormatException e) {

                    throw new IOException("Can't parse chunk length");
                }

                return chunkSize;
            }

            // Collect the size line
            this.chunkSizeLine.write(b);
        }

        throw new IOException("Can't parse chunk length");
    }

    @Override
    public final void onStatus(final int statusCode) {

        super.onStatus(statusCode);

        // Any status report ends the cache write: cancelled for no-store, otherwise finished
        // uncommitted.
        if (!this.cacheWriteDone) {

            if (this.noStore) {

                this.cancelCacheWrite();

            } else {

                this.closeCache();
            }
        }
    }

    @Override
    public void onResponse(final HttpResponse response) {

        super.onResponse(response);

        // Decided from the response headers; later buffers are only forwarded when this is set.
        this.noStore = this.cache.hasNoStore(response);
    }

    /**
     * If the cache document hasn't been closed, ensure the content length header is present and
     * commit the document
     *
     * @param response Response whose body was read
     * @param bodySize   Size of the body
     */
    @Override
    public final void onResponseProgress(final HttpResponse response, final int bodySize) {

        super.onResponseProgress(response, bodySize);

        if (this.noStore) {

            this.cancelCacheWrite();
            // Cancel then finish, so the handle is released even if cancel could not find it.
            this.closeCache();
            return;
        }

        // Remove transfer encoding chunked
        if (response.isChunked()) {

            // The stored body is de-chunked, so the header must go to match it.
            response.getHeaders().remove(HeaderName.TRANSFER_ENCODING);

            if (this.logger.isDebugEnabled()) {

                this.logger.debug("HttpResponse.onBodyRead: 'Removed the Transfer-Encoding header'  cacheHandle: " + Long.toHexString(this.cacheHandle));
            }
        }

        // Add the content length header, if missing
        if (response.getHeaders().getFirst(HeaderName.CONTENT_LENGTH) == null) {

            // The de-chunked length becomes the Content-Length of the cached copy.
            response.getHeaders().set(HeaderName.CONTENT_LENGTH, Long.toString(this.bodyBytes));

            if (this.logger.isDebugEnabled()) {

                this.logger.debug("HttpResponse.onRequestComplete: 'Added Content-Length header'  Length: " + this.bodyBytes + " cacheHandle: " + Long.toHexString(this.cacheHandle));
            }
        }

        this.putInCache();
    }



    private void putInCache()  {

        if (!this.cacheWriteDone) {

            //Skip if we've opted to not cache the response

            // Sanity check
            boolean matchingContentLength = true;
            int contentLength = 0;


            // A zero-length body skips the check and is committed as is.
            if (this.stats.state > 0) {
                try {
                // Make sure we got the full content length
                contentLength = HttpHelper.parseContentLengthHeader(this.connectionRecord.getHeaders());
                // A short or long body against the declared Content-Length is not committed.
                matchingContentLength = this.stats.state == contentLength;
                } catch (WrappedException e) {
                    // No parsable content length, keep caching
                }
            }

            if (matchingContentLength) {
                
                // Headers are written only after the body, since they may have just been rewritten
                // above.
                this.cache.writeHeaders(this.cacheHandle, this.connectionRecord.getHead());
                this.cache.commitBody(this.cacheHandle);
                this.closeCache();

            } else {

                this.logger.warn("Avoiding putInCache, content-length=" + contentLength + " actual body length=" + this.stats.state);
                this.cancelCacheWrite();
                this.closeCache();
            }
        }
    }

    private void cancelCacheWrite() {

        if (this.logger.isInfoEnabled()) {

            this.logger.info("Cancelling cache write of " + this.cacheHandle);
        }

        try {

            // Cancel the cache document without caching
            this.cache.clearPendingWrite(this.cacheHandle);
            // Marked done only on success; after a failed cancel closeCache still marks it.
            this.cacheWriteDone = true;
            return;

        } catch (WrappedException e) {

            this.logger.warn("Unable to find cache handle=" + this.cacheHandle);
        }

    }

    private void closeCache() {

        if (this.logger.isInfoEnabled()) {

            this.logger.info("Closing cache: " + Long.toHexString(this.cacheHandle) + " body size: " + this.bodyBytes);
        }

        this.cache.closeCache(this.cacheHandle, this.bodyBytes, false);
        this.cacheWriteDone = true;
    }

    @Override
    public final boolean isComplete() {

        // Always reports complete.
        return true;
    }
}
