/*
 * Billing provider for Boku payments. A purchase either goes to Boku, where a background request
 * gets a payment URL that a web-view activity opens for a result, or, for a cancelled but
 * still-valid subscription, runs the shared purchase query and reads the local database. The web
 * view's result returns through onActivityResult, which turns the Boku token into a purchase via
 * onPurchase, using the callback and license stored when the purchase began. restoreLicenses
 * queries again for each unexpired license and writes what it finds to the database. Several
 * lifecycle methods do nothing here.
 */
package com.velledex.billing.google;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.LicenseType;
import com.velledex.agent.messaging.model.ProductBillingMethod;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.agent.messaging.model.Purchase;
import com.velledex.billing.BokuClient;
import com.velledex.billing.BokuResult;
import com.velledex.billing.BokuResultCode;
import com.velledex.billing.ui.SecureWifiBokuBillingWebViewActivity;
import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.method.BillingSetupListener;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.billing.mmc.Purchase2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Preferences;

import java.util.List;

public final class BokuBillingProvider extends AbstractBillingProvider {

	BillingSettings settings;

	public BokuBillingProvider(final Context context, final NetworkProbe probe, final StoreFactory stores, final Preferences prefs, final MmcCommunications mmc, final ProductCategory category, final BillingSettings settings, final ServiceStateChecker cacheManager) {
		super(context, probe, stores, prefs, mmc, category, cacheManager);
		this.settings = settings;
	}

	@Override
	public final void initialize(BillingSetupListener listener) {
		// There is nothing to set up, so a listener is told OK at once; a null listener is
		// allowed.
		if (listener != null)
			listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
	}

	@Override
	public final void handleEvent(Object event) {
	}

	@Override
	public final boolean purchaseInActivity(final Activity activity, final ProductForClient card, final ProductLicense license, String extraData, int request, final LicenseUpdateListener listener) {
		// All three fields are read back in onActivityResult, and statusCode is what the base
		// class matches against the result's request code.
		callback = listener;
		statusCode = request;
		pendingLicense = license;
		boolean needsPurchase = true;
		// A subscription with both dates above 0 that is not yet expired skips Boku. If either
		// date is 0, or the license is expired or is not a subscription, Boku is used.
		if (license.licenseType == LicenseType.SUBSCRIPTION && license.expirationDate > 0 && license.cancelledDate > 0 && !license.isExpired()) {
			needsPurchase = false; //make an mmc purchase instead of using sprint boku.
		}

		if (needsPurchase) {
			log.warn("purchasing through boku.");
			// Created on the calling thread, so it binds to that thread's Looper; the thread must
			// have one, as showing the dialog also needs, and the dismissal is posted back to it.
			final Handler UIthreadHandler = new Handler();
			final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setMessage("Loading...");
			final AlertDialog dialog = builder.show();

			// Network work runs on the single-thread executor, so it waits behind any tasks queued
			// earlier.
			executor.execute(new Runnable() {
				@Override
				public final void run() {
					String phone = settings.getPhoneNumber(false);
					log.debug("Boku phone: " + phone);
					BokuClient client = new BokuClient(phone, prefs);
					BokuResult result = null;
					final String typeKey = typeKeyFor(license);
					try{
						result = client.requestPayment(license, typeKey);
						// INTERNAL_ERROR is retried exactly once; any other code, or a second
						// INTERNAL_ERROR, goes on to the checks below.
						if (result != null && result.resultCode == BokuResultCode.INTERNAL_ERROR)
							result = client.requestPayment(license, typeKey);
						UIthreadHandler.post(new Runnable() {
							@Override
							public final void run() {
								dialog.dismiss();
							}
						});
						if (result != null && result.resultCode == BokuResultCode.OK){
							String boku_buy_url = result.redirectUrl;
							Class<?> cls = null;
							// Only SECURE_WIFI has a web-view activity; the IllegalStateException
							// thrown for other categories is caught just below, so the listener
							// gets an ERROR result instead.
							switch (category) {
								case SECURE_WIFI:
									cls = SecureWifiBokuBillingWebViewActivity.class;
									break;
								default:
									throw new IllegalStateException("could not find class for category " + category.name());
							}
							Intent i = new Intent(activity, cls);
							i.putExtra("boku_buy_url", boku_buy_url);
							// The activity is started with the same request code that was stored
							// in statusCode, so onPurchaseResult can route its result back here.
							i.putExtra("boku_request_code", request);
							i.putExtra("boku_token", result.transactionId);
							i.putExtra("license_id", license.licenseId);
							activity.startActivityForResult(i, request);
							return;
						}
					}catch (IllegalStateException e){
						log.error("error", e);
					}
					// Reached on any failure: no result, a non-OK code, or a caught
					// IllegalStateException. Only INSUFFICIENT_FUNDS is reported more precisely,
					// as NO_FUNDS.
					BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
					if (result != null && result.resultCode != null && result.resultCode == BokuResultCode.INSUFFICIENT_FUNDS){
						response = BillingResponse.BILLING_RESPONSE_RESULT_NO_FUNDS;
					}
					notifyResult(listener, response, (List<ProductLicense>) null);
				}
			});
		}

		if (!needsPurchase) {
			log.warn("purchasing through mmc.");
			// A new Purchase2 with no verification token set is passed to the query.
			final Purchase2 purchase2 = new Purchase2();
			executor.execute(new Runnable() {
				@Override
				public final void run() {
					final List<ProductLicense> licenses = queryPurchasedLicenses(purchase2, license);
					final BillingResponse response;
					if (licenses != null && licenses.size() > 0) {
						response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
						// A failed database write is only logged; the listener still gets OK with
						// the queried licenses.
						if (!updateLicensesInDb(licenses)) {
							log.error("could not update licenses in db.");
						}
					}else{
						// An empty query still reports OK, but with the product's licenses read
						// from the database instead of the query result.
						response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
						final List<ProductLicense> licensesFromDb = getLicensesFromDb(license.productId);
						notifyResult(listener, response, licensesFromDb);
						return;
					}
					notifyResult(listener, response, licenses);
				}
			});
		}
		// True on both paths; failures reach the listener later, not through this return value.
		return true;
	}

	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Object data) {
		BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
		Intent intent = null;
		// Anything that is not an Intent, including null, throws IllegalArgumentException, so
		// intent is non-null below.
		if (data instanceof Intent) {
			intent = (Intent) data;
		} else {
			throw new IllegalArgumentException("Illegal Argument Activity Result Intent");
		}
		log.debug("boku billing. Is intent null? " + (intent == null));

		if (resultCode == Activity.RESULT_OK) {
			// support for boku token.
			String boku_token = intent.getStringExtra("boku_token");
			Bundle extras = intent.getExtras();
			// Without extras the response stays OK; with extras but no RESPONSE_CODE entry it is
			// also OK, by parseResponseCode's rules.
			if (extras != null)
				response = parseResponseCode(intent);

			if (response == BillingResponse.BILLING_RESPONSE_RESULT_OK) {
				Purchase2 purchase2 = new Purchase2();
				if (boku_token != null) {
					log.debug("token received");
					purchase2.verificationToken = boku_token;
				}
				// The license and listener come from pendingLicense and callback, which
				// purchaseInActivity stored.
				onPurchase(purchase2, pendingLicense, callback, true, requestCode);
			}
		} else {
			// Any result code other than RESULT_OK is reported as USER_CANCELED, not only an
			// explicit cancel.
			log.warn("user cancelled boku billing.");
			if (callback != null)
				callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_USER_CANCELED, null);
		}
		return true;
	}

	@Override
	public final boolean restoreLicenses(List<ProductLicense> listLicensesToRestore) {
		// Starts false, so an empty list, or one holding only expired licenses, returns false.
		boolean syncSuccessful = false;
		log.warn("syncPurchasesWithBoku");
		for (ProductLicense license : listLicensesToRestore) {
			log.warn("license.isExpired? " + license.isExpired());
			if (!license.isExpired()) {
				List<ProductLicense> licenses = queryPurchasedLicenses(null, license);

				boolean licenseresponse = (licenses != null && licenses.size() > 0);
				log.debug("purchaseMMC made, was it successful? " + licenseresponse);
				if (licenseresponse) {
					for (ProductLicense aLicense : licenses) {
						boolean re = updateLicenseInDb(aLicense);
						// Every returned license is written, but only the entry whose id matches
						// the requested license sets the flag. The flag follows the latest
						// processed license: if A succeeds and then B returns nothing the result
						// is false; in the reverse order it is true.
						if (aLicense.licenseId.equals(license.licenseId)) {
							if (re) {
								syncSuccessful = true;
							} else {
								log.error("was not able to update purchased license to db.");
								syncSuccessful = false;
							}
						}
					}
				} else {
					// a failed purchase resets the result; the remaining licenses are still synced
					syncSuccessful = false;
					log.error("error with mmc purchase.");
				}
			}
		}
		log.warn("syncSucessful? " + syncSuccessful);
		return syncSuccessful;
	}

	@Override
	public final boolean updateWithProvider(ProductLicense license, List<Purchase> purchases) throws Exception {
		return false;
	}

	@Override
	public final void dispose() {
		// Only logs; the handler thread and executor are left running.
		log.error("This method is not supported with this billing provider");
	}

	@Override
	public final void shutdown() {
	}

	@Override
	public final ProductBillingMethod getBillingMethod() {
		return ProductBillingMethod.SPRINT_BOKU_SERVICE;
	}

}
