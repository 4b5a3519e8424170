package com.velledex.common.billing.core;

import com.velledex.agent.messaging.model.ProductBillingMethod;

/**
 * Builds a LicenseManager per billing method; initiate is passed to the implementation unchanged.
 */
public interface BillingFactory {

    /**
     * Creates the billing object for a particular billing method.
     * @param method The billing method to use
     * @return An instance of LicenseManager appropriate to method
     */
    LicenseManager create(ProductBillingMethod method, boolean initiate);
}
