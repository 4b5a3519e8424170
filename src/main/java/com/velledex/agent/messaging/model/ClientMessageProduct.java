/*
 * Wraps one list of products for Jackson mapping; the list is null until set.
 */
package com.velledex.agent.messaging.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapper for a single list of ProductForClient.
 * <p>
 */

public class ClientMessageProduct {

    /**
     * Makes Jackson create an ArrayList and bind each element as ProductForClient rather than as a
     * generic map.
     */
    @JsonDeserialize(as=ArrayList.class,contentAs=ProductForClient.class)
    private List<ProductForClient> itemList;

    public List<ProductForClient> getItemList() {
        return itemList;
    }

    public void setItemList(List<ProductForClient> itemList) {
        this.itemList = itemList;
    }
    
}
