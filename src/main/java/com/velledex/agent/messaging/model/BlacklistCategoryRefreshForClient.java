/*
 * A value object holding a category's identifiers, its description, its filename list and a client
 * result, all set and read through plain accessors.
 */
package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

/**
 * Object created on the server and sent out to the clients so they can refresh
 * their filename black lists for a particular category.
 * <p>
 */
public class BlacklistCategoryRefreshForClient implements Serializable {

    /**
     * Serializing an instance also needs the list and the ClientResult it holds to be
     * serializable, or writing fails with NotSerializableException.
     */
    private static final long serialVersionUID = 1L;

    private String categoryName;
    private String displayName;
    private String shortDescription;
    private List<String> blacklistFilenames;
    private ClientResult clientResult;


    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getDisplayName() {
        return displayName;
    }
    
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public String getShortDescription() {
        return shortDescription;
    }
    
    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }
    
    public List<String> getBlacklistFilenames() {
        return blacklistFilenames;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show here.
     */
    public void setBlacklistFilenames(List<String> blacklistFilenames) {
        this.blacklistFilenames = blacklistFilenames;
    }

    public ClientResult getClientResult() {
        return clientResult;
    }

    public void setClientResult(ClientResult clientResult) {
        this.clientResult = clientResult;
    }


    @Override
    public String toString() {
        // Prints NULL for a missing clientResult and lets concatenation print other unset fields
        // as null, so unset fields do not cause a NullPointerException.
        return    
            "categoryName: "           + categoryName
            + " displayName: "         + displayName
            + " shortDescription: "    + shortDescription
            + " clientResult: "        + (clientResult == null ? "NULL" : clientResult.toString())
            + " blacklistFilenames: "  + blacklistFilenames
            ;
    }

}
