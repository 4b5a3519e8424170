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
  void connect(PassThroughHandler endpoint, InetSocketAddress remoteAddress,
      ProxyServerContext context) throws IOException;
  /**
   * The boolean flags choose between an immediate timeout and a permanent failure. The return
   * value reports whether the failure was handled.
   */
  boolean handleFailure(PassThroughHandler endpoint, Exception e,
      boolean immediateTimeout, boolean failPermanently);
  boolean finishRequest(PassThroughHandler endpoint, boolean flushed,
      HttpRequest intentRequest, Boolean delay);
  void activate(ConnectionType type);
  void refresh();
  void release(PassThroughHandler endpoint);
  boolean handleError(PassThroughHandler endpoint, Exception e);
  void remove(PassThroughHandler endpoint);
  ConnectionType getConnectionType(PassThroughHandler endpoint);
  int getConnectionCount();
  void setReadTimeout(ConnectionType connectionType, long timeoutMs);
  void close(PassThroughHandler endpoint);
  void setConnectTimeout(ConnectionType connectionType, long timeoutMs);
  ConnectionType getActiveConnectionType();
  void shutdown();
  void setEnabled(boolean enable);
  void setMonitoring(boolean enable);
  /**
   * Notified as network types connect, disconnect or change their DNS servers.
   */
  public static interface ConnectionTypeListener {
    public void onDnsServersChanged(ConnectionType connectionType, List<InetAddress> dnsServers);
    public void onConnected(ConnectionType connectionType);
    public void onDisconnected(ConnectionType connectionType);
  }
  
  /**
   * Supplies sockets so that they can be bound to the chosen network.
   */
  public static interface ProxySocketProvider {
    public Socket createSocket();
    public DatagramSocket createDatagramSocket();
  }
  void onConnectivityChanged(boolean connectivityChanged);
  void removeConnectionTypeListener(ConnectionTypeListener listener);
  void addConnectionTypeListener(ConnectionTypeListener routeMonitor);
  boolean isConnected();
  void reset();
  /**
   * The previous network id lets the implementation tell whether the network has changed since the
   * last bind.
   */
  public boolean bindSockets(ProxySocketProvider connector, ConnectionType activeNet,
                   int previousNetId);
  public boolean isSameNetwork(ConnectionType first, ConnectionType second);
  boolean isAvailable(ConnectionType connectionType);
  void setDnsServers(String[] servers);
  void setForwardingEnabled(boolean forwardingEnabled);
  void resetStream(int streamId);
  void closeStream(int streamId);
  void setSuspended(boolean suspended);
  void applySettings(String chrSettings);
  long getLastActivityTime();
  boolean isRunning();
  boolean isIdle();
  boolean isActive(ConnectionType connectionType);
  void reportError(int errorCode);
  void setProxyAccessible(boolean proxyAccessible);
  void openStream(int streamId);
  void disconnect(ConnectionType connectionType);
}
