/*
 * Holds an HTTP message's headers and body and reads them from an input stream, either all at once
 * (readHeaderBlock, then readBody) or incrementally across calls (readStartLine, readHeaders,
 * readBodyIncremental) as bytes arrive. The incremental path keeps partial data in this object's
 * lineBuffer and bodyBuffer and in a caller-supplied ParserState. The same message and state must
 * therefore be passed back on every call, and the phases run in order: start line, headers, body.
 * Start lines and headers are decoded with DEFAULT_CHARSET, while body text uses the charset named
 * in Content-Type. Subclasses supply the request or status line and decide from it whether a body
 * can follow.
 */
package com.velledex.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import com.velledex.core.Diagnostics;
import com.velledex.q.error.WrappedException;
import com.velledex.net.HttpHelper;

public abstract class HttpMessage implements Serializable, Cloneable {

    /**
     * Used for start lines, header text and bytesToString; only getBodyAsString decodes with a
     * charset taken from the headers.
     */
    public static final Charset DEFAULT_CHARSET = HttpHeaders.US_ASCII;

    /**
     * Charset used when the headers don't declare exactly one usable charset.
     */
    private static Charset FALLBACK_CHARSET;

    static {
        // Looks up ISO-8859-1, dropping to DEFAULT_CHARSET and then to the platform default if a
        // lookup throws; every message shares the result.
        try {
            FALLBACK_CHARSET = Charset.forName("ISO-8859-1");
        } catch (Exception e) {
            try {
                FALLBACK_CHARSET = DEFAULT_CHARSET;
            } catch (Exception e1) {
                // Fall back to the platform default charset.
                FALLBACK_CHARSET = Charset.defaultCharset();
            }
        }
    }

    /**
     * Shared with callers through getHeaders, so edits made there change this message; the parse
     * methods replace this object rather than editing it.
     */
    protected HttpHeaders headers;
    /**
     * Null until it is set, read in full, or taken over from bodyBuffer by getBody;
     * readBodyIncremental assigns it directly only when a non-chunked body reaches its declared
     * length.
     */
    protected byte[] body;

    /**
     * Holds body bytes collected by readBodyIncremental across calls; it stays non-null while a
     * body is partly read and is handed to body when complete.
     */
    private ByteArrayOutputStream bodyBuffer;
    /**
     * Byte count of the last start line read by readStartLine, line ending included, for use by
     * getConsumedLength.
     */
    private int startLineLength;
    /**
     * Set once the start line has been read, so incremental callers skip that phase on later
     * calls.
     */
    protected boolean startLineParsed = false;
    /**
     * Raw start line including its trailing line break; subclasses parse it and then clear it.
     */
    protected String startLine = "";
    protected String text = "";
    /**
     * Collects the bytes of a partial start or header line between incremental calls;
     * readStartLine resets it once it has taken a full line.
     */
    protected ByteArrayOutputStream lineBuffer = new ByteArrayOutputStream();
    protected boolean headersComplete = false;
    protected boolean bodyComplete = false;

    /**
     * Delegates to copy, so the result is a shallow field-by-field copy that shares headers, body
     * and buffers with this message.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    /**
     * Creates an initially empty HTTP message.
     */
    public HttpMessage() {
        // Starts with an empty header set so readHeaders and getHeaders always have an object to
        // work on.
        headers = new HttpHeaders();
    }

    /**
     * Creates an HTTP message consisting of the specified headers and contents.
     * The contents are stored as given; the <code>Content-Length</code> header
     * is not checked or adjusted.
     *
     * @param headerText The headers of which to initialize this object. Note
     *      that the body of the message should <b>not</b> be included in the
     *      header text. If <code>null</code>, the message has no headers.
     * @param body The body of the HTTP message
     * @throws ParseException Thrown if parsing the supplied header text as
     *      HTTP headers fails
     */
    public HttpMessage(final String headerText, final byte[] body)
            throws ParseException {
        // A null headerText yields empty headers; body may be null, in which case getBody later
        // returns an empty array.
        parseHeaders(headerText);
        this.body = body;
    }

    /**
     * Decodes with DEFAULT_CHARSET and ignores any charset the headers declare; a null array
     * throws NullPointerException at bytes.length.
     */
    public static String bytesToString(final byte[] bytes) {
        // at most the first 5 MiB are decoded
        return new String(bytes, 0, Math.min(bytes.length, 5242880),
                DEFAULT_CHARSET);
    }

    /**
     * Detects the character set that should be used for the HTTP message body.
     * Returns {@link #FALLBACK_CHARSET} if a charset cannot be detected.
     *
     * <p>Approach:
     * <ol>
     *  <li>Check headers for <i>charset</i> clauses in the <code>Content-Type</code> field
     *  <li>If exactly one is found and supported, use it
     *  <li>Otherwise, return the fallback charset
     * </ol>
     */
    @SuppressWarnings("null")
    private static Charset detectCharset(final HttpHeaders headers) {
        // Check headers for charset. For example:
        // Content-Type: text/html; charset=ISO-8859-4

        // Create regex to detect charset
        HttpHeaders.HeaderName headerName = HttpHeaders.HeaderName.CONTENT_TYPE;
        List<String> charsetNames = new LinkedList<String>();
        // Matches 'charset=' case-insensitively at a word boundary and captures the value up to
        // the next ';' or whitespace. For 'text/html; charset=UTF-8' it captures 'UTF-8', while a
        // quoted value keeps its quotes and then fails the lookup below.
        Pattern charsetPattern = Pattern.compile("(?i)\\b" + "charset" + "=([^;\\s]*)");
        // Use the parsed charset only if exactly one was found
        List<String> headerValues = headers.getValues(headerName);
        // Headers without a Content-Type give null here, which leads straight to the fallback.
        if (headerValues != null) {
            for (final String value : headerValues) {
                Matcher m = charsetPattern.matcher(value);
                // Only the first charset clause in each header value is taken, so each
                // Content-Type value can add at most one name.
                if (m.find()) {
                    // The pattern has a single group, so this loop takes only group 1; an empty
                    // capture such as 'charset=;' is skipped.
                    for (int i = 1; i <= m.groupCount(); i++) {
                        String charsetName = m.group(i);
                        if (charsetName != null && charsetName.length() > 0) {
                            charsetNames.add(charsetName);
                        }
                    }
                }
            }
        }
        // Zero names or several, for example two Content-Type values that each name a charset,
        // both end in the fallback; conflicting declarations are never settled by order.
        if (charsetNames.size() == 1) {
            try {
                // forName throws IllegalCharsetNameException or UnsupportedCharsetException, both
                // runtime exceptions, for a bad or unknown name; the catch turns either one into
                // the fallback.
                Charset detectedCharset = Charset.forName(charsetNames.get(0));
                return detectedCharset;
            } catch (RuntimeException rte) {
                // We don't fail parsing over a bad charset.
            } // Unsupported charset

        }
        // If no single charset found, return the fallback charset
        return HttpMessage.FALLBACK_CHARSET;
    }

    /**
     * Returns the <code>HttpHeaders</code> associated with this message.
     * Changes to the returned headers are reflected in this message.
     *
     * <p>It is the responsibility of the user to ensure the
     * <code>Content-Length</code> header has been adjusted correctly, for
     * example, if the message body has been modified.
     */
    public final HttpHeaders getHeaders() {
        return headers;
    }

    /**
     * Stores the reference as given; after a null here, readHeaders creates a fresh empty set,
     * while toString and isChunked throw NullPointerException.
     */
    public final void setHeaders(final HttpHeaders headers) {
        this.headers = headers;
    }

    /**
     * Parses and assigns a string containing the headers of an HTTP message,
     * replacing any existing headers.
     *
     * @param headerText A list of headers in syntax standard to HTTP header
     *      fields (<code>Header-Name: Header-Value</code>). If
     *      <code>null</code>, the message will contain no headers.
     * @throws ParseException If the header text could not be parsed
     */
    public final void parseHeaders(final String headerText) throws ParseException {
        parseHeadersWithCharset(headerText, HttpMessage.DEFAULT_CHARSET);
    }

    /**
     * Set the headers from an array of strings. If you pass
     * <code>null</code>, this <code>HttpMessage</code> will contain no
     * headers.
     * @param headerLines A list of headers in syntax standard to HTTP header
     *      fields (<code>Header-Name: Header-Value</code>)
     * @throws ParseException If the headers could not be parsed
     */
    public final void setHeaderLines(final String[] headerLines) throws ParseException {
        // Null gives empty headers rather than keeping the old ones, the same rule
        // parseHeadersWithCharset follows.
        if (headerLines == null) {
            headers = new HttpHeaders();
        } else {
            headers = new HttpHeaders(headerLines);
        }
    }

    /***
     * Parses and sets the HTTP headers of the message with the headers string passed in.
     * @param headerText HTTP headers
     * @param charset The charset that the headers should be decoded with.
     * @throws ParseException if the headers could not be parsed
     */
    public final void parseHeadersWithCharset(final String headerText, final Charset charset) throws ParseException {
        if (headerText == null) {
            headers = new HttpHeaders();
        } else {
            headers = new HttpHeaders(headerText, charset);
        }
    }

    /***
     * Reads a complete header block from the stream, replacing the current headers.
     *
     * @param netStream Reads bytes from some input source.
     * @throws IOException - Signals that an I/O exception has occurred.
     * @throws ParseException - Signals that the headers are corrupt for some reason.
     */
    public final void readHeaderBlock(final InputStream netStream) throws IOException,
            ParseException {
        // Blocks until HttpHeaders has read the whole header block from the stream; unlike
        // readHeaders it neither uses nor clears lineBuffer.
        headers = new HttpHeaders(netStream, DEFAULT_CHARSET);
    }

    /**
     * Reads header lines incrementally.
     * @return true once the header block is complete
     */
    @SuppressWarnings("static-method")
    public boolean readHeaders(final InputStream netStream) throws IOException, ParseException {
        // Headers are null only after setHeaders(null); a new empty set lets line reading
        // continue.
        if (headers == null) {
            headers = new HttpHeaders();
        }

        // lineBuffer carries any partial header line between calls, so the same message object
        // must be used until this returns true.
        return headers.readLine(netStream, DEFAULT_CHARSET, lineBuffer);
    }

    /**
     * Returns the message body, taking over any incrementally read bytes.
     * @return the byte array of the body, empty if there is none.
     */
    public final byte[] getBody() {
        // A body that was set directly or by readBody wins. Otherwise the bytes gathered so far by
        // readBodyIncremental are taken over and the buffer is dropped, so the result is never
        // null and is an empty array when nothing was read.
        if (body == null) {
            if (bodyBuffer == null) {
                body = new byte[0];
            } else {
                body = bodyBuffer.toByteArray();
                bodyBuffer = null;
            }
        }
        return body;
    }

    /**
     * Gets a string of the HTTP body, if it exists. The string is decoded using the charset in the
     * HTTP headers.
     *
     * @return string The message body
     */
    public final String getBodyAsString() {
        // Only the body field is decoded; bytes still held in bodyBuffer are not seen, and null is
        // returned instead of an empty string when no body is set.
        if (this.body == null) {
            return null;
        }
        byte[] body = this.body;
        // The charset comes from Content-Type via detectCharset, and at most the first 5242880
        // bytes are decoded, the same cap bytesToString applies.
        Charset charset = detectCharset(headers);
        return new String(body, 0, Math.min(body.length, 5242880), charset);
    }

    public final void setBody(final byte[] body) {
        this.body = body;
    }

    public void readBody(final InputStream stream) throws IOException {
        final int contentLength;
        // Responses whose status rules out a body are treated as length 0; requests and all other
        // responses take their length from Content-Length.
        if (this instanceof HttpResponse) {
            final HttpResponse response = (HttpResponse)this;
            final boolean noBodyResponse = isNoBodyStatus(response.statusLine.statusCode);
            if (!noBodyResponse) {
                int contentLength2;
                try {
                    contentLength2 = HttpHelper.parseContentLengthHeader(headers);
                } catch (WrappedException e) {
                    // A WrappedException from the length parse becomes -1, which selects the
                    // read-until-end-of-stream branch below.
                    contentLength2 = -1;
                }
                contentLength = contentLength2;
            } else {
                contentLength = 0;
            }
        } else {
            int contentLength2;
            try {
                contentLength2 = HttpHelper.parseContentLengthHeader(headers);
            } catch (WrappedException e) {
                contentLength2 = -1;
            }
            contentLength = contentLength2;
        }

        // A length of 0 returns without touching body, so any body set earlier stays in place.
        if (contentLength == 0) {
            return;
        }

        // Reads in pieces of at most 8192 bytes and never past the declared length, so bytes of a
        // following message on the same stream stay unread. For Content-Length 20000 the reads ask
        // for 8192, 8192 and then 3616 bytes.
        if (contentLength > 0) {
            // grow the body with the bytes actually received
            final ByteArrayOutputStream buf = new ByteArrayOutputStream(Math.min(contentLength, 8192));
            final byte[] chunk = new byte[8192];
            int read = 0;
            int count;
            while (read < contentLength
                    && (count = stream.read(chunk, 0, Math.min(chunk.length, contentLength - read))) != -1) {
                buf.write(chunk, 0, count);
                read += count;
            }
            // Passes to Diagnostics.check whether the whole declared length arrived before the
            // stream ended.
            Diagnostics.check(read == contentLength);
            body = buf.toByteArray();
        } else {
            // Unbound
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int i;
            // A negative length means the body runs until the stream returns -1, read one byte at
            // a time into a growing buffer.
            while ((i = stream.read()) != -1) {
                assert i >= -1 && i <= 255;
                buf.write(i);
            }
            body = buf.toByteArray();
        }
    }

    /**
     * Reads as much of the body as is available and updates the parser state.
     * @param netStream source of the body bytes
     * @param aParserState parsing state carried between calls
     * @param theLogger logger for debug output
     * @return the updated state
     * @throws IOException
     */
    @SuppressWarnings("deprecation")
    public final ParserState readBodyIncremental(final InputStream netStream,
            final ParserState aParserState, final Logger theLogger) throws IOException {

        ParserState parserState = aParserState;

        parserState.firstLine = true; // cleared once the stream has no more input
        // Setup runs only on the first call for a given state, while chunked is still null; later
        // calls resume with the length and mode already stored in the state.
        if (parserState.chunked == null) {
            // -2 marks an unknown length; it survives only if the Content-Length parse throws and
            // no rule below forces the length to 0.
            parserState.contentLength = -2;
            try {
                parserState.contentLength = HttpHelper.parseContentLengthHeader(headers);
            } catch (WrappedException e) {
                // Responses with a no-body status have no content.
                if (this instanceof HttpResponse) {
                    final HttpResponse httpResponse = (HttpResponse)this;
                    final boolean noBodyResponse = isNoBodyStatus(httpResponse.statusLine.statusCode);
                    // For example, a 204 or 304 response without a usable Content-Length gets
                    // length 0 and finishes below with no body read.
                    if (noBodyResponse) {
                        parserState.contentLength = 0;
                    }
                }
            }
            if (this instanceof HttpRequest) {
                final HttpRequest httpReq = (HttpRequest)this;
                if (httpReq.requestLine != null && httpReq.requestLine.method != null) {
                    String method = httpReq.requestLine.method;
                    // GET and HEAD requests are taken as bodyless even if they declare a length.
                    if (method.equals("GET") || method.equals("HEAD")) {
                        parserState.contentLength = 0;
                    }
                }
            }

            // Chunking is decided from the first Transfer-Encoding value; in chunked mode the
            // length found above is not used for reading.
            parserState.chunked = hasChunkedTransfer(headers);

            if (parserState.lineBuilder == null) {
                parserState.lineBuilder = new StringBuilder();
            }
            if (theLogger.isDebugEnabled()) {
                theLogger.debug("setBodyIncremental - Content-Length: " + parserState.contentLength + " isChunked: " + parserState.chunked);
            }

            // Finishes without creating bodyBuffer or touching body.
            if (parserState.contentLength == 0 && !parserState.chunked) {
                if (theLogger.isDebugEnabled()) {
                    theLogger.debug("setBodyIncremental - No body expected ");
                }
                parserState.finished = true; // no Body
                return parserState;
            }
        }

        int buf;
        // Reuses the buffer from earlier calls, so buf counts every body byte received so far, not
        // just this call's.
        if (bodyBuffer == null) {
            bodyBuffer = new ByteArrayOutputStream();
            buf = 0;
        } else {
            buf = bodyBuffer.size();
        }

        if (!parserState.chunked) {
            // read is as much as we can
            int ch;
            // Reads one byte at a time until the declared length is reached or the stream returns
            // -1; with a negative length only -1 stops the loop.
            while ((parserState.contentLength < 0 || buf < parserState.contentLength)
                    && (ch = netStream.read()) != -1) {
                assert ch >= -1 && ch <= 255;
                bodyBuffer.write(ch);
                buf++;
            }

            parserState.firstLine = false; // done reading...
            // Completion needs the buffered count to equal the declared length. With
            // Content-Length 10, a call that brings 6 bytes returns unfinished and a later call
            // adding 4 completes it, while a call that reads nothing and has no positive length
            // finishes with no body.
            if (parserState.contentLength > 0 || buf > 0) { // if we have some Content Length > 0 and buf > 0 else we just read all we can
                if (parserState.contentLength == buf) {
                    parserState.finished = true;
                    if (theLogger.isDebugEnabled()) {
                        theLogger.debug("setBodyIncremental - request complete: getContentLen() == buf.size()");
                    }
                    body = bodyBuffer.toByteArray();
                    bodyBuffer = null;
                } else {
                    if (theLogger.isDebugEnabled()) {
                        theLogger.debug("setBodyIncremental - not-chunked waiting for more body...");
                    }
                }
            } else {
                parserState.finished = true; // no content length and nothing read
                if (theLogger.isDebugEnabled()) {
                    theLogger.debug("setBodyIncremental - request complete: ContentLen() <= 0 &&  buf.size() == 0");
                }
                bodyBuffer = null;
            }
        } else {
            // read the chunk header
            do { // loop until no more input is available or all chunks are read
                // lineIndex -1 means a chunk-size line is expected next; any other value is the
                // size of the chunk being read.
                if (parserState.lineIndex == -1) { // new line
                    theLogger.debug("Need chunk length");
                    int ch;
                    while ((ch = netStream.read()) != -1) { // loop over each char
                        // closed marks that a line or chunk has just ended, so the CR and LF bytes
                        // that follow are skipped rather than taken as size digits.
                        if (parserState.closed && (ch == '\n' || ch == '\r')) {
                            continue; // skip multi \r\n
                        }
                        parserState.closed = false;

                        // Only CR ends the size line, and its LF is skipped later because closed
                        // is now set; a CR arriving with no digits gathered is taken as the end of
                        // the chunked body.
                        if (ch == '\r') { // parserState.lineBuilder is completed
                            parserState.closed = true;
                            parserState.lastChar = 0;

                            if (parserState.lineBuilder.length() == 0) { // end of chunks
                                parserState.finished = true;
                                if (theLogger.isDebugEnabled()) {
                                    theLogger.debug("setBodyIncremental - request complete: Chunked found closing chunk");
                                }
                                break;
                            }

                            // The size text is read as hexadecimal, so '1A' gives 26. Text that is
                            // not plain hex, such as a size followed by ';' and an extension,
                            // fails to parse and becomes 0, which the data loop then handles as
                            // the final chunk.
                            final String hexdata = parserState.lineBuilder.toString().toUpperCase().trim();
                            parserState.lineBuilder.setLength(0);

                            int state; // into number
                            try {
                                state = Integer.parseInt(hexdata, 16);
                            } catch (final NumberFormatException e) {
                                theLogger.error("Error parsing chunk header: " + hexdata, e);
                                state = 0;
                            }
                            if (theLogger.isDebugEnabled()) {
                                theLogger.debug("Chunk length=" + state);
                            }
                            parserState.lineIndex = state;
                            parserState.chunkCount = 0;
                            break;
                        }
                        parserState.lineBuilder.append((char)ch); // add the hex digit of the chunk length
                    }

                    // Check if the stream ran out before the line was complete
                    if (ch == -1) { // no more input available
                        parserState.firstLine = false;
                    }
                }
                // Stops this call when the body is done or the stream ran out before a full size
                // line; a partial size stays in lineBuilder for the next call.
                if (parserState.finished || !(parserState.firstLine && parserState.lineIndex != -1)) {
                    theLogger.debug("Read body complete");
                    break;
                }

                int ch = 0;
                int readCount = 0;
                while ((ch = netStream.read()) != -1) { // anymore line in chunk
                    // The first CR or LF after a size line is dropped through lastChar; for a
                    // zero-size chunk that byte ends the body and leaves any trailing bytes in the
                    // stream.
                    if (parserState.closed && parserState.lastChar <= 0 && (ch == '\n' || ch == '\r')) {
                        // check for end of single chunk data

                        parserState.lastChar++; // skip single \r and/or \n after the chunk
                        if (parserState.lastChar > 0 && parserState.lineIndex == 0) {
                            parserState.finished = true; // end of chunk
                            theLogger.debug("setBodyIncremental - request complete: Chunked found chunk length = 0");
                            break;
                        }
                        continue;
                    }
                    parserState.closed = false;
                    assert ch >= -1 && ch <= 255;
                    bodyBuffer.write(ch);
                    parserState.chunkCount++;
                    readCount++;

                    // Trace of '5\r\nhello\r\n0\r\n\r\n': size 5 is read, the LF is skipped,
                    // 'hello' fills the chunk and state becomes 5. The next pass skips the CR and
                    // LF, reads size 0, and its LF marks the body finished with 5 bytes buffered.
                    if (parserState.chunkCount == parserState.lineIndex) {
                        // Done reading chunk
                        if (theLogger.isDebugEnabled()) {
                            theLogger.debug("Done reading chunk, chunkLength=" + parserState.lineIndex);
                        }
                        // state accumulates the total decoded length, which
                        // HttpRequest.addIncrementalData later writes as Content-Length.
                        parserState.state += parserState.lineIndex;
                        parserState.closed = true;
                        parserState.lineIndex = -1; // restart and find the lineIndex and read it if any
                        break;
                    }
                }
                // Running out of input ends the do-while, so the caller can return and call again
                // when more bytes arrive; chunkCount keeps the position inside the current chunk.
                if (ch == -1) { // no more input available
                    parserState.firstLine = false;
                }

                if (theLogger.isDebugEnabled()) {
                    theLogger.debug("Consumed " + readCount + " of chunk");
                }
            } while (parserState.firstLine); // while there is still data ...
        }
        // In chunked mode the decoded bytes stay in bodyBuffer even when finished, and getBody
        // moves them into body.
        return parserState;
    }


    /**
     * Object.clone copies fields shallowly, so the copy shares headers, body and buffers with this
     * message, and header edits on one show in the other.
     */
    public HttpMessage copy() {
        try {
            return (HttpMessage) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new AssertionError(); // Shouldn't happen.
        }
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // The headers are followed by a CRLF blank line and then the body decoded with the
        // Content-Type charset; subclasses prepend their start line.
        stringBuilder.append(headers.toString());
        stringBuilder.append("\r\n");
        if (body != null) {
            stringBuilder.append(getBodyAsString());
        }

        return stringBuilder.toString();
    }

    /**
     * The base flag, set by HttpResponse.addIncrementalData; HttpRequest overrides this with a
     * flag of its own.
     */
    public boolean isHeadersComplete() {
        return headersComplete;
    }

    public final boolean isChunked() {
        return hasChunkedTransfer(headers);
    }

    public static boolean hasChunkedTransfer(final HttpHeaders headers) {
        // Only the first Transfer-Encoding value is checked, with a case-sensitive substring test:
        // 'gzip, chunked' counts, 'Chunked' does not.
        String first = headers.getFirst(HttpHeaders.HeaderName.TRANSFER_ENCODING);
        return first != null && first.contains("chunked");
    }

    /**
     * incrementally read into the lineBuffer
     * @param netStream
     * @param charset
     * @return true if lineBuffer contains the full startLine  and set startLine
     * @throws ParseException
     * @throws IOException
     */
    public final boolean readStartLine(final InputStream netStream, final Charset charset) throws ParseException, IOException {
        // read for line fill lineBuffer
        boolean done = false;
        int ch = 0;
        // Reads byte by byte so that nothing past the line's LF is consumed; the bytes before it
        // build up in lineBuffer across calls.
        while (!done) {
            ch = netStream.read();  // read from pipe
            if(ch < 0) {
                done = true;
            }
            else {
                lineBuffer.write(ch);
                if(ch == '\n') {
                    done = true;
                }
            }
        }

        // Only an LF completes the line, and the stored text keeps its CR LF, which the start-line
        // patterns accept. If the stream ends first, the partial bytes stay in lineBuffer and
        // false is returned.
        if (done && ch == '\n') {
            startLine = new String(lineBuffer.toByteArray(), charset);
            startLineLength = lineBuffer.size();
            done = true;
            lineBuffer.reset();
        } else {
            done = false;
        }
        return done;
    }

    /**
     * return size of the line and headers
     * @return consumed length
     */
    public final int getConsumedLength() {
        // Adds the start line's byte length to the headers' size field, counting 0 when there are
        // no headers.
        return startLineLength + (headers != null ? headers.size : 0);
    }

    private static boolean isNoBodyStatus(final int statusCode) {
        // 204, 304 and every 1xx status carry no body under HTTP rules.
        return (statusCode == 204) || (statusCode == 304) || (statusCode >= 100 && statusCode < 200);
    }



}
