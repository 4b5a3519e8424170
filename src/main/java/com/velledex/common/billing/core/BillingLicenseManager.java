/*
 * Extends LicenseManager to refresh the licenses billed through this manager's own billing method
 * by asking an external provider, which subclasses reach through updateWithProvider. getLicenses2
 * takes the superclass's license list, queries the provider for each matching license that is
 * forced or stale, and collects any purchases into one shared list. After the loop it stamps the
 * service plan verify date and hands the purchases to the executor for reporting. A failed update
 * returns null. A thrown error falls back to the local list only while some license is still
 * unexpired.
 */
package com.velledex.common.billing.core;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public abstract class BillingLicenseManager extends LicenseManager {
   public Logger logger = LoggerFactory2.INSTANCE.getLogger(BillingLicenseManager.class.getName());

   public BillingLicenseManager(NetworkProbe probe, StoreFactory storeFactory, Preferences prefs, MmcCommunications mmc, ProductCategory testCategory) {
      super(probe, storeFactory, prefs, mmc, testCategory);
   }

   /**
    * Returning true counts as success, and false makes getLicenses2 return null. A thrown
    * exception triggers the local-license fallback; purchases added to the list are reported after
    * the loop.
    */
   protected abstract boolean updateWithProvider(ProductLicense license, List<Purchase> purchases) throws Exception;

   /**
    * Resets a license to purchasable, as nobody paid for it: a nonzero expiration is cleared, so
    * the license counts as expired with no grace period, the cancelled date is cleared, and the
    * expiration preference is synced.
    */
   protected final void createLicenseInDb(ProductLicense license) {
      this.logger.warn("reseting license: " + license.licenseId);
      if (license.expirationDate != 0L) {
         license.setExpirationDate(0L, true);
      }

      license.availableForPurchase = true;
      license.cancelledDate = 0L;
      // Runs after the expiration is zeroed, so the level 100, 200 or 300 preference is set to 0;
      // other levels write nothing.
      this.syncCancelledPreference(license);
   }

   @Override
   public final List<ProductLicense> getLicenses2(String userId, boolean forceUpdate) {
      // May be null; the check below treats null as no usable license unless a preference forces
      // going on.
      List<ProductLicense> licenses = super.fetchLicenses(userId, forceUpdate, false);
      if (licenses != null) {
         hasNonQueryableLicense(licenses);
      }

      // A null list is logged as a count of 0.
      this.logger.info("Billing: getLicenses - forceUpdate: {} licenses count: {}", forceUpdate, licenses == null ? 0 : licenses.size());
      boolean forceUpdateLicense = this.prefs.getBoolean(PreferenceKey.FORCE_UPDATE_LICENSE);
      if (licenses == null && !forceUpdateLicense) {
         this.logger.warn("Billing: nonQueryable license active or no license available");

         // A null list is returned early unless FORCE_UPDATE_LICENSE or UPGRADE_SERVICE_PLAN_FIX
         // is set.
         if (!this.prefs.getBoolean(PreferenceKey.UPGRADE_SERVICE_PLAN_FIX)) {
            return licenses;
         }
      }

      // Shared by every provider call and reported once after the loop; it is final so the
      // Runnable below can capture it.
      final List<Purchase> purchases = new ArrayList<>();
      boolean updateVerifyDate = false;

      for (ProductLicense license : licenses) {
         // Licenses billed by any other method are left untouched.
         if (license.productBillingMethod == this.getBillingMethod()) {
            // Query the provider when forced, or when an expired license's expiration check is stale
            boolean queryProvider = forceUpdate || license.isExpired() && license.expirationDate > 0L && this.isExpirationStale(license);
            // FORCE_UPDATE_LICENSE queries every matching license whatever its expiration state.
            if (queryProvider || forceUpdateLicense) {
               this.logger.warn("Billing: Querying provider for: {}", license.bokuServiceId);

               try {
                  boolean successful = this.updateWithProvider(license, purchases);
                  if (successful) {
                     this.logger.warn("added to local DB: {}", license.licenseName);
                     updateVerifyDate = true;
                  } else {
                     this.logger.error("could not update with provider: {}", license);
                     // One failure abandons the whole call, skipping the verify-date stamp and
                     // purchase reporting even for licenses already updated.
                     return null;
                  }
               } catch (Exception e) {
                  // Example: with two licenses, one unexpired, the local list is returned
                  // unchanged; if both are expired, null is returned.
                  boolean nonExpired = hasNonQueryableLicense(licenses);
                  if (!nonExpired) {
                     this.logger.warn("Error calling provider, local licenses expired", e);
                     return null;
                  }

                  this.logger.warn("Error calling provider, using local licenses", e);
                  return licenses;
               }
            }
         }
      }

      // The verify date moves only when at least one provider query succeeded.
      if (updateVerifyDate) {
         this.logger.warn("Setting new provider service plan verify date: from {}  to  {}", this.prefs.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE), System.currentTimeMillis());
         this.prefs.setLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE, System.currentTimeMillis());
      }

      if (purchases.size() > 0) {
         this.logger.warn("reportPurchases. Size: {}", purchases.size());
         // Reporting runs on the executor, so getLicenses2 returns without waiting for it.
         this.executor.execute(new Runnable() {
            @Override
            public final void run() {
               purchaseQuery.reportPurchase(purchases);
            }
         });
      }

      return licenses;
   }

   @Override
   protected final void setupMmcLicenseFromDb(ProductLicense mmcLicense, ProductLicense pricing, boolean isOwned) {
      super.setupMmcLicenseFromDb(mmcLicense, pricing, isOwned);
      // After the superclass setup, a nonzero lastExpirationDate on the pricing license is copied
      // to the mmc license; a mismatch with the mmc expiration is only logged and still copied.
      if (pricing.lastExpirationDate != 0L) {
         if (pricing.lastExpirationDate != mmcLicense.expirationDate) {
            this.logger.warn("lastExp: db mmc expiration date mismatch");
         }

         this.logger.warn("LastExp: transfering for : {} date: {}", pricing.bokuServiceId, pricing.lastExpirationDate);
         mmcLicense.lastExpirationDate = pricing.lastExpirationDate;
      }

   }

   /**
    * Level 100 writes the single-expiration key, levels 200 and 300 write the subscription key,
    * and other levels write nothing.
    */
   protected final void syncCancelledPreference(ProductLicense license) {
      switch(license.licenseLevel) {
      case 100:
         this.prefs.setLong(PreferenceKey.LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED, license.expirationDate);
         break;
      case 200:
      case 300:
         this.prefs.setLong(PreferenceKey.LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED, license.expirationDate);
      }

   }

   /**
    * Stops at the first unexpired license and returns true; an empty list or an all-expired list
    * gives false.
    */
   private static boolean hasNonQueryableLicense(List<ProductLicense> licenses) {
      boolean nonQueryable = false;

      for (ProductLicense license : licenses) {
         if (!license.isExpired()) {
            nonQueryable = true;
            break;
         }
      }

      return nonQueryable;
   }
}
