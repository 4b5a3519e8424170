/*
 * Maps the numeric result codes of a billing service onto named constants, each keeping its number
 * in code. fromCode turns an incoming integer back into a constant, and toString prints the name
 * with the optional message and system code.
 */
package com.velledex.common.billing.core;

import com.velledex.core.TextUtils2;

/**
 * Billing response codes, with an optional message and system code.
 */
public enum BillingResponse {
    BILLING_RESPONSE_RESULT_OK(0),
    BILLING_RESPONSE_RESULT_USER_CANCELED(1),
    BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE(2),
    BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE(3),
    BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE(4),
    BILLING_RESPONSE_RESULT_DEVELOPER_ERROR(5),
    BILLING_RESPONSE_RESULT_ERROR(6),
    BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED(7),
    BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED(8),
    BILLING_RESPONSE_RESULT_NO_FUNDS(9),
    BILLING_RESPONSE_CLIENT_NOT_AUTHORIZED(10),
    BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER(11);

    /**
     * Enum constants exist once per JVM, so a message or systemCode set on a constant is seen by
     * every holder of that constant until it is overwritten.
     */
    public String message = null;
    public String systemCode = null;
    public int code;

    BillingResponse(int code) {
        this.code = code;
    }

    /**
     * Compares the input against each constant's code in turn. Codes 9 and 10 have no branch, so
     * they, like any unknown or negative code, return BILLING_RESPONSE_RESULT_ERROR: fromCode(10)
     * gives ERROR, not CLIENT_NOT_AUTHORIZED.
     */
    public static BillingResponse fromCode(int videoRestulCode){
        BillingResponse result = BILLING_RESPONSE_RESULT_ERROR;
        if (videoRestulCode == BILLING_RESPONSE_RESULT_OK.code){
            result = BILLING_RESPONSE_RESULT_OK;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_USER_CANCELED.code) {
            result = BILLING_RESPONSE_RESULT_USER_CANCELED;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE.code) {
            result = BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE.code) {
            result = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE.code) {
            result = BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_DEVELOPER_ERROR.code) {
            result = BILLING_RESPONSE_RESULT_DEVELOPER_ERROR;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_ERROR.code) {
            result = BILLING_RESPONSE_RESULT_ERROR;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED.code) {
            result = BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED;
        } else if (videoRestulCode == BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED.code) {
            result = BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
        }else if (videoRestulCode == BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER.code) {
            result = BILLING_RESPONSE_RESULT_INVALID_IAP_IDENTIFIER;
        }
        return result;
    }

    @Override
    public final String toString() {
        // Prints name(), not the numeric code, so the number never appears in the output.
        return String.format("BillingResponse name=%s message=%s systemCode=%s", name(), TextUtils2.nullToEmpty(message), TextUtils2.nullToEmpty(systemCode));
    }
}
