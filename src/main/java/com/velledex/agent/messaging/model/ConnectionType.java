/*
 * Connection kinds stored by name in headers; NA marks an absent value.
 */
package com.velledex.agent.messaging.model;

public enum ConnectionType {
  WIFI,
  CELLULAR,
  NONE,
  ALL,
  ROAMING,
  NA
}
