/*
 * Holds the results of proxy tests in atomic fields so the test thread and other threads read
 * current values. It records whether the tests passed, whether the last test was skipped, and the
 * proxy IP that passed the socket test. getResolvedSocketAddress combines the stored IP with a
 * port and fails until setServerAddress has run.
 */
package com.velledex.proxyserver;

import com.velledex.core.Diagnostics;
import com.velledex.core.logging.LoggerFactory2;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;

public class ProxyTestState {
  private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ProxyTestState.class.getName());
  public final AtomicBoolean testsPassed = new AtomicBoolean(false);
  private final AtomicReference<InetAddress> resolvedAddress = new AtomicReference<InetAddress>();
  public final AtomicBoolean testSkipped = new AtomicBoolean(false);

  public final void setTestSkipped(boolean skipped) {
    LOG.debug("testSkipped={}", skipped);
    testSkipped.set(skipped);
  }

  public final void recordResult(boolean passed, boolean updateRequired) {
    // updateRequired only controls logging; the value is set in either case.
    if (updateRequired)
      LOG.info("testsPassed={}", passed);
    testsPassed.set(passed);
  }

  public final InetSocketAddress getResolvedSocketAddress(int port) throws UnknownHostException {
    Diagnostics.check(resolvedAddress.get() != null);
    // Null means setServerAddress has not run, so the test's socket resolver gets
    // UnknownHostException.
    if (resolvedAddress.get() == null) {
      throw new UnknownHostException("Server not resolved");
    }
    return new InetSocketAddress(resolvedAddress.get(), port);
  }

  public final void setServerAddress(InetSocketAddress serverAddress) {
    LOG.info("DCP address={}", serverAddress);
    // Only the IP is kept; the port is supplied on each getResolvedSocketAddress call.
    this.resolvedAddress.set(serverAddress.getAddress());
  }
}
