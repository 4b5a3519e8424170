package com.velledex.common.config;

import java.util.regex.Pattern;

/**
 * Dynamic response data analyzer configuration.
 */
public class ResponseInterpreterConfig implements MoboConfigBase {

	/**
	 * Each setter compiles its regex right away, so a null argument throws and an invalid regex
	 * raises PatternSyntaxException when it is set.
	 */
	private static final long serialVersionUID = -5466478218172276594L;

	/** An unparsed regular expression to check against the body. */
	private String body;
	/** A pre-compiled pattern for a regular expression to check against the body */
	private Pattern bodyPattern;
	/**
	 * An unparsed regular expression to check against the sub path section of a
	 * URL (i.e. from / to ? in http://host:port/path?query)
	 */
	private String subPath;
	/**
	 * A pre-compiled pattern for a regular expression to check against the sub
	 * path section of a URL
	 */
	private Pattern subPathPattern;
	/**
	 * An unparsed regular expression to check against the headers, including
	 * headers and status line.
	 */
	private String headers;
	/** A pre-compiled pattern for a regular expression to check against the headers. */
	private Pattern headersPattern;

	/** Error message to display to mobile user on failed submission. */
	private String errorMsg = "FAILED";

	/** Error message to send to configuration layer. */
	private String verboseErrorMsg = "Submit Form Request Failed";

	/** Should the gateway resend the original request if a failure occurs? */
	private boolean retryRequest = false; // Don't send more than the user tells
	// us to.

	private boolean conflictCase = false;

	/** Should this conflict case be handled as a form postback? */
	private boolean isFormPostback = false;
	/** Should this conflict case be resolved manually by the end user? */
	private boolean manualResolution = false;

	/**
	 * Should this be treated as a form postback case?
	 * 
	 * @return True if this is a form postback case, otherwise false.
	 */
	public boolean getIsFormPostback() {
		return isFormPostback;
	}

	/**
	 * Set whether this should be treated as a form postback case.
	 * 
	 * @param flag
	 *            True if this is a form postback case.
	 */
	public void setIsFormPostback(boolean flag) {
		isFormPostback = flag;
	}

	/**
	 * Should this be treated as a manual resolution case?
	 * 
	 * @return True if the user should manually resolve the issue themselves,
	 *         otherwise false.
	 */
	public boolean getManualResolution() {
		return manualResolution;
	}

	/**
	 * Set whether this should be treated as a manual resolution case.
	 * 
	 * @param flag
	 *            True if the user should manually resolve the issue themselves.
	 */
	public void setManualResolution(boolean flag) {
		manualResolution = flag;
	}

	/** Allow error message to mobile user to be retrieved. */
	public String getErrorMsg() {
		return this.errorMsg;
	}

	/** Allow error message to mobile user to be set. */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/** Allow more verbose error message to be retrieved. */
	public String getVerboseErrorMsg() {
		return this.verboseErrorMsg;
	}

	/** Allow more verbose error message to be set. */
	public void setVerboseErrorMsg(String verboseErrorMsg) {
		this.verboseErrorMsg = verboseErrorMsg;
	}

	/** Allow retryRequest to be retrieved. */
	public boolean getRetryRequest() {
		return this.retryRequest;
	}

	/** Allow retryRequest to be set. */
	public void setRetryRequest(boolean retryRequest) {
		this.retryRequest = retryRequest;
	}

	/** Allow conflictCase to be retrieved. */
	public boolean getConflictCase() {
		return this.conflictCase;
	}

	/** Allow conflictCase to be set. */
	public void setConflictCase(boolean conflictCase) {
		this.conflictCase = conflictCase;
	}

	/**
	 * Set the regular expression to check the URL headers against.
	 * 
	 * @param headers
	 *            Regular expression string.
	 */
	public void setHeaders(String headers) {
		// Leaving headers unset keeps both headers and headersPattern null; callers must check
		// getHeadersPattern before use.
		this.headers = headers;
		this.headersPattern = Pattern.compile(headers);
	}

	/**
	 * Get the unparsed regular expression that should be used to check the URL
	 * headers.
	 */
	public String getHeaders() {
		return this.headers;
	}

	/** Get the compiled regular expression pattern used to check the URL headers. */
	public Pattern getHeadersPattern() {
		return this.headersPattern;
	}

	/**
	 * Set the regular expression to check the URL body against.
	 * 
	 * @param body
	 *            Regular expression string
	 */
	public void setBody(String body) {
		// As with the headers, an unset body leaves getBodyPattern returning null.
		this.body = body;
		this.bodyPattern = Pattern.compile(body);
	}

	/** Get the unparsed regular expression that should be used to check the URL body. */
	public String getBody() {
		return this.body;
	}

	/** Get the compiled regular expression pattern used to check the URL body. */
	public Pattern getBodyPattern() {
		return this.bodyPattern;
	}

	/**
	 * Set the regular expression to check the URL subPath against.
	 * 
	 * @param subPath
	 *            Regular expression string
	 */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
		this.subPathPattern = Pattern.compile(subPath);
	}

	/** Get the unparsed regular expression that should be used to check the URL subPath. */
	public String getSubPath() {
		return this.subPath;
	}

	/** Get the compiled regular expression pattern used to check the URL subPath. */
	public Pattern getSubPathPattern() {
		return this.subPathPattern;
	}

	/**
	 * Validate the configuration. At least one of body, subPath and headers
	 * must be set.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		// Only the raw strings are checked; they are set together with their compiled patterns by
		// the setters.
		if ((this.body == null) && (this.subPath == null) && (this.headers == null)) {
			throw new IllegalArgumentException("Response Interpreter Configuration missing regular expression.");
		}
	}

}
