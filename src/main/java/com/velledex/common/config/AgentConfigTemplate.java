/*
 * Serializable holder for agent settings. Each field gets its default at declaration, and each
 * getter or setter reads or writes one field directly, with no checks. toString joins the fields
 * it names into one comma-separated name:value string.
 */
package com.velledex.common.config;

import com.velledex.common.identity.Preferences;

import java.io.Serializable;

public class AgentConfigTemplate implements Serializable {

    /**
     * Fixed so that instances serialized earlier still match this class; changing it makes those
     * stored forms fail to deserialize.
     */
    private static final long serialVersionUID = -5663391914698298094L;
    
    /**
     * A new instance starts with every boolean true except encryptCache, which is false.
     */
    private boolean offline = true;    
    private boolean guiEnabled = true;
    private boolean ieToolbarEnabled = true;
    private boolean systrayEnabled = true;
    private boolean isConfirmPwUpdate = true;
    private boolean statsEnabled = true;
    /**
     * Stored as the enum constant's name, so the default is "STANDARD". setCacheMode accepts any
     * string and does not check it against Preferences.CacheMode.
     */
    private String cacheMode = Preferences.CacheMode.STANDARD.name();
    private boolean encryptCache = false;

    /**
     * @return the encryptCache
     */
    public boolean isEncryptCache() {
        return encryptCache;
    }

    /**
     * @param encryptCache the encryptCache to set
     */
    public void setEncryptCache(boolean encryptCache) {
        this.encryptCache = encryptCache;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public boolean isGuiEnabled() {
        return guiEnabled;
    }

    public void setGuiEnabled(boolean guiEnabled) {
        this.guiEnabled = guiEnabled;
    }

    public boolean isIeToolbarEnabled() {
        return ieToolbarEnabled;
    }

    public void setIeToolbarEnabled(boolean ieToolbarEnabled) {
        this.ieToolbarEnabled = ieToolbarEnabled;
    }

    public boolean isSystrayEnabled() {
        return systrayEnabled;
    }

    public void setSystrayEnabled(boolean systrayEnabled) {
        this.systrayEnabled = systrayEnabled;
    }

    public void setConfirmPwUpdate(boolean isConfirmPwUpdate) {
        this.isConfirmPwUpdate = isConfirmPwUpdate;
    }

    public boolean isConfirmPwUpdate() {
        return isConfirmPwUpdate;
    }

    public boolean isStatsEnabled() {
        return statsEnabled;
    }

    public void setStatsEnabled(boolean statsEnabled) {
        this.statsEnabled = statsEnabled;
    }

    /**
     * @return the cacheMode
     */
    public String getCacheMode() {
        return cacheMode;
    }

    /**
     * @param cacheMode the cacheMode to set
     */
    public void setCacheMode(String cacheMode) {
        this.cacheMode = cacheMode;
    }
    
    @Override
    public String toString() {
        // With the defaults this yields
        // "offline:true,guiEnabled:true,systrayEnabled:true,isConfirmPwUpdate:true,statsEnabled:true,cacheMode:STANDARD,encryptCache:false".
        // The last entry has no trailing comma.
        return 
            "offline:" + this.offline + "," +
            "guiEnabled:" + this.guiEnabled + "," +
            "systrayEnabled:" + this.systrayEnabled + "," + 
            "isConfirmPwUpdate:" + this.isConfirmPwUpdate + "," +
            "statsEnabled:" + this.statsEnabled + "," +
            "cacheMode:" + this.cacheMode + "," +
            "encryptCache:" + this.encryptCache;
    }
}
