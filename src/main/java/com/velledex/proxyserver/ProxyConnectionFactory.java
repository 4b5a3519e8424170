/*
 * Creates proxy connections for a connection name, request and source port, and takes them back
 * through releaseConnection; it is also a TaskDispatcher.
 */
package com.velledex.proxyserver;

import com.velledex.http.HttpRequest;
import com.velledex.nio.TaskDispatcher;

/**
 * Producer/Consumer of managed connection resources.
 */
public interface ProxyConnectionFactory extends TaskDispatcher
{
  ProxyConnection createConnection(String connectionName, HttpRequest request, int sourcePort);

  void releaseConnection(ProxyConnection proxyConnection);
}
