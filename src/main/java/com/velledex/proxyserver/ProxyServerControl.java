/*
 * Declares what the proxy server needs from its controller: quota and byte accounting, whether a
 * response may be retried, whether a route may be forwarded directly or through the data
 * compression proxy, DCP error and success reports, and the server address for a socket port.
 */
package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.q.error.CodedException;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;

import java.net.InetSocketAddress;
import java.net.UnknownHostException;

public interface ProxyServerControl {
  public boolean isQuotaReached();
  public void incrementServerBytes(long bytes);
  public boolean isRetryableResponse(HttpResponse response, DataCompressionProxyForwardingConfig compressionConfig);
  public boolean isForwardingAllowed(int routeId);
  public boolean isDcpForwardingAllowed(
      int routeId,
      String requestPath,
      String requestHost,
      String requestUrl,
      HttpRequest request,
      String clientAddress,
      DataCompressionProxyForwardingConfig res,
      int requestId,
      ConnectionType dcpConnType);
  public void onDcpError(CodedException ce);
  /**
   * Declared to throw UnknownHostException when no address is available.
   */
  public InetSocketAddress resolveAddress(int socketPort) throws UnknownHostException;
  public void onDcpSuccess();
}
