/*
 * Holds the username prompt label and a default domain and username. A default wrapped in percent
 * signs names an environment variable, which is read when the value is looked up. validate checks
 * only the label, against LABEL_MAX_LEN through ConfigUtils.
 */
package com.velledex.common.config;

public class UsernameConfig implements MoboConfigBase {
	private static final long serialVersionUID = -6746725137872197642L;
	private static final String ENVVAR_INDICATOR = "%";
	private static final int LABEL_MAX_LEN = 20;

	private String usernameLabel = "Username:";
	private String usernameDefaultDomain = "";
	private String usernameDefaultUsername = "";
	
	@Override
	public void validate() throws IllegalArgumentException {
		ConfigUtils.validateFieldLength("usernameLabel", usernameLabel, LABEL_MAX_LEN);
	}

	public void setUsernameLabel(final String usernameLabel) {
		this.usernameLabel = usernameLabel;
	}

	public String getUsernameLabel() {
		return usernameLabel;
	}

	public void setUsernameDefaultDomain(final String usernameDefaultDomain) {
		this.usernameDefaultDomain = usernameDefaultDomain;
	}

	public String getUsernameDefaultDomain() {
		return usernameDefaultDomain;
	}

	public void setUsernameDefaultUsername(final String usernameDefaultUsername) {
		this.usernameDefaultUsername = usernameDefaultUsername;
	}

	public String getUsernameDefaultUsername() {
		return usernameDefaultUsername;
	}
	
	public static String getDereferencedString(final String fillin) {
		
		// Both ends must carry the marker. "%USERDOMAIN%" returns System.getenv("USERDOMAIN"),
		// which is null when that variable is unset, while "corp" or "%corp" comes back as given.
		if (fillin.startsWith(ENVVAR_INDICATOR) && fillin.endsWith(ENVVAR_INDICATOR)) {
			final String envVar = fillin.substring(1, fillin.length() - 1);
			final String envVal = System.getenv(envVar);
			return envVal;
		} else {
			return fillin;
		}
	}
	
	/**
	 * The value is resolved on each call and never stored, so getUsernameDefaultUsername still
	 * returns the raw value with its markers.
	 */
	public String getDefaultUsername() {
		return getDereferencedString(usernameDefaultUsername);
	}
	
	public String getDefaultDomain() {
		return getDereferencedString(usernameDefaultDomain);
	}
}
