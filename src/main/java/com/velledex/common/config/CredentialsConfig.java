package com.velledex.common.config;

/**
 * Username settings and password field labels for entering credentials.
 */
public class CredentialsConfig implements MoboConfigBase
{    
    private static final long serialVersionUID = -2188234064017598958L;

    /** Maximum allowed length of the password label */
    private static final int LABEL_MAX_LEN = 20;

    /** username field settings */
    private UsernameConfig username = new UsernameConfig();

    /** the label of the password field */
    private String passwordLabel = "Enter password:";

    /** the label of the password confirm (repeat) field */
    private String passwordConfirmLabel = "Confirm password:";

    @Override
    public void validate() throws IllegalArgumentException
    {
        // Only passwordLabel is length-checked (max 20); the confirm label is not checked.
        ConfigUtils.validateFieldLength("passwordLabel", this.passwordLabel, LABEL_MAX_LEN);
        // This throws a NullPointerException if setUsername was given null.
        this.username.validate();
    }

    public void setUsername(UsernameConfig username)
    {
        this.username = username;
    }

    public UsernameConfig getUsername()
    {
        return this.username;
    }

    public void setPasswordLabel(String passwordLabel)
    {
        this.passwordLabel = passwordLabel;
    }

    public String getPasswordLabel()
    {
        return this.passwordLabel;
    }

    public void setPasswordConfirmLabel(String passwordConfirmLabel)
    {
        this.passwordConfirmLabel = passwordConfirmLabel;
    }

    public String getPasswordConfirmLabel()
    {
        return this.passwordConfirmLabel;
    }

}
