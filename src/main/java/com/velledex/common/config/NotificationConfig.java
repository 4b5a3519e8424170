package com.velledex.common.config;


/**
 * Title and body of a trial or survey notification.
 */
public class NotificationConfig implements MoboConfigBase {
    private static final long serialVersionUID = 1L;

    /**
     * Empty strings by default, which pass validate. Only null is refused.
     */
    private String title = "";
    private String body = "";

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        if (title == null || body == null) {
            throw new IllegalArgumentException("Notification title and body cannot be null");
        }
    }
}
