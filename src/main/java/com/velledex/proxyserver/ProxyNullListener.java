package com.velledex.proxyserver;

import com.velledex.http.Listener;

// Listener that does nothing
public enum ProxyNullListener implements Listener {
  /**
   * Single instance that ignores every listener event.
   */
  INSTANCE;

}
