/*
 * Wraps a list of ProductLicenseForClient items; Jackson builds the list as an ArrayList and reads
 * each element as ProductLicenseForClient, and itemList stays null until set.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

public class ClientMessageProductLicense {

    @JsonDeserialize(as = ArrayList.class, contentAs = ProductLicenseForClient.class)
    private List<ProductLicenseForClient> itemList;

    public ClientMessageProductLicense() {
    }

    public List<ProductLicenseForClient> getItemList() {
        return itemList;
    }

    public void setItemList(List<ProductLicenseForClient> itemList) {
        this.itemList = itemList;
    }
}
