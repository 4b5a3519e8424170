/*
 * Serializable holder for a message sent to a client through FCM: a string data map plus five
 * other parts kept as plain strings, each null until set.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class FcmV1RequestForClient implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * LinkedHashMap keeps entries in insertion order; getData returns this same map, so callers
     * add entries to it directly, and setData replaces it with whatever map is passed, null
     * included.
     */
    private Map<String, String> data = new LinkedHashMap<String, String>();
    /**
     * Each part is held as one string and passed along unchanged; nothing here checks its format.
     */
    private String notification = null;
    private String androidConfig = null;
    private String apnsConfig = null;
    private String fcmOptions = null;
    private String webpushConfig = null;

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public String getNotification() {
        return notification;
    }

    public void setNotification(String notification) {
        this.notification = notification;
    }

    public String getAndroidConfig() {
        return androidConfig;
    }

    public void setAndroidConfig(String androidConfig) {
        this.androidConfig = androidConfig;
    }

    public String getApnsConfig() {
        return apnsConfig;
    }

    public void setApnsConfig(String apnsConfig) {
        this.apnsConfig = apnsConfig;
    }

    public String getFcmOptions() {
        return fcmOptions;
    }

    public void setFcmOptions(String fcmOptions) {
        this.fcmOptions = fcmOptions;
    }

    public String getWebpushConfig() {
        return webpushConfig;
    }

    public void setWebpushConfig(String webpushConfig) {
        this.webpushConfig = webpushConfig;
    }
}
