/*
 * Callback that receives a billing response together with the loaded license list.
 */
package com.velledex.common.billing.method;

import com.velledex.ProductLicense;
import com.velledex.common.billing.core.BillingResponse;

import java.util.List;

public interface LicenseUpdateListener {
   void onLicensesLoaded(BillingResponse response, List<ProductLicense> licenses);
}
