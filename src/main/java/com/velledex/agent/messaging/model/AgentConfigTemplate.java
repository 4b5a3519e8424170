/*
 * Holds the feature switches and cache settings that make up an agent configuration, as a
 * serializable value object that does nothing beyond field access. Each field has its own getter
 * and setter, with no checks and no links between fields, so any combination can be set. The
 * toString, hashCode and equals methods all cover the same fourteen fields, so equal instances
 * hash alike and can be compared or used as hash keys.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;

public class AgentConfigTemplate implements Serializable {
    /**
     * The fixed serial version keeps earlier serialized forms readable after fields change, but a
     * field missing from an older stream comes back as false or null, because field initializers
     * do not run during deserialization.
     */
    private static final long serialVersionUID = -5663391914698298094L;

    /**
     * A new instance starts with every flag true except isConfirmPwUpdate, encryptCache and
     * clientsDisabled, which start false.
     */
    private boolean offline = true;
    private boolean siteSyncEnabled = true;
    private boolean guiCategoryEnabled = true;

    private boolean guiEnabled = true;
    private boolean ieToolbarEnabled = true;

    private boolean systrayEnabled = true;

    private boolean readingListEnabled = true;
    private boolean readingListSyncEnabled = true;
    private boolean readingListGuiEnabled = true;

    /**
     * The setter and getter drop the is prefix of this field, giving setConfirmPwUpdate and
     * isConfirmPwUpdate.
     */
    private boolean isConfirmPwUpdate = false;
    private boolean statsEnabled = true;
    private boolean encryptCache = false;

    /**
     * Can be set to null through setCacheMode; hashCode then counts it as 0, and equals treats two
     * null values as equal.
     */
    private CacheMode cacheMode = CacheMode.STANDARD;

    /**
     * Unlike the other flags, it is named for the disabled state and defaults to false.
     */
    private boolean clientsDisabled = false;






//Getters & Setters

    public boolean isEncryptCache() {
        return encryptCache;
    }

    public void setEncryptCache(boolean encryptCache) {
        this.encryptCache = encryptCache;
    }

    public boolean isOffline() {
        return offline;
    }

    /**
     * The argument is stored as the offline flag itself, so passing true sets offline to true
     * despite the parameter name.
     */
    public void setOffline(boolean enabled) {
        this.offline = enabled;
    }

    public boolean isGuiEnabled() {
        return guiEnabled;
    }

    public void setGuiEnabled(boolean guiEnabled) {
        this.guiEnabled = guiEnabled;
    }



    public boolean isSiteSyncEnabled() {
        return siteSyncEnabled;
    }

    public void setSiteSyncEnabled(boolean siteSyncEnabled) {
        this.siteSyncEnabled = siteSyncEnabled;
    }






    public boolean isReadingListEnabled() {
        return readingListEnabled;
    }

    public void setReadingListEnabled(boolean readingListEnabled) {
        this.readingListEnabled = readingListEnabled;
    }

    public boolean isReadingListSyncEnabled() {
        return readingListSyncEnabled;
    }

    public void setReadingListSyncEnabled(boolean readingListSyncEnabled) {
        this.readingListSyncEnabled = readingListSyncEnabled;
    }


    public boolean isReadingListGuiEnabled() {
        return readingListGuiEnabled;
    }

    public void setReadingListGuiEnabled(boolean readingListGuiEnabled) {
        this.readingListGuiEnabled = readingListGuiEnabled;
    }



    public boolean isGuiCategoryEnabled() {
        return guiCategoryEnabled;
    }

    public void setGuiCategoryEnabled(boolean guiCategoryEnabled) {
        this.guiCategoryEnabled = guiCategoryEnabled;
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



    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public void setCacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
    }

    public boolean isClientsDisabled() {
        return clientsDisabled;
    }

    public void setClientsDisabled(boolean clientsDisabled) {
        this.clientsDisabled = clientsDisabled;
    }



    @Override
    public String toString() {
        // Names every field for logging; a null cacheMode prints as null through string
        // concatenation instead of throwing.
        return "AgentConfigTemplate[offline=" + offline
                + ", guiEnabled=" + guiEnabled
                + ", ieToolbarEnabled=" + ieToolbarEnabled
                + ", systrayEnabled=" + systrayEnabled
                + ", isConfirmPwUpdate=" + isConfirmPwUpdate
                + ", statsEnabled=" + statsEnabled
                + ", siteSyncEnabled=" + siteSyncEnabled
                + ", readingListEnabled=" + readingListEnabled
                + ", readingListSyncEnabled=" + readingListSyncEnabled
                + ", readingListGuiEnabled=" + readingListGuiEnabled
                + ", guiCategoryEnabled=" + guiCategoryEnabled
                + ", " + ", cacheMode=" + cacheMode
                + ", " + "encryptCache=" + encryptCache
                + ", " + "clientsDisabled=" + clientsDisabled
                + "]";
    }

    @Override
    public int hashCode() {
        // Uses the usual prime-31 fold: each field in turn multiplies the running result by 31 and
        // adds its own hash, so the order of the fields changes the value.
        final int prime = 31;
        int result = 1;
        // A null cacheMode adds 0, which leaves 31; enum hash codes are identity based, so the
        // total can differ between separate JVM runs and suits in-memory use only.
        result = prime * result + ((cacheMode == null) ? 0 : cacheMode.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; with cacheMode
        // null and encryptCache false, this step yields 31*31+1237 = 2198.
        result = prime * result + (encryptCache ? 1231 : 1237);
        result = prime * result + (guiCategoryEnabled ? 1231 : 1237);
        result = prime * result + (guiEnabled ? 1231 : 1237);
        result = prime * result + (ieToolbarEnabled ? 1231 : 1237);
        result = prime * result + (isConfirmPwUpdate ? 1231 : 1237);
        result = prime * result + (offline ? 1231 : 1237);
        result = prime * result + (siteSyncEnabled ? 1231 : 1237);
        result = prime * result + (readingListEnabled ? 1231 : 1237);
        result = prime * result + (readingListGuiEnabled ? 1231 : 1237);
        result = prime * result + (readingListSyncEnabled ? 1231 : 1237);
        result = prime * result + (statsEnabled ? 1231 : 1237);
        result = prime * result + (systrayEnabled ? 1231 : 1237);
        result = prime * result + (clientsDisabled ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // The identity and null checks run first, so the field comparisons below never dereference
        // a null argument.
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires an exact class match rather than instanceof, so a subclass instance never
        // equals a plain AgentConfigTemplate.
        if (getClass() != obj.getClass())
            return false;
        AgentConfigTemplate other = (AgentConfigTemplate) obj;
        // Enum constants are singletons, so comparing references is enough and also handles null
        // on either side.
        if (cacheMode != other.cacheMode)
            return false;
        if (encryptCache != other.encryptCache)
            return false;
        if (guiCategoryEnabled != other.guiCategoryEnabled)
            return false;
        if (guiEnabled != other.guiEnabled)
            return false;
        if (ieToolbarEnabled != other.ieToolbarEnabled)
            return false;
        if (isConfirmPwUpdate != other.isConfirmPwUpdate)
            return false;
        if (offline != other.offline)
            return false;
        if (siteSyncEnabled != other.siteSyncEnabled)
            return false;
        if (readingListEnabled != other.readingListEnabled)
            return false;
        if (readingListGuiEnabled != other.readingListGuiEnabled)
            return false;
        if (readingListSyncEnabled != other.readingListSyncEnabled)
            return false;
        if (statsEnabled != other.statsEnabled)
            return false;
        if (systrayEnabled != other.systrayEnabled)
            return false;
        if (clientsDisabled != other.clientsDisabled)
            return false;
        return true;
    }




}
