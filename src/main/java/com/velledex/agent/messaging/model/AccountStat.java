package com.velledex.agent.messaging.model;

import java.io.Serializable;

/**
 * Identifies the account, application and state that a posted statistic belongs to.
 */
public class AccountStat implements Serializable {

    /**
     * Part of the serialized form; changing it stops older serialized instances from being read
     * back.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed types, so an unset field stays null rather than 0 or false.
     */
    private Integer uid;
    private String url;
    private String appType;
    private String user;
    private Boolean online;
    private Boolean usedCache;
    private String readCacheMode;
    private String statSource;
    private String statSourceVersion;

    /**
     * Null when never set; unboxing the result into an int then throws a NullPointerException.
     */
    public Integer getUid() {
        return uid;
    }
    public void setUid(Integer uid) {
        this.uid = uid;
    }
    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }
    public String getAppType() {
        return appType;
    }
    public void setAppType(String appType) {
        this.appType = appType;
    }
    public String getUser() {
        return user;
    }
    public void setUser(String user) {
        this.user = user;
    }
    /**
     * Null, not false, when never set.
     */
    public Boolean getOnline() {
        return online;
    }
    public void setOnline(Boolean online) {
        this.online = online;
    }
    public Boolean getUsedCache() {
        return usedCache;
    }
    public void setUsedCache(Boolean usedCache) {
        this.usedCache = usedCache;
    }
    public String getReadCacheMode() {
        return readCacheMode;
    }
    public void setReadCacheMode(String readCacheMode) {
        this.readCacheMode = readCacheMode;
    }
    public String getStatSource() {
        return statSource;
    }
    public void setStatSource(String statSource) {
        this.statSource = statSource;
    }
    public String getStatSourceVersion() {
        return statSourceVersion;
    }
    public void setStatSourceVersion(String statSourceVersion) {
        this.statSourceVersion = statSourceVersion;
    }
}
