package com.velledex.agent.messaging.model;

import java.io.Serializable;
import java.util.List;

/**
 * The JSON body of a client call: a list of items of one type with the result of the call.
 */
public class ClientMessage<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null when built with the no-argument constructor and never set.
     */
    private String error;
    private ClientResult clientResult;
    /**
     * Null when built with the no-argument constructor and never set.
     */
    private List<T> itemList;

    public ClientMessage() {
    }

    /**
     * Keeps the given list itself, not a copy, so later changes to it show here.
     */
    public ClientMessage(String error, ClientResult clientResult, List<T> itemList) {
        this.error = error;
        this.clientResult = clientResult;
        this.itemList = itemList;
    }

    public String getError() {
        return error;
    }
    public void setError(String error) {
        this.error = error;
    }
    public ClientResult getClientResult() {
        return clientResult;
    }
    public void setClientResult(ClientResult clientResult) {
        this.clientResult = clientResult;
    }
    public List<T> getItemList() {
        return itemList;
    }
    public void setItemList(List<T> itemList) {
        this.itemList = itemList;
    }
}
