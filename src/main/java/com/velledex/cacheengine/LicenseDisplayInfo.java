package com.velledex.cacheengine;

/**
 * The texts of the subscribe and unsubscribe dialogs, built by
 * NetworkSettingsManager.createDisplayInfo.
 */
public final class LicenseDisplayInfo {
    public final String title;
    public final String description;
    /** The subscribe or unsubscribe button text of the license. */
    public final String unsubscribeConfirmText;
    public final String unsubscribeDeclineText;
    /** The confirm-subscription button text; null for the unsubscribe dialog. */
    public final String subscribeConfirmText;

    /**
     * Stores the texts as passed, with no checks; the fields are final, so a dialog with other
     * texts needs a new instance.
     */
    public LicenseDisplayInfo(String title, String description, String unsubscribeConfirmText,
            String unsubscribeDeclineText, String subscribeConfirmText) {
        this.title = title;
        this.description = description;
        this.unsubscribeConfirmText = unsubscribeConfirmText;
        this.unsubscribeDeclineText = unsubscribeDeclineText;
        this.subscribeConfirmText = subscribeConfirmText;
    }
}
