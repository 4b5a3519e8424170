package com.velledex.common.billing.mmc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the app store reports it: the item type, the purchase data (a JSON object) and
 * its signature. The purchase token is also the token the console verifies the purchase with;
 * a purchase from another billing method may carry that token alone.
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

    public String itemType;
    public String originalJson;
    public String signature;
    public String orderId;
    public String packageName;
    public String sku;
    public long purchaseTime;
    public int purchaseState;
    public String developerPayload;
    public String purchaseToken;
    public String verificationToken;
    public boolean autoRenewing;

    /**
     * A purchase that carries only the token it is verified with (set verificationToken).
     */
    public Purchase2() {
    }

    public Purchase2(String itemType, String purchaseData, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = purchaseData;
        this.signature = signature;
        // A purchaseData that is not a JSON object throws JSONException, and no object is
        // returned.
        JSONObject o = new JSONObject(purchaseData);
        // opt* readers give "", 0 or false for missing keys. A missing purchaseState therefore
        // reads as 0, which is purchased.
        this.orderId = o.optString("orderId");
        this.packageName = o.optString("packageName");
        this.sku = o.optString("productId");
        this.purchaseTime = o.optLong("purchaseTime");
        this.purchaseState = o.optInt("purchaseState");
        this.developerPayload = o.optString("developerPayload");
        // "token" wins over "purchaseToken"; for example {"purchaseToken":"a"} gives "a", and with
        // neither key the result is "".
        this.purchaseToken = o.optString("token", o.optString("purchaseToken"));
        // The token starts equal to the purchase token; the no-argument constructor leaves it for
        // the caller to set.
        this.verificationToken = this.purchaseToken;
        this.autoRenewing = o.optBoolean("autoRenewing");
    }

    @Override
    public String toString() {
        // Prints the whole purchase data as received.
        return "Purchase2(type:" + itemType + "):" + originalJson;
    }
}
