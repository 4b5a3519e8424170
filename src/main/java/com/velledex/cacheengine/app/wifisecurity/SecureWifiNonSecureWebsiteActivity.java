/*
 * Shows a down-notification dialog warning that secure Wi-Fi cannot protect the website given in
 * the "website" extra. Both buttons dismiss and exit.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.velledex.core.TextUtils2;
import com.velledex.resources.AppResources;

public class SecureWifiNonSecureWebsiteActivity extends SecureWifiDownNotificationActivity {

	protected String websiteUrl;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);

		Intent i = getIntent();
		if (i != null) {
			// An intent without the extra leaves an empty string, so the message below is never
			// formatted with a null.
			websiteUrl = TextUtils2.nullToEmpty(i.getStringExtra("website"));
		}

		log.debug("Non-secured website: " + websiteUrl);
	}

	@SuppressWarnings("deprecation")
	@Override
	final protected CharSequence getDialogMessage() {
		// The URL is placed into the resource string, and the result is parsed as HTML.
		return Html.fromHtml(getResources().getString(
				AppResources.string.secure_wifi_cant_protect_site, websiteUrl));
	}

	@Override
	final protected int getProceedButtonText() {
		// The proceed button is labelled "go back" and the disconnect button "proceed", and both
		// run the same dismissAndExit.
		return AppResources.string.go_back;
	}

	@Override
	final protected int getDisconnectButtonText() {
		return AppResources.string.proceed;
	}

	@Override
	final protected View.OnClickListener createProceedListener() {
		return new View.OnClickListener() {
			public final void onClick(View v) {
				dismissAndExit();
			}};
	}

	@Override
	final protected View.OnClickListener createDisconnectListener() {
		return new View.OnClickListener() {
			public final void onClick(View v) {
				dismissAndExit();
			}};
	}
}
