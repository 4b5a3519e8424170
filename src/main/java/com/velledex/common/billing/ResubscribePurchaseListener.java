/*
 * Receives the outcome of a resubscribe purchase. It clears the resubscribe communication error
 * flag in the RefreshManager's preferences whatever the result is, and logs when the result is OK.
 */
package com.velledex.common.billing;

import com.velledex.ProductLicense;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;

import java.util.List;

// resubscribe purchase finished
public final class ResubscribePurchaseListener implements LicenseUpdateListener {

    final RefreshManager refreshManager;
    final ProductLicense license;
    final Callback callback;

    public ResubscribePurchaseListener(RefreshManager refreshManager, ProductLicense license) {
        this.refreshManager = refreshManager;
        this.license = license;
        callback = null;
    }

    @Override
    public final void onLicensesLoaded(BillingResponse resultCode, List<ProductLicense> purchases) {

        // resultCode must not be null, because its message and systemCode are read before any
        // check.
        RefreshManager.log.warn("RefreshManager puchase finished: {}, message: {} code: {}", license.bokuServiceId, resultCode.message, resultCode.systemCode);

        // clear the resubscribe communication error flag
        refreshManager.preferences.setBoolean(PreferenceKey.RESUBSCRIBE_COMM_ERROR, false);

        // A result other than OK is only logged above. The error flag is still cleared for it, so
        // a failed purchase does not leave the flag set.
        if (resultCode.equals(BillingResponse.BILLING_RESPONSE_RESULT_OK)) {
            RefreshManager.log.warn("Resubscribe completed successfully");
        }

        if (callback != null) {
            callback.callback(true);
        }
    }
}
