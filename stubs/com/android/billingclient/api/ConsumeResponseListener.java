// Stand-in (not the real library): Google Play Billing Library, which no public registry serves here.
// It answers unpaid: the store connects, holds no purchase and no owned item, and sells nothing.
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
