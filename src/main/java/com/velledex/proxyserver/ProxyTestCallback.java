package com.velledex.proxyserver;

import com.velledex.core.Callback;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.ServiceState2;
import com.velledex.core.Transformer;

/**
 * Receives proxy test results and controls the service state.
 */
public interface ProxyTestCallback {
  public void update();
  public void setRunningState(ServiceState2 runningState);
  public void setStateCallback(Transformer<Void, ServiceState2> callback);
  public void onConnectionChanged(ConnectionTypeInfo protocol);
  public void stop();
  public void setBluetooth(String bluetooth);
  /**
   * accessible is false both for a failed test and for a skipped one.
   */
  public void onTestResult(boolean accessible, Callback<String> label);
  public Boolean getTestResult();
  public void start();
  public void startScan(long scanTimeoutMS);
  public void removeCallback();
  public boolean isEnabled();
}
