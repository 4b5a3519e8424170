/*
 * Adds the request line to HttpMessage and offers three ways to build a request: from a given
 * method, URI and headers; by reading a whole request from a stream; or incrementally through
 * addIncrementalData. addIncrementalData drives the start-line, header and body phases in order
 * and returns false until all three are done. The nested RequestLine parses or builds 'METHOD URI
 * VERSION', keeps the raw URI in url alongside a derived path, and renders the line in origin or
 * proxy form. Body handling is inherited, and once an incremental chunked body is complete,
 * Transfer-Encoding is replaced by a Content-Length equal to the decoded size.
 */
package com.velledex.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;

import com.velledex.net.UrlUtil;

/**
 * Represents an HTTP request.
 */
public class HttpRequest extends HttpMessage implements Cloneable {

    /**
     * Creates an initially empty HTTP message with no request line, empty
     * headers and no body. You need to eventually fill in the request "line" with
     * {@link #parseRequestLine} if you do this!
     */
    public HttpRequest() {
    }

    /**
     * Construct an HTTP request by reading from the given input stream.
     * @param input HTTP input stream.
     * @throws IOException If an I/O error occurs when reading from the input source
     * @throws ParseException Thrown there is an error parsing the request
     */
    public HttpRequest(final InputStream input) throws IOException, ParseException {
        byte[] data;
        // Blocking reads in order: the request line, the full header block, then the body sized by
        // Content-Length.
        data = HttpUtils.readLine(input);
        parseRequestLine(new String(data, HttpMessage.DEFAULT_CHARSET));
        readHeaderBlock(input);
        readBody(input);
    }

    /**
     * Creates an <code>HttpRequest</code> from <code>requestData</code>,
     * which holds the request-line followed by <code>\r\n</code> and the
     * headers.
     *
     * @param requestData The request line and headers of which to initialize
     *      the object
     * @throws ParseException Thrown if parsing the supplied request text as HTTP
     *      headers fails
     */
    private HttpRequest(final String requestData) throws ParseException {
        // Splits only at the first CRLF; the text needs at least one CRLF, since elements[1] would
        // otherwise be out of bounds.
        String[] elements = requestData.split("\r\n", 2);
        parseRequestLine(elements[0]);
        parseHeadersWithCharset(elements[1], HttpMessage.DEFAULT_CHARSET);
    }

    /**
     * Creates an <code>HttpRequest</code> object with the specified request
     * method and URI. This will be an otherwise empty HTTP request (no
     * headers or body). Please note this means you have to add headers yourself,
     * such as a Host header to make a valid HTTP request.
     * @param requestMethod The request type
     * @param requestUri The request URI of the message
     */
    public HttpRequest(final String requestMethod,
            final String requestUri) {
        // HTTP/1.1 is always used as the version, and the headers stay empty.
        initRequestLine(requestMethod, requestUri);
    }

    /**
     * Creates an HTTP request consisting of the specified headers and contents.
     * The contents are stored as given; the <code>Content-Length</code> header
     * is not checked or adjusted.
     *
     * @param requestMethod The request type
     * @param requestUri The request URI
     * @param headerText The headers of which to initialize this object. Note
     *      that the body of the message should <b>not</b> be included in the
     *      header text
     * @param body The body of the HTTP message
     * @throws ParseException Thrown if parsing the supplied header text as
     *      HTTP headers fails
     */
    public HttpRequest(final String requestMethod, final String requestUri,
            final String headerText, final byte[] body)
            throws ParseException {
        super(headerText, body);
        initRequestLine(requestMethod, requestUri);
    }

    /**
     * Creates an <code>HttpRequest</code> object with the specified request
     * method and URI and the given headers.
     * @param requestMethod The request type
     * @param requestUri The request URI of the message
     * @param headerLines The headers of this <code>HttpRequest</code>.
     * @throws ParseException if headerLines is malformed
     */
    public HttpRequest(final String requestMethod, final String requestUri,
                       final String[] headerLines) throws ParseException {
        initRequestLine(requestMethod, requestUri);
        // A null headerLines leaves an empty header set.
        setHeaderLines(headerLines);
    }

    /***
     * Returns true if the headers of the request have been read completely.
     */
    @Override
    public final boolean isHeadersComplete() {
        // Returns the request's own flag rather than the inherited headersComplete, which this
        // class does not set.
        return (requestHeadersComplete);
    }

    public static final class RequestLine {

        /**
         * The method is any run of non-space characters. The URI part is greedy, so 'GET /a b
         * HTTP/1.1' yields the URI '/a b'. The version must be 'HTTP/' with one digit on each side
         * of the dot, and trailing CR or LF is allowed.
         */
        public static final Pattern REQUEST_LINE_PATTERN
                = Pattern.compile("([^\\s]+) (.+) (HTTP/\\d\\.\\d)[\\r\\n]*");

        /**
         * Holds the last rendered line; toLine rebuilds and overwrites it on every call.
         */
        private String cachedLine = null;

        /**
         * Set to true if request URI is an absolute URI
         */
        private boolean absoluteUri = false;

        /**
         * Raw URI as received or given; toLine renders from this field, not from path.
         */
        public String url = null;
        public final String method;
        public final String path;
        private final String version;

        /**
         * Creates a <code>RequestLine</code> object from a string. The
         * request line consists of the request type followed by the request URI
         * and then the HTTP protocol version, separated by single spaces.
         * @param requestLine Request line for the HTTP request
         *
         * @throws ParseException Thrown if an error occurs while parsing the
         *      Request Line
         */
        public RequestLine(final String requestLine) throws ParseException {
            // There is code duplication with HttpResponse.StatusLine, but it's OK
            final Matcher lineMatcher = REQUEST_LINE_PATTERN.matcher(requestLine);
            if (!lineMatcher.matches()) {
                throw new ParseException("Unable to parse request line: " + requestLine, 0);
            }

            // d records which field was being extracted and becomes the ParseException's error
            // offset, from 1 for the method up to 3 for the version.
            int d = 0;
            String installerPath = null;
            try {
                d++;
                method = lineMatcher.group(1);
                d++;
                url = lineMatcher.group(2);
                // Spaces are encoded first; a URI that does not start with '/' is taken as
                // absolute, reduced by UrlUtil.getFile2, and absoluteUri is set.
                installerPath = UrlUtil.encodeSpaces(url);
                if (!installerPath.startsWith("/")) {
                    installerPath = UrlUtil.getFile2(installerPath);
                    absoluteUri = true;
                } else {
                    absoluteUri = false;
                }
                path = installerPath;
                d++;
                version = lineMatcher.group(3);
            } catch (Exception t) {
                // With assertions enabled, an AssertionError leaves here instead of the
                // ParseException.
                assert false;
                throw new ParseException("Unable to parse request line: " + requestLine, d);
            }
            // verify that all the vars were assigned
            if (method == null
                    || path == null
                    || version == null) {
                throw new ParseException("Unable to parse request line: " + requestLine, 0);
            }
        }

        /**
         * Creates a <code>RequestLine</code> object with the specified request
         * type, URI, and protocol version.
         * @param requestMethod The request type. Must be a non-null String
         * @param requestUri The request URI. Must be a non-null String
         * @param httpVersion The protocol and version. Should not include spaces
         */
        public RequestLine(final String requestMethod,
                final String requestUri, final String httpVersion) {
            // The null check is an assert, so it runs only when assertions are enabled.
            assert (requestMethod != null && requestUri != null);

            method = requestMethod;

            url = requestUri;
            String uri = UrlUtil.encodeSpaces(requestUri);
            if (!uri.startsWith("/")) {
                uri = UrlUtil.getFile2(uri);
                absoluteUri = true;
            } else {
                absoluteUri = false;
            }
            // fill all fields
            path = uri;

            version = httpVersion;
        }

        /**
         * Returns a string representation of the <code>RequestLine</code>, in
         * the form <code>Method Request-URI HTTP-Version</code>.
         * @return A string representation of the <code>RequestLine</code> with
         *      the above format
         */
        @Override
        public final synchronized String toString() {
            return toLine(false);
        }

        /**
         * forProxy writes the full url; otherwise java.net.URL extracts the path and query, and an
         * absolute URL with an empty path becomes '/', as in 'GET / HTTP/1.1'. A relative URI such
         * as '/index.html' makes URL throw MalformedURLException, so it is written as given. The
         * method is synchronized because cachedLine is overwritten on each call.
         */
        public final synchronized String toLine(final boolean forProxy) {
            try {
                final URL urlTemp = new URL(url);
                final String file = urlTemp.getFile();
                if (file.isEmpty() && !forProxy) {
                    cachedLine = method + " / " + version + "\r\n";
                } else {
                    cachedLine
                            = method +
                            " " +
                            (forProxy ? url : file) +
                            " " +
                            version +
                            "\r\n";
                }
            } catch (final MalformedURLException e) {
                cachedLine = method + " " + url + " " + version + "\r\n";
            }
            return cachedLine;
        }
    }

    /**
     * Null after the no-argument constructor until a request line is parsed; readHeaders and
     * getHead dereference it.
     */
    public RequestLine requestLine;

    /**
     * Set by addIncrementalData once readHeaders reports the header block complete.
     */
    private boolean requestHeadersComplete = false;

    /**
     * Parses a request from its request line and headers; the byte argument
     * only selects this overload.
     * @param requestData The request line and headers
     * @param marker not used
     * @throws ParseException if the request data could not be parsed
     */
    public HttpRequest(final String requestData, final byte marker) throws ParseException {
        this(requestData);
    }

    /***
     * For making a request line
     * @param method
     * @param url
     */
    private void initRequestLine(final String method, final String url) {
        this.requestLine = new RequestLine(method, url, "HTTP/1.1");
    }

    /***
     * Parses a request line.
     * This will throw an exception if the request line is not correct
     * @param aRequestLine
     * @throw ParseException if request Line is incorrectly formatted.
     */
    private void parseRequestLine(final String aRequestLine) throws ParseException {
        requestLine = new HttpRequest.RequestLine(aRequestLine);
    }


    /***
     * Prints the request line and headers and body
     */
    @Override
    public String toString() {
        // RequestLine.toString already ends with CRLF, so the headers start on their own line.
        return requestLine + super.toString();
    }

    /***
     * Concatenates the Request Line with all the headers in the correct format.
     * @return String - Request line + headers
     */
    public final String getHead(final boolean isHttpRequest) {
        //Write the request.
        String header = requestLine.toLine(isHttpRequest) + getHeaders().toString() + "\r\n";
        // The flag is passed to toLine as forProxy: true writes the full url and false the path
        // form, and the CRLF after the headers closes the head.
        return header;
    }

    /***
     * For a GET whose available bytes end with an empty line, the whole buffer is
     * parsed as headers at once. Otherwise the header lines are read incrementally
     * into the lineBuffer.
     * @param netStream
     * @return true if headers are read, false otherwise
     */
    @Override
    public final boolean readHeaders(final InputStream netStream) throws IOException, ParseException {

        // requestLine must already be set, as addIncrementalData ensures by parsing the start line
        // first.
        String method = requestLine.method;
        // The fast path applies only when no header set exists yet and the method is GET.
        if(headers == null && (method.equals("GET"))) {
            int bytesAvail = netStream.available();
            if(bytesAvail >= 4) {
                int count = 0;
                // Needs a stream that supports mark and reset: it peeks at the last four available
                // bytes and then rewinds.
                netStream.mark(bytesAvail);
                netStream.skip(bytesAvail - 4);

                int ch;
                // Counts the LFs among those four bytes, resetting the count on any byte other
                // than CR or LF; '\r\n\r\n' gives 2, meaning the available data ends with a blank
                // line.
                for(int i=0;i<4;i++) {
                    ch = netStream.read();
                    if(ch=='\n') {
                        count++;
                    }
                    else if(ch != '\r') {
                        count=0;
                    }
                }
                netStream.reset();
                // In that case all available bytes are read and parsed as one header block; any
                // other ending falls through to line-by-line reading.
                if (count == 2) {
                    byte[] data = new byte[bytesAvail];
                    netStream.read(data);
                    String headerStr = new String(data, HttpMessage.DEFAULT_CHARSET);
                    headers = new HttpHeaders();
                    headers.parse(headerStr);
                    return true;
                }
            }
        }
        if(headers == null) {
            headers = new HttpHeaders();
        }
        return headers.readLine(netStream, HttpMessage.DEFAULT_CHARSET, lineBuffer);
    }

    /***
     * Reads the request line, headers and body incrementally from the stream.
     * @return true once the whole request has been read
     */
    public final boolean addIncrementalData(final InputStream theStream, final ParserState theParserState, final Logger theLogger)
            throws ParseException, IOException {
        // Each phase returns false until it completes and is skipped on later calls, so this can
        // be called repeatedly with the same ParserState as bytes arrive.
        if (!startLineParsed) {
            startLineParsed = readStartLine(theStream, HttpMessage.DEFAULT_CHARSET);
            if (startLineParsed) {
                parseRequestLine(startLine);
                // Cleared after parsing, since the parsed line now lives in requestLine.
                startLine = "";
                if (theLogger.isDebugEnabled())
                    theLogger.debug("HttpRequest.addIncrementalData: Request Line: "+requestLine);
            } else {
                return false;
            }
        }

        if (!requestHeadersComplete) {
            requestHeadersComplete = readHeaders(theStream );
            if (requestHeadersComplete) {
                if (theLogger.isDebugEnabled())
                    theLogger.debug("addIncrementalData: Headers complete: " + this.getHead(false));
            } else {
                return false;
            }
        }

        // Body reading starts only after the headers are complete, because its length and chunking
        // come from them.
        ParserState result = readBodyIncremental(theStream, theParserState, theLogger);

        // The buffered body is already de-chunked, so the headers are rewritten to describe it:
        // chunks of 5 and 3 bytes give Content-Length 8.
        if (result.finished &&  result.chunked) {
            getHeaders().remove(HttpHeaders.HeaderName.TRANSFER_ENCODING);
            if (theLogger.isDebugEnabled()) theLogger.debug("HttpRequest.addIncrementalData: 'Removed the Transfer-Encoding header'");
            getHeaders().set(HttpHeaders.HeaderName.CONTENT_LENGTH, Integer.toString(result.state));
        }
        return result.finished;
    }

    /**
     *
     * @return clone of the object
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Returns copy(), a shallow copy that shares requestLine, headers and body with this
        // request.
        return (HttpRequest) super.copy();
    }

}
