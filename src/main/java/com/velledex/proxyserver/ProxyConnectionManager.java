package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.http.HttpRequest;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

/**
 * Owns the upstream connections for each network type, including timeouts, stream lifecycle, DNS
 * servers and socket binding.
 */
public interface ProxyConnectionManager {
  boolean isActive();
  boolean isValid(ConnectionType type);
  void onHeartbeat(boolean heartbeat);
  void resetStats();
  boolean isBonding();
  void setBondingEnabled(boolean enabled);
  void setWifiRequestLimit(int limit);
  void setWifiBondingPercent(String configValue);
  void setSingleNetworkMode(boolean singleNetworkMode);
  ConnectionType selectConnectionType(PassThroughHandler handler);
  void setDoubleTapping(boolean enabled);
  void setWaitTime(int waitTimeInSeconds);
  ConnectionType getPrimaryConnectionType();
  void onRequestStarted(PassThroughHandler handler, InetSocketAddress destination,
      ProxyServerContext context) throws IOException;
  void setCellularHosts(String[] hosts);
  void onConnected(PassThroughHandler handler);
  void onDataRead(ConnectionType connectionType);
  long getLastConnectTime();
  void onClosed(PassThroughHandler handler);
  boolean onConnectException(PassThroughHandler handler, Exception e);
  /**
   * The boolean flags tell whether the first read happened and whether the request can be
   * rewound. The return value reports whether the request is retried.
   */
  boolean onProcessException(PassThroughHandler handler, Exception exception,
      boolean firstReadOccurred, boolean canRewindRequest);
  boolean canRetryWrite(PassThroughHandler handler, boolean firstReadOccurred,
      HttpRequest httpRequest, Boolean isPostRequest);
  void onNetworkLatency(ConnectionType connectionType, long waitTime);
  void onWaitTime(ConnectionType connectionType, long waitTime);
  void onResponseComplete(int connectionId);
  void onDoubleTapWin(PassThroughHandler handler);
  /**
   * The connection id lets the implementation tell whether the network has changed since the
   * last bind.
   */
  boolean bindSocket2(ProxySocketProvider socketProvider, ConnectionType connectionType,
      int connectionId);
  void addListener(ConnectionTypeListener listener);
  void removeListener(ConnectionTypeListener listener);
  void setCaptive(boolean enabled);
  void setUseWifiWhileCaptive(boolean enabled);
  void onConnectionChange(ConnectionType currentActiveNetwork);
  void setCellSignal(int signal);
  boolean matchesPrimary(ConnectionType observed, ConnectionType primary);
  void onIdle();
  /**
   * A fresh index for each request, counted by the manager (PassThroughHandler records it in the stats).
   */
  int nextIndex();
  /**
   * Whether this device can bond Wi-Fi with cellular (the Wi-Fi boost screen asks).
   */
  boolean isWifiBoostSupported();
  /**
   * Notified as network types connect, disconnect or change their DNS servers.
   */
  public static interface ConnectionTypeListener {
    public void onConnected(ConnectionType connectionType, List<InetAddress> dnsServers);
    public void onPrimaryConnectionChanged(ConnectionType connectionType);
    public void onDisconnected(ConnectionType connectionType);
  }
  
  /**
   * Supplies sockets so that they can be bound to the chosen network.
   */
  public static interface ProxySocketProvider {
    public Socket getSocket();
    public DatagramSocket getDatagramSocket();
  }
}
