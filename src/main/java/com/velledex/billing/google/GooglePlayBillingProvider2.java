package com.velledex.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.f;
import com.android.billingclient.api.i;
import com.android.billingclient.api.l;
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
import com.velledex.text.util.TextChecks;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class GooglePlayBillingProvider2 extends AbstractBillingProvider implements i {

   static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(GooglePlayBillingProvider2.class.getSimpleName());

   private boolean initialized = false;

   boolean serviceConnected;

   com.android.billingclient.api.b_2 billingClient;

   GooglePlayBillingProvider2(final Context context, final NetworkProbe networkProbe, final StoreFactory storeFactory, final Preferences preferences, final MmcCommunications mmcCommunications, final ProductCategory productCategory, final ServiceStateChecker serviceStateChecker) {
      super(context, networkProbe, storeFactory, preferences, mmcCommunications, productCategory, serviceStateChecker);
   }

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
   public final void init(final BillingSetupListener listener) {
      if (this.initialized && (this.billingClient != null) && this.billingClient.a()) {
         LOG.warn("GooglePlayBillingProvider.init() Google billing already initialized");
         if (listener != null) {
            listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
         }
         return;
      }
      LOG.warn("GooglePlayBillingProvider.init() initializing google play billing");

      if ((Looper.myLooper() == Looper.getMainLooper())) {
         LOG.error("Already in main thread, instantiating BillingClient");
         final com.android.billingclient.api.b_2.a_2 builder = com.android.billingclient.api.b_2.a(this.context);

         final GooglePlayBillingProvider2 provider = this;
         builder.a = provider;

         GooglePlayBillingProvider2.this.billingClient = builder.a();

         GooglePlayBillingProvider2.this.serviceConnected = false;
      } else {
         final Object lock = new Object();
         final Handler mainHandler = new Handler(Looper.getMainLooper());
         final boolean[] created = {false};
         mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               LOG.warn("In mainHandler, instantiating BillingClient");

               final com.android.billingclient.api.b_2.a_2 builder = com.android.billingclient.api.b_2.a(GooglePlayBillingProvider2.this.context);

               final GooglePlayBillingProvider2 provider = GooglePlayBillingProvider2.this;
               builder.a = provider;
               GooglePlayBillingProvider2.this.billingClient = builder.a();

               GooglePlayBillingProvider2.this.serviceConnected = false;

               created[0] = true;
               synchronized (lock) {
                  lock.notify();
                  LOG.info("In mainHandler, notify BC ready");
               }
            }
         });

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
                  final com.android.billingclient.api.h.a_2 result = GooglePlayBillingProvider2.this.billingClient.a("inapp");
                  LOG.info("queryPurchases() Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                  if ((result.b != 0)) {
                     LOG.warn("queryPurchases() got an error response code: " + result.b);
                  } else {
                     final com.android.billingclient.api.h.a_2 subscriptionResult = GooglePlayBillingProvider2.this.billingClient.a("subs");
                     LOG.info("queryPurchases() Querying purchases and subscriptions elapsed time: " + (System.currentTimeMillis() - startTime) + "ms");
                     LOG.info("queryPurchases() Querying subscriptions result code: " + subscriptionResult.b + " res: " + subscriptionResult.a.size());
                     if ((subscriptionResult.b == 0)) {
                        result.a.addAll(subscriptionResult.a);
                     } else {
                        LOG.error("queryPurchases() Got an error response trying to query subscription purchases");
                     }
                  }

                  if (GooglePlayBillingProvider2.this.billingClient != null && result.b == 0) {
                     LOG.debug("onQueryPurchasesFinished() Query inventory was successful.");
                     GooglePlayBillingProvider2.this.a(0, result.a);
                  } else {
                     LOG.warn("onQueryPurchasesFinished() Billing client was null or result code (" + result.b + ") was bad - quitting");
                  }
               }
            };

            if (GooglePlayBillingProvider2.this.serviceConnected) {
               queryToExecute.run();
            } else {
               runWhenConnected(queryToExecute);
            }
         }

      });
   }

   private void runWhenConnected(final Runnable runnable) {
      if (this.serviceConnected) {
         LOG.warn("GooglePlayBillingProvider.startServiceConnection() Service is connected, running executable (if not null): " + (runnable != null));
         runnable.run();
      } else {
         this.billingClient.a(new com.android.billingclient.api.d() {
            @Override
            public final void a(final int billingResponseCode) {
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
            public final void a() {
               LOG.warn("GooglePlayBillingProvider.startServiceConnection().startConnection().onBillingServiceDisconnected()");
               GooglePlayBillingProvider2.this.serviceConnected = false;
            }
         });
      }
   }

   @Override
   public final List<ProductLicense> getLicensesFromServer(final String serviceIds) {
      final List<ProductLicense> licenses = super.getLicensesFromServer(serviceIds);
      LOG.error("GooglePlayBillingProvider.getLicensesFromServer() isGoogleBillingInitialized: " + isBillingInitialized());
      final List<Object> locks = new ArrayList<Object>();
      if ((licenses == null)) {
         return null;
      }
      for (int n = 0; (n < licenses.size()); n++) {
         final ProductLicense license = licenses.get(n);

         final Object lock = new Object();
         locks.add(lock);

         final com.android.billingclient.api.k.a_2 skuDetailsParams = new com.android.billingclient.api.k.a_2((byte) 0);
         skuDetailsParams.b = Collections.singletonList(license.sku);
         skuDetailsParams.a = GooglePlayBillingProvider2.toItemType(license.licenseType);

         com.android.billingclient.api.k skuDetailsParams1 = new com.android.billingclient.api.k();
         skuDetailsParams1.a = skuDetailsParams.a;
         skuDetailsParams1.b = new ArrayList<String>(skuDetailsParams.b);

         LOG.error("GooglePlayBillingProvider.querySkuDetailsAsync() starting: " + license.sku);
         final ProductLicense licToUpdate = license;
         this.billingClient.a(skuDetailsParams1, new l() {
            @Override
            public final void a(final int responseCode, final List<com.android.billingclient.api.j> skuDetailsList) {
               LOG.error("GooglePlayBillingProvider.onSkuDetailsResponse() responseCode: " + responseCode + ", skuDetailsList null?: " + (skuDetailsList != null));
               long trialPeriodMs = 0;
               if ((responseCode == 0) && (skuDetailsList != null) && (skuDetailsList.size() > 0)) {
                  final com.android.billingclient.api.j skuDetails = skuDetailsList.get(0);

                  final String freeTrialPeriod = skuDetails.a.optString("freeTrialPeriod");

                  if ((!TextChecks.isEmpty(freeTrialPeriod))) {
                     final char first = freeTrialPeriod.charAt(0);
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

               synchronized (lock) {
                  lock.notify();
               }
            }
         });
      }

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
      this.listener = listener;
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

      if (this.billingClient == null || !this.serviceConnected) {
         init((BillingSetupListener) null);
      }

      LOG.warn("GooglePlayBillingProvider: purchase() flow started for: {} type: {}", license.sku, GooglePlayBillingProvider2.toItemType(license.licenseType));
      final com.android.billingclient.api.e.a_2 builder = new com.android.billingclient.api.e.a_2((byte) 0);
      builder.a = license.sku;
      builder.b = GooglePlayBillingProvider2.toItemType(license.licenseType);
      final com.android.billingclient.api.e flowParams = new com.android.billingclient.api.e();
      flowParams.a = builder.a;
      flowParams.b = builder.b;
      flowParams.c = builder.c;
      flowParams.d = builder.d;
      flowParams.e = builder.e;
      flowParams.f = builder.f;

      final int responseCode = this.billingClient.a(activity, flowParams);
      LOG.warn("Billing: purchase response: {}", responseCode);
      return (responseCode == 0);
   }

   private static String resolveItemType(final String type) {
      return (SUBS_TYPE.equals(type)) ? "subs" : "inapp";
   }

   private static String toItemType(final LicenseType license) {
      return ((license == LicenseType.SUBSCRIPTION || license == LicenseType.SOC_SUBSCRIPTION)) ? "subs" : "inapp";
   }

   @Override
   public final boolean handleActivityResult2(final int requestCode, final int resultCode, final Object data) {
      LOG.info("handleActivityResult() called but not used. requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data);

      return false; // google play billing doesn't use this
   }

   @Override
   public final void consumePurchase(final Object event) {
      Purchase2 mPurchase = null;

      if (!isBillingInitialized()) {
         LOG.warn("consume() GoogleBilling not initialized");
         if ((this.listener != null)) {
            this.listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
         }
         return;
      }

      mPurchase = (Purchase2) event;

      final String token = mPurchase.d;
      final String sku = mPurchase.a;

      if (token != null && !token.equals("")) {
         LOG.debug("consume() async started");

         this.billingClient.a(token, new f() {
            @Override
            public final void a(final int responseCode) {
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
   public final boolean sync2(final List<ProductLicense> licenses) {
      LOG.warn("billing: sync() syncPurchasesWithGooglePlay");

      if (!isBillingInitialized()) {
         LOG.warn("sync() GoogleBilling not initialized");
         return false;
      }

      Purchase2 purchase2 = null;
      List<com.android.billingclient.api.h> purchases = null;
      String itemType = null;
      boolean allSucceeded = false;
      List<ProductLicense> mappedLicenses = null;

      allSucceeded = true;

      for (final ProductLicense license : licenses) {
         // only licenses that haven't expired are synced
         if ((!(license.isExpired()))) {
            itemType = GooglePlayBillingProvider2.this.getItemType(license);

            purchases = queryPurchases(itemType);
            if ((purchases != null)) {
               for (final com.android.billingclient.api.h purchase : purchases) {
                  if (purchase.a().equals(license.sku)) {
                     LOG.debug("sync() license: " + license.sku + " was not purchased at the mmc, retrying...");

                     try {
                        purchase2 = GooglePlayBillingProvider2.convertPurchase(itemType, purchase);
                     } catch (final Exception e) {
                        LOG.error("sync() error converting purchase", e);
                        continue;
                     }

                     mappedLicenses = this.applyPurchase(purchase2, license);
                     if (mappedLicenses != null && mappedLicenses.size() > 0) {
                        LOG.debug("sync() " + license.licenseId + " was purchased successfully, updating sqlite db.");
                        allSucceeded &= updateLicense(license);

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

   private static Purchase2 convertPurchase(final String itemType, final com.android.billingclient.api.h googlePurchase) throws JSONException {
      return new Purchase2(itemType, googlePurchase.a, googlePurchase.b);
   }

   private List<com.android.billingclient.api.h> queryPurchases(final String itemType) {
      if (!this.billingClient.a()) {
         LOG.warn("Billing: attempting to query, mBillingClient is not ready, not connected to google");
         init((BillingSetupListener) null);
      }

      return this.billingClient.a(GooglePlayBillingProvider2.resolveItemType(itemType)).a;
   }

   @Override
   public final List<ProductLicense> unsubscribeLicense(final ProductLicense license) {
      openSubscriptionSettings(license);

      return null;
   }

   @Override
   public final void openSubscriptionSettings(final ProductLicense license) {
      // sample: https://play.google.com/store/account/subscriptions?sku=STUBBED_SKU&package=com.android.vending
      final String encodedMessage = "https://play.google.com/store/account/subscriptions?sku=" + license.sku + "&package=" + this.context.getPackageName();
      final Intent playstoreintent = new Intent(Intent.ACTION_VIEW);
      playstoreintent.setData(Uri.parse(encodedMessage));
      playstoreintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      this.context.startActivity(playstoreintent);
   }

   @Override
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
   public final boolean updateLicenseWithProvider(final ProductLicense license, final List<Purchase> newPurchases) {
      boolean success = true;
      final List<com.android.billingclient.api.h> purchases;
      if (!isBillingInitialized()) {
         LOG.info("updateLocalLicenseWithProvider() GoogleBilling not initialized");
         return false;
      }
      purchases = queryPurchases(this.getItemType(license));

      if (purchases == null) {
         LOG.warn("Billing: query purchases null, not connected to GPS");
         return true;
      }
      ProductLicense licenseToSave;
      if (purchases.size() == 0) {
         // no purchase found for this license
         if (!license.isExpired() && (!this.preferences.getStringSet(PreferenceKey.CANCELLED_LICENSES).contains(license.licenseId))) {
            LOG.warn("updateLocalLicenseWithProvider() no purchases found, unsubscribe");
            super.unsubscribe(this.cloneLicense(license), (String) null, true);
         }
         return true;
      }
      LOG.warn("GooglePlayBillingProvider: purchases :{}", purchases.size());

      boolean expired, consume;
      for (final com.android.billingclient.api.h purchase : purchases) { //loop over google licenses
         final Purchase purchaseResult = new Purchase(license.licenseType, this.context.getPackageName(), license.productId, license.licenseId, purchase.c(), -1, null, null, new Date(purchase.b()), new Date(license.expirationDate));
         consume = false;

         if (license.sku.equals(purchase.a())) { // grab the event/product
            if ((getItemType(license).equals(INAPP_TYPE))) {
               expired = false;
               consume = true;
            } else if ((getItemType(license).equals(SUBS_TYPE))) {
               JSONObject jo = null;
               jo = purchase.c;
               expired = (!jo.optBoolean("autoRenewing"));
            } else {
               LOG.error("updateLocalLicenseWithProvider() No known item type found");
               return false;
            }

            if (!(Math.abs(license.expirationDate - getPurchaseExpiration(purchase, license)) < 1000)) {

               license.setExpirationDate(getPurchaseExpiration(purchase, license), true);

               if (!expired) {
                  newPurchases.add(purchaseResult);
               }
            }

            if (expired && !this.preferences.getStringSet(PreferenceKey.CANCELLED_LICENSES).contains(license.licenseId)) {
               licenseToSave = this.cloneLicense(license); //get ready to unsubscribe
               super.unsubscribe(licenseToSave, (String) null, true);
            } else {
               licenseToSave = license;
            }

            if (!licenseToSave.isExpired() && !expired) {
               licenseToSave.availableForPurchase = false;
            } else {
               saveLicense(licenseToSave);

               licenseToSave.availableForPurchase = true; //customer can actually purchase now

               if (consume) {
                  consumePurchase(purchase);
               }
            }

            return updateLicense(licenseToSave);
         }
      }
      return success;
   }

   @Override
   public final void a(final int resultCode, final List<com.android.billingclient.api.h> list) {
      LOG.info("GooglePlayBillingProvider: onPurchaseUpdated.  code: {} purchases: {}", resultCode, list);
      if (resultCode == 1) {
         LOG.warn("GooglePlayBillingProvider: onPurchasesUpdated() - user cancelled the purchase flow - skipping");
         return;
      }
      if (resultCode == 0 && list != null && list.size() > 0) {
         LOG.warn("GooglePlayBillingProvider: purchases updated size: {}", list.size());
         if ((this.pendingLicense == null)) {
            if ((this.listener != null)) {
               this.listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
            }
            return;
         }
         Purchase2 purchase2 = null;

         for (final com.android.billingclient.api.h o : list) {
            LOG.info("GooglePlayBillingProvider: purchaseupdate: {}", o);
            final com.android.billingclient.api.h gp = o;
            if (gp != null && gp.a().equalsIgnoreCase(this.pendingLicense.sku)) {
               try {
                  purchase2 = GooglePlayBillingProvider2.this.convertPurchase(GooglePlayBillingProvider2.this.getItemType(this.pendingLicense), gp);
                  this.pendingLicense.setExpirationDate(getPurchaseExpiration(gp, this.pendingLicense), true); //set the correct exp date in a sec.
               } catch (final Exception e) {
                  LOG.error("GooglePlayBillingProvider: onPurchasesUpdated() error converting purchase", e);
               }
               break;
            }
         }

         if ((purchase2 == null)) {
            LOG.error("GooglePlayBillingProvider: onPurchasesUpdated() failed to parse purchase data.");
            if ((this.listener != null)) {
               this.listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
            }
            return;
         }
         updateAndSyncLicenseAfterPurchase(purchase2, this.pendingLicense, this.listener, true, this.requestCode);

         // and lastly, report that the operation was successful: using local copies.
         final List<ProductLicense> productLicenses = this.getLicenses();
         if ((this.listener != null)) {
            this.listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_OK, productLicenses);
         }
         return;
      }
      if (resultCode == 7) {

         LOG.warn("GooglePlayBillingProvider: onPurchasesUpdated() user already owns the license");
         if (list != null && list.iterator().hasNext()) {
            final com.android.billingclient.api.h p = list.iterator().next();
            LOG.warn("GooglePlayBillingProvider: recovered purchase for {}", p.a());
         }

         if ((this.listener != null)) {
            this.listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, null);
         }
      } else {
         LOG.warn("GooglePlayBillingProvider: onPurchasesUpdated() got unknown resultCode: " + resultCode);
         if ((this.listener != null)) {
            this.listener.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
         }
      }
   }

   @Override
   public final void updateAndSyncLicenseAfterPurchase(final Purchase2 purchase, final ProductLicense license, final LicenseUpdateListener listener_, final boolean callback, final int requestCode) {
      LOG.warn("Billing: updateAndSyncLicenseAfterPurchase: license: {}, exp: {}", license.sku, license.expirationDate);

      if (SUBS_TYPE.equals(this.getItemType(license))) {
         this.pendingLicense.cancelledDate = 0;
         this.preferences.removePreference(PreferenceKey.LICENSES_TO_RESUBSCRIBE);
      }

      super.updateAndSyncLicense(purchase, license, listener_, false, callback, requestCode);
   }

   @Override
   public final void terminate2() {
      super.terminate2();
      LOG.debug("terminate() Destroying the manager.");
      if ((this.billingClient != null) && this.billingClient.a()) {
         this.billingClient.b();
         this.billingClient = null;
      }
   }

   private long getPurchaseExpiration(final com.android.billingclient.api.h purchase, final ProductLicense license) {
      long expirationDate;
      int field;

      if ((GooglePlayBillingProvider2.this.getItemType(license).equals("inapp"))) {
         field = Calendar.DATE;
      } else if ((GooglePlayBillingProvider2.this.getItemType(license).equals("subs"))) {
         if ((this.preferences.getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES) > 0)) {
            field = Calendar.MINUTE;
         } else {
            field = Calendar.MONTH;
         }
      } else {
         LOG.error("license item type not found to determine expiration, returning current");
         return license.expirationDate;
      }

      final Date purchaseTime = new Date(purchase.b());
      LOG.warn("getPurchaseExpiration: purchaseTime: {}", purchaseTime);

      final Calendar cal = Calendar.getInstance();
      cal.setTime(purchaseTime);
      expirationDate = cal.getTimeInMillis();

      LOG.warn("getPurchaseExpiration: cal: {} exp: {} ", cal.getTimeInMillis(), expirationDate);

      if ((GooglePlayBillingProvider2.this.getItemType(license).equals("subs"))) {
         while (expirationDate < System.currentTimeMillis()) {
            if ((this.preferences.getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES) > 0)) {
               cal.add(field, this.preferences.getInt(PreferenceKey.SUBSCRIPTION_PERIOD_MINUTES));//subscription in minutes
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
