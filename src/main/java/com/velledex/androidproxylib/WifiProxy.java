/*
 * Applies a proxy to the saved configuration of the Wi-Fi network the device is connected to. The
 * base class finds that configuration by network id and leaves the field changes to subclasses
 * through isProxyAlreadySet, enableConfigProxy and disableConfigProxy. It then saves the
 * configuration and switches Wi-Fi off and on so the change is applied. Disabling reuses the
 * enable path with a null host, port 0 and no exclusion list.
 */
package com.velledex.androidproxylib;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public abstract class WifiProxy extends ProxyMethod {
	private static final Logger logger = LoggerFactory2.INSTANCE
			.getLogger(WifiProxy.class.getName());

	/**
	 * Returns -1 when the manager is null or Wi-Fi is disabled; otherwise returns the current
	 * connection's network id, which the platform also reports as -1 when no network is joined.
	 */
	public static int getCurrentNetworkId(WifiManager wm) {
		if (wm == null) {
			Log.e("ProxyMethod", "WifiManager is null");
		} else {
			if (wm.isWifiEnabled()) {
				return wm.getConnectionInfo().getNetworkId();
			}
			Log.e("ProxyMethod", "WifiManager disabled");
		}
		return -1;
	}

	public static List<WifiConfiguration> getConfiguredNetworks(WifiManager wm) {
		return wm.getConfiguredNetworks();
	}

	/**
	 * Both steps must succeed: updateNetwork must not return -1, then saveConfiguration must
	 * return true, and each failure is logged separately.
	 */
	public static boolean saveNetworkConfig(WifiManager wm,
			WifiConfiguration config) {
		if (wm.updateNetwork(config) == -1) {
			Log.d("ProxyMethod", "Update config failed");
		} else {
			if (wm.saveConfiguration()) {
				return true;
			}
			Log.d("ProxyMethod", "Can't save config");
		}
		return false;
	}

	public abstract boolean isProxyAlreadySet(WifiConfiguration config,
			String host, int port);

	public abstract ProxyResult enableConfigProxy(WifiConfiguration config,
			String host, int port, String exclusionList);

	public abstract ProxyResult disableConfigProxy(WifiConfiguration config);

	/**
	 * Returns the first field whose name matches exactly, or null when none does.
	 */
	protected static Field findFieldByName(Field[] fields, String name) {
		for (Field f : fields) {
			if (f.getName().equals(name)) {
				return f;
			}
		}
		return null;
	}

	/**
	 * Turns Wi-Fi off and then on; when disabling fails, enabling is not attempted and false is
	 * returned.
	 */
	public static boolean restartWifi(WifiManager wm) {
		if (!wm.setWifiEnabled(false)) {
			Log.e("ProxyMethod", "Can't disable wifi");
		} else {
			if (wm.setWifiEnabled(true)) {
				return true;
			}
			Log.e("ProxyMethod", "Can't enable wifi");
		}
		return false;
	}

	/**
	 * Shared by enable and disable; they differ only in the host, port and list passed down to the
	 * subclass hooks.
	 */
	private ProxyResult applyWifiProxy(Context context, String host, int port,
			String list) {
		ProxyResult result = new ProxyResult();
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService("wifi");
		int networkId = getCurrentNetworkId(wifi);
		if (networkId == -1) {
			result.message = "No current config";
			return result;
		}
		List<WifiConfiguration> configs = getConfiguredNetworks(wifi);
		WifiConfiguration currentConfig = null;
		// The configuration whose networkId equals the connected id is the one that is changed.
		for (WifiConfiguration config : configs) {
			if (config.networkId == networkId) {
				currentConfig = config;
				break;
			}
		}
		if (currentConfig == null) {
			result.message = "No current config";
			return result;
		}
		// When the subclass reports the proxy already in place, nothing is written and Wi-Fi is
		// not restarted.
		if (isProxyAlreadySet(currentConfig, host, port)) {
			result.succeed("Proxy already set: ");
		} else {
			result = enableConfigProxy(currentConfig, host, port, list);
			// Save and restart run only after the subclass succeeds; a failure in either replaces
			// the result with a fail message.
			if (result.success) {
				if (!saveNetworkConfig(wifi, currentConfig)) {
					result.fail("Can't save config");
					return result;
				} else if (!restartWifi(wifi)) {
					result.fail("Can't reconnect");
					return result;
				}
			}
		}
		return result;
	}

	@Override
	public final ProxyResult disableProxy(Context context) {
		logger.warn("disableProxy");
		return applyWifiProxy(context, null, 0, null);
	}

	@Override
	public final ProxyResult enableProxy(Context context, String host,
			int port, String list) {
		logger.warn("enableProxy: host=" +host+" port=" + port+ " exclude=" + list);

		return applyWifiProxy(context, host, port, list);
	}

	/**
	 * Finds the current configuration the same way as applyWifiProxy, then returns
	 * disableConfigProxy's result for it; this method itself neither saves the configuration nor
	 * restarts Wi-Fi.
	 */
	@Override
	public final ProxyResult getProxy(Context context) {
		ProxyResult result = new ProxyResult();
		WifiManager wifi = (WifiManager) context.getApplicationContext()
				.getSystemService("wifi");
		int networkId = getCurrentNetworkId(wifi);
		if (networkId == -1) {
			result.message = "No current config";
			return result;
		}
		List<WifiConfiguration> configs = getConfiguredNetworks(wifi);
		WifiConfiguration currentConfig = null;
		for (WifiConfiguration config : configs) {
			if (config.networkId == networkId) {
				currentConfig = config;
				break;
			}
		}
		if (currentConfig == null) {
			result.message = "No current config";
			return result;
		}
		return disableConfigProxy(currentConfig);
	}
}
