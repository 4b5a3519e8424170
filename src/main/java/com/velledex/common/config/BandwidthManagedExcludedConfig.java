/*
 * Lists content types and domain patterns that bandwidth management excludes; only the domain
 * entries are checked as regular expressions.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class BandwidthManagedExcludedConfig implements MoboConfigBase {

	private String[] contentTypes = {
	    "application/x-mpegurl",
        "vnd.apple.mpegurl" 
        };
    private String[] domains = {};


	public String[] getContentTypes() {
		return contentTypes;
	}


	public void setContentTypes(String[] contentTypes) {
		this.contentTypes = contentTypes;
	}


	public String[] getDomains() {
		return domains;
	}


	public void setDomains(String[] domains) {
		this.domains = domains;
	}


	@Override
	public void validate() throws IllegalArgumentException {
		validatePatterns(this.domains);
	}
	
	private static void validatePatterns(String[] patterns) {
		if (patterns != null) {
			for (String pattern : patterns) {
				try {
					// Compiles each entry to surface syntax errors, for example "a(b" produces
					// IllegalArgumentException "Bad regex: a(b"; a null array is skipped.
					Pattern.compile(pattern);
				} catch (PatternSyntaxException pse) {
					throw new IllegalArgumentException("Bad regex: " + pattern);
				}
			}
		}
	}
}
