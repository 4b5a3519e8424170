package com.velledex.common.config;

public class RequestResponseConfig extends RequestMatcherConfig {

	private static final long serialVersionUID = 6182897001823274257L;

	/**
	 * If the subpath matches, we'll use this cached response.
	 */
	private CacheResponseConfig response;

	/**
	 * Validates the matcher before the cached response; the response is optional.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		super.validate();
		if (this.response != null) {
			response.validate();
		}
	}

	/**
	 * @param response
	 *            the response to set
	 */
	public void setResponse(CacheResponseConfig response) {
		this.response = response;
	}

	/**
	 * @return the response
	 */
	public CacheResponseConfig getResponse() {
		return response;
	}

}
