/*
 * Adds one refresh setting, a VariableParserConfig, to the inherited request matching settings,
 * stored and returned unchecked.
 */
package com.velledex.common.config;

public class RefreshConfig extends RequestMatcherConfig {

	private static final long serialVersionUID = 4878586021889963538L;

	private VariableParserConfig refresh;

	public VariableParserConfig getRefresh() {
		return refresh;
	}

	public void setRefresh(VariableParserConfig refresh) {
		this.refresh = refresh;
	}

}
