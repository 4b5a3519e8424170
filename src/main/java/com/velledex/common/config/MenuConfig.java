/*
 * Holds the menu settings: which action the menu runs, whether the report-problem, support and
 * website entries are hidden, and the keys for their titles. Each title getter passes its stored
 * key through LocalizedTextConfig.get instead of returning it as is, and validate() accepts only
 * the three action constants.
 */
package com.velledex.common.config;

public class MenuConfig implements MoboConfigBase {
    public static final String MENU_ACTION_STANDARD = "standard";
    public static final String MENU_ACTION_PR_ONLY = "prOnly";
    public static final String MENU_ACTION_HELP_ONLY = "helpOnly";

	/**
	 * Defaults to the standard action. Any other value must equal one of the three constants, or
	 * validate() throws.
	 */
	private String action = MENU_ACTION_STANDARD;

    private boolean hideReportProblem=false;
	private boolean hideSupport=false;
    /**
     * Holds a key, not display text. By default it is the name of the matching CustomizableStrings
     * entry, which the getter resolves.
     */
    private String supportTitleOverride= LocalizedTextConfig.CustomizableStrings.supportTitleOverride.name();
    private String faqTitleOverride= LocalizedTextConfig.CustomizableStrings.faqTitle.name();
    private boolean supportSendSilentPr = false;

    private boolean hideWebsite=false;
    private String websiteTitleOverride= LocalizedTextConfig.CustomizableStrings.websiteTitleOverride.name();

    public boolean isHideReportProblem() {
		return hideReportProblem;
	}
	public void setHideReportProblem(boolean hideReportProblem) {
		this.hideReportProblem = hideReportProblem;
	}
	public boolean isHideSupport() {
		return hideSupport;
	}
	public void setHideSupport(boolean hideSupport) {
		this.hideSupport = hideSupport;
	}
    public String getSupportTitleOverride() {
        // Reads back a value set through the setter by way of the same lookup, so callers never
        // get the raw key.
        return LocalizedTextConfig.get(this.supportTitleOverride);
    }
    public void setSupportTitleOverride(String supportTitleOverride) {
        this.supportTitleOverride = supportTitleOverride;
    }
    public String getFaqTitleOverride() {
        return LocalizedTextConfig.get(this.faqTitleOverride);
    }
    public void setFaqTitleOverride(String faqTitleOverride) {
        this.faqTitleOverride = faqTitleOverride;
    }

    public boolean isHideWebsite() {
        return hideWebsite;
    }
    public void setHideWebsite(boolean hideWebsite) {
        this.hideWebsite = hideWebsite;
    }
    public String getWebsiteTitleOverride() {
        return LocalizedTextConfig.get(this.websiteTitleOverride);
    }
    public void setWebsiteTitleOverride(String websiteTitleOverride) {
        this.websiteTitleOverride = websiteTitleOverride;
    }

	/**
	 * Gives true only when the action is exactly "helpOnly". Standard and prOnly both give false
	 * here.
	 */
	public boolean isHelpOnly() {
		return MENU_ACTION_HELP_ONLY.equals(action);
	}
	public boolean isSendPROnly() {
		return MENU_ACTION_PR_ONLY.equals(action);
	}
    public String getAction() {
        return action;
    }
    public void setAction(String action) {
        this.action = action;
    }
    public boolean isSupportSendSilentPr() {
        return supportSendSilentPr;
    }
    public void setSupportSendSilentPr(boolean supportSendSilentPr) {
        this.supportSendSilentPr = supportSendSilentPr;
    }

    @Override
    public void validate() throws IllegalArgumentException {
    	// The constants are on the left, so a null action fails all three checks and is rejected
    	// with a message ending in "null".
    	if(!MENU_ACTION_STANDARD.equals(action) && !MENU_ACTION_PR_ONLY.equals(action) && !MENU_ACTION_HELP_ONLY.equals(action))
    		throw new IllegalArgumentException("action is not valid: "+action);

    }
}
