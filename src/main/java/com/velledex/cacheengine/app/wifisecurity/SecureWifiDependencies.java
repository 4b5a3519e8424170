/*
 * Holds the seven collaborators the secure Wi-Fi code works with (feature store, proxy callback,
 * connection info, connection monitor, cache manager, secure Wi-Fi prefs and app config) as
 * package-visible fields, so code in this package reads them directly. It also defines an inner
 * value type pairing an SSID with whether that network is secured. The class only stores
 * references; it calls nothing on them.
 */
package com.velledex.cacheengine.app.wifisecurity;

import com.velledex.ManualModeManager;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class SecureWifiDependencies {
  /**
   * One logger shared by every instance, named after the simple class name.
   */
  static Logger logger = LoggerFactory2.INSTANCE.getLogger(SecureWifiDependencies.class.getSimpleName());


  Preferences featureStore;

  ProxyTestCallback proxyController;

  ConnectionContext connectionInfoProvider;

  ConnectionStateManager connectionMonitor;

  AgentSettings secureWifiPrefs;

  ServiceManagerDelegate cacheManager;

  ManualModeManager appConfig;

  /**
   * Leaves every collaborator field null until something assigns it.
   */
  public SecureWifiDependencies() {
  }

  /**
   * The parameter order puts cacheManager before secureWifiPrefs, unlike the field order, so
   * callers must pass arguments by this list rather than by field order.
   */
  public SecureWifiDependencies(Preferences featureStore,
                                ProxyTestCallback proxyController,
                                ConnectionContext connectionInfoProvider,
                                ConnectionStateManager connectionMonitor,
                                ServiceManagerDelegate cacheManager,
                                AgentSettings secureWifiPrefs,
                                ManualModeManager appConfig
                                ) {

    this.featureStore = featureStore;
    this.proxyController = proxyController;
    this.connectionInfoProvider = connectionInfoProvider;
    this.connectionMonitor = connectionMonitor;
    this.secureWifiPrefs = secureWifiPrefs;
    this.cacheManager = cacheManager;
    this.appConfig = appConfig;
  }

  /**
   * NetworkSecurityStatus holds network security and ssid state information.
   */
  public final class NetworkSecurityStatus {
    boolean isSecured = false;
    String ssid = new String();

    /**
     * Being a non-static inner class, it can only be built through an existing
     * SecureWifiDependencies, e.g. deps.new NetworkSecurityStatus(true, ssid); both field defaults
     * are replaced by the arguments.
     */
    public NetworkSecurityStatus(boolean isSecured, String ssid) {
      this.isSecured = isSecured;
      this.ssid = ssid;
    }
  }
}
