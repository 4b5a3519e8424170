package com.velledex.billing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;

import org.junit.Test;

/** The licence expiry rules that every billing path checks through ProductLicense.isExpired. */
public class ProductLicenseExpiryTest {

    private static final long DAY = 24L * 60 * 60 * 1000;

    private static ProductLicense license(LicenseType type, long expiration, long cancelled) {
        // The cases below are set on either side of this two-day argument: one day past expiry is
        // inside it, three days past is outside.
        ProductLicense license = new ProductLicense(2 * DAY);
        license.licenseType = type;
        license.setExpirationDate(expiration, true);
        license.cancelledDate = cancelled;
        return license;
    }

    @Test
    public void uncancelledSubscriptionKeepsGracePeriodOthersDoNot() {
        long yesterday = System.currentTimeMillis() - DAY;
        assertFalse(license(LicenseType.SUBSCRIPTION, yesterday, 0).isExpired());
        // A cancelled date, here two days ago, removes the grace that the uncancelled subscription
        // above still has.
        assertTrue(license(LicenseType.SUBSCRIPTION, yesterday, yesterday - DAY).isExpired());
        assertTrue(license(LicenseType.SINGLE_REGULAR, yesterday, 0).isExpired());
        assertTrue(license(LicenseType.SUBSCRIPTION, System.currentTimeMillis() - 3 * DAY, 0).isExpired());
    }

    @Test
    public void unsetExpirationCountsAsExpiredAndFutureDateDoesNot() {
        // An expiration of 0 counts as unset and is expired.
        assertTrue(license(LicenseType.SUBSCRIPTION, 0, 0).isExpired());
        // A future expiry is not expired, even when a cancelled date is set.
        assertFalse(license(LicenseType.SUBSCRIPTION, System.currentTimeMillis() + DAY, DAY).isExpired());
    }
}
