/*
 * Interface that gives access to the service manager, the software update manager and the secure
 * Wi-Fi heads-up notification receiver.
 */
package com.velledex.cacheengine.manager;

import com.velledex.cacheengine.wifisecurity.BaseSecureWifiHeadsUpNotificationBroadcastReceiver;

public interface ManagerHolder {

	public ServiceManager getServiceManager();

	public SoftwareUpdateManager getSoftwareUpdateManager();

	public BaseSecureWifiHeadsUpNotificationBroadcastReceiver getWifiReceiver();

}
