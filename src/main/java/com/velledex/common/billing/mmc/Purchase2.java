package com.velledex.common.billing.mmc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the app store reports it: the item type, the purchase data (a JSON object) and
 * its signature. The purchase token is also the token the console verifies the purchase with.
 */
public class Purchase2 {

    /**
     * Values of purchaseState: 0 purchased, 1 cancelled, 2 refunded (the final state).
     */
    public static final class PurchaseDataConstants {
        public static final int finalStateValue = 2;

        private PurchaseDataConstants() {
        }
    }

    public final String itemType;
    public final String originalJson;
    public final String signature;
    public final String orderId;
    public final String packageName;
    public final String sku;
    public final long purchaseTime;
    public final int purchaseState;
    public final String developerPayload;
    public final String purchaseToken;
    public final String verificationToken;
    public final boolean autoRenewing;

    public Purchase2(String itemType, String purchaseData, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = purchaseData;
        this.signature = signature;
        JSONObject o = new JSONObject(purchaseData);
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
        this.verificationToken = this.purchaseToken;
        this.autoRenewing = o.optBoolean("autoRenewing");
    }

    @Override
    public String toString() {
        return "Purchase2(type:" + itemType + "):" + originalJson;
    }
}
