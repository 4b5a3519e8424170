package com.velledex.common.config;

/**
 * The prompt that asks the user for usage access (to count data per app): its title and text, in
 * which ${APP_NAME} stands for the app's label.
 */
public class DataUsagePermissionPromptConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    private String dialogTitle = "Usage access";
    /**
     * ${APP_NAME} stays in the stored text and is replaced by the app's label only when the prompt
     * is shown.
     */
    private String dialogText = "${APP_NAME} needs usage access to count the data each app uses.";

    public String getDialogTitle() {
        return dialogTitle;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public String getDialogText() {
        return dialogText;
    }

    public void setDialogText(String dialogText) {
        this.dialogText = dialogText;
    }

    /**
     * Nothing is checked, so either text may be null after a setter call.
     */
    @Override
    public void validate() throws IllegalArgumentException {
    }
}
