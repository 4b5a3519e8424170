/*
 * Connects the app's license store to the Play billing client and keeps the two in step.
 * initialize builds the client on the main looper and connects it, then reads existing in-app and
 * subscription purchases and passes them to the same handler that receives new purchases.
 * purchaseInActivity stores the pending license, listener and request code in shared fields, and
 * onPurchasesUpdated later reads them to find the matching purchase, compute its expiry and hand
 * it to the base class. Other methods query the store to restore or refresh licenses, fill in
 * free-trial lengths, consume one-time items or open the subscription screen. Most entry points
 * first block until initialization completes or about five seconds pass.
 */
package com.velledex.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.method.BillingSetupListener;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.billing.mmc.Purchase2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class GooglePlayBillingProvider2 extends AbstractBillingProvider implements PurchasesUpdatedListener {

   static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(GooglePlayBillingProvider2.class.getSimpleName());

   /**
    * Set only inside the connected callback of initialize. isBillingInitialized polls it, and a
    * failed setup leaves it false.
    */
   private boolean initialized = false;

   /**
    * Cleared whenever a new client is built and on disconnect, and set when setup returns 0.
    * runWhenConnected uses it to decide between running work at once and starting a connection
    * first.
    */
   boolean serviceConnected;

   /**
    * Request code of the purchase in progress, stored by purchaseInActivity and passed to
    * onPurchase when the result arrives.
    */
   int requestCode;

   /**
    * Built on the main looper by initialize and replaced on each rebuild. dispose nulls it only
    * after ending a ready connection.
    */
   BillingClient billingClient;

   GooglePlayBillingProvider2(final Context context, final NetworkProbe networkProbe, final StoreFactory storeFactory, final Preferences preferences, final MmcCommunications mmcCommunications, final ProductCategory productCategory, final ServiceStateChecker serviceStateChecker) {
      super(context, networkProbe, storeFactory, preferences, mmcCommunications, productCategory, serviceStateChecker);
   }

   /**
    * Polls the flag every 500 ms and breaks once count passes 10. That is 11 sleeps, so a caller
    * waits at most about 5.5 seconds. An interrupt is logged and polling continues, and the flag's
    * value at exit is returned.
    */
   private boolean isBillingInitialized() {
      int count = 0;

      while ((!this.initialized)) {
         try {
            Thread.sleep(500);
         } catch (final InterruptedException e) {
            LOG.error("error", e);
         }
         if ((++count > 10)) {
            break;
         }
      }
      if ((!this.initialized)) {
         LOG.error("isGoogleBillingInitialized() google billing was not initialized.");
      }
      return this.initialized;
   }

   @Override
   public final void initialize(final BillingSetupListener listener) {
      // A second call on a ready client reports OK to the listener at once, so callers get the
      // same callback whether or not setup was already done.
      if (this.initialized && (this.billingClient != null) && this.billingClient.isReady()) {
         LOG.warn("GooglePlayBillingProvider.init() Google billing already initialized");
         if (listener != null) {
            listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
         }
         return;
      }
      LOG.warn("GooglePlayBillingProvider.init() initializing google play billing");

      // The client is always created on the main looper. On the main thread it is built directly.
      // From any other thread creation is posted to the main handler and the caller blocks until
      // the posted runnable signals.
      if ((Looper.myLooper() == Looper.getMainLooper())) {
         LOG.error("Already in main thread, instantiating BillingClient");
         final BillingClient.Builder builder = BillingClient.newBuilder(this.context);

         final GooglePlayBillingProvider2 provider = this;
         builder.setListener(provider);

         GooglePlayBillingProvider2.this.billingClient = builder.build();

         GooglePlayBillingProvider2.this.serviceConnected = false;
      } else {
         final Object lock = new Object();
         final Handler mainHandler = new Handler(Looper.getMainLooper());
         // A one-element array lets the inner runnable set a flag the caller can read. Checking it
         // under the lock skips the wait when the runnable has already finished and sent its
         // notify.
         final boolean[] created = {false};
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               LOG.warn("In mainHandler, instantiating BillingClient");

               final BillingClient.Builder builder = BillingClient.newBuilder(GooglePlayBillingProvider2.this.context);

               final GooglePlayBillingProvider2 provider = GooglePlayBillingProvider2.this;
               builder.setListener(provider);
               GooglePlayBillingProvider2.this.billingClient = builder.build();

               GooglePlayBillingProvider2.this.serviceConnected = false;

               created[0] = true;
               synchronized (lock) {
                  lock.notify();
                  LOG.info("In mainHandler, notify BC ready");
               }
            }
         });

         // An interrupt here is only logged, and execution continues to the connection step.
         synchronized (lock) { // wait for client to be instantiated.
            try {
               if (!created[0]) {
                  LOG.info("In mainHandler, instantiated BillingClient wait");
                  lock.wait();
               }
            } catch (final InterruptedException e) {
               LOG.error("Error waiting for BillingClient");
            }
         }
      }

      // The listener hears back only if setup returns 0. A non-zero setup code leaves initialized
      // false and never calls the listener.
      runWhenConnected(new Runnable() {
         @Override
         public final void run() {
            GooglePlayBillingProvider2.this.initialized = true;
            LOG.warn("GooglePlayBillingProvider.init() gps initialized");

            if ((listener != null)) {
               listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
            }

            LOG.warn("GooglePlayBillingProvider.init.startServiceConnection.run() Setup successful. Querying inventory.");
            final Runnable queryToExecute = new Runnable() {
               @Override
               public final void run() {
                  LOG.warn("queryPurchases() started");
                  final long startTime = System.currentTimeMillis();
                  // In-app purchases are queried first, and subscriptions only if that succeeded.
                  // Subscription results are appended to the in-app list, so one
                  // onPurchasesUpdated call sees both kinds. A failed subscription query keeps
                  // just the in-app list.
                  final com.android.billingclient.api.Purchase.PurchasesResult result = GooglePlayBillingProvider2.this.billingClient.queryPurchases("inapp");
                  LOG.info("queryPurchases() Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                  if ((result.getResponseCode() != 0)) {
                     LOG.warn("queryPurchases() got an error response code: " + result.getResponseCode());
                  } else {
                     final com.android.billingclient.api.Purchase.PurchasesResult subscriptionResult = GooglePlayBillingProvider2.this.billingClient.queryPurchases("subs");
                     LOG.info("queryPurchases() Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                     LOG.info("queryPurchases() Querying subscriptions result code: " + subscriptionResult.getResponseCode() + " res: " + subscriptionResult.getPurchasesList().size());
                     if ((subscriptionResult.getResponseCode() == 0)) {
                        result.getPurchasesList().addAll(subscriptionResult.getPurchasesList());
                     } else {
                        LOG.error("queryPurchases() Got an error response trying to query subscription purchases");
                     }
                  }

                  // The list goes through the new-purchase handler with code 0. With no purchase
                  // in progress, pendingLicense is null, so a non-empty list makes
                  // onPurchasesUpdated report an error to any stored callback and stop.
                  if (GooglePlayBillingProvider2.this.billingClient != null && result.getResponseCode() == 0) {
                     LOG.debug("onQueryPurchasesFinished() Query inventory was successful.");
                     GooglePlayBillingProvider2.this.onPurchasesUpdated(0, result.getPurchasesList());
                  } else {
                     LOG.warn("onQueryPurchasesFinished() Billing client was null or result code (" + result.getResponseCode() + ") was bad - quitting");
                  }
               }
            };

            // The flag is checked again because a disconnect can clear it between setup and this
            // point. In that case the query waits for a fresh connection.
            if (GooglePlayBillingProvider2.this.serviceConnected) {
               queryToExecute.run();
            } else {
               runWhenConnected(queryToExecute);
            }
         }

      });
   }

   /**
    * Runs the task at once when connected. Otherwise it starts a connection and runs the task only
    * when setup returns 0. A non-zero setup code drops the task after logging. A later disconnect
    * clears the flag, so the next call reconnects. The immediate branch calls the runnable without
    * a null check, while the async branch checks.
    */
   private void runWhenConnected(final Runnable runnable) {
      if (this.serviceConnected) {
         LOG.warn("GooglePlayBillingProvider.startServiceConnection() Service is connected, running executable (if not null): " + (runnable != null));
         runnable.run();
      } else {
         this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public final void onBillingSetupFinished(final int billingResponseCode) {
               LOG.warn("GooglePlayBillingProvider.startServiceConnection().onBillingSetupFinished() Setup finished. Response code: " + billingResponseCode);
               if ((billingResponseCode != 0)) {
                  LOG.warn("GooglePlayBillingProvider.startServiceConnection.onBillingSetupFinished() response code is not ok, returning");
               } else {
                  GooglePlayBillingProvider2.this.serviceConnected = true;
                  LOG.warn("GooglePlayBillingProvider.startServiceConnection.onBillingSetupFinished() Service is connected, running executable (if not null): " + (runnable != null));
                  if (runnable != null) {
                     runnable.run();
                  }
               }
            }

            @Override
            public final void onBillingServiceDisconnected() {
               LOG.warn("GooglePlayBillingProvider.startServiceConnection().startConnection().onBillingServiceDisconnected()");
               GooglePlayBillingProvider2.this.serviceConnected = false;
            }
         });
      }
   }

   @Override
   public final List<ProductLicense> getLicensesFromServer(final String serviceIds) {
      final List<ProductLicense> licenses = super.getLicensesFromServer(serviceIds);
      // This log call runs isBillingInitialized, which can block for about 5.5 seconds. Its result
      // is only logged, and the queries go ahead either way.
      LOG.error("GooglePlayBillingProvider.getLicensesFromServer() isGoogleBillingInitialized: " + isBillingInitialized());
      final List<Object> locks = new ArrayList<Object>();
      if ((licenses == null)) {
         return null;
      }
      for (int n = 0; (n < licenses.size()); n++) {
         final ProductLicense license = licenses.get(n);

         final Object lock = new Object();
         locks.add(lock);

         final SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
         // Each query asks for exactly one SKU, the license id, typed "subs" or "inapp" from the
         // license type.
         skuDetailsParams.setSkusList(Collections.singletonList(license.licenseId));
         skuDetailsParams.setType(GooglePlayBillingProvider2.toItemType(license.licenseType));

         SkuDetailsParams skuDetailsParams1 = skuDetailsParams.build();

         LOG.error("GooglePlayBillingProvider.querySkuDetailsAsync() starting: " + license.licenseId);
         final ProductLicense licToUpdate = license;
         this.billingClient.querySkuDetailsAsync(skuDetailsParams1, new SkuDetailsResponseListener() {
            @Override
            public final void onSkuDetailsResponse(final int responseCode, final List<SkuDetails> skuDetailsList) {
               LOG.error("GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: " + responseCode + ", skuDetailsList null?: " + (skuDetailsList != null));
               // Stays 0 when there is no trial or the unit is neither D nor W. It is written to
               // the license only on a successful, non-empty response. On an error the license
               // keeps its previous trialPeriodMs.
               long trialPeriodMs = 0;
               if ((responseCode == 0) && (skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                  final SkuDetails skuDetails = skuDetailsList.get(0);

                  final String freeTrialPeriod = skuDetails.getFreeTrialPeriod();

                  if ((!StringUtils.isEmpty(freeTrialPeriod))) {
                     final char first = freeTrialPeriod.charAt(0);
                     // For "P3D" the last char is D and the text between P and D parses to 3,
                     // giving 3 * 86,400,000 = 259,200,000 ms. "P1W" gives 604,800,000 ms. "P1M"
                     // matches neither unit, so it stays 0.
                     if ((first == 'P')) { // ISO 8601 period, e.g. P3D or P1W
                        final char unit = freeTrialPeriod.charAt(freeTrialPeriod.length() - 1);
                        final int number = Integer.parseInt(freeTrialPeriod.substring(1, freeTrialPeriod.length() - 1));
                        LOG.error("GooglePlayBillingProvider.getIso8601InMillis() first: " + first + ", unit: " + unit + ", number: " + number);
                        if ((unit == 'D')) { // days
                           trialPeriodMs = (number * 24L * 60 * 60 * 1000);
                        } else if ((unit == 'W')) { // weeks
                           trialPeriodMs = (number * 7L * 24 * 60 * 60 * 1000);
                        }
                     }
                  }
                  licToUpdate.trialPeriodMs = trialPeriodMs;
                  LOG.error("GooglePlayBillingProvider.onSkuDetailsResponse() freeTrialPeriod: " + trialPeriodMs);
               } else {
                  LOG.error("GooglePlayBillingProvider.onSkuDetailsResponse() error, so returning " + trialPeriodMs);
               }

               // Signals the thread waiting on this license's lock in the loop below, whether or
               // not the response succeeded.
               synchronized (lock) {
                  lock.notify();
               }
            }
         });
      }

      // Locks are waited on in list order, and each wait ends after its notify or after 30
      // seconds. A license whose response has not arrived by then keeps its old trialPeriodMs. An
      // interrupt during any wait returns null instead of the list.
      for (final Object lock : locks) {
         try {
            synchronized (lock) {
               lock.wait(30000);
            }
         } catch (final InterruptedException e) {
            LOG.error("GooglePlayBillingProvider.getLicensesFromServer() timeout exception", e);
            return null;
         }
      }
      LOG.error("GooglePlayBillingProvider.getLicensesFromServer() returning licenses");
      return licenses;
   }

   @Override
   protected final boolean purchaseInActivity(final Activity activity, final ProductForClient product, final ProductLicense license, final String baseProductId, final int requestCode, final LicenseUpdateListener listener) {
      this.callback = listener;
      this.requestCode = requestCode;
      this.pendingLicense = license;
      // When the result comes back, we can update the license and call the listener within the onPurchaseUpdated()

      if (!isBillingInitialized()) {
         LOG.warn("GooglePlayBillingProvider: purchase() GoogleBilling not initialized");
         if ((listener != null)) {
            listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
         }

         return false;
      }

      // Rebuilds and reconnects without a listener. initialize returns once the client object
      // exists, while the connection itself completes through its callback.
      if (this.billingClient == null || !this.serviceConnected) {
         initialize((BillingSetupListener) null);
      }

      LOG.warn("GooglePlayBillingProvider: purchase() flow started for: {} type: {}", license.licenseId, GooglePlayBillingProvider2.toItemType(license.licenseType));
      final BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
      builder.setSku(license.licenseId);
      builder.setType(GooglePlayBillingProvider2.toItemType(license.licenseType));
      final BillingFlowParams flowParams = builder.build();

      final int responseCode = this.billingClient.launchBillingFlow(activity, flowParams);
      LOG.warn("Billing: purchase response: {}", responseCode);
      return (responseCode == 0);
   }

   /**
    * Maps the base class's subscriptionType key to "subs". Every other value, null included, maps
    * to "inapp".
    */
   private static String resolveItemType(final String type) {
      return (subscriptionType.equals(type)) ? "subs" : "inapp";
   }

   /**
    * SUBSCRIPTION and SOC_SUBSCRIPTION map to "subs". Every other license type, null included,
    * maps to "inapp".
    */
   private static String toItemType(final LicenseType license) {
      return ((license == LicenseType.SUBSCRIPTION || license == LicenseType.SOC_SUBSCRIPTION)) ? "subs" : "inapp";
   }

   @Override
   public final boolean onActivityResult(final int requestCode, final int resultCode, final Object data) {
      LOG.info("handleActivityResult() called but not used. requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

      return false; // google play billing doesn't use this
   }

   @Override
   public final void handleEvent(final Object event) {
      Purchase2 mPurchase = null;

      if (!isBillingInitialized()) {
         LOG.warn("consume() GoogleBilling not initialized");
         if ((this.callback != null)) {
            this.callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
         }
         return;
      }

      mPurchase = (Purchase2) event;

      final String token = mPurchase.purchaseToken;
      final String sku = mPurchase.sku;

      // A null or empty token is only logged. The consume result is also only logged, and a
      // failure is not retried here.
      if (token != null && !token.equals("")) {
         LOG.debug("consume() async started");

         this.billingClient.consumeAsync(token, new ConsumeResponseListener() {
            @Override
            public final void onConsumeResponse(final int responseCode, final String purchaseToken) {
               if ((responseCode != 0)) {
                  LOG.error("consume() could not consume product " + sku + ", try again later");
               } else {
                  LOG.warn("consume() consumption successful.");
               }
            }
         });
      } else {
         LOG.error("consume() null or empty token");
      }
   }

   @Override
   public final boolean restoreLicenses(final List<ProductLicense> licenses) {
      LOG.warn("billing: sync() syncPurchasesWithGooglePlay");

      if (!isBillingInitialized()) {
         LOG.warn("sync() GoogleBilling not initialized");
         return false;
      }

      Purchase2 purchase2 = null;
      List<com.android.billingclient.api.Purchase> purchases = null;
      String itemType = null;
      boolean allSucceeded = false;
      List<ProductLicense> mappedLicenses = null;

      // Starts true and only ever turns false, through &= or a direct assignment.
      allSucceeded = true;

      for (final ProductLicense license : licenses) {
         // only licenses that haven't expired are synced
         if ((!(license.isExpired()))) {
            itemType = typeKeyFor(license);

            // The store is queried once per license, even when several licenses share a type.
            purchases = queryPurchases(itemType);
            if ((purchases != null)) {
               for (final com.android.billingclient.api.Purchase purchase : purchases) {
                  if (purchase.getSku().equals(license.licenseId)) {
                     LOG.debug("sync() license: " + license.licenseId + " was not purchased at the mmc, retrying...");

                     try {
                        purchase2 = GooglePlayBillingProvider2.convertPurchase(itemType, purchase);
                     } catch (final Exception e) {
                        LOG.error("sync() error converting purchase", e);
                        continue;
                     }

                     mappedLicenses = this.queryPurchasedLicenses(purchase2, license);
                     if (mappedLicenses != null && mappedLicenses.size() > 0) {
                        LOG.debug("sync() " + license.licenseId + " was purchased successfully, updating sqlite db.");
                        allSucceeded &= updateLicenseInDb(license);

                        if (allSucceeded) {
                           LOG.debug("sync() sqlite update was successful.");
                        } else {
                           LOG.debug("sync() error updating " + license.licenseId + " in the sqlite db.");
                        }
                     } else {
                        LOG.debug("sync() failed to purchase or verify " + license.licenseId);
                        allSucceeded = false;
                     }
                  }
               }
            }
         }
      }

      return allSucceeded;
   }

   /**
    * Wraps the raw purchase JSON and signature. A JSONException reaches the caller, and
    * restoreLicenses catches it and skips that purchase.
    */
   private static Purchase2 convertPurchase(final String itemType, final com.android.billingclient.api.Purchase googlePurchase) throws JSONException {
      return new Purchase2(itemType, googlePurchase.getOriginalJson(), googlePurchase.getSignature());
   }

   /**
    * When the client is not ready, initialize is called without a listener and the synchronous
    * query runs right after, whatever the connection state.
    */
   private List<com.android.billingclient.api.Purchase> queryPurchases(final String itemType) {
      if (!this.billingClient.isReady()) {
         LOG.warn("Billing: attempting to query, mBillingClient is not ready, not connected to google");
         initialize((BillingSetupListener) null);
      }

      return this.billingClient.queryPurchases(GooglePlayBillingProvider2.resolveItemType(itemType)).getPurchasesList();
   }

   @Override
   public final List<ProductLicense> unsubscribeLicense(final ProductLicense license) {
      openSubscriptionSettings(license);

      return null;
   }

   public final void openSubscriptionSettings(final ProductLicense license) {
      // sample: https://play.google.com/store/account/subscriptions?sku=STUBBED_SKU&package=com.android.vending
      final String encodedMessage = "https://play.google.com/store/account/subscriptions?sku=" + license.licenseId + "&package=" + this.context.getPackageName();
      // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a Context that
      // need not be an Activity.
      final Intent playstoreintent = new Intent(Intent.ACTION_VIEW);
      playstoreintent.setData(Uri.parse(encodedMessage));
      playstoreintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.context.startActivity(playstoreintent);
   }

   /**
    * Only logs. No purchase is made.
    */
   public final void purchaseAsync2() {
      LOG.error("purchaseAsync() This method is not supported with this billing provider");
   }

   @Override
   public final ProductBillingMethod getBillingMethod() {
      return ProductBillingMethod.GOOGLE_PLAY_STORE;
   }

   /**
    * Queries the store purchases, loops over the result and updates the local database.
    *
    * @param license
    * @param newPurchases
    * @return boolean for success
    */
   @Override
   public final boolean updateWithProvider(final ProductLicense license, final List<Purchase> newPurchases) {
      // Returns false only when initialization does not complete within the wait, or when a
      // matching license's type key is neither one-time nor subscription.
      boolean success = true;
      final List<com.android.billingclient.api.Purchase> purchases;
      if (!isBillingInitialized()) {
         LOG.info("updateLocalLicenseWithProvider() GoogleBilling not initialized");
         return false;
      }
      purchases = queryPurchases(typeKeyFor(license));

      // A null list counts as success and leaves the license untouched.
      if (purchases == null) {
         LOG.warn("Billing: query purchases null, not connected to GPS");
         return true;
      }
      ProductLicense licenseToSave;
      // With no purchases of this type, a non-expired license not already listed in
      // CANCELLED_LICENSES is marked cancelled and unsubscribed. True is returned either way.
      if (purchases.size() == 0) {
         // no purchase found for this license
         if (!license.isExpired() && (!this.prefs.getStringSet(PreferenceKey.CANCELLED_LICENSES).contains(license.licenseId))) {
            LOG.warn("updateLocalLicenseWithProvider() no purchases found, unsubscribe");
            super.unsubscribeProduct(this.markCancelled(license), (String) null, true);
         }
         return true;
      }
      LOG.warn("GooglePlayBillingProvider: purchases :{}", purchases.size());

      boolean expired, consume;
      for (final com.android.billingclient.api.Purchase purchase : purchases) { //loop over google licenses
         // Built for every purchase, but added to newPurchases only when the SKU matches, the
         // expiry changes and the purchase is not expired.
         final Purchase purchaseResult = new Purchase(license.licenseType, this.context.getPackageName(), license.productId, license.licenseId, purchase.getPurchaseToken(), -1, null, null, new Date(purchase.getPurchaseTime()), new Date(license.expirationDate));
         consume = false;

         // Only the first purchase whose SKU equals the license id is handled, and the database
         // update result for it is returned. Other SKUs are ignored, and with no match the method
         // returns true.
         if (license.licenseId.equals(purchase.getSku())) { // grab the event/product
            // One-time items never count as expired and are flagged for consumption. A
            // subscription counts as expired when it no longer auto-renews.
            if ((typeKeyFor(license).equals(oneTimeType))) {
               expired = false;
               consume = true;
            } else if ((typeKeyFor(license).equals(subscriptionType))) {
               expired = (!purchase.isAutoRenewing());
            } else {
               LOG.error("updateLocalLicenseWithProvider() No known item type found");
               return false;
            }

            // The expiry is rewritten only when it differs from the computed one by 1000 ms or
            // more. For example, a stored 1,000,000 against a computed 1,000,500 differs by 500,
            // so nothing changes and no purchase is added.
            if (!(Math.abs(license.expirationDate - getPurchaseExpiration(purchase, license)) < 1000)) {

               license.setExpirationDate(getPurchaseExpiration(purchase, license), true);

               if (!expired) {
                  newPurchases.add(purchaseResult);
               }
            }

            // An expired subscription not yet listed as cancelled is marked cancelled and
            // unsubscribed through the base class. Otherwise the license is saved as it is.
            if (expired && !this.prefs.getStringSet(PreferenceKey.CANCELLED_LICENSES).contains(license.licenseId)) {
               licenseToSave = this.markCancelled(license); //get ready to unsubscribe
               super.unsubscribeProduct(licenseToSave, (String) null, true);
            } else {
               licenseToSave = license;
            }

            // An active license is hidden from purchase. Otherwise the cancelled preference is
            // synced and the item is offered again. For one-time items this branch is reached only
            // when the license itself has expired, and that is when consumption happens.
            if (!licenseToSave.isExpired() && !expired) {
               licenseToSave.availableForPurchase = false;
            } else {
               syncCancelledPreference(licenseToSave);

               licenseToSave.availableForPurchase = true; //customer can actually purchase now

               if (consume) {
                  handleEvent(purchase);
               }
            }

            return updateLicenseInDb(licenseToSave);
         }
      }
      return success;
   }

   @Override
   public final void onPurchasesUpdated(final int resultCode, final List<com.android.billingclient.api.Purchase> list) {
      LOG.info("GooglePlayBillingProvider: onPurchaseUpdated.  code: {} purchases: {}", resultCode, list);
      if (resultCode == 1) {
         LOG.warn("GooglePlayBillingProvider: onPurchasesUpdated() - user cancelled the purchase flow - skipping");
         return;
      }
      if (resultCode == 0 && list != null && list.size() > 0) {
         LOG.warn("GooglePlayBillingProvider: purchases updated size: {}", list.size());
         if ((this.pendingLicense == null)) {
            if ((this.callback != null)) {
               this.callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
            }
            return;
         }
         Purchase2 purchase2 = null;

         for (final com.android.billingclient.api.Purchase o : list) {
            LOG.info("GooglePlayBillingProvider: purchaseupdate: {}", o);
            final com.android.billingclient.api.Purchase gp = o;
            // The SKU comparison ignores case, and only the first match is used because of the
            // break.
            if (gp != null && gp.getSku().equalsIgnoreCase(this.pendingLicense.licenseId)) {
               try {
                  purchase2 = GooglePlayBillingProvider2.this.convertPurchase(typeKeyFor(this.pendingLicense), gp);
                  // The expiry is set only after conversion succeeds. If conversion throws,
                  // purchase2 stays null and the error branch below runs.
                  this.pendingLicense.setExpirationDate(getPurchaseExpiration(gp, this.pendingLicense), true); //set the correct exp date in a sec.
               } catch (final Exception e) {
                  LOG.error("GooglePlayBillingProvider: onPurchasesUpdated() error converting purchase", e);
               }
               break;
            }
         }

         if ((purchase2 == null)) {
            LOG.error("GooglePlayBillingProvider: onPurchasesUpdated() failed to parse purchase data.");
            if ((this.callback != null)) {
               this.callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
            }
            return;
         }
         onPurchase(purchase2, this.pendingLicense, this.callback, true, this.requestCode);

         // and lastly, report that the operation was successful: using local copies.
         final List<ProductLicense> productLicenses = this.getAllLicensesFromDb();
         if ((this.callback != null)) {
            this.callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_OK, productLicenses);
         }
         return;
      }
      if (resultCode == 7) {

         LOG.warn("GooglePlayBillingProvider: onPurchasesUpdated() user already owns the license");
         // Only the first owned purchase is logged. Nothing is saved or synced here.
         if (list != null && list.iterator().hasNext()) {
            final com.android.billingclient.api.Purchase p = list.iterator().next();
            LOG.warn("GooglePlayBillingProvider: recovered purchase for {}", p.getSku());
         }

         if ((this.callback != null)) {
            this.callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
         }
      } else {
         LOG.warn("GooglePlayBillingProvider: onPurchasesUpdated() got unknown resultCode: " + resultCode);
         if ((this.callback != null)) {
            this.callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
         }
      }
   }

   @Override
   public final void onPurchase(final Purchase2 purchase, final ProductLicense license, final LicenseUpdateListener listener_, final boolean callback, final int requestCode) {
      LOG.warn("Billing: updateAndSyncLicenseAfterPurchase: license: {}, exp: {}", license.licenseId, license.expirationDate);

      if (subscriptionType.equals(typeKeyFor(license))) {
         this.pendingLicense.cancelledDate = 0;
         this.prefs.removePreference(PreferenceKey.LICENSES_TO_RESUBSCRIBE);
      }

      super.updateAndSyncAfterPurchase(purchase, license, listener_, false, callback, requestCode);
   }

   @Override
   public final void dispose() {
      super.shutdown();
      LOG.debug("terminate() Destroying the manager.");
      if ((this.billingClient != null) && this.billingClient.isReady()) {
         this.billingClient.endConnection();
         this.billingClient = null;
      }
   }

   /**
    * One-time items expire one day after purchase time, with no adjustment for the current time.
    * Subscriptions start at purchase time and step forward by one period until they pass now. A
    * period is SUBSCRIPTION_PERIOD_MINUTES minutes when that preference is above 0, and one month
    * otherwise. An unknown type returns the stored expiry.
    */
   private long getPurchaseExpiration(final com.android.billingclient.api.Purchase purchase, final ProductLicense license) {
      long expirationDate;
      int field;

      if ((typeKeyFor(license).equals("inapp"))) {
         field = Calendar.DATE;
      } else if ((typeKeyFor(license).equals("subs"))) {
         if ((this.prefs.getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES) > 0)) {
            field = Calendar.MINUTE;
         } else {
            field = Calendar.MONTH;
         }
      } else {
         LOG.error("license item type not found to determine expiration, returning current");
         return license.expirationDate;
      }

      final Date purchaseTime = new Date(purchase.getPurchaseTime());
      LOG.warn("getPurchaseExpiration: purchaseTime: {}", purchaseTime);

      final Calendar cal = Calendar.getInstance();
      cal.setTime(purchaseTime);
      expirationDate = cal.getTimeInMillis();

      LOG.warn("getPurchaseExpiration: cal: {} exp: {} ", cal.getTimeInMillis(), expirationDate);

      if ((typeKeyFor(license).equals("subs"))) {
         // With a 5-minute period and a purchase 12 minutes ago, the steps are +5 (7 minutes ago),
         // +10 (2 minutes ago) and +15 (3 minutes ahead), so the expiry is purchase time plus 15
         // minutes. A purchase time in the future skips the loop and returns the purchase time.
         while (expirationDate < System.currentTimeMillis()) {
            if ((this.prefs.getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES) > 0)) {
               cal.add(field, this.prefs.getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES));//subscription in minutes
            } else {
               cal.add(field, 1);
            }

            expirationDate = cal.getTimeInMillis();
            LOG.warn("getPurchaseExpiration: bumping exp by sub period {} ", cal, expirationDate);
         }
      } else {
         cal.add(field, 1);// one day for in-app purchases
      }

      LOG.warn("getPurchaseExpiration: {}", expirationDate);
      return expirationDate;
   }

}
