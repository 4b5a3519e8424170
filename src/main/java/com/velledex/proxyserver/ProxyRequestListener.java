package com.velledex.proxyserver;

import com.velledex.q.error.WrappedException;
import com.velledex.nio.ChannelEndpoint;

import java.net.InetSocketAddress;

/**
 * Listens for proxy requests and resolves the labels for a stream from its remote and DNS
 * addresses.
 */
public interface ProxyRequestListener {
  public void setEndpoint(ChannelEndpoint creator);
  public boolean updateProxyUrl(String proxyUrl);
  public void stop();
  /**
   * Resolution failures are thrown as WrappedException.
   */
  public String[] resolveLabels(int streamId, InetSocketAddress remoteAddress, InetSocketAddress selectedDns)
      throws WrappedException;
  public boolean isEnabled();
  public boolean isActive();
  public void onStreamClosed(int streamId);
  public void restart(boolean retry);
  public void start();
}
