/*
 * Receives the service state and the proxy test results. ProxyAccessTestThread and
 * DcpAccessibilityTester report reachability through onDcpAccessibilityChange, and the cached
 * state can be read or cleared between tests.
 */
package com.velledex.proxyserver;

import com.velledex.core.Callback;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.ServiceState2;
import com.velledex.core.Transformer;

public interface ProxyTestCallback {
  public void setCallback(Transformer<Void, ServiceState2> callback);
  public void onRecentSsidChanged(String newSsid);
  /**
   * dcpAccessible is false both for a failed test and for a skipped one.
   */
  public void onDcpAccessibilityChange(boolean dcpAccessible, Callback<String> onNewSsidSecuredCallback);
  public void setState(ServiceState2 state);
  public void onShutdown();
  public void setAccessible(boolean isEnabled);
  public void resetState();
  public void setPendingLength(long waitTimeInMillis);
  public void onConnectionChanged(ConnectionTypeInfo connection);
  public void onQuotaReached();
  public boolean isStopped();
  public Boolean getCachedState();
  /**
   * ProxyAccessTestThread calls this before its report when it was created with
   * removeCallbackOnFinish set.
   */
  public void clearCachedState();
  public boolean isPrivacyEnabled();
}
