/*
 * Keeps a persisted set of license keys marked for resubscription, stored in Preferences under
 * LICENSES_TO_RESUBSCRIBE. markForResubscribe writes a key only when isMarkedForResubscribe
 * reports it absent. Both methods build the key with the same licenseKey rule.
 */
package com.velledex.common.billing;

import com.velledex.ProductLicense;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ResubscribeTracker {

	public static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ResubscribeTracker.class.getSimpleName());
	
	public final Preferences store;
	
	public ResubscribeTracker(Preferences store) {
		this.store = store;
	}
	
	public final void markForResubscribe(ProductLicense license) {
		if (!isMarkedForResubscribe(license)) {
			// The stored set is copied into a new HashSet before the key is added, so the set
			// returned by the store is not changed in place.
			Set<String> licenses = new HashSet<String>();
			licenses.addAll(store.getStringSet(PreferenceKey.LICENSES_TO_RESUBSCRIBE));
			
			licenses.add(licenseKey(license));
			
			store.setStringSet(PreferenceKey.LICENSES_TO_RESUBSCRIBE, licenses);
			
			LOG.warn("Will resubscribe {}", license.licenseId);
		}
	}
	
	public final boolean isMarkedForResubscribe(ProductLicense license) {
		Set<String> licenses = store.getStringSet(PreferenceKey.LICENSES_TO_RESUBSCRIBE);

		return licenses != null && licenses.contains(licenseKey(license));
	}
	
	private static String licenseKey(ProductLicense license) {
		// Lowercases both ids and joins them with no separator; product "Pro" with license "L1"
		// gives "prol1".
		return license.productId.toLowerCase() + license.licenseId.toLowerCase();
	}
}
