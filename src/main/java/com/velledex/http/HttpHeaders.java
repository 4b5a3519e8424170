package com.velledex.http;

import com.velledex.storage.io.ParsedMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Parser for HTTP headers, and accessor for well known standard headers, which
 * handles multiple instances of headers per message.
 * </p>
 * 
 */
public class HttpHeaders implements Serializable, Cloneable {

	/* ASCII Charset */
	public static final Charset US_ASCII = Charset.forName("US-ASCII");

	public enum HeaderName {

		HOST("Host"), SERVER("Server"), DATE("Date"), REFERER("Referer"), CACHE_CONTROL(
				"Cache-Control"), MOBO_MAXAGE("X-mobo-maxage"),
		// Entity
		CONTENT_TYPE("Content-Type"), CONTENT_ENCODING("Content-Encoding"), CONTENT_LENGTH(
				"Content-Length"),
		// Client
		ACCEPT("Accept"), ACCEPT_CHARSET("Accept-Charset"), ACCEPT_ENCODING(
				"Accept-Encoding"), ACCEPT_LANGUAGE("Accept-Language"),
		ACCEPT_RANGES("Accept-Ranges"), EXPIRES("Expires"), MOBO_EXPIRES(
				"X-mobo-expires"), ETAG("ETag"), LAST_MODIFIED("Last-Modified"), USER_AGENT(
				"User-Agent"),
		// Cookies
		COOKIE("Cookie"), SET_COOKIE("Set-Cookie"),
		TRANSFER_ENCODING("Transfer-Encoding"), CONNECTION("Connection"), KEEP_ALIVE(
				"Keep-Alive"),
		PROXY_AUTHENTICATE("Proxy-Authenticate"), PROXY_AUTHORIZATION(
				"Proxy-Authorization"), TE("TE"), TRANSLATE("Translate"), WWW_AUTHENTICATE(
				"WWW-Authenticate"), AUTHORIZATION("Authorization"),
		X_OFFICE_VERSION("X-Office-Version"),

		// Other
		TRAILERS("Trailers"), UPGRADE("Upgrade"), VARY("Vary"), CONTENT_LOCATION(
				"Content-Location"),

		IF_MODIFIED_SINCE("If-Modified-Since"), IF_NONE_MATCH("If-None-Match"), LOCATION(
				"Location"), CONTENT_DISPOSITION("Content-Disposition"),

		MOBO_REQUEST_URL("X-mobo-request-url"), X_CONTENT_TYPE_OPTIONS(
				"x-content-type-options"), MOBO_REQUEST_METHOD(
				"X-mobo-request-method"), MOBO_RESPONSE_BODY_LAST_MODIFIED(
				"X-mobo-response-last_modified"), DNT("DNT"), MOBO_FSE_GETDOCUMENT_LOOKUP_KEY(
				"X-mobo-fse-getdoc-lookup-key"), MOBO_FSE_GETDOCUMENT_URL(
				"X-mobo-fse-getdoc-url"), MOBO_CLIENT_VERSION(
				"X-mobo-client-version"), MOBO_HASHCODE("X-mobo-hashcode"), PROXY_CONNECTION(
				"Proxy-Connection"),

		MOBO_PROXY_VALIDATE("X-mobo-proxy"), MOBO_NO_STORE("X-mobo-no-store"), MOBO_IS_SSL(
				"X-mobo-is-ssl"), MOBO_PROXY_TYPE("X-mobo-proxy-type"), MOBO_PROXY_AUTHORIZATION(
				"X-mobo-proxy-authorization"), ORIGINAL_CONTENT_LENGTH(
				"x-original-content-length"), MOBO_CLIENT_NO_ALIAS(
				"X-mobo-no-alias"), MOBO_CAPTIVE_CHECK("X-mobo-captive-check"), CHROME_PROXY(
				"chrome-proxy");

		/* String name for a header, exactly matches case in RFC */
		private final String displayName;
		/* Lowercase name, for retreiving headers */
		public final String lowerName;
		/* Cached hash code, for quickly locating headers */
		private final int hash;

		private HeaderName(String name) {
			this.displayName = name;
			// Built with the default-locale toLowerCase, which the lookups by name below also use.
			this.lowerName = name.toLowerCase();
			this.hash = this.lowerName.hashCode();
		}

		/**
		 * Search the list of declared headers and return the header
		 * corresponding to the name passed in. The supplied name is expected
		 * to be lowercase; it must equal a declared lowercase name.
		 * 
		 * @param headerName
		 *            Header to search for
		 * @return An explicitly declared header corresponding to
		 *         {@code headerName}, or {@code null} if the supplied name is
		 *         not specifically declared in {@link HeaderName} enumeration
		 */
		public static HeaderName fromName(String headerName) {
			// Hash codes are compared first, then the lowercase names themselves. Mixed-case input
			// never matches because the hashes were taken from lowercase names.
			final int hashCode = headerName.hashCode();
			for (HeaderName name : HeaderName.values()) {
				if (hashCode == name.hash && name.lowerName.equals(headerName)) {
					return name;
				}
			}

			return null;
		}

		@Override
		public final String toString() {
			return this.displayName;
		}

	}

	/**
	 * Values of the well-known headers, indexed by the ordinal value of a
	 * HeaderName enumeration value.
	 */
	private Object[] values;

	/**
	 * Named headers which are not specifically declared in the HeaderName
	 * enumeration are added here.
	 */
	private Map<String, List<String>> extraHeaders;

	{
		// One slot per enum constant; a null slot means that header has never been set.
		this.values = new Object[HeaderName.values().length];
		this.extraHeaders = new HashMap<String, List<String>>();
	}

	/**
	 * Create an empty HTTP headers object.
	 */
	public HttpHeaders() {
	}

	/**
	 * Read lines from a parsed message until it runs out of lines or the
	 * blank line ending the headers is reached.
	 * 
	 * @param message
	 *            The source of header lines, given without their CRLF
	 * @throws ParseException
	 *             If any line cannot be parsed.
	 */
	public HttpHeaders(ParsedMessage message) throws ParseException {
		// The CRLF is put back because parseLine locates the end of each line by it; an empty line
		// then ends the headers.
		while (message.hasNext() && addLine(message.nextLine() + "\r\n")) {
		}
	}

	/**
	 * Read raw lines from a stream buffer, utilizing the {@link #addLine(String)
	 * addLine} method to read information to the end of the next header.
	 * Headers are terminated by an empty CRLF field, or when the stream
	 * terminates.
	 * 
	 * @param in
	 *            The stream to read information from
	 * @param charset
	 *            The character set used to decode bytes to a {@link String}.
	 * @throws IOException
	 *             When an error occurs in the underlying stream read method
	 * @throws ParseException
	 *             When a header field is not in the format {@code field}:
	 *             {@code contents} CRLF
	 */
	public HttpHeaders(InputStream in, Charset charset) throws IOException,
			ParseException {
		byte[] headerBytes;
		do {

			// A null return means the stream ended; the loop also stops at the blank line.
			headerBytes = HttpUtils.readLine(in);

		} while (headerBytes != null
				&& addLine(new String(headerBytes, charset)));
	}

	/**
	 * Parse headers from a string.
	 * 
	 * @see {@link HttpHeaders#US_ASCII}.
	 * @param headers
	 *            The raw lines to parse
	 * @throws ParseException
	 *             If any line cannot be parsed.
	 */
	public HttpHeaders(String headers) throws ParseException {
		parse(headers);
	}

	/**
	 * Parse raw lines, without relying on the termination of any external
	 * stream.
	 * 
	 * @param headerLines
	 *            An array of raw lines to parse as headers
	 * @throws ParseException
	 *             the ParseException
	 */
	public HttpHeaders(String[] headerLines) throws ParseException {
		addLines(headerLines);
	}

	/**
	 * Constructor which takes the character set of the headers, which is
	 * expected to be {@code US-ASCII}.
	 * 
	 * @param headers
	 *            The set of header lines to parse
	 * @param charset
	 *            The character set of the header lines
	 * @throws ParseException
	 *             If any line cannot be parsed.
	 * @see {@link java.nio.charset.Charset#forName(String)}
	 */
	public HttpHeaders(String headers, Charset charset) throws ParseException {
		this(headers);
		assert charset.equals(US_ASCII);
	}

	/**
	 * Add a single line of characters to the internal map of headers. This
	 * method should only be called externally if the field appears as follows:
	 * 
	 * <pre>
	 * header = (ALPHA | &quot;-&quot;)+ &quot;:&quot; .* CRLF
	 * </pre>
	 * 
	 * These lines are assumed to terminate with a CRLF sequence.
	 * 
	 * @param line
	 *            The raw line to parse
	 * @return {@code true} if a header line was read, {@code false} when the
	 *         line is the blank line ending the headers
	 * @throws ParseException
	 *             when the line is not in the form of {@code name": "endLine}
	 */
	public final boolean addLine(String line) throws ParseException {
		// parseLine returns -1 for the blank line and the next offset, which is always positive,
		// for a header line.
		return parseLine(line, 0) > 0;
	}

	/**
	 * Convenience method to fill this header object with a set of raw lines.
	 * 
	 * @param headerLines
	 *            The lines to parse into this header set.
	 * @throws ParseException
	 *             when any line cannot be parsed
	 */
	private void addLines(String[] headerLines) throws ParseException {
		for (String line : headerLines) {
			// A line lacking CRLF would otherwise fail parseLine with "EOL not found".
			if (!line.endsWith("\r\n")) {
				line += "\r\n";
			}
			addLine(line);
		}
	}

	/**
	 * Parse the headers of an HTTPMessage. This reads the raw headers and puts
	 * them into a map.
	 * 
	 * @param in
	 *            The reader to read lines from
	 * @throws ParseException
	 */
	public final void parse(String in) throws ParseException {
		int index = 0;

		// Stops at the end of the input or when parseLine returns -1 for the blank line.
		while (index < in.length() && index >= 0) {
			index = parseLine(in, index);
		}
	}

	/**
	 * Read header lines from an input stream into this set until the blank
	 * line ending the headers or the end of the stream is reached.
	 * 
	 * @param in
	 *            The stream to read bytes from
	 * @param charset
	 *            The character set to use when reading the bytes
	 * @param line
	 *            A buffer to which lines read will be written
	 * @return {@code true} when the blank line ending the headers was read,
	 *         {@code false} when the end of the stream was reached first
	 * @throws ParseException
	 *             Thrown when a non-empty line is not formatted correctly
	 * @throws IOException
	 *             Thrown when an I/O error occurs during reading
	 */
	public final boolean readLine(InputStream in, Charset charset,
			ByteArrayOutputStream line) throws ParseException, IOException {
		Boolean nearSafeBoundary = null;
		// nearSafeBoundary stays null while reading and becomes non-null once a stop condition is
		// reached.
		for (int chr = 0; nearSafeBoundary == null;) {
			chr = in.read();

			if ((chr < 0)) {
				nearSafeBoundary = false;
			} else {
				line.write(chr);
			}

			if (nearSafeBoundary != null || chr == '\n') {
				if (nearSafeBoundary == null) {
					if (addLine(new String(line.toByteArray(), charset)))
						line.reset();
					else {
						// Only a bare "\r\n" in the buffer counts as the end of the headers; a
						// two-byte buffer at the end of the stream never gets here because addLine
						// would throw first.
						nearSafeBoundary = line.size() == 2;
						break;
					}
				} else
					break;
			}
		}

		return nearSafeBoundary;
	}

	/**
	 * Add a single header to the internal map of named headers. This is useful
	 * only in the case when the name of the header is known in advance.
	 * 
	 * @param name
	 *            The well-known name of the header to add
	 * @param value
	 *            the new, or additional, value to add for this header
	 */
	public final void add(HeaderName name, String value) {
		List<String> fields = getValues(name);

		if (fields == null) {
			fields = new LinkedList<String>();
			setValues(name, fields);
		}

		fields.add(value);
	}

	/**
	 * Add a single header to the internal map of named headers. The name is
	 * converted to lowercase before it is stored.
	 * 
	 * @param name
	 *            The name of the header to add
	 * @param value
	 *            the new, or additional, value to add for this header
	 */
	public final void add(String name, String value) {
		final String key = name.toLowerCase();
		// The lowercase key is required because fromName and findValues compare hash codes of
		// lowercase names.
		assert key.hashCode() == key.toLowerCase().hashCode();

		List<String> fields = findValues(key);
		if (fields == null) {

			fields = new LinkedList<String>();

			final HeaderName entry = HeaderName.fromName(key);
			if (entry != null) {
				setValues(entry, fields);
			} else {
				// Uncommon header name, lowercase this
				extraHeaders.put(key.toLowerCase(), fields);
			}
		}

		fields.add(value);
	}

	/**
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {
		try {
			// Shallow: the values array and the extraHeaders map are shared with the clone, so a
			// change made through one is seen by the other.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException("Base class is not cloneable",e);
		}
	}

	/**
	 * Copy of this object; the header value lists are copied, not shared.
	 */
	@SuppressWarnings("unchecked")
	public final HttpHeaders copy() {
		try {
			final HttpHeaders copy = (HttpHeaders) super.clone();
			copy.values = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					copy.values[i] = new LinkedList<String>((List<String>) values[i]);
				}
			}
			copy.extraHeaders = new HashMap<String, List<String>>();
			for (Map.Entry<String, List<String>> e : extraHeaders.entrySet()) {
				copy.extraHeaders.put(e.getKey(), new LinkedList<String>(e.getValue()));
			}
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new UnsupportedOperationException("Base class is not cloneable",e);

		}
	}

	/**
	 * Convert this set of headers to a case-sensitive map. {@link HeaderName}
	 * names will be displayed as they appear in the RFC, other headers keep
	 * their lowercase names. Repeated values are joined with ", ".
	 * 
	 * @return The java.util.Map representation of these headers.
	 */
	public final Map<String, String> toMap() {
		final Map<String, String> map = new HashMap<String, String>();
		for (HeaderName name : HeaderName.values()) {
			final List<String> fields = getValues(name);
			// Empty lists are skipped; for example ["gzip", "br"] turns into the single value
			// "gzip, br".
			if (fields != null && fields.size() != 0) {
				final StringBuilder entry = new StringBuilder();
				appendValues(entry, fields);
				map.put(name.toString(), entry.toString());
			}
		}

		// Unlike the loop above, extra headers with an empty list still produce an entry with an
		// empty value.
		for (Map.Entry<String, List<String>> e : extraHeaders.entrySet()) {
			final StringBuilder entry = new StringBuilder();
			appendValues(entry, e.getValue());
			map.put(e.getKey(), entry.toString());
		}

		return map;
	}

	/**
	 * Converts the header specified in {@code headerName} into
	 * properly-formatted HTTP header lines, one line per value:
	 * 
	 * <pre>
	 * name: valueCRLF
	 * name: value2CRLF
	 * </pre>
	 * 
	 * This method is useful when outputting a single header to a stream
	 * where the whole set of headers is not known or cannot be sent at one
	 * time.
	 * 
	 * @param headerName
	 *            The name of the header to find.
	 * @return The properly-formatted HTTP lines corresponding to the value of
	 *         {@code headerName}, or {@code null} if no header values are
	 *         defined for {@code headerName}
	 */
	public final String toLine(HeaderName headerName) {
		List<String> headers = getValues(headerName);

		if (headers == null) {
			return null;
		} else {
			return appendEntry(new StringBuilder(), headerName.toString(),
					headers).toString();
		}
	}

	/**
	 * Return the first header matching a given name. When headers are defined
	 * multiple times, those beyond the first are ignored, and must be retrieved
	 * manually by iterating over {@link #getValues(HeaderName)}.
	 * 
	 * @param headerName
	 *            The name to search for
	 * @return The first value of {@code headerName}, or {@code null} if no such
	 *         header has been defined in this set.
	 */
	public final String getFirst(HeaderName headerName) {
		List<String> headers = getValues(headerName);
		if (headers != null && headers.size() > 0) {
			return headers.get(0);
		}

		return null;
	}

	/**
	 * Return the first header matching a given name. When headers are defined
	 * multiple times, those beyond the first are ignored, and must be retrieved
	 * manually by iterating over {@link #getValuesNamed(String)}.
	 * 
	 * @param headerName
	 *            The name to search for
	 * @return The first value of {@code headerName}, or {@code null} if no such
	 *         header has been defined in this set.
	 */
	public final String getFirst(String headerName) {
		List<String> headers = getValuesNamed(headerName);
		if (headers != null && headers.size() > 0) {
			return headers.get(0);
		}

		return null;
	}

	/**
	 * Get the collection of values issued for the given header. A
	 * {@code null} value for a given header represents a header that has not
	 * been defined.
	 * 
	 * @param name
	 *            The header to search for
	 * @return The {@link List} of values for the header specified, or
	 *         {@code null} if no fields emerged with the given name.
	 */
	@SuppressWarnings("unchecked")
	public final List<String> getValues(HeaderName name) {
		return (List<String>) this.values[name.ordinal()];
	}

	/**
	 * Convenience wrapper around {@link #getValues(HeaderName)}, which allows a
	 * {@link String} to be used to lookup headers against.
	 * 
	 * @see #getValues(HeaderName)
	 */
	public final List<String> getValuesNamed(String name) {
		return findValues(name.toLowerCase());
	}

	/**
	 * Convenience method to set a value for a given header. The old header
	 * value, if any, is discarded.
	 * 
	 * @param headerName
	 *            The header to set
	 * @param value
	 *            The value to assign to the header; a {@code null} value has no
	 *            effect (null values are not added to the list on headers)
	 */
	public final void set(HeaderName headerName, String value) {
		// A null value leaves any existing value in place rather than clearing it.
		if (value == null) {
			return;
		}

		List<String> tmp = new LinkedList<String>();
		tmp.add(value);
		setValues(headerName, tmp);

	}

	/**
	 * Sets the User-Agent header from a whole header line, the form the global config keeps it in
	 * ({@code "User-Agent: value\r\n"}); the header gets the value only.
	 *
	 * @throws ParseException
	 *             when the line is not a header line
	 */
	public final void setUserAgent(String headerLine) throws ParseException {
		remove(HeaderName.USER_AGENT);
		addLine(headerLine);
	}

	private void setValues(HeaderName headerName, List<String> children) {
		this.values[headerName.ordinal()] = children;
	}

	/**
	 * Remove an old header value. If the header is repeated, all values are
	 * deleted.
	 * 
	 * @param name
	 *            The header to remove
	 */
	public final void remove(HeaderName name) {

		this.values[name.ordinal()] = null;
	}

	/**
	 * preprocess=false requires the name to be lowercase already; otherwise neither the hash
	 * lookup nor the map key will match.
	 */
	public final void removeHeader(String name, boolean preprocess) {

		if (preprocess) {
			name = name.toLowerCase();
		}

		final HeaderName upper = HeaderName.fromName(name);
		if (upper != null) {
			remove(upper);
		} else {
			extraHeaders.remove(name);
		}
	}

	/**
	 * Remove all headers that start with a given prefix.
	 * 
	 * @param prefix
	 *            The prefix to search for
	 */
	public final void removeByPrefix(String prefix) {
		for (HeaderName h : HeaderName.values()) {
			// Only lowercase names are compared, so a prefix containing uppercase letters matches
			// no header.
			if (!h.lowerName.startsWith(prefix)) {
				continue;
			}

			this.remove(h);
		}

		// Removes through the iterator so the map can be changed while it is being walked.
		Iterator<String> it = this.extraHeaders.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (!key.startsWith(prefix)) {
				continue;
			}

			it.remove();
		}

	}

	/**
	 * Format this set of header fields into a String.
	 * 
	 * @return The HTTP-ready representation of these headers (the final CRLF
	 *         terminator is outside of this scope)
	 */
	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();

		for (HeaderName name : HeaderName.values()) {
			final List<String> header = getValues(name);
			if (header == null || header.size() == 0) {
				continue;
			}

			appendEntry(builder, name.toString(), header);
		}

		for (Map.Entry<String, List<String>> entry : extraHeaders.entrySet()) {
			appendEntry(builder, entry.getKey(), entry.getValue());
		}

		return builder.toString();
	}

	private List<String> findValues(String lowerKey) {
		assert lowerKey.hashCode() == lowerKey.toLowerCase().hashCode();
		final List<String> candidate;
		// Extra headers are searched before the declared names.
		if (null != (candidate = extraHeaders.get(lowerKey))) {
			return candidate;
		}

		final HeaderName entry;
		if (null != (entry = HeaderName.fromName(lowerKey))) {
			final List<String> list = getValues(entry);
			if (list != null) {
				return list;
			}
		}

		return null;
	}

	/**
	 * Append an entry to the supplied {@link StringBuilder} object. This method
	 * will alter its input parameters.
	 * 
	 * @param str
	 *            The {@code StringBuilder} to alter
	 * @param headerName
	 *            The name of this header entry
	 * @param headerValue
	 *            The values for this header entry
	 * @return The altered {@code StringBuilder} object
	 */
	private static StringBuilder appendEntry(StringBuilder str,
			String headerName, List<String> headerValue) {
		return appendEntryLines(str, headerName, headerValue);
	}

	/**
	 * Append headers where repeated headers are placed on separate lines. This
	 * method will alter its input parameters.
	 * 
	 * <pre>
	 * 
	 * name: value
	 * name: value2
	 * </pre>
	 * 
	 * @param str
	 *            The {@code StringBuilder} to alter
	 * @param headerName
	 *            The name of this header entry
	 * @param children
	 *            The values for this header entry
	 * @return The altered {@code StringBuilder} object
	 */
	private static StringBuilder appendEntryLines(StringBuilder str,
			String headerName, List<String> children) {
		str.append(headerName);
		str.append(": ");

		for (Iterator<String> iterator = children.iterator(); iterator
				.hasNext();) {
			String val = iterator.next();
			str.append(val);

			if (iterator.hasNext()) {
				str.append("\r\n");

				str.append(headerName);
				str.append(": ");

			}

		}

		str.append("\r\n");

		return str;
	}

	/**
	 * Convert an array of values into a single string. Input parameters are
	 * altered.
	 * 
	 * @param str
	 *            The buffer to write to
	 * @param children
	 *            The collection of children
	 * @return The modified versio of {@code str}
	 */
	private static StringBuilder appendValues(StringBuilder str,
			List<String> children) {
		for (Iterator<String> iterator = children.iterator(); iterator
				.hasNext();) {
			String val = iterator.next();
			str.append(val);

			if (iterator.hasNext()) {
				str.append(", ");
			}

		}
		return str;
	}

	/**
	 * Read an input string starting at a given index. When the blank line
	 * ending the headers is found, the value {@literal -1} is returned.
	 * 
	 * @param in
	 *            The input to read
	 * @param index
	 *            The offset to start reading from
	 * @return The index of the next line (or {@literal -1} if the blank line
	 *         ending the headers has been reached)
	 * @throws ParseException
	 */
	private int parseLine(String in, int index) throws ParseException {

		final int sep = in.indexOf(":", index);
		final int endLine = in.indexOf("\r\n", index);

		// When there is no colon, the colon is at the start, or the colon lies after this line's
		// CRLF, the line has to be the blank line or parsing fails.
		if (sep == -1 || (sep <= index) || sep > endLine) {

			if (!in.regionMatches(false, index, "\r\n", 0,
					2)) {
				throw new ParseException("No colon delimiter found: " + in,
						index);
			}

			// size adds up the bytes consumed, the blank line included.
			this.size += 2;
			return -1;
		}

		int read = sep - index;
		// read ends up as the line length plus 2 for the CRLF: "A: b\r\n" gives 1+2+2+1 = 6.
		read += 2;

		String name = in.substring(index, sep).trim();

		index = sep + 1;

		int pos = in.indexOf("\r\n", index);

		if (pos != -1 && pos >= index) {
			read += pos - index;
			read += 1;

			// A header with an empty value is skipped and never stored.
			if (pos > index) {

				// Leading spaces are skipped before the trim; the whole value is trimmed anyway.
				while (in.charAt(index) == ' ')
					++index;

				final String second = in.substring(index, pos).trim();

				this.add(name, second);

			}

		} else {
			throw new ParseException("EOL not found: " + in, index);
		}

		this.size += read;
		// The offset just past this line's CRLF, where the next line begins.
		return pos + 2;
	}

	int size;
}
