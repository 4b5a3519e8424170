/*
 * Callback that receives the billing response once billing setup finishes.
 */
package com.velledex.common.billing.method;

import com.velledex.common.billing.core.BillingResponse;

public interface BillingSetupListener {
   void onBillingSetupFinished(BillingResponse response);
}
