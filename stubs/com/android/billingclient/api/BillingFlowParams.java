// Stand-in (not the real library): Google Play Billing Library, which no public registry serves here.
// It answers unpaid: the store connects, holds no purchase and no owned item, and sells nothing.
package com.android.billingclient.api;

public class BillingFlowParams {
    private String sku;
    private String skuType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String sku;
        private String skuType;

        public Builder setSku(String sku) {
            this.sku = sku;
            return this;
        }

        public Builder setType(String type) {
            this.skuType = type;
            return this;
        }

        public BillingFlowParams build() {
            BillingFlowParams params = new BillingFlowParams();
            params.sku = sku;
            params.skuType = skuType;
            return params;
        }
    }
}
