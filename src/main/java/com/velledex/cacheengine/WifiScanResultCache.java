package com.velledex.cacheengine;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Caches WiFi scan results keyed by BSSID.
 */
public enum WifiScanResultCache {
  /**
   * Single shared instance; all access to the map goes through lock.
   */
  INSTANCE;

  static final Logger log = LoggerFactory2.INSTANCE.getLogger(WifiScanResultCache.class.getName());

  final Object lock = new Object();
  
  final Map<String, ScanResult> scanResultsByBssid = new HashMap<String, ScanResult>();

  /** Whether scan results may be fetched from the WifiManager. */
  public boolean scanEnabled = true;
  
  final List<ScanResult> fetchScanResults(WifiManager wifiManager) {
    List<ScanResult> results = null;

    // When scanning is disabled, or the permission is missing, the result is null rather than an
    // empty list.
    if (scanEnabled) {
      try {
        results = wifiManager.getScanResults();
      } catch (SecurityException e) {
        results = null;

        log.warn("No permission for getScanResults");
      }
    }
    
    return results;
  }

  // Finds the cached scan result for the BSSID of the specified WifiInfo.
  // Fails if none is cached.
  public final ScanResult getScanResult(WifiInfo info) throws WrappedException {
      ScanResult scanResult = null;

      synchronized (this.lock) {
          scanResult = this.scanResultsByBssid.get(info.getBSSID());
      }
      if (scanResult == null) {
          // A missing BSSID, including a null key, raises WrappedException instead of returning
          // null.
          throw new WrappedException("No ScanResult for " + info);
      }

    if (log.isDebugEnabled()) {
      log.debug("Found ScanResult: currentConnection=" + info.getSSID() + " scanResult=" + scanResult);
    }
    
    return scanResult;

  }
}
