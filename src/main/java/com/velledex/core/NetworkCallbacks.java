package com.velledex.core;

import com.velledex.http.HttpRequest;

/** Receiver of actions coming from the app into the network model. */
public interface NetworkCallbacks {

  boolean onRequest(Integer requestId, String dnsName, HttpRequest httpRequest);

  boolean onResponse(Integer requestId, String dnsName, HttpRequest httpRequest);

  boolean onConnectionChanged(ConnectionTypeInfo connectionTypeInfo);

  void setEnabled(boolean enabled);

  boolean isWifi();

  boolean isVpn();

  boolean isConnected();

  boolean isMetered();

  boolean isRoaming();

  String getNetworkName();
}
