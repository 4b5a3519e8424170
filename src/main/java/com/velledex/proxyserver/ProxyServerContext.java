/*
 * Gathers the server-wide services a proxy connection reaches through one object: resource
 * loading, per-type connection settings, address resolution and registration, host and address
 * checks, DNS preferences, cache, compression, rate and quota helpers, configuration reload and
 * shutdown. Connections also report here the responses that something other than the origin
 * served.
 */
package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.ProxyContext;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cache4.ServerQuotaOperations;
import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;
import com.velledex.http.HttpRequest;
import com.velledex.nio.RateEstimator;

import java.io.FileNotFoundException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.Set;

public interface ProxyServerContext
{
  ProxyContext openResource(String category, String file) throws FileNotFoundException, LoadException;

  ProxyRequestListener getSettings();

  /**
   * ProxyConnection.getSubType reads the subType field of the value returned here.
   */
  ConnectionTypeInfo getConnectionSettings(ConnectionType type);

  InetSocketAddress resolveAddress(int sourcePort) throws UnknownHostException;

  void registerAddresses(int connectionId, InetSocketAddress destinationAddress, InetSocketAddress localAddress);

  void registerRequestAddresses(int id, InetSocketAddress laddress, InetSocketAddress raddress, HttpRequest request);

  void setTimestamp(long ts);

  void setSessionId(String sessionId);

  void setProperty(String flag, Integer value);

  void setBlockedHosts(Set<String> blockedHosts);

  boolean matchesHost(int connectionId, String host);

  boolean isAllowedAddress(InetSocketAddress casSocketAddress);

  ConnectionTypeInfo getDefaultSettings();

  void setDomain(String requestDomain);

  ConnectionType getConnectionType();

  /**
   * ProxyConnection.getBlacklistLevel reads its safe DNS and blacklist keys from these
   * preferences.
   */
  Preferences getDnsSettings();

  /**
   * ProxyConnection.getNumericSetting parses this object's network name as an int.
   */
  NetworkCallbacks getNetworkInfo();

  void shutdown();

  CacheUsageStore getCache();

  DataCompressionProxyManager getCompressionManager();

  void reloadConfig();

  ConnectionSpeedTracker getRequestCounter();

  boolean isSecure();

  int getPort();

  String getHostName() throws WrappedException;

  boolean isHttps();

  BlockedTrafficDetectionConfig getBlockingConfig();

  RateEstimator getSession();

  ServerQuotaOperations getTimer();

  /**
   * Told of a response that something other than the origin served (the cache), with its bytes;
   * whitelisted tells whether the host is on the router's forwarding whitelist.
   */
  void onServiced(ServedBy servedBy, String host, long bytes, int errors, boolean whitelisted);

  /** Who served a response instead of the origin. */
  enum ServedBy {
    /**
     * CACHE is the only constant of this enum.
     */
    CACHE
  }
}
