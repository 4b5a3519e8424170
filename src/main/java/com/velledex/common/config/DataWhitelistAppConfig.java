/*
 * Lists apps to whitelist as described items and tracks the numeric uids they resolve to. The item
 * array supplies names and descriptions in matching order through getApps and getDescriptions. The
 * uid set is filled separately by updateUids and read by isWhitelistedApp, both under uidsLock, so
 * a lookup never sees a half-replaced set. equals and hashCode cover the parent's state and the
 * items but not the uids.
 */
package com.velledex.common.config;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Info on apps to whitelist
 */
public class DataWhitelistAppConfig extends DataWhitelistConfig {
    private DataWhitelistDescribedItem[] apps = new DataWhitelistDescribedItem[0];
    
    private final Object uidsLock = new Object();
    private final Set<Integer> appUids = new HashSet<Integer>();
    
    public String[] getApps() {
        // A null item array yields an empty array rather than null.
        List<String> appList = new ArrayList<String>();
        if (this.apps != null) {
            for (DataWhitelistDescribedItem item : this.apps) {
                appList.add(item.getName());
            }
        }
        return appList.toArray(new String[0]);
    }
    public void setApps(DataWhitelistDescribedItem[] appItems) {
        this.apps = appItems;
    }

    public List<String> getDescriptions() {
        List<String> descList = new ArrayList<String>();
        if (this.apps != null) {
            for (DataWhitelistDescribedItem item : this.apps) {
                descList.add(item.getDescription());
            }
        }
        return descList;
    }

    @Override
    public void validate() throws IllegalArgumentException {
        super.validate();
        if (this.apps != null) {
            for (DataWhitelistDescribedItem item : this.apps) {
                item.validate();
            }
        }
    }
    
    /**
     * Update the uids for apps based on this config
     * 
     * @param updatedUids the new set of app uids
     */
    public void updateUids(Set<Integer> updatedUids) {
        synchronized(this.uidsLock) {
            // Clear and addAll run under one lock, so readers see either the old set or the new
            // one in full.
            this.appUids.clear();
            this.appUids.addAll(updatedUids);
        }
    }
    
    public boolean isWhitelistedApp(Integer candidateUid) {
        synchronized (this.uidsLock) {
            // A null candidate never matches, because Integer.equals(null) is false.
            for (Integer uid : this.appUids) {
                if (uid.equals(candidateUid)) {
                    return true;
                }
            }
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Uses the items but not the uids, so configs differing only in resolved uids hash alike.
        return new HashCodeBuilder(17, 31)
        .appendSuper(super.hashCode())
        .append(this.apps)
        .toHashCode();
    }
    
    @Override
    public boolean equals(Object obj) {
        // A null argument fails the instanceof test and returns false.
        if (!(obj instanceof DataWhitelistAppConfig)) {
            return false; 
        }        
        if (obj == this) {
            return true; 
        }

        DataWhitelistAppConfig rhs = (DataWhitelistAppConfig) obj;
        return new EqualsBuilder()
                         // parent class
                         .appendSuper(super.equals(obj))
                         .append(this.apps, rhs.apps)
                         .isEquals();
    }
}
