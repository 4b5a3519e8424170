// Stand-in (not the real library): Google Play Billing Library, which no public registry serves here.
// It answers unpaid: the store connects, holds no purchase and no owned item, and sells nothing.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/** Store details of one sku, read from the store's JSON. */
public class SkuDetails {
    private final JSONObject parsedJson;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.parsedJson = new JSONObject(jsonSkuDetails);
    }

    public String getFreeTrialPeriod() {
        return parsedJson.optString("freeTrialPeriod");
    }
}
