package com.velledex.common.config;

/**
 * The activation e-mail section of the global config: who is told when the app is set up; no
 * recipients means no e-mail is sent.
 */
public class ActivationEmailConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Starts empty, not null, so a config that never sets recipients passes validate and sends no
     * e-mail.
     */
    private String[] recipients = new String[0];

    public String[] getRecipients() {
        return recipients;
    }

    public void setRecipients(String[] recipients) {
        this.recipients = recipients;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        // An empty array is accepted. Only null is refused.
        if (recipients == null) {
            throw new IllegalArgumentException("Activation e-mail recipients cannot be null");
        }
    }
}
