package com.velledex.proxyserver;

import com.velledex.cache.CacheResult;
import com.velledex.cache.ProxyContext;
import com.velledex.core.Callback;
import com.velledex.http.HttpHeaders.HeaderName;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.http.ResponseListener;

import java.io.IOException;
import java.text.ParseException;

/**
 * Response handler that validates a cached document.  On a "304 not modified" response the
 * response is served from the cache document.
 *
 */
public final class ValidatingResponseHandler extends CacheWritingBodyHandler implements ProxyConnection.ConnectionMetrics {

    protected CachedResponse notModifiedHandler;
    protected CacheResult cacheMetadata;
    protected boolean pendingNotModified;
    protected final Callback<Void> onRevalidationStart;
    protected final Callback<Long> onLengthKnown;
    protected final ResponseObserver onNotModified;

    /**
     * Prepares the cache validation headers
     *
     * @param request                HttpRequest to handle
     * @param responseListener       Response listener to notify
     * @param cache                 Cache to write to
     * @param cacheMetadata          Cached document to validate
     * @param onRevalidationStart    Callback handed to the cached response
     * @param onLengthKnown            Callback handed to the cached response
     * @param onNotModified          Observer told of the cached document on a 304 response
     */
    public ValidatingResponseHandler(
            final HttpRequest request, final ResponseListener responseListener,
            final ProxyContext cache, final CacheResult cacheMetadata,
            final Callback<Void> onRevalidationStart, final Callback<Long> onLengthKnown, final ResponseObserver onNotModified) {

        // The validated document's handle becomes the write target for a full response.
        super(request, responseListener, cache, cacheMetadata.requestHandle);

        this.cacheMetadata = cacheMetadata;

        // Add the cached validators as conditional request headers
        if (cacheMetadata.validators != null) {

            if (cacheMetadata.validators.first != null) {

                // Validators go on the outgoing request so the origin can answer 304.
                request.getHeaders().add(HeaderName.IF_NONE_MATCH.toString(), cacheMetadata.validators.first);

                if (this.logger.isDebugEnabled()) {

                    this.logger.debug("Added IF_NONE_MATCH validator: " + request.requestLine.url);
                }
            }

            if (cacheMetadata.validators.second != null) {

                request.getHeaders().add(HeaderName.IF_MODIFIED_SINCE.toString(), cacheMetadata.validators.second);

                if (this.logger.isDebugEnabled()) {

                    this.logger.debug("Added IF_MODIFIED_SINCE validator: " + request.requestLine.url);
                }

            }
        }

        this.onRevalidationStart = onRevalidationStart;
        this.onLengthKnown = onLengthKnown;
        this.onNotModified = onNotModified;
    }


    @Override
    public final void parseRequest(final int bufferId, final ProxyBuffer2 buffer) throws IOException, ParseException {

        super.parseRequest(bufferId, buffer);

        // Redirect the response from the cache
        if (this.pendingNotModified) {

            this.pendingNotModified = false;

            // Redirect the buffers to read from the cache document
            buffer.clearData();
            // Only the side effect on the buffer is needed here; the byte count is discarded.
            this.notModifiedHandler.computeBytesBuffered(buffer);
        }
    }

    @Override
    public final void onResponse(final HttpResponse response) {

        super.onResponse(response);

        // Only a 304 sets up serving from the cache; other statuses go through the normal cache
        // write.
        if (response.statusLine.statusCode == 304) {

            // Created once, when the 304 status arrives; the metric methods return 0 until then.
            this.notModifiedHandler = new CachedResponse(this.cache, this.request, this.cacheMetadata, this.onRevalidationStart, this.onLengthKnown);
            this.pendingNotModified = true;

            if (this.onNotModified != null) {

                this.onNotModified.onResponse(this.cacheMetadata);
            }
        }
    }

    @Override
    public final boolean isReadyForMetrics() {

        // False until a 304 arrives, since metrics come from the cached response.
        return this.notModifiedHandler != null && this.notModifiedHandler.isReadyForMetrics();
    }

    @Override
    public final long computeBytesBuffered(ProxyBuffer2 buffer) {

        return this.notModifiedHandler == null ? 0 : this.notModifiedHandler.computeBytesBuffered(buffer);
    }


    @Override
    public final long getBytesIn() {

        return this.notModifiedHandler == null ? 0 : this.notModifiedHandler.getBytesIn();
    }


    @Override
    public final long getBytesOut() {

        return this.notModifiedHandler == null ? 0 : this.notModifiedHandler.getBytesOut();
    }

    @Override
    public final boolean isActive() {

        // Always active, whether or not a 304 arrived.
        return true;
    }

}
