/*
 * Shows an external purchase flow in a WebView and reports the outcome to the calling activity
 * through setResult. The start URL, request code, token and license id arrive as intent extras,
 * and a JavaScript-enabled WebViewClient watches every redirect and resource load. A redirect to
 * the configured success URL returns the token, and a redirect to the failure URL returns an error
 * response code. When a resource containing "submit-pin" loads, a background thread polls licenses
 * from the subclass's ProductManager. Polling repeats every five seconds for up to a minute, and
 * the syncActive flag it shares with the redirect handler lets either side stop it.
 */
package com.velledex.billing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.ProductLicense;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.contracts.Marker;
import com.velledex.common.billing.ProductManager;
import com.velledex.common.billing.core.LicenseManager;
import com.velledex.common.billing.core.BillingResponse;
import com.velledex.common.billing.core.error.BillingException;
import com.velledex.common.billing.method.BillingState;
import com.velledex.common.billing.mmc.Purchase2;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.resources.ResourceIds;
import com.velledex.core.logging.LoggerFactory2;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 *
 * This Activity shows the Boku purchase page in a web view.
 * The purchase ends on a common success or failure page,
 * whose URLs come from the global configuration.
 *
 */
public abstract class BokuBillingWebViewActivity extends AppCompatActivity {

	/**
	 * Read once when the class is initialized, so later configuration changes do not alter it; a
	 * redirect counts as success only if it starts with this value.
	 */
	private static final String successUrl = MoboConfigInstance.get().getGlobal().getBokuSucessUrl();
	/**
	 * Unlike the success URL, this only has to appear somewhere inside the redirect URL.
	 */
	private static final String failureUrl = MoboConfigInstance.get().getGlobal().getBokuFailureUrl();

	private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(BokuBillingWebViewActivity.class.getSimpleName());
	/**
	 * Filled by the injection component at the start of onCreate, before the layout or extras are
	 * touched.
	 */
	@Inject
	Marker appComponent;
	private WebView webView;
	private String buyUrl;
	private int requestCode;
	private String token;
	/**
	 * Compared with each polled license's id to find the one this purchase should unlock.
	 */
	private String licenseId;



	/**
	 * Built by the subclass's createBillingProvider; the polling thread uses it both to fetch
	 * licenses and to look up the LicenseManager for a billing method.
	 */
	private ProductManager billingProvider;
	// The sync thread keeps polling while this is set; it is cleared once the buy succeeds or fails.
	private AtomicBoolean syncActive = new AtomicBoolean(false);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((InjectionComponent)CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectBokuBillingActivity(this);
		setContentView(ResourceIds.layout.boku_webview_activity);




		// Cancelled is the default, so leaving the page without a matching redirect or license
		// gives the caller RESULT_CANCELED with an empty intent.
		setResult(Activity.RESULT_CANCELED, new Intent());
		// Get parameters from extras
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Any of these is null when its extra is absent; with no buy URL, nothing is loaded at
			// the end of onCreate.
			buyUrl = extras.getString("boku_buy_url");
			requestCode = extras.getInt("boku_request_code");
			token = extras.getString("boku_token");
			licenseId = extras.getString("license_id");
		}
		else {
			// No extras were passed to the payment page
			finish();
		}
		// Called only after the extras are read; the returned manager is what the polling thread
		// queries.
		billingProvider = createBillingProvider();
		webView = (WebView) findViewById(ResourceIds.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				logger.debug("shouldOverrideUrlLoading, url: " + url);
				//Check whether it is a success or failure page
				Intent intent = new Intent();
				// For example, with a success URL "S", a redirect to "S?id=1" matches here, stops
				// polling and returns the token.
				if (url.startsWith(successUrl)) {
					// supposing that it's successful when redirecting to the given success url
					syncActive.getAndSet(false);
					// return the token to the caller
					intent.putExtra("boku_token", BokuBillingWebViewActivity.this.token);
					setResult(Activity.RESULT_OK, intent);
					BokuBillingWebViewActivity.this.finish();
				}
				else if (url.contains(failureUrl)) {
					syncActive.set(false);
					// supposing that has failed when redirecting to the given failure url
					intent.putExtra("RESPONSE_CODE", BillingResponse.BILLING_RESPONSE_RESULT_ERROR);
					// Failure also reports RESULT_OK, so the caller must read RESPONSE_CODE to
					// tell it apart from a success, which carries boku_token instead.
					setResult(Activity.RESULT_OK, intent);
					BokuBillingWebViewActivity.this.finish();
				}
				else {
					// Other URLs are loaded into this same view rather than being handed to
					// another app.
					view.loadUrl(url);
				}
				return false;
			}

			@Override
			public void onLoadResource(WebView view, String url) {
				logger.debug("onLoadResource url: " + url);
				if (url.contains(buyUrl)) {
					// the buy pages themselves need no handling here
					if (url.contains("mms-subscribe")) {
					}
					else if (url.contains("purchase")) {
					}
				}
				// Each load of a PIN-submission resource sets the flag and starts one more polling
				// thread.
				if (url.contains("submit-pin")) {

					// sync licenses in a separate thread
					syncActive.set(true);
					Thread thread = new Thread(new Runnable() {

						@Override
						public void run() {
							long startTime = System.currentTimeMillis();
							while (syncActive.get()) {
								// Stops after 60 000 ms; with the five-second sleep below, that
								// allows roughly a dozen license checks.
								if (System.currentTimeMillis() - startTime > (60 * 1000)) {
									// wait only for 1 minute
									break;
								}

								// try to verify license
								BillingState productHolder = new BillingState();
								// A BillingException leaves productHolder as the freshly
								// constructed BillingState, and the loop waits for the next round.
								try {
									productHolder = billingProvider.getProductHolder(true);
								} catch (BillingException bex) {
									logger.debug("SmfWrappedException: {}", bex);
								}
								if (productHolder.licenses != null && productHolder.licenses.size() > 0) {
									ProductLicense productLicense = null;
									// Only the license whose id equals the license_id extra
									// counts; the first match ends the search.
									for (ProductLicense license: productHolder.licenses) {
										if (license.licenseId.equals(BokuBillingWebViewActivity.this.licenseId)) {
											productLicense = license;
											break;
										}
									}
									// An expired or missing match keeps the loop polling until the
									// time limit or a redirect stops it.
									if (productLicense != null && !productLicense.isExpired()) {
										Purchase2 purchase = new Purchase2();
										if (token != null) {
											logger.debug("token present");
											purchase.verificationToken=token;
										}

										Intent intent = new Intent();
										intent.putExtra("boku_token", token);
										// The success result is set from this worker thread, and
										// polling stops, but the activity is not finished here.
										setResult(Activity.RESULT_OK, intent);
										syncActive.getAndSet(false);
										// The license's billing method selects the LicenseManager
										// that records the purchase with the token, if one was
										// given.
										LicenseManager methodProvider = billingProvider.getBillingProvider(productLicense.productBillingMethod);
										if (methodProvider == null) {
											ProductManager.log.error("could not get billing provider for billing method {} in order to updateAndSyncLicense",
													productLicense.productBillingMethod);
										}
										else {
											ProductManager.log.debug("updateAndSyncLicense licenseId={}", productLicense.licenseId);
											methodProvider.onPurchase(purchase, productLicense, null, false, -1);
										}
									}
								}
								try {
									// Five seconds between checks; an interrupt is only logged,
									// and the loop goes on while syncActive is set.
									Thread.sleep(5000);
								}
								catch (InterruptedException e1) {
									logger.warn("interrupted", e1);
								}
							}
							logger.warn("finishing sync thread.");
						}
					});
					logger.warn("Starting sync thread");
					thread.start();
				}
				super.onLoadResource(view, url);
			}
		};
		webView.setWebViewClient(webViewClient);
		if (buyUrl != null) {
			webView.loadUrl(buyUrl);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		this.getClass().getSimpleName();
	}

	/**
	 * Subclasses return the ProductManager for their product; it is called once, from onCreate.
	 */
	public abstract ProductManager createBillingProvider();

}
