/*
 * Holds a text pair, the string to replace and its replacement, whose getters throw
 * WrappedException while that value is still null.
 */
package com.velledex.common.config;

import com.velledex.q.error.WrappedException;

public class ReplacementConfig implements MoboConfigBase {

	private static final long serialVersionUID = 4133090540735892157L;

	private String toReplace, replaceWith;

	public String getToReplace() throws WrappedException {
		if (toReplace == null) {
			throw new WrappedException("No toReplace configured");
		}
		return toReplace;
	}

	public void setToReplace(String toReplace) {
		this.toReplace = toReplace;
	}

	public String getReplaceWith() throws WrappedException {
		if (replaceWith == null) {
			throw new WrappedException("No replaceWith configured");
		}
		return replaceWith;
	}

	public void setReplaceWith(String replaceWith) {
		this.replaceWith = replaceWith;
	}

	/**
	 * Accepts null values, so a missing value shows up only when its getter is called.
	 */
	@Override
	public void validate() throws IllegalArgumentException {
		// nothing to validate
	}

}
