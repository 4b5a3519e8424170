/*
 * Reads and edits the proxy on a WifiConfiguration through the public fields proxyEnabled,
 * proxyHost, proxyPort and proxyExceptions, all reached by reflection. enableConfigProxy stores
 * the host wrapped in double quotes, and isProxyAlreadySet compares against that quoted form, so
 * both must keep the same format. EnumWifiProxyMethod extends this class and overrides these three
 * methods.
 */
package com.velledex.androidproxylib;

import android.net.wifi.WifiConfiguration;
import android.util.Log;

import java.lang.reflect.Field;

public class LegacyWifiProxyMethod extends WifiProxy {
	@Override
	public boolean isProxyAlreadySet(WifiConfiguration wifiConfiguration, 
			String host, int port) {
		try {
			Field enabledField = wifiConfiguration.getClass().getField("proxyEnabled");
			boolean enabled = enabledField.getBoolean(wifiConfiguration);

			if (enabled) {
				if (host == null)
					return false;
				String currentHost = (String)wifiConfiguration.getClass().getField("proxyHost").get(wifiConfiguration);
				int currentPort = wifiConfiguration.getClass().getField("proxyPort").getInt(wifiConfiguration);

				return (currentHost != null && currentHost.equals("\"" + host + "\"") 
						&& port == currentPort);
			}
			// A disabled proxy matches only a request for no proxy, and any exception is logged
			// and answered with false.
			return host == null;
		} catch (Exception e)
		{
			Log.e("ProxyMethod", e.getMessage());
			return false;
		}
	}
	
	@Override
	public ProxyResult enableConfigProxy(WifiConfiguration wifiConfiguration, 
			String host, int port, String exclude) {
		ProxyResult result = new ProxyResult();
		try {
			// A null host turns the proxy off by clearing proxyEnabled, which leaves host, port
			// and exceptions as they were.
			if (host != null) {
				Field proxyEnabledField = wifiConfiguration.getClass().getField("proxyEnabled");
				proxyEnabledField.setAccessible(true);
				proxyEnabledField.set(wifiConfiguration, true);
	
				Field proxyHostField = wifiConfiguration.getClass().getField("proxyHost");
				proxyHostField.setAccessible(true);
				proxyHostField.set(wifiConfiguration, "\"" + host + "\"");
	
				Field proxyPortField = wifiConfiguration.getClass().getField("proxyPort");
				proxyPortField.setAccessible(true);
				proxyPortField.set(wifiConfiguration, port);
				
				Field proxyExceptionsField = wifiConfiguration.getClass().getField("proxyExceptions");
				proxyExceptionsField.setAccessible(true);
				// The caller's exclude argument becomes the exception list; a null exclude clears it.
				proxyExceptionsField.set(wifiConfiguration, exclude != null ? exclude : "");
				
				result.succeed("Proxy set: " + wifiConfiguration.SSID + " " + host + " " + port);
			} else {
				Field proxyEnabledField = wifiConfiguration.getClass().getField("proxyEnabled");
				proxyEnabledField.setAccessible(true);
				proxyEnabledField.set(wifiConfiguration, false);
				result.succeed("Proxy set: " + wifiConfiguration.SSID);
			}

			// Reached after either branch, so isProxyUpdated is set to true for both enabling and
			// disabling.
			Field proxyIsUpdatedField = wifiConfiguration.getClass().getField("isProxyUpdated");
			proxyIsUpdatedField.setAccessible(true);
			proxyIsUpdatedField.set(wifiConfiguration, true);
		} catch (Exception e)
		{

			result.message = e.getMessage();
		}
		return result;
	}

	@Override
	public ProxyResult disableConfigProxy(WifiConfiguration wifiConfiguration) {
		ProxyResult result = new ProxyResult();
		try {
			Field proxyEnabledField = wifiConfiguration.getClass().getField("proxyEnabled");
			proxyEnabledField.setAccessible(true);
			Boolean enabled = (Boolean)proxyEnabledField.get(wifiConfiguration);

			Field hostField = wifiConfiguration.getClass().getField("proxyHost");
			hostField.setAccessible(true);
			String host = (String)hostField.get(wifiConfiguration);
			
			Field portField = wifiConfiguration.getClass().getField("proxyPort");
			portField.setAccessible(true);
			Integer port = (Integer)portField.get(wifiConfiguration);

			if (enabled)
			{
				result.succeed("Proxy set: " + host + ":" + port);
			} else {
				result.succeed("Proxy not set");
			}
		} catch (Exception e)
		{

			result.message = e.getMessage();
		}
		return result;	}
}
