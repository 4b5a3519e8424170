/*
 * Reads and edits the proxy stored in a WifiConfiguration, using reflection throughout. In that
 * configuration, proxySettings is an enum field and the HTTP proxy is a private mHttpProxy object
 * inside linkProperties. NONE means no proxy and STATIC means the mHttpProxy object applies. That
 * object's mHost, mPort and mExclusionList fields are read and written directly, and every change
 * is made on the WifiConfiguration instance passed in.
 */
package com.velledex.androidproxylib;

import android.annotation.SuppressLint;
import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

public final class EnumWifiProxyMethod extends LegacyWifiProxyMethod {
	@SuppressLint("NewApi")
	@Override
	public final boolean isProxyAlreadySet(WifiConfiguration wifiConfiguration, 
			String host, int port) {
		try {
			Field proxyEnabledField = wifiConfiguration.getClass().getField("proxySettings");
			Object proxyEnabled = proxyEnabledField.get(wifiConfiguration);
			// Enum.valueOf on the field's declared type returns the shared constant, so ==
			// identifies the current setting. A value other than NONE or STATIC falls through to
			// return false.
			if (proxyEnabled == Enum.valueOf((Class) proxyEnabledField.getType(), "NONE"))
			{
				// No proxy configured matches only a request for no proxy, that is, a null host.
				return host == null;
			}
			else if (proxyEnabled == Enum.valueOf((Class) proxyEnabledField.getType(), "STATIC"))
			{
				Object linkProperties = wifiConfiguration.getClass().getField("linkProperties").get(wifiConfiguration);

				Field mHttpProxy = findFieldByName(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
				mHttpProxy.setAccessible(true);
				Object httpProxy = mHttpProxy.get(linkProperties);

				if (httpProxy == null)
				{
					return host == null;
				}
				else
				{ 
					Field f;
					Field[] fields = httpProxy.getClass().getDeclaredFields();
					
					f = findFieldByName(fields, "mHost");
					f.setAccessible(true);

					String currentHost = (String)f.get(httpProxy);

					f = findFieldByName(fields, "mPort");
					f.setAccessible(true);
					// currentPort == port unboxes the Integer, so a null mPort throws and the
					// catch returns false.
					Integer currentPort = (Integer)f.get(httpProxy);

					return (currentHost != null && currentHost.equals(host) 
							&& currentPort == port);
				}
			}
		} catch (Exception e)
		{
			Log.e("ProxyMethod", e.getMessage());
		}
		return false;
	}
	
	@SuppressLint("NewApi")
	@Override
	public final ProxyResult enableConfigProxy(WifiConfiguration wifiConfiguration, 
			String host, int port, String exclude) {
		ProxyResult result = new ProxyResult();
		
		try {
			Field f;
			// A null host switches proxySettings to NONE. If it is already NONE, the call still
			// succeeds with "Proxy not set".
			if (host == null) 
			{
				Field proxyEnabledField = wifiConfiguration.getClass().getField("proxySettings");
				if (Enum.valueOf((Class) proxyEnabledField.getType(), "NONE").equals(proxyEnabledField.get(wifiConfiguration)))
				{
					result.succeed("Proxy not set");
				}
				else
				{
					proxyEnabledField.set(wifiConfiguration, Enum.valueOf((Class) proxyEnabledField.getType(), "NONE"));
					result.succeed("Proxy set: ");
				}
			} 
			else
			{
				
				Field proxyEnabledField = wifiConfiguration.getClass().getField("proxySettings");
	
				// STATIC is written first, so a failure later in this branch leaves proxySettings
				// at STATIC and reports only the exception message.
				proxyEnabledField.set(wifiConfiguration, Enum.valueOf((Class) proxyEnabledField.getType(), "STATIC"));
			
				Object linkProperties = wifiConfiguration.getClass().getField("linkProperties").get(wifiConfiguration);

				f = findFieldByName(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
				f.setAccessible(true);
				Object httpProxy = f.get(linkProperties);
				// If there is no proxy object yet, one is built from the field's own type through
				// its (String, int, String) constructor with an empty exclusion list, then read
				// back.
				if (httpProxy == null)
				{
					f.set(linkProperties, f.getType().getConstructor(
							new Class<?>[] { String.class, int.class, String.class }).newInstance(
							new Object[] { host, port, ""}) );

					httpProxy = f.get(linkProperties);
				}
				// The three fields are overwritten even on a freshly built object, so the
				// exclusion list ends up as the caller's exclude value, null included.
				if (httpProxy != null)
				{
					Field[] fields = httpProxy.getClass().getDeclaredFields();
					
					f = findFieldByName(fields, "mHost");
					f.setAccessible(true);
					f.set(httpProxy, host);
		
					f = findFieldByName(fields, "mPort");
					f.setAccessible(true);
					f.set(httpProxy, port);
					f = findFieldByName(fields, "mExclusionList");
					f.setAccessible(true);
		
					f.set(httpProxy, exclude);
		
					result.succeed(String.format("Proxy set: %s, %s:%d, %s", wifiConfiguration.SSID, host, port, exclude));
        }
			}
		} catch (Exception e)
		{
			result.message = e.getMessage();
		}
		return result;
	}
		
	@SuppressLint("NewApi")
	@Override
	public final ProxyResult disableConfigProxy(WifiConfiguration wifiConfiguration) {
		ProxyResult result = new ProxyResult();
		try {
			Field f;
			Field proxyEnabledField = wifiConfiguration.getClass().getField("proxySettings");
			// NONE or a missing proxy object leaves success false with "Proxy not set". Otherwise
			// the stored host, port and exclusion list are read back into the success message.
			if (proxyEnabledField.get(wifiConfiguration) == Enum.valueOf((Class) proxyEnabledField.getType(), "NONE"))
			{
				result.message = "Proxy not set";
			}
			else
			{
				Object linkProperties = wifiConfiguration.getClass().getField("linkProperties")
						.get(wifiConfiguration);
	
				f = findFieldByName(linkProperties.getClass().getDeclaredFields(), "mHttpProxy");
				f.setAccessible(true);
				Object httpProxy = f.get(linkProperties);
				if (httpProxy == null)
				{
					result.message = "Proxy not set";
				}
				else
				{
  				Field[] fields = httpProxy.getClass().getDeclaredFields();
  				
  				f = findFieldByName(fields, "mHost");
  				f.setAccessible(true);
  				String host = (String)f.get(httpProxy);
					
					f = findFieldByName(fields, "mPort");
					f.setAccessible(true);
					Integer port = (Integer)f.get(httpProxy);
					
					f = findFieldByName(fields, "mExclusionList");
					f.setAccessible(true);
					String exclude = (String)f.get(httpProxy);
					
					result.succeed("Proxy set: "  + host + ":" + port + "," + exclude);
				}
			}
		} catch (Exception e)
		{
			result.message = e.getMessage();
		}
		return result;	}
}
