/*
 * Adds the status line to HttpMessage and builds responses from given values, from text, from a
 * stream, from a saved file, or incrementally through addIncrementalData. bodyExpected comes from
 * the request being answered and lets readBody skip the body when HttpHelper.isHeadRequest reports
 * the request as HEAD; the base class also skips bodies for statuses that cannot have one. The
 * incremental path reads the start line, headers and body in order. It notifies a ResponseListener
 * once when the headers complete and once when the body is finished. The nested StatusLine parses
 * or builds 'PROTOCOL CODE REASON' and caches its rendered form.
 */
package com.velledex.http;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import com.velledex.storage.io.IoUtils;
import com.velledex.storage.io.ParsedMessage;
import com.velledex.net.HttpHelper;

public class HttpResponse extends HttpMessage {

    /***
     * Creates an empty HTTP response with no status line and no body.
     * You should fill in a status line with {@link #parseStatusLine}.
     */
    public HttpResponse() {
    }

    /**
     * Creates an HTTP response consisting of the specified status line, headers, and contents. The
     * constructor will not modify the contents; it is the responsibility of the creator to
     * ensure that the <code>Content-Length</code> header is set appropriately.
     *
     * @param statusCode Server response code.
     * @param reasonPhrase Response reason phrase. A valid reason phrase will be obtained if a
     *        <code>null</code> value is supplied for this parameter
     * @param headerText The headers of which to initialize this object. Note that the body of the
     *        message should <b>not</b> be included in the header text
     * @param body The body of the HTTP message
     * @throws ParseException Thrown if parsing the supplied header text as HTTP headers fails
     */
    public HttpResponse(final int statusCode, final String reasonPhrase, final String headerText,
            final byte[] body) throws ParseException {
        super(headerText, body);
        initStatusLine("HTTP/1.1", statusCode, reasonPhrase);
    }

    /***
     * Takes a request and creates a response that expects a body unless the request rules one out
     * @param requestToAnswer request which prompted our construction
     */
    public HttpResponse(final HttpRequest requestToAnswer) {
        // Only the body expectation is set; the status line and headers stay empty until they are
        // parsed.
        bodyExpected = isBodyAllowed(requestToAnswer);
    }


    /***
     * Constructor that will create an empty Response object with an Error Code in the Status.
     * @param request - the request being answered
     * @param errorCode - ErrorCode other than 200
     * @param errorMsg - Error Message.
     * @throws ParseException signals an http parse error
     */
    public HttpResponse(final HttpRequest request, final int errorCode, final String errorMsg)
            throws ParseException  {
        // Null header text gives empty headers, and the body stays null.
        super(null, null);
        bodyExpected = isBodyAllowed(request);
        initStatusLine("HTTP/1.1", errorCode, errorMsg);
    }

    private static boolean isBodyAllowed(final HttpRequest requestToAnswer) {
        return !HttpHelper.isHeadRequest(requestToAnswer);
    }

    /**
     * Construct an HTTP response by reading from the given input stream.
     *
     * @param request the corresponding HTTP request for this response
     * @param input HTTP input stream.
     * @throws IOException If an I/O error occurs when reading from the input source
     * @throws ParseException Thrown there is an error parsing the response
     */
    public HttpResponse(final HttpRequest request, final InputStream input)
            throws IOException, ParseException {
        // Runs the request-based constructor first so that readBody knows whether to read a body.
        this(request); // construct with knowledge of body
        try {
            parseStatusLine(new String(HttpUtils.readLine(input), HttpMessage.DEFAULT_CHARSET));
            readHeaderBlock(input);

            // read the body
            readBody(input);

        } catch (NullPointerException e) {
            // Any NullPointerException raised during these reads is reported as an IOException
            // with the message 'empty response'.
            throw new IOException("empty response");
        }
    }

    /**
     * Constructs an <code>HttpResponse</code> from text holding the status line, followed by
     * <code>\r\n</code> and the headers.
     *
     * @param responseString The status line and headers of the response
     * @param charset The charset the headers should be decoded with
     * @throws ParseException Thrown if parsing the supplied text fails
     */
    public HttpResponse(final String responseString, final Charset charset) throws ParseException {
        parseResponseText(responseString, charset);
    }

    public HttpResponse(final String responseString) throws ParseException {
        parseResponseText(responseString, HttpMessage.DEFAULT_CHARSET);
    }

    private void parseResponseText(final String responseString, final Charset charset) throws ParseException {
        // Splits at the first CRLF only; text without a CRLF leaves no elements[1] and throws
        // ArrayIndexOutOfBoundsException.
        final String[] elements = responseString.split("\r\n", 2);
        parseStatusLine(elements[0]);
        parseHeadersWithCharset(elements[1], charset);
    }

    public HttpResponse(final File cachedResponse) throws IOException, ParseException {
        final FileInputStream fis = new FileInputStream(cachedResponse);
        InputStream inputStream = new BufferedInputStream(fis);
        // Only the first line and the headers are taken from the parsed file; the body is not set
        // here.
        ParsedMessage pm = IoUtils.readMessage(inputStream, DEFAULT_CHARSET);
        parseStatusLine(pm.getFirstLine());
        setHeaders(new HttpHeaders(pm));
        inputStream.close();
        fis.close();
    }

    private void initStatusLine(String protocol, final int statusCode, String reasonPhrase)
            throws ParseException {
        // if no reason phrase was supplied, derive it from the status code
        if (reasonPhrase == null) {
            final Locale locale = Locale.US;
            // A null reason phrase is replaced by HttpUtils.statusText; if that has none either,
            // the status code becomes the ParseException's error offset.
            reasonPhrase = HttpUtils.statusText(statusCode);
            if (reasonPhrase == null) {
                throw new ParseException(
                        "No reason specified and unable to determine from status code: "
                        + statusCode, statusCode);

            }
        }
        this.statusLine = new StatusLine(protocol, statusCode, reasonPhrase);
    }

    /**
     * Parses and sets the status line and marks the start line as read.
     * @param statusLineText the status line of the response
     * @throws ParseException if the status line could not be parsed
     */
    public final void parseStatusLine(final String statusLineText) throws ParseException {
        statusLine = new StatusLine(statusLineText);
        // Marks the start line as read, so addIncrementalData does not try to read it again from
        // the stream.
        startLineParsed = true;
    }

    public static final class StatusLine implements Serializable {

        /**
         * Needs a protocol, a code and a reason after a second space; '(.*)' stops before CR or
         * LF, so 'HTTP/1.1 200 OK\r\n' gives the reason 'OK'.
         */
        private static final Pattern STATUS_LINE_PATTERN
                = Pattern.compile("([^\\s]+) ([^\\s]+) (.*)[\\r\\n]*");
        /**
         * Fallback for lines with no reason part, such as 'HTTP/1.1 200'.
         */
        private static final Pattern SIMPLE_STATUS_LINE_PATTERN
                = Pattern.compile("([^\\s]+) ([^\\s]+)[\\r\\n]*");

        /**
         * Filled on the first toString call; the fields are final, so the cached text stays in
         * step with them.
         */
        private String cachedLine = null;

        private final String protocol;
        public final int statusCode;
        public final String reasonPhrase;


        /**
         * Creates a <code>StatusLine</code> object from a string of the form <code>HTTP/1.0
         * 200</code>.<br>
         * The protocol string is followed by a space, then the status code string, a second space and
         * then any other text remaining in the line
         *
         * @param statusLine The String from which to build the new
         *        <code>StatusLine</code>
         * @throws ParseException Thrown if any errors occur while parsing the status line
         *         information
         */
        public StatusLine(final String statusLine) throws ParseException {
            Matcher lineMatcher = STATUS_LINE_PATTERN.matcher(statusLine);
            if (!lineMatcher.matches()) {
                lineMatcher = SIMPLE_STATUS_LINE_PATTERN.matcher(statusLine);
                if (!lineMatcher.matches()) {
                    throw new ParseException("Unable to parse status line: " + statusLine, 0);
                }
            }

            // d becomes the ParseException's offset; 2 means the code was not a number, as with
            // 'HTTP/1.1 OK'.
            int d = 0;
            try {
                d++;
                this.protocol = lineMatcher.group(1);
                d++;
                this.statusCode = Integer.parseInt(lineMatcher.group(2));
                // When the simple pattern matched there are only two groups, so group(3) throws
                // and the reason stays empty.
                String tmp = "";
                try {
                    // exception is thrown if there is no third group
                    tmp = lineMatcher.group(3);
                } catch (final IndexOutOfBoundsException e2) {
                    // there is no third group, so leave tmp as the value set
                    // above
                }
                this.reasonPhrase = tmp;
            } catch (final Exception e) {
                assert false;
                throw new ParseException("Unable to parse status line: " + statusLine, d);
            }

            // verify that all the vars were assigned
            if (this.statusCode == 0 || this.protocol == null || this.reasonPhrase == null) {
                throw new ParseException("Unable to parse status line: " + statusLine, 0);
            }
        }


        /**
         * Creates an <code>StatusLine</code> instance with the specified protocol string, status
         * code and reason phrase.
         *
         * @param protocol The protocol string of the response
         * @param statusCode The status code
         * @param reasonPhrase the specified <code>reason</code> phrase
         */
        public StatusLine(final String protocol, final int statusCode, final String reasonPhrase) {
            // Nulls are caught only when assertions are enabled, and statusCode is not
            // range-checked.
            assert (protocol != null && reasonPhrase != null);

            this.protocol = protocol;
            this.statusCode = statusCode;
            this.reasonPhrase = reasonPhrase;
        }

        @Override
        public final synchronized String toString() {
            if (cachedLine == null) {
                cachedLine = protocol + " " + statusCode + " " + reasonPhrase + "\r\n";
            }
            return cachedLine;
        }

    }

    /**
     * Reads the status line, headers and, if a listener is given, the body incrementally.
     *
     * @param stream source of the response bytes
     * @param parser parsing state carried between calls
     * @param logger logger for debug output
     * @param listener body reading is only done when this is not <code>null</code>
     * @param responseListener notified when the headers and the body are complete
     * @return true if the read was completed, false if it needs to be called again with more data in
     *         the stream
     * @throws ParseException
     * @throws IOException
     */
    public final boolean addIncrementalData(final InputStream stream, ParserState parser,
            final Logger logger, final Listener listener,
            final ResponseListener responseListener) throws ParseException, IOException {
        // Same phased scheme as HttpRequest.addIncrementalData: each phase returns false until it
        // is done and is skipped afterwards.
        if (!startLineParsed) {
            startLineParsed = readStartLine(stream, HttpMessage.DEFAULT_CHARSET);
            if (startLineParsed) {
                parseStatusLine(startLine);
                startLine = "";
                if (logger.isDebugEnabled()) {
                    logger.debug("HttpResponse.addIncrementalData: Request Line: " + statusLine);
                }
            } else {
                return false;
            }
        }

        // Marks the call on which the headers finished, so onResponse fires exactly once.
        boolean headersNewlyComplete = false;
        if (!headersComplete) {
            headersComplete = readHeaders(stream);
            headersNewlyComplete = headersComplete;
            if (headersComplete) {
                if (logger.isDebugEnabled()) {
                    logger.debug(
                            "HttpResponse.addIncrementalData: 'Headers Complete' " + "\n"
                                    + " ********* Begin Headers *********" + "\n"
                                    + getHead() + "\n"
                                    + " ********* End Headers *********" + "\n");
                }
            } else {
                return false;
            }
        }

        if (headersComplete) {
            // give client a chance to store headers
            if (headersNewlyComplete && responseListener != null) {
                responseListener.onResponse(this);
            }
            String contentLenStr = this.getHeaders().getFirst(HttpHeaders.HeaderName.CONTENT_LENGTH);
            // Content-Length is copied into the parser state on each call after the headers; a
            // non-numeric value is ignored and the earlier value is kept.
            if (contentLenStr != null) {
                try {
                    parser.contentLength = Integer.valueOf(contentLenStr);
                } catch (NumberFormatException e) {
                    // Content Length incorrect, now treated like not existing.
                }
            }
        }

        // Without a listener the body is never read, and the result depends only on the state's
        // existing finished flag.
        if (listener != null) {
            parser = readBodyIncremental(stream, parser, logger);
        }

        if (parser.finished && logger.isDebugEnabled()) {
            logger.debug("HttpResponse.addIncrementalData: 'Body Complete' ");
        }

        if (parser.finished && responseListener != null) {
            // parser.state is the total decoded size, which builds up only while a chunked body is
            // read.
            responseListener.onResponseProgress(this, parser.state);
        }

        return parser.finished;
    }

    /***
     * The status line (ending in \r\n), the headers and a closing \r\n
     * @return
     */
    public final String getHead() {
        // StatusLine.toString ends with CRLF, the headers follow, and a final CRLF ends the head.
        return statusLine.toString() + getHeaders().toString() + "\r\n";
    }

    @Override
    public final void readBody(final InputStream input) throws IOException {
        // Skip the body when the request cannot have one.
        if (bodyExpected) {
            // When bodyExpected is false, derived from the request, reading is skipped; the base
            // method also skips bodyless statuses.
            super.readBody(input);
        }
    }

    @Override
    public String toString() {
        return statusLine + super.toString();
    }

    public StatusLine statusLine;
    /**
     * Defaults to true for responses built without a request.
     */
    private boolean bodyExpected = true;

}
