package com.velledex.common.config;

import java.util.HashSet;
import java.util.Set;

/**
 * The whitelist and blacklist start empty and are never null unless a caller sets null; no
 * relation between them is enforced.
 */
public class SSIDSettingsConfig implements MoboConfigBase {
	
	private Set<String> autoSecureWhitelist = new HashSet<String>();
	private Set<String> autoSecureBlacklist = new HashSet<String>();
	private boolean isAutoSecureEnabled = false;

	@Override
	public void validate() throws IllegalArgumentException {
	}

	/**
	 * @return the autoSecureWhitelist
	 */
	public Set<String> getAutoSecureWhitelist() {
		// Returns the live set, so changes made by callers change this configuration.
		return autoSecureWhitelist;
	}

	/**
	 * @param autoSecureWhitelist the autoSecureWhitelist to set
	 */
	public void setAutoSecureWhitelist(Set<String> autoSecureWhitelist) {
		this.autoSecureWhitelist = autoSecureWhitelist;
	}

	/**
	 * @return the autoSecureBlacklist
	 */
	public Set<String> getAutoSecureBlacklist() {
		return autoSecureBlacklist;
	}

	/**
	 * @param autoSecureBlacklist the autoSecureBlacklist to set
	 */
	public void setAutoSecureBlacklist(Set<String> autoSecureBlacklist) {
		this.autoSecureBlacklist = autoSecureBlacklist;
	}

	/**
	 * @return the isAutoSecureEnabled
	 */
	public boolean isAutoSecureEnabled() {
		return isAutoSecureEnabled;
	}

	/**
	 * @param isAutoSecureEnabled the isAutoSecureEnabled to set
	 */
	public void setAutoSecureEnabled(boolean isAutoSecureEnabled) {
		this.isAutoSecureEnabled = isAutoSecureEnabled;
	}
}
