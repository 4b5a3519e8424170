package com.velledex.common.config;

/**
 * Configuration of a response handler: its name, request variables and the
 * success and failure cases used to interpret the response.
 */
public class ResponseHandlerConfig implements MoboConfigBase {

	private static final long serialVersionUID = -21357020358465069L;

	/** Name of the response handler. */
	private String name;

	/**
	 * name->value pairs that should be sent in the request.
	 */
	private WriteRequestConfig.ParsedRequestValue[] vars;

	/** Response interpreters for success and failure cases. */
	private ResponseInterpreterConfig[] successCases = null;
	private ResponseInterpreterConfig[] failureCases = null;

	/** Set the name of the response handler, eg, "mobo" */
	public void setName(String name) {
		this.name = name;
	}

	/** Get the name of the response handler, eg, "mobo" */
	public String getName() {
		return this.name;
	}

	/**
	 * Set the name->value pairs to send in the request.
	 */
	public void setVars(WriteRequestConfig.ParsedRequestValue[] vars) {
		// Keeps its own copy of the array, so a later change to the caller's array does not affect
		// it; a null argument throws NullPointerException.
		this.vars = vars.clone();
	}

	/**
	 * Get the name->value pairs to send in the request.
	 */
	public WriteRequestConfig.ParsedRequestValue[] getVars() {
		// Returns the internal array directly, so changes made by callers are visible here.
		return this.vars;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		// Either a name or at least one success case is required
		if ((name == null) && (successCases == null)) {
			throw new IllegalArgumentException("Response handler name or at least one success case must be provided for defined response handlers.");
		}
		// Each element is validated, so a null entry in any of these arrays causes a
		// NullPointerException.
		if (vars != null) {
			for (WriteRequestConfig.ParsedRequestValue current : vars) {
				current.validate();
			}
		}
		if (successCases != null) {
			for (ResponseInterpreterConfig current : successCases) {
				current.validate();
			}
		}
		if (failureCases != null) {
			for (ResponseInterpreterConfig current : failureCases) {
				current.validate();
			}
		}
	}

	/**
	 * @param successCases
	 *            The successCases to set.
	 */
	public void setSuccessCases(ResponseInterpreterConfig[] successCases) {
		this.successCases = successCases;
	}

	/**
	 * @return Returns the successCases.
	 */
	public ResponseInterpreterConfig[] getSuccessCases() {
		return successCases;
	}

	/**
	 * @param failureCases
	 *            The failureCases to set.
	 */
	public void setFailureCases(ResponseInterpreterConfig[] failureCases) {
		this.failureCases = failureCases;
	}

	/**
	 * @return Returns the failureCases.
	 */
	public ResponseInterpreterConfig[] getFailureCases() {
		return failureCases;
	}
}
