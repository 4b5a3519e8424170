/*
 * Lifecycle states a service moves through, as reported to ServiceStateListener.
 */
package com.velledex.core;

public enum ServiceState2 {
  STARTING,
  STARTED,
  STOPPED
}
