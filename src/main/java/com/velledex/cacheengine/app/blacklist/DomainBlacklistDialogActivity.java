/*
 * Base screen that asks the user whether to block or allow a domain, using a dialog that cannot be
 * cancelled. onCreate injects dependencies, reads the Safe Web UI config and takes the domain and
 * an optional request id from the launching intent. onResume then shows the dialog once, with a
 * message that names the domain's blacklist category. The proceed button calls allowDomain(false),
 * the block button calls blockDomain, and pausing before either is pressed calls
 * allowDomain(true); each path then finishes the activity.
 */
package com.velledex.cacheengine.app.blacklist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.common.config.BlacklistConfig;
import com.velledex.common.config.FeatureUIConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.device.BlacklistStore;
import com.velledex.resources.AppResources;

import java.sql.SQLException;

import javax.inject.Inject;

import org.slf4j.Logger;

public abstract class DomainBlacklistDialogActivity extends Activity {
	@Inject protected BlacklistStore blacklistLookup;

	protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(DomainBlacklistDialogActivity.class.getName());
	/**
	 * Keeps onResume from building a second dialog when the same activity instance is resumed
	 * again.
	 */
	private boolean dialogShown = false;
	/**
	 * Set by either dialog button before finishing; onPause checks it to tell whether the user
	 * left without choosing.
	 */
	private boolean choiceMade = false;
	protected FeatureUIConfig.SafeWebFeatureUIConfig safeWebFeatureUI;

	protected String domain = null;
	/**
	 * Null unless the intent carried a request_id other than -1; subclasses check it before
	 * passing it on.
	 */
	protected Integer requestId = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);
		safeWebFeatureUI = MoboConfigInstance.get().getGlobal().getFeatureUI().getSafeWebFeatureUI();
		
		// Create the view
		setContentView(AppResources.Layout.unsecured_wifi_network_activity);

		// Determine the domain to block
		Intent intent = getIntent();
		if (intent != null) {
			domain = intent.getStringExtra("domain");
			
			// -1 is the default returned when the extra is missing, so it marks an absent id and
			// the field stays null.
			int requestId = intent.getIntExtra("request_id", -1);
			
			if (requestId != -1) {
				this.requestId = requestId;
			}
			
			logger.warn("onCreate: domain=" + domain);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// With a null or empty domain no dialog appears, and the next onPause still calls
		// allowDomain(true) and finishes, because no choice was made.
		if (!dialogShown && domain != null && !domain.isEmpty()) {
			String categoryName = getCategoryName();
			
			// Show our Dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(DomainBlacklistDialogActivity.this, AppResources.Style.myDialog));
			// The prompt format string is filled in order with the app name, the Safe Web feature
			// name, the category label and the domain, and is then parsed as HTML.
			builder.setTitle(AppResources.Strings.block_dialog_header)
					.setMessage(Html.fromHtml(String.format(getString(AppResources.Strings.block_dialog_prompt), CacheUtilities.getApplicationName(DomainBlacklistDialogActivity.this), safeWebFeatureUI.getFeatureName(), categoryName, domain)))
					.setPositiveButton(AppResources.Strings.block_dialog_proceed_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Set before finish so the onPause that follows does not also send a
							// temporary allow.
							choiceMade = true;
							DomainBlacklistDialogActivity.this.allowDomain(false);
							DomainBlacklistDialogActivity.this.finish();
						}
					}).setNegativeButton(AppResources.Strings.block_dialog_block_button, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							choiceMade = true;
							DomainBlacklistDialogActivity.this.blockDomain();
							DomainBlacklistDialogActivity.this.finish();
						}
					}).setCancelable(false);
			builder.show();
			
			dialogShown = true;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Any pause without a button press, such as switching to another app, counts as a
		// temporary allow and closes the screen instead of waiting for a later resume.
		if (!choiceMade) {
			allowDomain(true);
			finish();
		}
	}
	
	// Protected API

	protected abstract void blockDomain();
	/**
	 * temporary is true only when the screen was left without a choice, and false when the proceed
	 * button was pressed.
	 */
	protected abstract void allowDomain(boolean temporary);
	
	// Private API
	
	private String getCategoryName() {
		// The default label is also the result when the lookup throws SQLException.
		String categoryName = getString(AppResources.Strings.default_safe_web_category);
		
		// Look up the blacklist category of the domain
		try {
			BlacklistConfig.BlacklistCategories blocked = blacklistLookup.getCategories(domain);
			
			// Only porn, malware and phishing have their own labels; every other category falls
			// back to the default label.
			switch (blocked) {
			case CATEGORY_PORN:
				categoryName = getString(AppResources.Strings.safe_web_category_porn);
				break;
				
			case CATEGORY_MALWARE:
				categoryName = getString(AppResources.Strings.safe_web_category_malware);
				break;
				
			case CATEGORY_PHISHING:
				categoryName = getString(AppResources.Strings.safe_web_category_phishing);
				break;
				
			default:
				categoryName = getString(AppResources.Strings.default_safe_web_category);
				break;
			}
		} catch (SQLException e) {
			logger.warn("Error looking up domain category", e);
		}
		
		return categoryName;
	}
}
