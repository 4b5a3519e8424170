/*
 * Holds the four texts of a yes/no consent dialog: title, body, confirm label and cancel label.
 * The constructor fills each with default wording, and setters replace them one at a time.
 * validate checks that none of the four is null, so a null passed to a setter is only caught when
 * validate runs.
 */
package com.velledex.common.config;

public class DataCollectionPromptConfig implements MoboConfigBase {
    
    private String dialogTitle;
    private String dialogBody;
    private String dialogConfirmationButtonText;
    private String dialogCancelButtonText;

    /**
     * Fills every field, so a new instance passes validate without any setter call.
     */
    public DataCollectionPromptConfig() {
        dialogTitle = "Anonymous Wi-Fi Data";
        dialogBody = "Do you agree to share anonymous information about the amount of data used while your device is on Wi-Fi? We would primarily use this information to improve our service.";
        dialogConfirmationButtonText = "Yes";
        dialogCancelButtonText = "No, thanks";
    }

    public String getDialogTitle() {
        return dialogTitle;
    }
    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }
    public String getDialogBody() {
        return dialogBody;
    }
    public void setDialogBody(String dialogBody) {
        this.dialogBody = dialogBody;
    }
    public String getDialogConfirmationButtonText() {
        return dialogConfirmationButtonText;
    }
    public void setDialogConfirmationButtonText(String dialogConfirmationButtonText) {
        this.dialogConfirmationButtonText = dialogConfirmationButtonText;
    }
    public String getDialogCancelButtonText() {
        return dialogCancelButtonText;
    }
    public void setDialogCancelButtonText(String dialogCancelButtonText) {
        this.dialogCancelButtonText = dialogCancelButtonText;
    }

    /**
     * Checks fields in declaration order and throws on the first null one. If title and body are
     * both null, only the dialogTitle message is reported. Empty strings pass.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        if (this.dialogTitle == null) {
            throw new IllegalArgumentException("dialogTitle must not be null.");
        }
        if (this.dialogBody == null) {
            throw new IllegalArgumentException("dialogBody must not be null.");
        }
        if (this.dialogConfirmationButtonText == null) {
            throw new IllegalArgumentException("dialogConfirmationButtonText must not be null.");
        }
        if (this.dialogCancelButtonText == null) {
            throw new IllegalArgumentException("dialogCancelButtonText must not be null.");
        }
    }
}
