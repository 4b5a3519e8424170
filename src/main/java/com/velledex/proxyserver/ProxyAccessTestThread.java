/*
 * Runs the proxy reachability test on its own thread and reports the result to a
 * ProxyTestCallback. run reads the current DCP config; if forwarding is off it marks the test
 * skipped and reports false. Otherwise it first runs resolveAndTest, which stores a working proxy
 * IP in testState, and then testAccessible. The tester's sendTestRequest connects to the proxy
 * using that stored IP, so the order is required: getResolvedSocketAddress fails until
 * setServerAddress has run. When resolveAndTest fails it reports false itself and run returns
 * without reporting again.
 */
package com.velledex.proxyserver;

import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.core.Callback;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache2.ConnectionContext;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.net.HttpHelper;
import com.velledex.net.SocketConnector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;

public class ProxyAccessTestThread extends Thread {
  private static final Logger LOG =
      LoggerFactory2.INSTANCE.getLogger(ProxyAccessTestThread.class.getSimpleName());
  private final ConnectionContext context;
  private final Preferences settings;
  private final ProxyTestState testState;
  private final ProxyTestCallback callback;
  private final DataCompressionProxyManager dcpManager;
  private final NetworkCallbacks prefs;
  /**
   * Null until run assigns it, so runAccessibilityTest needs run to have set it first.
   */
  private DataCompressionProxyForwardingConfig config;
  private boolean removeCallbackOnFinish;
  private Callback<String> testedLabel;
  private final DcpAccessibilityTester tester;

  public ProxyAccessTestThread(
      ConnectionContext context,
      Preferences settings,
      ProxyTestState testState,
      ProxyTestCallback callback,
      DataCompressionProxyManager dcpManager,
      NetworkCallbacks prefs,
      boolean removeCallbackOnFinish,
      Callback<String> testedLabel) {
    this.context = context;
    this.settings = settings;
    this.testState = testState;
    this.callback = callback;
    this.dcpManager = dcpManager;
    this.prefs = prefs;
    this.removeCallbackOnFinish = removeCallbackOnFinish;
    this.testedLabel = testedLabel;

    // The resolver ignores the hostname given to SocketConnector and returns the IP that
    // resolveAndTest stored, with the requested port. This makes the HTTP test use the same
    // address the socket test proved. The accessibility timeout is passed for both timeout
    // arguments.
    this.tester = new DcpAccessibilityTester() {
      @Override
      protected final HttpResponse sendTestRequest(DataCompressionProxyForwardingConfig config, HttpRequest request)
          throws IOException, TimeoutException, ParseException {
        return HttpHelper.sendRequestOverSocket(
            request,
            SocketConnector.connect(
                config.getProxyHostname(),
                config.getProxyPort(),
                config.isUseSSL(),
                config.getAccessibilityTestTimeoutMS(),
                config.getAccessibilityTestTimeoutMS(),
                new SocketConnector.SocketResolver() {
                  @Override
                  public final InetSocketAddress createAddress(Socket socket,
                      String hostname, int port) throws UnknownHostException {
                    // Throws UnknownHostException when no server address has been stored yet.
                    return testState.getResolvedSocketAddress(port);
                  }
                }));
      }
    };
  }

  @Override
  public void run() {
    boolean success = false;
    // The forwarding flag comes from one lookup and the tested config from a second call with the
    // same arguments.
    if (dcpManager
        .getDcpConfig(context.getCurrentConnectionInfo(), settings, prefs)
        .isEnableForwarding()) {
      testState.setTestSkipped(false);
      try {
        config = dcpManager.getDcpConfig(context.getCurrentConnectionInfo(), settings, prefs);
        config.debugDump(LOG);
        // When resolveAndTest fails, it already reports false to the callback, so the run ends there.
        if (!runAccessibilityTest()) return;
        // Exceptions from the config lookup or the HTTP test are logged below and leave success
        // false.
        success = tester.testAccessible(this.config);
      } catch (Exception e) {
        LOG.warn("Error running tests", e);
      }
    } else {
      testState.setTestSkipped(true);
    }
    // The cached state is cleared before the report. On the early return after a resolve failure
    // this line is not reached.
    if (removeCallbackOnFinish) callback.clearCachedState();
    // A skipped test is reported as false, the same as a failed one.
    callback.onDcpAccessibilityChange(success, testedLabel);
  }

  /*
   * Resolves the proxy address and checks that a socket connection to it can be opened.
   */
  public final boolean runAccessibilityTest() {
    // Uses the config field, so it relies on run having assigned it.
    return DcpAccessibilityTester.resolveAndTest(config, testState, callback, testedLabel);
  }

}
