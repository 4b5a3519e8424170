package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * The FCM token that a client sends to the management console.
 */
public class FcmFromClient implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until setFcmToken is called; the setter stores the value unchecked.
     */
    private String fcmToken;

    public String getFcmToken() {
        return fcmToken;
    }
    public void setFcmToken(String fcmToken) {
        this.fcmToken = fcmToken;
    }
}
