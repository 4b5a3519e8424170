/*
 * Static Wi-Fi helpers built on WifiManager. They judge whether the connected network is secured
 * from its saved configuration, classify its encryption from scan capabilities (refreshing
 * WifiScanResultCache when a lookup fails), serialize connection info as JSON, pick open networks
 * above a signal threshold, join a network by SSID, and convert RSSI to a percentage. Several
 * helpers return a fixed default when the context is null: true, UNKNOWN, null or an empty list.
 */
package com.velledex.cacheengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.permissions.PermissionChecker;
import com.velledex.cacheengine.permissions.PermissionCheckerProvider;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Encryption;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.NotificationOverlayManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class WifiSecurityUtils {
  private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(WifiSecurityUtils.class.getName());

    /**
     * The result depends on WifiScanResultCache.INSTANCE.scanEnabled. When it is set, the checks
     * run in order (WEP key, pre-shared key, Passpoint on API 23+, an EAP method on API 18+) and
     * the first match marks the network secure. When it is clear, the network is secure exactly
     * when the KeyMgmt.NONE bit is unset; for example, a config allowing only WPA_PSK counts as
     * secure.
     */
    private static boolean isSecureConfiguration(WifiConfiguration conf) {
        boolean isSecure = false;
        if (WifiScanResultCache.INSTANCE.scanEnabled) {
            boolean isWep = false;
            if (conf.wepKeys != null) {
                // wepKeys can hold null slots, and a single non-null key is enough to count as
                // WEP.
                for (String pass : conf.wepKeys) {
                    if (pass != null) {
                        isWep = true;
                        break;
                    }
                }
            }
            logger.debug("isWep={}", isWep);
            if (isWep) {
                isSecure = true;
            } else {
                final boolean isWpa = conf.preSharedKey != null;
                logger.debug("isWpa={}", isWpa);
                if (isWpa) {
                    isSecure = true;
                } else {
                    boolean isPasspoint = false;
                    // Version checks keep calls that older platforms lack from running; on those
                    // versions the check simply counts as not matched.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        isPasspoint = conf.isPasspoint();
                        logger.debug("isPasspoint={}", isPasspoint);
                    }
                    if (isPasspoint) {
                        isSecure = true;
                    } else {
                        boolean isEap = false;
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            // An enterprise config whose EAP method is NONE counts as not secured;
                            // the log shows -1 when no enterprise config exists.
                            isEap = conf.enterpriseConfig != null && conf.enterpriseConfig.getEapMethod() != WifiEnterpriseConfig.Eap.NONE;
                            logger.debug("isEap={}, eapMethod={}", isEap, conf.enterpriseConfig == null ? -1 : conf.enterpriseConfig.getEapMethod());
                        }
                        if (isEap) {
                            isSecure = true;
                        }
                    }
                }
            }
        } else {
            isSecure = !conf.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE);
            if (logger.isDebugEnabled()) {
                logger.debug("isSecureKeyType: allowedKeyManagement=" + conf.allowedKeyManagement.toString() + " isSecure=" + isSecure);
            }
        }
        return isSecure;
    }

    /**
     * Defaults to true when the context or connection info is null, or when no saved config can be
     * tied to the connection. A networkId match is used first, then a config whose BSSID or SSID
     * equals the connection's, then a config whose status is CURRENT.
     */
    public static boolean isConnectedWifiSecured(Context context) {
        boolean result = true;
        if (context != null) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wifiManager.getConnectionInfo();
            if (info != null) {
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                WifiConfiguration matchingConf = null;
                WifiConfiguration guessedConf = null;
                WifiConfiguration currentConf = null;

                if (configuredNetworks != null) {
                    for (WifiConfiguration conf : configuredNetworks) {
                        if (logger.isDebugEnabled()) {
                            logger.debug("isConnectedWifiSecured: info.BSSID=" + info.getBSSID() + " info.getSSID=" + info.getSSID() + " info.getNetworkId=" + info.getNetworkId() +
                                    "\nconf.BSSID=" + conf.BSSID + " conf.SSID=" + conf.SSID + " conf.status=" + conf.status + " conf.networkId=" + conf.networkId);
                        }
                        if (conf.networkId == info.getNetworkId()) {
                            matchingConf = conf;
                            // The loop breaks only on an exact networkId match, so for the
                            // BSSID/SSID and CURRENT fallbacks the last matching config in the
                            // list wins.
                            break;
                        }
                        if (conf.status == WifiConfiguration.Status.CURRENT) {
                            currentConf = conf;
                        }

                        if ((info.getBSSID() != null && info.getBSSID().equals(conf.BSSID)) ||
                                (info.getSSID() != null && info.getSSID().equals(conf.SSID))) {
                            guessedConf = conf;
                        }
                    }
                }

                if (matchingConf != null) {
                    result = isSecureConfiguration(matchingConf);
                    logger.debug("Using matching config for {}: {}", result ? "secured" : "unsecured", logger.isDebugEnabled() ? matchingConf : matchingConf.SSID);
                } else if (guessedConf != null) {
                    result = isSecureConfiguration(guessedConf);
                    logger.debug("Using fallback config for {}: {}", result ? "secured" : "unsecured", logger.isDebugEnabled() ? guessedConf : guessedConf.SSID);
                } else if (currentConf != null) {
                    result = isSecureConfiguration(currentConf);
                    logger.debug("Using CURRENT config for {}: {}", result ? "secured" : "unsecured", logger.isDebugEnabled() ? currentConf : currentConf.SSID);
                }
            }
        }
        return result;
    }

  /**
   * Returns NOT_APPLICABLE for non-Wi-Fi connections. It returns UNKNOWN when the context or
   * connection info is null, when no scan result is found, or when the capabilities name no known
   * scheme. The cache lookup throws WrappedException when it has no match. With allowUserError,
   * the cache is rebuilt and the lookup retried once; without it, the failure just yields UNKNOWN.
   */
  public static Encryption getWifiSecurityType(Context context, ConnectionType connectionType, boolean allowUserError) {
    ScanResult result = null;
    Encryption ssidType = null;
    Encryption encryption = Encryption.UNKNOWN;

    if (connectionType == ConnectionType.WIFI) {
      if (context != null) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
          WifiScanResultCache scanResultCache = WifiScanResultCache.INSTANCE;
          try {
            result = scanResultCache.getScanResult(info);
          } catch (WrappedException e) {
            if (allowUserError) {
              // Refresh the cached scan results, keyed by BSSID, and look again
              Map<String, ScanResult> resultsByBssid = new HashMap<>();
              if (context != null) {
                List<ScanResult> scanResults = scanResultCache.fetchScanResults(
                    (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE));
                if (scanResults != null) {
                  for (ScanResult scanResult : scanResults) {
                    if (WifiScanResultCache.log.isDebugEnabled()) {
                      WifiScanResultCache.log.debug("SSID=" + scanResult.SSID + " scanResult=" + scanResult);
                    }
                    // Results are keyed by BSSID, so when several results share a BSSID, the last
                    // one in the list is kept.
                    resultsByBssid.put(scanResult.BSSID, scanResult);
                  }
                  // Clearing and refilling under the cache lock means code that reads the map
                  // under the same lock never sees it half replaced. If the scan returns null, the
                  // old entries stay and the retry uses them.
                  synchronized (scanResultCache.lock) {
                    scanResultCache.scanResultsByBssid.clear();
                    scanResultCache.scanResultsByBssid.putAll(resultsByBssid);
                  }
                }
              }
              try {
                result = scanResultCache.getScanResult(info);
              } catch (WrappedException ex) {
                logger.warn("No scan results for connection " + info);
                result = null;
              }
            }
          }
          if (result != null) {
            ssidType = Encryption.UNKNOWN;
            // A result with null capabilities stays UNKNOWN.
            if (result != null && (result.capabilities != null)) {
              String upperCapabilities = result.capabilities.toUpperCase();
              // WPA2 must be tested before WPA because "WPA2" contains "WPA". For example,
              // "[WPA2-PSK-CCMP][ESS]" gives WPA2, "[WPA-PSK-TKIP]" gives WPA, and "[ESS]" stays
              // UNKNOWN.
              if (upperCapabilities.contains("WPA2")) {
                ssidType = Encryption.WPA2;
              } else if (upperCapabilities.contains("WPA")) {
                ssidType = Encryption.WPA;
              } else if (upperCapabilities.contains("WEP")) {
                ssidType = Encryption.WEP;
              }
            }
            encryption = ssidType;
          }
        }
      }
    } else {
      encryption = Encryption.NOT_APPLICABLE;
    }
    if (logger.isDebugEnabled()) {
      logger.debug("Wifi security sub-type: " + encryption);
    }

    return encryption;
  }

    /**
     * Substitutes the settings host into the pattern with String.format; a null or empty host
     * returns defaultValue instead. For example, pattern "%s-status" with host "alpha" gives
     * "alpha-status".
     */
    public static String formatIfPresent(String pattern, AgentSettings agentSettings, String defaultValue) {
        String host = agentSettings.getHost();
        if(host != null && !host.isEmpty()) {
            return String.format(pattern, host);
        }
        else {
            return defaultValue;
        }
    }
    @SuppressLint("HardwareIds")
    public static String getWifiInfoJson(Context context) {
        String wifiInfoString = null;

        if(context != null) {
            Gson gson = new GsonBuilder().create();
          WifiInfo info = null;
          WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          info = wifiManager != null ? wifiManager.getConnectionInfo() : null;
          if(info != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
              Map<String, Object> obfuscatedMap = new HashMap<>();

              obfuscatedMap.put("mBSSID", info.getBSSID());
              obfuscatedMap.put("mLinkSpeed", info.getLinkSpeed());
              obfuscatedMap.put("mMacAddress", info.getMacAddress());
              obfuscatedMap.put("mNetworkId", info.getNetworkId());
              obfuscatedMap.put("mRssi", info.getRssi());
              obfuscatedMap.put("mSupplicantState", info.getSupplicantState());

              wifiInfoString = gson.toJson(obfuscatedMap);
            } else {
              wifiInfoString = gson.toJson(info);
            }
            logger.warn("wifiInfoString={}", wifiInfoString);
          }
        }

        return wifiInfoString;
    }

    /**
     * Returns an immutable empty list for a null context; otherwise it returns whatever
     * WifiManager reports.
     */
    public static List<ScanResult> getScanResults(Context context) {
      List<ScanResult> results = Collections.emptyList();
      if (context != null) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        results = wifiManager.getScanResults();
      }

      return results;
    }

    /**
     * Does nothing and returns false when Wi-Fi is already connected. Otherwise it shows a toast,
     * then enables and reconnects to every saved config with the matching SSID, or, if there is
     * none, adds an open config for the SSID and connects to it. The result is the return value of
     * the last reconnect call, or false if adding the network failed.
     */
    public static boolean connectToNetwork(Context context, String wifiSSID, String message, Preferences preferences) {
        boolean connected = false;

        if(!ConnectivityUtils.isWifiConnected(context)) {
            NotificationOverlayManager notificationOverlayManager = new NotificationOverlayManager(context, preferences);
            notificationOverlayManager.showToast(message, Toast.LENGTH_LONG);
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int addedId = -1;
            List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
            for (WifiConfiguration i : configuredNetworks != null ? configuredNetworks : Collections.<WifiConfiguration>emptyList()) {
                // Saved SSIDs are compared in double-quoted form, so a name Cafe is matched as
                // "\"Cafe\"".
                if (i.SSID != null && i.SSID.equals("\"" + wifiSSID + "\"")) {
                    // The loop does not break, so each matching config is enabled in turn, and the
                    // last one sets both addedId and the result.
                    addedId = i.networkId;
                    wifiManager.enableNetwork(i.networkId, true);
                    connected = wifiManager.reconnect();
                }
            }
            // -1 means no saved config matched. The new config allows only KeyMgmt.NONE, so it
            // describes an open network.
            if (addedId == -1) {
                WifiConfiguration wc = new WifiConfiguration();
                wc.SSID = "\"" + wifiSSID + "\"";
                wc.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                int netId = wifiManager.addNetwork(wc);
                // addNetwork returns a negative id on failure, in which case nothing is enabled
                // and the result stays false.
                if (netId >= 0) {
                    logger.warn("WIFIBOOSTSCAN: SSID: {} added to network as: {}", wifiSSID, netId);
                    wifiManager.enableNetwork(netId, true);
                    connected = wifiManager.reconnect();
                } else {
                    logger.warn("WIFIBOOSTSCAN: Failed to add to network");
                }
            }
        }

        return connected;
    }

    /**
     * Keeps named networks whose capabilities mention none of WPA2, WPA, RSN or WEP and whose level is
     * strictly above the configured threshold. Hidden (empty) SSIDs are skipped.
     */
    public static String[] getOpenNetworkSsids(List<ScanResult> scanResults) {

        List<String> ssids = new ArrayList<String>();
        int openWifiThreshold = MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().getThreshold();
        for (ScanResult scanResult : scanResults) {
            // Capabilities are upper-cased so the scheme checks ignore case; the RSN check also
            // excludes networks that report RSN without naming WPA2.
            String upperCapabilities = scanResult.capabilities.toUpperCase();
            if (!scanResult.SSID.isEmpty() &&
                    !upperCapabilities.contains("WPA2") &&
                    !upperCapabilities.contains("WPA") &&
                    !upperCapabilities.contains("RSN") &&
                    !upperCapabilities.contains("WEP")) {
            // The comparison is strict: with a threshold of -80, a level of -75 is kept and -80 is
            // dropped. An SSID seen from several access points is added once per scan result, in
            // scan order.
            if(scanResult.level > openWifiThreshold) {
                logger.warn("WIFIBOOSTSCAN: candidate ssid: {}", scanResult.SSID);
                ssids.add(scanResult.SSID);
            }
          }
        }
        return ssids.toArray(new String[ssids.size()]);
    }

    public static boolean hasBackgroundLocationAccess(Context context) {
        PermissionChecker permissionChecker = PermissionCheckerProvider.INSTANCE.get().forContext(context);

        // On API 28 and earlier, background location access counts as granted, since the
        // ACCESS_BACKGROUND_LOCATION permission exists only from API 29.
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P || permissionChecker.isGranted("android.permission.ACCESS_BACKGROUND_LOCATION");
    }

    /**
     * Values at or below -90 give 0 and values at or above -55 give 100. Between them the scale is
     * linear with 99 as its top and truncated: -70 gives 20 * 99 / 35 = 56.57, so 56. At -56 the
     * result is 96, so the output jumps from 96 to 100 at -55.
     */
    public static int rssiToPercent(int level) {
        int percentage = 0;
        int minLevel = -90;
        int maxLevel = -55;
        if (level <= minLevel) {
            percentage = 0;
        } else if (level >= maxLevel) {
            percentage = 100;
        } else {
            float inputRange = maxLevel - minLevel;
            float percentRange = 100 - 1;
            percentage = (int) ((float) (level - minLevel) * percentRange / inputRange);
        }
        return percentage;
    }
}
