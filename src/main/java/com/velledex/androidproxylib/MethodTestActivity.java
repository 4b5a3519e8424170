/*
 * Manual test screen for the proxy strategies. The selector buttons choose which ProxyMethod
 * implementation _proxyMethod holds and show its label in textMethod. btnEnable, btnDisable and
 * btnShow then run that implementation with the typed address, port and exclusion list. Each of
 * those three shows the result message in a short toast, including when the call throws.
 * btnReassociate separately asks WifiManager to reassociate.
 */
package com.velledex.androidproxylib;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

public class MethodTestActivity extends Activity {

	/**
	 * Shared by all listeners and null until a selector button is pressed. While it is null, the
	 * action buttons toast the default ProxyResult message "Unknown".
	 */
	ProxyMethod _proxyMethod;
	
	private TextView _address;
	private TextView _port;
	private TextView _exclude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every ID looked up below must exist in this layout, because the returned views are used
		// without null checks.
		setContentView(Resources2.Layout.activity_method_test);
		
		_address = (TextView) findViewById(Resources2.Id.editAddress);
		_port = (TextView) findViewById(Resources2.Id.editPort);
		_exclude = (TextView) findViewById(Resources2.Id.editExclusion);
		
		// Enable
		findViewById(Resources2.Id.btnEnable).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// This fresh result is kept if the call throws, and its message is then
						// replaced with the exception's message.
						ProxyResult result = new ProxyResult();
						if (_proxyMethod != null) {
							try {
								// Integer.parseInt runs before enableProxy, so an empty or
								// non-numeric port throws NumberFormatException, and that message
								// is what gets shown.
								result =  _proxyMethod.enableProxy(MethodTestActivity.this, 
										_address.getText().toString(),
										Integer.parseInt(_port.getText().toString()),
										_exclude.getText().toString());
							} catch (Exception e) {
								result.message = e.getMessage();
							}
						}
						Toast.makeText(MethodTestActivity.this,  result.message, Toast.LENGTH_SHORT).show();
					}
				});

		// Disable
		findViewById(Resources2.Id.btnDisable).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						ProxyResult result = new ProxyResult();
						if (_proxyMethod != null) {
							try {
								result =  _proxyMethod.disableProxy(MethodTestActivity.this);
							} catch (Exception e) {
								result.message = e.getMessage();
							}
						}
						Toast.makeText(MethodTestActivity.this, result.message, Toast.LENGTH_SHORT).show();
					}
				});

		// Show
		findViewById(Resources2.Id.btnShow).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Same pattern as the enable button: a default result is replaced by the
						// strategy's return value or given the exception message.
						ProxyResult result = new ProxyResult();
						if (_proxyMethod != null) {
							try {
								result = _proxyMethod.getProxy(MethodTestActivity.this);
							} catch (Exception e) {
								result.message = e.getMessage();
							}
						}
						Toast.makeText(MethodTestActivity.this, result.message, Toast.LENGTH_SHORT).show();
					}
				});		
		
		// WifiManager reassociate
		findViewById(Resources2.Id.btnReassociate).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Uses the application context to get WifiManager. A null manager or a
						// false return from reassociate is logged, not toasted.
						Context context = getApplicationContext();
						WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

						if (wifiManager == null) {
							Log.e("ProxyTest", "Wifimanager null");
							return;
						}
						if (!wifiManager.reassociate())
							Log.e("ProxyTest", "Can't reassociate");
					}
				});				
				
		// WifiConfig 2.3
		findViewById(Resources2.Id.btnWifiConfig2).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Every selector only swaps the strategy object and its label; no proxy
						// call happens until an action button is pressed.
						_proxyMethod = new LegacyWifiProxyMethod();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("EditWifiConfiguration2_3");

					}
				});		
		
		// WifiConfig 3.0
		findViewById(Resources2.Id.btnWifiConfig3).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_proxyMethod = new EnumWifiProxyMethod();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("EditWifiConfig3_0");
					}
				});	
		
		// EditConnectivityManager
		findViewById(Resources2.Id.btnConnMan).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// GlobalProxyMethod.getProxy reports this process's http.proxy system
						// properties, so btnShow reflects those after this choice.
						_proxyMethod = new GlobalProxyMethod();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("EditConnectivityManager");
					}
				});
		
		// WriteSecureSettings
		findViewById(Resources2.Id.btnSecure).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_proxyMethod = new SecureSettingsProxy();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("WriteSecureSettings");
					}
				});			
		
		// WriteSecureSettings Apk
		findViewById(Resources2.Id.btnApk).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_proxyMethod = new ReflectiveProxy();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("WriteSecureSettings");
					}
				});			

		// WriteGlobalSettings
		findViewById(Resources2.Id.btnGlobal).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_proxyMethod = new GlobalSettingsProxy();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("WriteGlobalSettings");
					}
				});			
		
		// SQLite
		findViewById(Resources2.Id.btnSQLite).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_proxyMethod = new SqliteProxyMethod();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("SQLite");
					}
				});		

		// SystemProperties
		findViewById(Resources2.Id.btnProperties).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_proxyMethod = new SystemPropertiesProxy();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("System");
					}
				});	
		
		// HTCOne
		findViewById(Resources2.Id.btnHTCOne).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						_proxyMethod = new HtcOneSqliteProxyMethod();
						((TextView)findViewById(Resources2.Id.textMethod)).setText("SQLite HTC One");
					}
				});		
	}

}
