/*
 * Matches a request URI against an optional regular-expression sub-path, and with no sub-path
 * every URI matches. Otherwise the pattern is compiled on first use and cached, so the case flag
 * passed to that first isMatch call sets case sensitivity for every later call.
 */
package com.velledex.common.config;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SubPathConfigAbstract implements MoboConfigBase {
	private static final long serialVersionUID = -1463682072646993042L;
	protected String subPath;
	protected Pattern subPathPattern;
	
	public boolean isMatch(String uri, boolean isCaseInsensitive) {
		if (subPath == null) {
			return true;
		}
		
		// A pattern that fails to compile is not cached, so each later call compiles again, prints
		// again and returns false.
		if (subPathPattern == null) {
			synchronized (subPath) {
				if (subPathPattern == null) {
					try {
						if (isCaseInsensitive) {
							subPathPattern = Pattern.compile(subPath, Pattern.CASE_INSENSITIVE);
						} else {
							subPathPattern = Pattern.compile(subPath);
						}
					} catch (PatternSyntaxException e) {
						System.err.println("Invalid eventable path, skipping it: subpath=" + uri + " : " + e.getMessage());
						return false;
					}
				}
			}
		}
		
		try {
			if (subPathPattern != null && uri != null) {
				// matches() needs the whole URI to fit, so "/a/.*" accepts "/a/b" but not
				// "/x/a/b".
				return subPathPattern.matcher(uri).matches();
			}
		} catch (Exception e) {
			// do nothing
		}
		
		return false;
	}
	
	public String getSubPath() {
		return subPath;
	}

	/**
	 * The cached pattern is not cleared here, so isMatch keeps using the pattern compiled from the
	 * earlier value.
	 */
	public void setSubPath(String subPath) {
		this.subPath = subPath;
	}
	
	@Override
	public void validate() {}
}
