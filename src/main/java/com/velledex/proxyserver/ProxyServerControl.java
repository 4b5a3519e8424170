package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.q.error.CodedException;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * Control surface of the proxy server, covering stream presence, timeouts, forwarding and
 * responses.
 */
public interface ProxyServerControl {
  public void shutdown();
  public boolean hasStream(int i);
  public void checkTimeouts(long now);
  public InetSocketAddress getServerAddress(int i) throws UnknownHostException;
  public boolean forwardRequest(
      int streamId,
      String hostname,
      String resource,
      String path,
      HttpRequest request,
      String errorMsg,
      DataCompressionProxyForwardingConfig dcpConfig,
      int responseSizeLimit,
      ConnectionType connectionType);
  public boolean isRunning();
  public boolean handleResponse(HttpResponse response, DataCompressionProxyForwardingConfig dcpConfig);
  public void onError(CodedException e);
}
