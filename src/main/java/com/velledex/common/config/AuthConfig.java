/*
 * Names a form-authentication setup and requires both the name and the form config to be present
 * before delegating validation to the form config.
 */
package com.velledex.common.config;

public class AuthConfig implements MoboConfigBase {
	private static final long serialVersionUID = -3868794082321431992L;
	private String name;
	private FormAuthConfig formAuth;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public FormAuthConfig getFormAuth() {
		return formAuth;
	}

	public void setFormAuth(FormAuthConfig formAuth) {
		this.formAuth = formAuth;
	}

    @Override
    public void validate() throws IllegalArgumentException {
        if (name == null)
            throw new IllegalArgumentException("A unique name must be provided");	    
        if (formAuth == null)
            throw new IllegalArgumentException("Form auth config must be provided");
        formAuth.validate();
    }
}
