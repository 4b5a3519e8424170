package com.velledex.proxyserver;

import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpMessage;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.core.logging.LoggerFactory2;

import java.nio.ByteBuffer;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;

/**
 * Tracks one proxied response and tells the connection manager once when all of its bytes have
 * passed through. Instances hold per-transfer state and are not reset, so each one serves a single
 * response.
 */
public class TransferObserver implements Observer {

    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(TransferObserver.class.getSimpleName());

    /**
     * The end of a chunked body: the CRLF after the last chunk's data, the zero size line and the
     * closing CRLF ("\r\n0\r\n\r\n").
     */
    private static final long LAST_CHUNK = 0x0D0A300D0A0D0AL;

    protected final ProxyConnectionManager callback;

    /**
     * -1 marks "not yet known"; headerLength and contentLength stay -1 until the response head has
     * been parsed.
     */
    protected long bytesIn, contentLength = -1, headerLength = -1;
    protected boolean headersParsed = false, chunked = false;
    protected boolean completed = false;
    /**
     * The last seven bytes seen of a chunked response, so its last chunk is found however the
     * reads split it.
     */
    protected long lastBytes;

    public TransferObserver(ProxyConnectionManager callback) {
        this.callback = callback;
    }

    @Override
    public void update(Observable observable, Object obj) {
        if (!(obj instanceof UpdateEvent)) {
            throw new IllegalArgumentException("Unexpected argument given " + obj);
        }

        UpdateEvent updateEvent = (UpdateEvent) obj;

        // A recycled connection ends the transfer whatever the byte count is.
        if (updateEvent.recycled) {
            logger.debug("id={} recycled", updateEvent.requestId);
            notifyComplete(updateEvent.requestId);
            return;
        }

        HttpResponse response = updateEvent.response;
        HttpRequest request = updateEvent.request;

        // Headers are read only once, on the first update where the response head is complete;
        // later updates only add bytes.
        if (request != null && !headersParsed && response != null && response.isHeadersComplete()) {
            headersParsed = true;
            headerLength = response.getConsumedLength();

            String contentLengthHeader = response.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH);
            if (contentLengthHeader != null) {
                // A non-numeric Content-Length throws NumberFormatException out of update.
                contentLength = Long.valueOf(contentLengthHeader);
                logger.debug("id={} headerLength={} contentLength={} headers:\n{}", updateEvent.requestId, headerLength,
                        contentLength, response.getHead());
            } else {
                chunked = HttpMessage.hasChunkedTransfer(response.getHeaders());
                logger.debug("id={} contentLength unknown, chunked={} headers:\n{}", updateEvent.requestId, chunked,
                        response.getHead());
            }
        }

        // Counts every byte of the head and body, so the total is compared against headerLength
        // plus contentLength. For example, a 200-byte head with Content-Length 1000 completes once
        // bytesIn reaches 1200.
        bytesIn += updateEvent.range.getDataEnd() - updateEvent.range.getDataStart();
        if (chunked) {
            // Absolute reads, so the buffer's position and limit stay as the proxy left them.
            ByteBuffer data = updateEvent.range.getBuffer();
            for (int i = updateEvent.range.getDataStart(); i < updateEvent.range.getDataEnd(); i++) {
                lastBytes = ((lastBytes << 8) | (data.get(i) & 0xFF)) & 0xFFFFFFFFFFFFFFL;
            }
        }

        // A chunked response counts as complete once its last chunk has arrived past the head. A
        // response with neither length nor chunking never completes here and relies on recycling.
        boolean totalBytesReached = (updateEvent.request != null)
                && (((headerLength > 0) && (contentLength >= 0) && (bytesIn >= headerLength + contentLength))
                || ((chunked) && (bytesIn > headerLength) && (lastBytes == LAST_CHUNK)));
        // Without a request there is no length to wait for, so the first data seen completes the
        // transfer.
        boolean noRequest = updateEvent.request == null && bytesIn > 0;

        if (!(totalBytesReached || noRequest)) {
            logger.debug("id={} bytesIn={}", updateEvent.requestId, bytesIn);
            return;
        }

        logger.debug("id={} complete, bytesIn={}", updateEvent.requestId, bytesIn);
        notifyComplete(updateEvent.requestId);
    }

    /**
     * Guards against a second callback when both recycling and the byte count signal completion.
     */
    private void notifyComplete(int requestId) {
        if (!completed) {
            completed = true;
            callback.onResponseComplete(requestId);
        }
    }

    /**
     * Immutable snapshot passed to update; range holds the byte span that was just transferred.
     */
    public static final class UpdateEvent {

        final int requestId;
        final HttpRequest request;
        final HttpResponse response;
        final ProxyBuffer2 range;
        final boolean recycled;

        public UpdateEvent(int requestId, HttpRequest request, HttpResponse response, ProxyBuffer2 range, boolean recycled) {
            this.requestId = requestId;
            this.request = request;
            this.response = response;
            this.range = range;
            this.recycled = recycled;
        }
    }


}
