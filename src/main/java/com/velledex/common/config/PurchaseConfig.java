package com.velledex.common.config;

/**
 * PurchaseConfig: settings related to managing purchases.
 *
 */
public class PurchaseConfig implements MoboConfigBase {
    /**
     * The timeout for loading licenses (in MS). Default is 60 seconds.
     */
    private long loadLicenseTimeoutMS = 60000L;

    /**
     * The timeout for purchases (in MS). Default is 60 seconds.
     */
    private long purchaseTimeoutMS = 60000L;

    /**
     * The timeout for loading licenses (in MS).
     * @return loadLicenseTimeoutMS
     */
    public long getLoadLicenseTimeoutMS() {
        return this.loadLicenseTimeoutMS;
    }

    /**
     * The timeout for loading licenses (in MS).
     * @param loadLicenseTimeoutMS
     */
    public void setLoadLicenseTimeoutMS(long loadLicenseTimeoutMS) {
        this.loadLicenseTimeoutMS = loadLicenseTimeoutMS;
    }

    /**
     * The timeout for purchases (in MS).
     * @return purchaseTimeoutMS
     */
    public long getPurchaseTimeoutMS() {
        return this.purchaseTimeoutMS;
    }

    /**
     * The timeout for purchases (in MS).
     * @param purchaseTimeoutMS
     */
    public void setPurchaseTimeoutMS(long purchaseTimeoutMS) {
        this.purchaseTimeoutMS = purchaseTimeoutMS;
    }

    /**
     * Every value is accepted, including zero and negative timeouts.
     */
    @Override
    public void validate() throws IllegalArgumentException {
        // Don't need to do any validation.
    }

}
