package com.velledex.proxyserver;

import com.velledex.q.error.WrappedException;
import com.velledex.nio.ChannelEndpoint;

import java.net.InetSocketAddress;

/**
 * Listens for proxy requests and resolves the labels for a stream from its remote and DNS
 * addresses.
 */
public interface ProxyRequestListener {
  /**
   * Queues an endpoint whose owning app is looked up on the resolver's thread.
   */
  public void enqueue(ChannelEndpoint request);
  /**
   * The {package, label} names of the app owning the socket; resolution failures are thrown as
   * WrappedException.
   */
  public String[] findNames(int family, InetSocketAddress src, InetSocketAddress dst)
      throws WrappedException;
  public void evictUid(int uid);
  public void start();
  public void stop();
  public boolean isResolvedName(String packageName);
  public boolean isEnabled();
  public void setEnabled(boolean enable);
  public boolean isReaderFailed();
}
