/*
 * Checks in two stages whether the data compression proxy can be reached. resolveAndTest opens a
 * plain socket to the proxy host and stores the first address that connects in a ProxyTestState,
 * trying the default resolution and then the other IP family. testAccessible then sends an HTTP
 * GET for the captive portal URL through the subclass's sendTestRequest, and only a 204 status
 * counts as reachable. Failures are reported as false to a ProxyTestCallback, and
 * handleInaccessible additionally hands a caller-supplied callback to the Scheduler. Subclasses
 * supply only the transport.
 */
package com.velledex.proxyserver;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Callback;
import com.velledex.core.Scheduler;
import com.velledex.core.Transformer;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.net.NetUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public abstract class DcpAccessibilityTester {
  private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(DcpAccessibilityTester.class.getSimpleName());
  /**
   * An IOException from this method causes a retry in testAccessible. Any other exception ends the
   * test with false.
   */
  protected abstract HttpResponse sendTestRequest(
      DataCompressionProxyForwardingConfig config,
      HttpRequest request) throws IOException, TimeoutException, ParseException;

  /**
   * Returns true only when a response arrives with status 204. A malformed captive portal URL, a
   * failed config call or retries running out all reach the outer catch, and the method returns
   * false.
   */
  public final boolean testAccessible(DataCompressionProxyForwardingConfig config) {
    HttpResponse response;
    boolean accessible = false;
    try {
      String url = MoboConfigInstance.get().getGlobal().getCaptivePortalUrlStr();
      // A MalformedURLException here skips the whole loop and leaves the result false.
      String hostname = new URL(url).getHost();
      String userAgent = config.getDcpTestUserAgent();
      HttpRequest request = new HttpRequest("GET", url);
      request
          .getHeaders()
          .add(HttpHeaders.HeaderName.CACHE_CONTROL, "no-cache, no-store");
      request.getHeaders().add(HttpHeaders.HeaderName.USER_AGENT, userAgent);
      request.getHeaders().add(HttpHeaders.HeaderName.HOST, hostname);
      request.getHeaders().add(HttpHeaders.HeaderName.CONNECTION, "close");
      // The config may return a different request, and that returned request is the one sent and
      // logged. So the headers added above can be replaced or changed.
      request = config.updateDcpRequest(request);
      LOG.debug("Testing DCP using request={} config={}", request, config);
      // If getTestRetryMax is 0 or less, the loop never runs and false is returned without sending
      // anything. With a max of 3, attempts 1 and 2 sleep after an IOException and attempt 3
      // rethrows it.
      int attempt = 1;
      for (int numAttempts = config.getTestRetryMax();
          attempt <= numAttempts;
          attempt++) {
        try {
          response = sendTestRequest(config, request);
          // The validate header check below only chooses the log level. It never changes the
          // result.
          accessible = (response.statusLine.statusCode == 204);
          if (response.getHeaders().getFirst(HttpHeaders.HeaderName.MOBO_PROXY_VALIDATE) == null) {
            LOG.error("DCP responded but no sampleapp header: {} {}", config, response.getHead());
          } else {
            LOG.warn(
                "DCP {}: {} response={}",
                accessible ? "accessible" : "inaccessible",
                config,
                LOG.isDebugEnabled() ? response : response.getHead());
          }
          // Returns after the first response of any status, so a non-204 answer is not retried.
          return accessible;
        } catch (IOException e) {
          // On the last attempt the exception goes to the outer catch, which logs it and returns
          // false.
          if (attempt == numAttempts) throw e;
          long delay = config.getTestRetryDelayMS();
          LOG.warn("Error contacting DCP, retrying after {} ms, error: {}", delay, e.getMessage());
          try {
            // An interrupt is swallowed, which clears the thread's interrupt flag, and the next
            // attempt proceeds.
            Thread.sleep(delay);
          } catch (InterruptedException ie) {
          }
        }
      }
    } catch (Exception e) {LOG.warn("Error contacting DCP", e);}
    return accessible;
  }

  /**
   * The inactive callback is handed to the Scheduler with 0 for both numeric arguments. The false
   * report to proxyCallback is made directly on the caller's thread.
   */
  public static void handleInaccessible(
      final Transformer<Void, Void> hrTestInactiveCallback,
      final ProxyTestCallback proxyCallback,
      Callback<String> testedLabel) {
    LOG.warn("DCP not accessible, refresh address");
    Scheduler.INSTANCE.schedule(
        new Runnable() {

          @Override
          public final void run() {
            hrTestInactiveCallback.func(null);
          }
        },
        0,
        0);
    proxyCallback.onDcpAccessibilityChange(false, testedLabel);
  }

  /*
   * Resolves the proxy address and checks that a socket connection to it can be opened. The
   * working address is stored in the test state; if none works the callback gets a failed result
   * and false is returned.
   */
  public static boolean resolveAndTest(
      DataCompressionProxyForwardingConfig config,
      ProxyTestState testState,
      ProxyTestCallback callback,
      Callback<String> testedLabel) {
    // Try the address as resolved by default first.
    InetSocketAddress address =
        new InetSocketAddress(config.getProxyHostname(), config.getProxyPort());
    // The default resolution is tried first. testState changes only when a connect succeeds.
    try {
      testSocketConnect(address, config);
      testState.setServerAddress(address);
      return true;
    } catch (IOException e) {
      // The fallback family is the opposite of the family the default resolution picked. An
      // unresolved hostname gives a null address, which is not an Inet4Address, so the explicit
      // IPv4 lookup is tried. On a fallback failure this method itself reports false to the
      // callback, so callers should not report again.
      if (address.getAddress() instanceof Inet4Address) {
        // The IPv4 address failed, try IPv6
        try {
          address = new InetSocketAddress(NetUtils.resolveIpv6(config.getProxyHostname()), config.getProxyPort());
          testSocketConnect(address, config);
          testState.setServerAddress(address);
          return true;
        } catch (Exception ie) {
          LOG.warn("Error testing IPv6 address for " + config.getProxyHostname(), ie);
          callback.onDcpAccessibilityChange(false, testedLabel);
          return false;
        }
      } else {
        // Otherwise try an explicit IPv4 address
        try {
          address = new InetSocketAddress(NetUtils.resolveIpv4(config.getProxyHostname()), config.getProxyPort());
          testSocketConnect(address, config);
          testState.setServerAddress(address);
          return true;
        } catch (Exception ie) {
          LOG.warn("Error testing IPv4 address for " + config.getProxyHostname(), ie);
          callback.onDcpAccessibilityChange(false, testedLabel);
          return false;
        }
      }
    }
  }

  /**
   * Makes a blocking connect bounded by the accessibility timeout, then always closes the channel.
   * This proves only that the address accepts connections; the connection is not reused. A timeout
   * surfaces as an IOException.
   */
  private static void testSocketConnect(
      InetSocketAddress address, DataCompressionProxyForwardingConfig config)
          throws IOException {
    LOG.debug("Testing SocketAddress: {}", address);
    SocketChannel channel = SocketChannel.open();
    try {
      channel.configureBlocking(true);
      channel.socket().connect(address, config.getAccessibilityTestTimeoutMS());
    } finally {
      try {
        // Close errors are ignored because only the connect outcome matters.
        channel.close();
      } catch (IOException e) {
      }
    }
  }

}
