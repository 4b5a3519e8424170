/*
 * Implements the abstract billing provider on Google Play's In-app Billing service, API version 3,
 * reached over a bound AIDL binder. initialize binds to the Play Store and sets the initialized
 * flag from the binder callback; unsubscribing, updating, purchasing, consuming, result handling
 * and restoring first block in waitForInitialization until that flag is set or about 5.5 seconds
 * pass. A purchase runs purchaseInActivity, then the Play buy screen, then onActivityResult and
 * onPurchase, passing callback, statusCode, pendingLicense and purchaseItemType through fields, so
 * one flow is tracked at a time. queryPurchases lists owned items for unsubscribing, updating,
 * restoring and the already-owned recovery. shutdown stops the executor, unbinds and resets the
 * state.
 */
package com.velledex.billing.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;
import com.velledex.ProductLicense;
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

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;

public class GooglePlayBillingProvider extends AbstractBillingProvider {
	/**
	 * Protected so AlreadyOwnedRunnable, in the same package, logs through it.
	 */
	protected Logger logger = LoggerFactory2.INSTANCE.getLogger(GooglePlayBillingProvider.class.getSimpleName());

	private ServiceConnection billingServiceConnection;

	/**
	 * Set in onServiceConnected and cleared on disconnect and shutdown; every service call goes
	 * through it.
	 */
	private IInAppBillingService billingService;

	/**
	 * Item type of the flow in progress, saved by purchaseInActivity and used to parse the result
	 * in onActivityResult.
	 */
	private String purchaseItemType;

	/**
	 * True only once the service has accepted the subscription type.
	 */
	private boolean subscriptionsSupported;

	/**
	 * Written on the binder callback thread and polled by waitForInitialization; only
	 * onServiceConnected sets it and only shutdown clears it.
	 */
	private boolean initialized;

	protected GooglePlayBillingProvider(Context context, NetworkProbe probe, StoreFactory stores, Preferences prefs, MmcCommunications mmc, ProductCategory category, ServiceStateChecker cacheManager) {
		super(context, probe, stores, prefs, mmc, category, cacheManager);
	}

	@Override
	public final List<ProductLicense> unsubscribeLicense(ProductLicense license)
	{
		// Returns null when billing is not ready or no subscription is owned; otherwise it takes
		// the token of the first owned subscription whose sku equals the license id, which stays
		// null if none matches, and lets the base class unsubscribe with it.
		logger.debug("unsubscribe licenseId={}", license.licenseId);
		if (!waitForInitialization())
		{
			return null;
		}
		List<Purchase2> purchaseList = queryPurchases(subscriptionType);
		if (purchaseList.size() <= 0)
		{
			return null;
		}
		String purchaseToken = null;
		boolean found = false;
		// The found flag keeps the first match; later matching purchases are skipped.
		for (Purchase2 purchase : purchaseList)
		{
			if (!found)
			{
				if (license.licenseId.equals(purchase.sku))
				{
					purchaseToken = purchase.purchaseToken;
					found = true;
				}
			}
		}

		List<ProductLicense> licenses = super.unsubscribe(license, purchaseToken);
		if (licenses != null)
		{
			// Each returned license with the same id is stamped cancelled now and saved; a failed
			// save is only logged.
			for (ProductLicense pl : licenses)
			{
				if (license.licenseId.equals(pl.licenseId))
				{
					pl.cancelledDate = System.currentTimeMillis();
					boolean success = updateLicenseInDb(pl);
					if (!success)
						logger.error("could not update license in db after unsubscribing.");
				}
			}
		}

		return licenses;
	}

	@Override
	public final boolean updateWithProvider(ProductLicense licenseFromDb, List<Purchase> purchasesToReport)
	{
		// Every purchase of the license's type is added to purchasesToReport until the first one
		// whose sku matches, which sets the expiry and returns; for owned purchases A and B and
		// license B, both are reported. With no purchases the license is created in the DB and
		// true is returned.
		logger.debug("updateLocalLicenseWithProvider licenseId={}", licenseFromDb.licenseId);
		if (!waitForInitialization())
		{
			logger.debug("updateLocalLicenseWithProvider licenseId={}, isGoogleBillingInitialized={}", licenseFromDb.licenseId, "FALSE");
			return false;
		}
		// get the types of purchases to restore
		String itemType = typeKeyFor(licenseFromDb);
		List<Purchase2> purchases = queryPurchases(itemType);
		if (purchases.size() > 0)
		{
			for (Purchase2 purchase : purchases)
			{
				logger.debug("updateLocalLicenseWithProvider purchase={}, expiration={}", licenseFromDb.licenseId, licenseFromDb.expirationDate);
				// The report carries the stored expiry; it is replaced below only if that value is
				// zero.
				Purchase purchaseToReport = new Purchase(licenseFromDb.licenseType, context.getPackageName(), licenseFromDb.productId,
						licenseFromDb.licenseId, purchase.purchaseToken, -1, null, null, new Date(purchase.purchaseTime), new Date(licenseFromDb.expirationDate));
				purchasesToReport.add(purchaseToReport);
				logger.debug("updateLocalLicenseWithProvider purchaseToReport={}", purchaseToReport);
				if (licenseFromDb.licenseId.equals(purchase.sku))
				{
					// Expiry is the purchase time plus one calendar day for one-time items or one
					// month for subscriptions; Calendar clamps the day, so a subscription bought
					// on day 31 ends on the last day of a shorter next month.
					int field = -1;
					boolean consume = false;
					if (typeKeyFor(licenseFromDb).equals(oneTimeType))
					{
						field = Calendar.DAY_OF_MONTH;
						consume = true;
					}
					else if (typeKeyFor(licenseFromDb).equals(subscriptionType))
					{
						field = Calendar.MONTH;
						consume = false;
						// A purchase state one below finalStateValue, or auto-renew off, counts as
						// cancelled; an existing positive cancelledDate is kept.
						if ((purchase.purchaseState == (Purchase2.PurchaseDataConstants.finalStateValue - 1)) || (!purchase.autoRenewing))
						{
							if (!(licenseFromDb.cancelledDate > 0L))
								licenseFromDb.cancelledDate = System.currentTimeMillis();
						}
					}
					else
					{
						logger.error("No known item type found");
						return false;
					}
					Date purchaseDate = new Date(purchase.purchaseTime);
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(purchaseDate);
					calendar.add(field, 1);
					Long expirationDate = calendar.getTimeInMillis();
					licenseFromDb.setExpirationDate(expirationDate, true);

					if (purchaseToReport.getExpirationDate() == null || purchaseToReport.getExpirationDate().getTime() == 0L)
						purchaseToReport.setExpirationDate(new Date(expirationDate));

					logger.warn("purchase time={}, expirationDate={}", purchase.purchaseTime, expirationDate);
					// When expired, the cancellation is synced, the license becomes purchasable
					// again and a one-time item is consumed so Play allows a new buy; otherwise it
					// stays not purchasable.
					if (licenseFromDb.isExpired())
					{
						syncCancelledPreference(licenseFromDb);
						licenseFromDb.availableForPurchase = true;
						if (consume)
						{
							handleEvent(purchase);
						}
					}
					else
					{
						licenseFromDb.availableForPurchase = false;
					}
					return updateLicenseInDb(licenseFromDb);
				}
			}
		}
		else
		{
			logger.debug("no purchases found");
			createLicenseInDb(licenseFromDb);
			return true;
		}
		// Reached when purchases exist but none matches the sku; nothing is written.
		return true;
	}

	/* Initialize the Google Play billing service to be used by all other methods */
	@Override
	public final void initialize(final BillingSetupListener listener)
	{
		// Repeat calls report OK at once without binding again.
		if (initialized)
		{
			logger.warn("Google billing already initialized");
			if (listener != null)
				listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
			return;
		}
		logger.warn("initializing google play billing");

		// Creating service connection to the In-app Billing service
		billingServiceConnection = new ServiceConnection()
		{
			// Clears only the binder; initialized stays true, so later calls still pass
			// waitForInitialization.
			@Override
			public final void onServiceDisconnected(ComponentName name)
			{
				logger.warn("billing service disconnected.");
				billingService = null;
			}

			// One-time support is checked first, and failure there reports the code and leaves
			// initialized false. A subscription failure is reported but initialization still
			// completes, so the listener then also gets OK.
			@Override
			public final void onServiceConnected(ComponentName name, IBinder service)
			{
				logger.warn("billing service connected");
				billingService = IInAppBillingService.Stub.asInterface(service);

				String packageName = context.getPackageName();
				BillingResponse response;
				try
				{
					// The leading 3 is the In-app Billing API version, passed on every service
					// call.
					response = BillingResponse.fromCode(billingService.isBillingSupported(3, packageName, oneTimeType));
					if (response != BillingResponse.BILLING_RESPONSE_RESULT_OK)
					{
						if (listener != null)
						{
							listener.onBillingSetupFinished(response);
						}
						return;
					}

					response = BillingResponse.fromCode(billingService.isBillingSupported(3, packageName, subscriptionType));
					if (response != BillingResponse.BILLING_RESPONSE_RESULT_OK)
					{
						if (listener != null)
							listener.onBillingSetupFinished(response);
					}
					else
						subscriptionsSupported = true;
					initialized = true;
				}
				catch (RemoteException e)
				{
					logger.error("initializeBilling error", e);
					if (listener != null)
					{
						listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
					}
					return;
				}
				if (listener != null)
				{
					listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_OK);
				}
			}
		};
		// The explicit package limits the bind to the Play Store's service.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		// Without a context or a resolvable service the listener hears BILLING_UNAVAILABLE and
		// initialized stays false, so later calls give up after the wait.
		if (context != null && !context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			context.bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			if (listener != null)
			{
				listener.onBillingSetupFinished(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
			}
		}
	}

	@Override
	public final void shutdown()
	{
		executor.shutdownNow();
		// unbindService throws IllegalArgumentException when the connection is not bound; that is
		// logged and the reset below still runs.
		if (billingServiceConnection != null && context != null)
		{
			try
			{
				context.unbindService(billingServiceConnection);
			}
			catch (IllegalArgumentException e)
			{
				logger.warn("terminate error", e);
			}
		}

		// Resetting lets a later initialize bind afresh.
		initialized = false;
		billingServiceConnection = null;
		billingService = null;
	}

	@Override
	public final boolean purchaseInActivity(Activity holdingActivity, ProductForClient product, ProductLicense pendingLicense, String type, int requestCode, LicenseUpdateListener callback)
	{
		// Stored before the readiness wait and read later by onActivityResult and onPurchase; a
		// second purchase overwrites them.
		this.callback = callback;
		this.statusCode = requestCode;
		this.pendingLicense = pendingLicense;

		if (!waitForInitialization())
		{
			logger.warn("purchase: licenseId={}, requestCode={}, isGoogleBillingInitialized()=FALSE", pendingLicense.licenseId, requestCode);
			if (callback != null)
				callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
			return false;
		}

		purchaseItemType = type;
		BillingResponse response = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;

		try
		{
			logger.warn("Constructing buy intent: sku: {}, itemType: {}, activity: {}", pendingLicense.licenseId, type, holdingActivity.getClass().getName());

			// The sku also serves as the developer payload.
			Bundle buyIntentBundle = billingService.getBuyIntent(3, holdingActivity.getApplicationContext().getPackageName(), pendingLicense.licenseId, type, pendingLicense.licenseId);
			response = parseResponseCode(buyIntentBundle);
			if (response != BillingResponse.BILLING_RESPONSE_RESULT_OK)
			{
				// An already-owned item is handed to AlreadyOwnedRunnable on the executor, which
				// reports to the callback itself.
				if (response == BillingResponse.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED)
				{
					logger.error("item already owned, does the server know that? ");
					executor.execute(new AlreadyOwnedRunnable(GooglePlayBillingProvider.this, product, pendingLicense, callback));
					return false;
				}
				else
				{
					logger.error("error while getting buy bundle");
					if (callback != null)
					{
						callback.onLicensesLoaded(response, null);
						return false;
					}
				}
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			logger.warn("startIntentSenderForResult: requestCode={}", requestCode);
			// Returns false even after launching; the outcome arrives in onActivityResult under
			// the same requestCode.
			holdingActivity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
			return false;
		}
		catch (RemoteException e)
		{
			// response is still ERROR if getBuyIntent threw, or the parsed code if the launch
			// itself failed.
			logger.error("Remote exception while starting purchase flow.", e);
			if (callback != null)
				callback.onLicensesLoaded(response, null);
			return false;
		}
		catch (IntentSender.SendIntentException e)
		{
			logger.error("SendIntentException while starting purchase flow.", e);
			if (callback != null)
				callback.onLicensesLoaded(response, null);
			return false;
		}
	}

	@Override
	public final void processPurchaseAsync(final Purchase2 purchase, final ProductLicense licenseToPurchase, final LicenseUpdateListener listener, final int responseCode)
	{
		// A null purchase throws on the caller's thread before anything is scheduled.
		if (purchase == null)
		{
			throw new NullPointerException("purchase cannot be null.");
		}
		logger.debug("reportPurchaseToMmcAsync licenseId={}, requestCode={}", licenseToPurchase.licenseId, responseCode);
		executor.execute(new Runnable()
		{
			@Override
			public final void run()
			{
				// Runs on the executor and re-reports the purchase, saving any licenses returned.
				List<ProductLicense> licenses = queryPurchasedLicenses(purchase, licenseToPurchase);
				BillingResponse response;
				if (licenses != null && licenses.size() > 0)
				{
					response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
					boolean success = updateLicensesInDb(licenses);
					if (!success)
					{
						logger.error("could not update licenses in db.");
					}
				}
				else
				{
					// Both branches report OK; on failure the retry flag is cleared, refresh is
					// called and the listener gets the product's licenses read from the DB.
					logger.error("problem reaching mmc, launching retry logic.");
					response = BillingResponse.BILLING_RESPONSE_RESULT_OK;
					prefs.setBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, false);
					refresh();
					licenses = getLicensesFromDb(licenseToPurchase.productId);
				}

				// refreshListener is notified before the listener.
				if (refreshListener != null)
				{
					refreshListener.notifyCallback();
				}
				notifyResult(listener, response, licenses);
			}
		});
	}

	@Override
	public final void dispose()
	{
		logger.error("This method is not supported with this billing provider");
	}

	@Override
	public final ProductBillingMethod getBillingMethod()
	{
		return ProductBillingMethod.GOOGLE_PLAY_STORE;
	}

	/* Consumes the given purchase at Google Play. */
	@Override
	public final void handleEvent(Object purchase)
	{
		logger.debug("consume(purchase)");

		if (!waitForInitialization() && callback != null)
		{
			callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
			return;
		}

		// Any type other than Purchase2 throws ClassCastException here.
		Purchase2 mmcPurchase = (Purchase2) purchase;
		String purchaseToken = mmcPurchase.purchaseToken;
		String sku = mmcPurchase.sku;
		// A null or empty token is only logged; the consume call is still sent.
		if (purchaseToken == null || purchaseToken.equals(""))
		{
			logger.error("null or emptry token");
		}
		try
		{
			int response = billingService.consumePurchase(3, context.getPackageName(), purchaseToken);
			// A failed consume is only logged; no retry happens here.
			if (response == BillingResponse.BILLING_RESPONSE_RESULT_OK.code)
			{
				logger.warn("consumption successful.");
			}
			else
			{
				logger.error("could not consume product " + sku + ", try again later");
			}
		}
		catch (RemoteException e)
		{
			logger.error("remoteException", e);
		}
	}

	@Override
	public final boolean onActivityResult(int requestCode, int resultCode, Object dataObj)
	{
		// A null dataObj also fails the instanceof check and throws.
		if (!(dataObj instanceof Intent))
		{
			throw new IllegalArgumentException("Illegal Argument Activity Result Intent");
		}
		Intent data = (Intent) dataObj;

		// A different requestCode returns false, meaning the result is not this flow's; every
		// other path returns true.
		if (statusCode != requestCode)
		{
			return false;
		}

		if (!waitForInitialization())
		{
			if (callback != null)
				callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
			return true;
		}

		if (data == null)
		{
			logger.error("Null data in handleActivityResult.");
			if (callback != null)
				callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
			return true;
		}

		BillingResponse responseCode = parseResponseCode(data);
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		logger.debug("dataSignature: " + dataSignature);
		logger.debug("purchaseData: " + purchaseData);

		// Success needs both RESULT_OK and an OK response code; the signed JSON is then parsed
		// with the saved purchaseItemType and handed to onPurchase with the saved pendingLicense.
		if (resultCode == Activity.RESULT_OK && responseCode == BillingResponse.BILLING_RESPONSE_RESULT_OK)
		{
			if (purchaseData == null || dataSignature == null)
			{
				logger.error("purchaseData or dataSignature is null.");
				if (callback != null)
				{
					callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
					return true;
				}
			}

			try
			{
				Purchase2 purchase = new Purchase2(purchaseItemType, purchaseData, dataSignature);
				onPurchase(purchase, pendingLicense, callback, true, requestCode);
			}
			catch (JSONException e)
			{
				logger.error("failed to parse purchase data.");
				if (callback != null)
				{
					callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
					return true;
				}
			}
		}
		else
		{
			// RESULT_OK with a failing code reports ERROR, RESULT_CANCELED reports USER_CANCELED
			// and any other result code reports ERROR.
			if (resultCode == Activity.RESULT_OK)
			{
				if (callback != null)
					callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
			}
			else if (resultCode == Activity.RESULT_CANCELED)
			{
				logger.error("purchase cancelled");
				if (callback != null)
					callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_USER_CANCELED, null);
			}
			else
			{
				logger.error("purchase failed. Result code: " + Integer.toString(resultCode));
				if (callback != null)
					callback.onLicensesLoaded(BillingResponse.BILLING_RESPONSE_RESULT_ERROR, null);
			}
		}
		return true;
	}

	@Override
	public final void onPurchase(Purchase2 purchase, ProductLicense licenseToPurchase, LicenseUpdateListener listener, boolean isViaActivityResult, int requestCode)
	{
		// as soon as we purchase a subscription, set the local cancelled date to zero
		if (typeKeyFor(licenseToPurchase).equals(subscriptionType))
		{
			// Writes the pendingLicense field, which is the same license when called from
			// onActivityResult.
			pendingLicense.cancelledDate = 0L;
		}

		super.onPurchase(purchase, licenseToPurchase, listener, isViaActivityResult, requestCode);
	}

	/*
	 * Reports Google Play purchases of non-expired licenses to the mmc again and updates them in the database.
	 */
	@Override
	public final boolean restoreLicenses(List<ProductLicense> freeProductLicenseList)
	{
		logger.warn("syncPurchasesWithGooglePlay");
		if (!waitForInitialization())
		{
			return false;
		}

		boolean licenseUpdated = false;

		// Only non-expired licenses are checked, with a fresh purchase query per license; each
		// owned purchase with the same sku is re-reported.
		for (ProductLicense license : freeProductLicenseList)
		{
			if (!license.isExpired())
			{
				for (Iterator<Purchase2> i = queryPurchases(typeKeyFor(license)).iterator(); i.hasNext();)
				{
					Purchase2 purchase = i.next();
					if (purchase.sku.equals(license.licenseId))
					{
						logger.debug("license: " + license.licenseId + " was not purchased at the mmc, retrying...");
						List<ProductLicense> lcLicense = queryPurchasedLicenses(purchase, license);
						if (lcLicense != null && lcLicense.size() > 0)
						{
							logger.debug(license.licenseId + " was purchased successfully, updating sqlite db.");
							licenseUpdated &= updateLicenseInDb(license);
							if (licenseUpdated)
							{
								logger.debug("sqlite update was successful.");
							}
							else
							{
								logger.debug("error updating " + license.licenseId + " in the sqlite db.");
							}
						}
						else
						{
							logger.debug("failed to purchase or verify " + license.licenseId);
							licenseUpdated = false;
						}
					}
				}
			}
		}
		return licenseUpdated;
	}

	/*
	 * Queries the purchases of the given item type from Google Play.
	 */
	public final List<Purchase2> queryPurchases(final String itemType)
	{
		// Never returns null: a non-OK response or an exception returns whatever was collected,
		// possibly an empty list, which callers rely on when calling size.
		List<Purchase2> mmcPurchases = new ArrayList<Purchase2>();
		String continueToken = null;
		do
		{
			try
			{
				Bundle items = billingService.getPurchases(3, context.getPackageName(), itemType, continueToken);

				BillingResponse response = parseResponseCode(items);
				if (response != BillingResponse.BILLING_RESPONSE_RESULT_OK)
				{
					// Indexed by response code, so code 7 logs as 7:Item Already Owned; codes
					// outside 0 to 8 log as code:Unknown.
					String[] responseDescriptions = "0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned"
							.split("/");
					logger.error("error querying for purchases for response: " + response.code + " : "
							+ (response.code < 0 || response.code >= responseDescriptions.length ? Integer.toString(response.code) + ":Unknown"
									: responseDescriptions[response.code]));
					return mmcPurchases;
				}

				if (!items.containsKey("INAPP_PURCHASE_ITEM_LIST"))
				{
					logger.error("bundle does not contain RESPONSE_INAPP_ITEM_LIST");
				}
				if (!items.containsKey("INAPP_PURCHASE_DATA_LIST"))
				{
					logger.error("bundle does not contain RESPONSE_INAPP_PURCHASE_DATA_LIST");
				}
				if (!items.containsKey("INAPP_DATA_SIGNATURE_LIST"))
				{
					logger.error("bundle does not contain RESPONSE_INAPP_SIGNATURE_LIST");
				}

				ArrayList<String> purchaseDataList = items.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = items.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

				// Missing lists end the loop with what was gathered so far.
				if (purchaseDataList == null || signatureList == null)
					break;
				// Data and signature lists are paired by index, and each purchase takes the
				// queried item type.
				for (int i = 0; i < purchaseDataList.size(); ++i)
				{
					Purchase2 purchase = new Purchase2(itemType, purchaseDataList.get(i), signatureList.get(i));
					mmcPurchases.add(purchase);
					logger.debug("purchase: " + purchase.toString());
				}
			}
			catch (RemoteException e)
			{
				logger.error("error while querying google billing purchases", e);
				return mmcPurchases;
			}
			catch (JSONException e)
			{
				logger.error("error while querying google billing purchases", e);
				return mmcPurchases;
			}
		}
		while (!TextUtils.isEmpty(continueToken));

		return mmcPurchases;
	}

	/* Waits up to about 5.5 seconds for the billing service to be initialized. */
	private boolean waitForInitialization()
	{
		// Sleeps 500 ms per round and gives up once retry passes 10, so 11 sleeps or about 5500
		// ms, blocking the calling thread; an interrupt is only logged and the wait goes on.
		int retry = 0;
		while (!initialized)
		{
			try
			{
				Thread.sleep(500);
			}
			catch (InterruptedException ie)
			{
				logger.error("error", ie);
			}
			if (++retry > 10)
			{
				break;
			}
		}

		if (!initialized)
		{
			logger.error("google billing was not initialized.");
		}
		return initialized;
	}
}
