/*
 * Lists the purchase and license events a record can note. Each constant has a fixed integer code
 * and a human-readable description. Some descriptions name a counter that the event adds to, such
 * as NEW_PURCHASES, CANCELLED, FAILED_NORMAL or FAILED_ABNORMAL.
 */
package com.velledex.agent.messaging.model;

/**
 * Defines the purchase status -- most of this is really just records for the 
 * Purchase class.
 */
public enum PurchaseType {

    /**
     * The codes run from 0 to 27 with no gaps, in declaration order, so each one currently equals
     * ordinal(). getValue is the explicit code, though, and reordering or inserting constants
     * would shift ordinal() but leave these numbers unchanged.
     */
    UNKNOWN(0, "Undefined state"), 
    PURCHASE(1, "Successful purchase (adds to NEW_PURCHASES)"), 
    CANCELLATION(2, "Successful cancellation (adds to CANCELLED)"), 
    DELETED(3, "Deleted as part of testing"), 
    /**
     * RENEWED shares the description and counter text of PURCHASE, so the description alone cannot
     * tell the two apart. Use the constant or its code for that.
     */
    RENEWED(4, "Successful purchase (adds to NEW_PURCHASES)"), 
    SPRINT_DAILY_FILE(5, "Received in Daily Renewal File - already recorded by client"), 
    RENEWAL_FAILED(6, "Hard failure to Renew (adds to FAILED_ABNORMAL)"), 
    RETRY_RENEWAL(7, "Soft failure to Renew (adds to FAILED_NORMAL)"),
    CANCEL_REQUEST_SENT(8, "NOT USED"), 
    PURCHASE_FAILED(9, "Purchase failed and the license must be cancelled at Boku"), 
    OPTIN_SUCCEEDED(10, "Successful optin for a subscription"), 
    OPTIN_FAILED(11, "Optin failed  (adds to FAILED_NORMAL)"), 
    STATE_CHANGED_CANCEL_EXPIRED(12, "License expired and had been cancelled"), 
    CANCEL_FAILED_BOKU_CHARGE_SUCCESS(13, "Cancel sent to Boku was successful"), 
    CANCEL_FAILED_BOKU_CHARGE_FAILED(14, "Cancel sent to Boku failed (adds to FAILED_ABNORMAL)"), 
    SPRINT_PURCHASE_FAILURE(15, "Purchase failure reported by the Sprint client"), 
    EXPIRATION_DATE_CHANGED(16, "Expiration date was changed by the developer message"), 
    FAILURE_NORMAL(17, "(adds to FAILED_NORMAL)"), 
    FAILURE_ABNORMAL(18, "(adds to FAILED_ABNORMAL)"), 
    MATCHED_EXISTING_LICENSE(19, "Matched Existing Active License"), 
    REMOVED_FROM_TABLE(20, "Billing Processor removed the license"), 
    RESTORED_LICENSE(21, "license is restored based upon entries in the AgentNotFound table"), 
    DISASSOCIATED_FROM_AGENT(22, "License was disassociated from the Agent"), 
    ASSOCIATED_WITH_AGENT(23, "License was associated with this Agent "), 
    STATE_CHANGED_EXPIRED(24, "License has expired, but was not cancelled"), 
    NO_LICENSE_OR_AGENT_FOUND_PURCHASE(25, "Billing Processor could not match a license or an agent for a purchase"), 
    NO_LICENSE_OR_AGENT_FOUND_RENEWAL(26, "Billing Processor could not match a license or an agent for a renewal"), 
    /**
     * The trailing comma before the semicolon is legal Java syntax and ends the constant list.
     */
    NO_LICENSE_OR_AGENT_FOUND_UNSUBSCRIBE(27, "Billing Processor could not match a license or an agent for an unsubscribe"),;

    /**
     * The two fields are not final, but nothing here assigns them after construction. They keep
     * the values given in each constant's declaration.
     */
    private int value;
    private String description;
    
    PurchaseType(int value, String description) {
        this.value = value;
        this.description  = description;
    }

    /**
     * Returns the explicit integer code, for example 9 for PURCHASE_FAILED.
     */
    public final int getValue() {
        return value;
    }
    
    public final String getDescription() {
        return description;
    }
}
