/*
 * Recovers a purchase that Google Play reports as already owned, and runs on the provider's
 * executor from its purchase flow. It finds the owned purchase whose sku matches the pending
 * license, derives the license's expiry from the purchase time, marks the license not purchasable
 * and saves it. It then re-reports that purchase through queryPurchasedLicenses, saving the
 * recovered licenses and consuming one-time items, or clearing PURCHASE_TO_MMC_STATE_KNOWN and
 * calling refresh when nothing comes back. Each normal exit calls notifyResult on the listener
 * once.
 */
package com.velledex.billing.google;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ProductCategory;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.method.LicenseUpdateListener;
import com.velledex.common.billing.mmc.Purchase2;
import com.velledex.common.domain.DomainUtils;
import com.velledex.core.PreferenceKey;

import java.util.Date;
import java.util.List;

final class AlreadyOwnedRunnable implements Runnable {
	final GooglePlayBillingProvider provider;
	final ProductForClient client;
	final ProductLicense license;
	final LicenseUpdateListener listener;

	AlreadyOwnedRunnable(GooglePlayBillingProvider provider, ProductForClient client, ProductLicense license, LicenseUpdateListener listener)
	{
		this.provider = provider;
		this.client = client;
		this.license = license;
		this.listener = listener;
	}

	@Override
	public final void run()
	{
		// Stays the error code for every exit except the one where a matching purchase token was
		// found.
		BillingResponse status = BillingResponse.BILLING_RESPONSE_RESULT_ERROR;
		String itemType = provider.typeKeyFor(license);
		String purchaseToken = null;

		provider.logger.warn("launchAlreadyOwnedFlow for license: " + license.licenseId + ", itemType: " + itemType);

		// A null type key means the license maps to no billing type, so the listener gets the
		// error without querying Google Play.
		if (itemType == null)
		{
			provider.notifyResult(listener, status, null);
			return;
		}

		List<Purchase2> purchases = provider.queryPurchases(provider.typeKeyFor(license));
		if (purchases.size() < 0)
		{
			provider.notifyResult(listener, status, null);
			return;
		}
		else
		{
			for (Purchase2 p : purchases)
			{
				provider.logger.warn("purchase: " + p.toString());
			}
		}
		Purchase2 purchase = null;
		List<ProductLicense> licenses = provider.getLicenses2(client.getProductId(), false);
		// Everything below needs the provider's stored licenses for the product; a null or empty
		// list ends with the error code.
		if (licenses != null && licenses.size() > 0)
		{
			long expireDate = 0L;
			for (Purchase2 p : purchases)
			{
				// Sku matching ignores case and stops at the first hit; if nothing matches, the
				// license is still saved below, unchanged.
				if (p.sku.equalsIgnoreCase(license.licenseId))
				{
					purchase = p;
					purchaseToken = purchase.purchaseToken;
					long purchaseTime = purchase.purchaseTime;

					// Only SECURE_WIFI derives the expiry from the purchase time, with a different
					// offset for levels 100, 200 and 300 and -1 for any other level; other
					// categories expire now.
					if (provider.category == ProductCategory.SECURE_WIFI)
					{
						Date d = new Date(purchaseTime);
						switch (license.licenseLevel)
						{
							case 100:
								expireDate = DomainUtils.offsetDate(d, null, null, 1, null, null, null, null);
								break;
							case 200:
								expireDate = DomainUtils.offsetDate(d, 1, null, null, null, null, null, null);
								break;
							case 300:
								expireDate = DomainUtils.offsetDate(d, 12, null, null, null, null, null, null);
								break;
							default:
								provider.logger.error("No licenseLevel found: " + license.licenseLevel);
								expireDate = -1L;
								break;
						}
					}
					else
					{
						provider.logger.error("No product category " + provider.category.toString() + " found for licenseLevel: " + license.licenseLevel);
						expireDate = System.currentTimeMillis();
					}
					license.setExpirationDate(expireDate, true);
					license.availableForPurchase = false;
					break;
				}
			}

			boolean success = provider.updateLicenseInDb(license);
			if (!success)
			{
				provider.logger.error("Could not update license in DB.");
			}
			
			if (purchaseToken != null && licenses != null && licenses.size() > 0)
			{
				List<ProductLicense> recovered = provider.queryPurchasedLicenses(purchase, license);
				if (recovered != null && recovered.size() > 0)
				{
					success = provider.updateLicensesInDb(recovered);

					if (!success)
					{
						provider.logger.error("could not update licenses in db.");
					}

					// consume the consumable purchases
					if (itemType.equals(provider.oneTimeType))
					{
						provider.handleEvent(purchase);
					}
				}
				else
				{
					provider.logger.error("could not make purchase with mmc, launching retry logic.");
					// purchase to mmc is currently failing. lets retry it.
					provider.prefs.setBoolean(PreferenceKey.PURCHASE_TO_MMC_STATE_KNOWN, false);
					provider.refresh();

				}
				// Passes the licenses fetched earlier, not the recovered list.
				provider.notifyResult(listener, BillingResponse.BILLING_RESPONSE_RESULT_OK, licenses);
			}
			else
			{
				provider.notifyResult(listener, status, licenses);
			}
		}
		else
		{
			provider.logger.error("getLicenses returned null or empty license list.");
			provider.notifyResult(listener, status, licenses);
		}
	}
}
