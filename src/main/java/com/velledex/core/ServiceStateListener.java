/*
 * Callback that receives a ServiceState2 through onStateChanged2.
 */
package com.velledex.core;

public interface ServiceStateListener {
  void onStateChanged2(ServiceState2 state);
}
