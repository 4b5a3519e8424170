package com.velledex.common.config;

import com.velledex.q.error.WrappedException;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Matches a request by sub path, headers and body regexes plus lists of exclusion regexes; a null
 * pattern field means that part is not tested.
 */
public class RequestMatcherConfig implements MoboConfigBase {

	private static final long serialVersionUID = 2053439614325606121L;

	/**
	 * Sub path or header or header match pattern. If only one type of match is
	 * used, other fields may be null.<br>
	 * Subpath match is a pattern string that the sub-path of the URL<br>
	 * must match. This is not the entire URL, but only the part following<br>
	 * the server and port.<br>
	 * Header match is a pattern string that must match the full request header.<br>
	 * (For example, "GET / HTTP 1.1[RETURN]HOST: machine name[RETURN]...")<br>
	 * The most recently loaded full request header will be checked against this
	 * pattern.
	 */
	private String subPath, headers, body, bodyStart;

	private Pattern subPathPattern, headersPattern, bodyPattern;

	public RequestMatcherConfig() {
	}

	public RequestMatcherConfig(String subPath, String headers, String body) {
		this.setSubPath(subPath);
		this.setHeaders(headers);
		this.setBody(body);
	}

	public RequestMatcherConfig(String subPath) {
		this(subPath, null, null);
	}

	public RequestMatcherConfig(String subPath, String headers, String body, String[] notSubPathPatterns, String[] notHeaderPatterns,
			String[] notBodyPatterns) {
		this(subPath, headers, body);
		this.setNotSubPathPatterns(notSubPathPatterns);
		this.setNotHeaderPatterns(notHeaderPatterns);
		this.setNotBodyPatterns(notBodyPatterns);
	}

	private String[] notSubPathPatterns;
	private List<Pattern> notSubPathPatternsInternal = new LinkedList<Pattern>();

	/**
	 * The pattern is compiled once, with the ignoreCase of the first call; later calls reuse it
	 * whatever flag they pass, and setSubPath does not clear it.
	 */
	private synchronized Pattern getSubPathPattern(boolean ignoreCase) {
		if (this.subPathPattern == null && this.subPath != null) {
			if (ignoreCase) {
				this.subPathPattern = Pattern.compile(this.subPath, Pattern.CASE_INSENSITIVE);
			} else {
				this.subPathPattern = Pattern.compile(this.subPath);
			}
		}

		return this.subPathPattern;
	}

	/**
	 * Compiled once on first use with the first caller's ignoreCase; an empty internal list is the
	 * "not yet compiled" marker, so setNotSubPathPatterns after that call has no effect.
	 */
	private synchronized List<Pattern> getNotSubPathPatterns(boolean ignoreCase) {
		if (this.notSubPathPatterns != null && this.notSubPathPatterns.length > 0 && this.notSubPathPatternsInternal.size() == 0) {
			for (String current : this.notSubPathPatterns) {
				if (ignoreCase) {
					this.notSubPathPatternsInternal.add(Pattern.compile(current, Pattern.CASE_INSENSITIVE));
				} else {
					this.notSubPathPatternsInternal.add(Pattern.compile(current));
				}
			}
		}
		return this.notSubPathPatternsInternal;
	}

	/**
	 * Checks the given request parts against the configured patterns. With
	 * isMissingMatch set, a missing (null) request part does not fail a
	 * configured pattern.
	 */
	public boolean isMatch(boolean isMissingMatch, boolean ignoreCase, String url, String headers, String bodyIn) {
		// If subpath was set empty/null then we will not test the subpath
		if (this.subPath != null) {
			// With isMissingMatch set, a null request part passes its configured pattern instead
			// of failing it.
			if (url == null) {
				if (!isMissingMatch) {
					return false;
				}
			} else if (!this.getSubPathPattern(ignoreCase).matcher(url).matches()) {
				return false;
			}
		}

		// If notsubpath was set empty/null then we will not test the
		// notsubpath
		if (url != null) {
			for (Pattern current : this.getNotSubPathPatterns(ignoreCase)) {
				if (current.matcher(url).matches()) {
					return false; // need to sepcify the element
				}
			}
		}
		// If header was set empty/null then we will not test the header
		if (this.headers != null) { // Always use null as empty
			if (headers == null) {
				if (!isMissingMatch) {
					return false;
				}
			} else {
				// Header patterns are always case sensitive; ignoreCase applies only to the sub
				// path patterns.
				if (this.getHeadersPattern() != null && !this.getHeadersPattern().matcher(headers).matches()) {
					return false;
				}
			}
		}
		if (headers != null) {
			// Header and body exclusion lists are compiled eagerly by their setters, unlike the
			// sub path list.
			for (Pattern current : this.notHeaderPatternsInternal) {
				if (current.matcher(headers).matches()) {
					return false; // need to sepcify the element
				}
			}
		}

		// A configured bodyStart replaces the body pattern
		if (this.bodyStart != null) {
			// Reapplying bodyStart on every call keeps body and bodyPattern in step with it even
			// after a later setBody.
			this.setBodyStart(this.bodyStart);
		}

		if (this.body != null) {
			if (bodyIn == null) {
				if (!isMissingMatch) {
					return false;
				}
			}

			// In bodyStart mode lookingAt() is used, so only a prefix of the body must match; e.g.
			// "<html>" accepts "<html><body>...".
			if (bodyIn != null && this.isBodyStart) {
				// here body becomes bodystart
				if (!this.bodyPattern.matcher(bodyIn).lookingAt()) {
					return false;
				}
			}
			if (bodyIn != null && !this.isBodyStart && !this.bodyPattern.matcher(bodyIn).matches()) {
				return false;
			}

		}

		// Exclusions use matches(), so an exclusion pattern must cover the whole body, not just a
		// fragment.
		if (bodyIn != null) {
			for (Pattern current : this.notBodyPatternsInternal) {
				if (current.matcher(bodyIn).matches()) {
					return false; // need to sepcify the element
				}
			}
		}

		return true;
	}

	/**
	 * To check supported pattern in RequestDefpattern.
	 * 
	 * @param ignoreCase
	 * @param url
	 * @param headers
	 * @param body
	 * @return
	 */
	public boolean isMatch(boolean ignoreCase, String url, String headers, String body) {
		// Strict form: a configured pattern fails when the matching request part is null.
		return this.isMatch(false, ignoreCase, url, headers, body);
	}

	/**
	 * Sub path to match. If only one type of match is used, other fields may be
	 * null. Subpath match is a pattern string that the sub-path of the URL must
	 * match. This is not the entire URL, but only the part following the server
	 * and port. (For example, "index.php" or "index.php?.*" or ...)
	 * 
	 * @return the subPath
	 */
	public String getSubPath() {
		return this.subPath;
	}

	/**
	 * @param subPath
	 *            the subPath to set
	 */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}

	/**
	 * @return the notSubPathPatterns
	 */
	public String[] getNotSubPathPatterns() {
		return this.notSubPathPatterns;
	}

	/**
	 * @param notSubPathPatterns
	 *            the notSubPathPatterns to set
	 */
	public void setNotSubPathPatterns(String[] notSubPathPatterns) {
		this.notSubPathPatterns = notSubPathPatterns;
	}

	/**
	 * Get header to match. If only one type of match is used, other fields may
	 * be null. Header matching matches the entire header. (For example,
	 * "GET / HTTP 1.1[RETURN]HOST: machine name[RETURN]...") the most recently
	 * loaded full request header will be checked against this pattern
	 * 
	 * @return the headers
	 */
	public String getHeaders() {
		return this.headers;
	}

	/**
	 * Returns null when no header pattern is set; callers must check before use.
	 */
	public synchronized Pattern getHeadersPattern() {
		if (this.headersPattern == null) {
			if (this.headers == null) {
				this.headersPattern = null;
			} else {
				this.headersPattern = Pattern.compile(this.headers);
			}
		}

		return this.headersPattern;
	}

	/**
	 * Set the header value, which may be a regex.
	 * 
	 * @param headers
	 */
	public void setHeaders(String headers) {
		this.headers = headers;

		// Recompile the pattern in case its changed
		if (this.headers == null) {
			this.headersPattern = null;
		} else {
			this.headersPattern = Pattern.compile(headers);
		}
	}

	private String[] notHeaderPatterns;
	private List<Pattern> notHeaderPatternsInternal = new LinkedList<Pattern>();

	/**
	 * @return the notHeaderPatterns
	 */
	public String[] getNotHeaderPatterns() {
		// The internal list is created at construction and never set to null, so this branch does
		// not run.
		if ((this.notHeaderPatternsInternal == null) && (this.notHeaderPatterns != null)) {
			this.setNotHeaderPatterns(this.notHeaderPatterns);
		}
		return this.notHeaderPatterns;
	}

	/**
	 * @param notHeaderPatterns
	 *            the notHeaderPatterns to set
	 */
	public void setNotHeaderPatterns(String[] notHeaderPatterns) {

		this.notHeaderPatterns = notHeaderPatterns;
		// Cleared first so that setting a new array replaces the old exclusions rather than adding
		// to them.
		this.notHeaderPatternsInternal.clear();
		if (this.notHeaderPatterns != null)
			for (String current : this.notHeaderPatterns) {
				this.notHeaderPatternsInternal.add(Pattern.compile(current));
			}
	}

	/**
	 * @return get the body pattern.
	 */
	public String getBody() {
		return this.body;
	}

	/**
	 * Does not reset isBodyStart; a configured bodyStart wins again on the next isMatch call.
	 */
	public void setBody(String body) {
		this.body = body;

		// Recompile the pattern in case its changed
		if (this.body == null) {
			this.bodyPattern = null;
		} else {
			this.bodyPattern = Pattern.compile(body);
		}
	}

	/**
	 * isBodyStart deals with the cases when we are just looking for the desired
	 * page start
	 */
	private boolean isBodyStart = false;

	/**
	 * @return the bodyStart
	 */
	public String getBodyStart() {
		return this.bodyStart;
	}

	/**
	 * @param bodyStart
	 *            the bodyStart to set
	 */
	public void setBodyStart(String bodyStart) {
		this.bodyStart = bodyStart;
		this.body = bodyStart;
		this.isBodyStart = true;
		this.bodyPattern = Pattern.compile(bodyStart);
	}

	private String[] notBodyPatterns;
	private List<Pattern> notBodyPatternsInternal = new LinkedList<Pattern>();

	/**
	 * @return the notBodyPatterns
	 */
	public String[] getNotBodyPatterns() {

		if (this.notBodyPatternsInternal == null && this.notBodyPatterns != null) {
			this.setNotBodyPatterns(this.notBodyPatterns);
		}
		return this.notBodyPatterns;
	}

	/**
	 * @param notBodyPatterns
	 *            the notBodyPatterns to set
	 */
	public void setNotBodyPatterns(String[] notBodyPatterns) {
		this.notBodyPatterns = notBodyPatterns;
		this.notBodyPatternsInternal.clear();
		if (this.notBodyPatterns != null)
			for (String current : this.notBodyPatterns) {
				this.notBodyPatternsInternal.add(Pattern.compile(current));
			}
	}

	@Override
	public void validate() {
		setHeaders(this.headers); // Validate header pattern
		// bodyStart counts here because setting it also sets body.
		if ((this.subPath == null) && (this.headers == null) && (this.body == null))
			throw new IllegalArgumentException("At least one request component must be set");
	}

	@Override
	public String toString() {
		return "[subpath=\"" + this.subPath + "\" headers=\"" + this.headers + "\" body=\"" + this.body + "\"";
	}

	/**
	 * To return the first match among a given request default pattern list.
	 * 
	 * @param requestDefPattern
	 *            patterns to check, in order.
	 * @param ignoreCase
	 * @param url
	 * @param headers
	 * @param body
	 * @return first match found.
	 * @throws WrappedException
	 *             if no match found.
	 */
	public static RequestMatcherConfig getFirstMatch(RequestMatcherConfig[] requestDefPattern, boolean ignoreCase, String url, String headers,
			String body) throws WrappedException {
		if (requestDefPattern != null) {
			for (RequestMatcherConfig current : requestDefPattern) {
				if (current.isMatch(ignoreCase, url, headers, body)) {
					return current;
				}
			}
		}
		// A null array and an empty one both end up here.
		throw new WrappedException("No match: url=" + url + " headers=" + headers + " body=" + body);
	}
}
