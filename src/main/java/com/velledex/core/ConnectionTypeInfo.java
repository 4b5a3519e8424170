package com.velledex.core;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.lang.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/** Holds ConnectionType and security sub type for current active network. */
public final class ConnectionTypeInfo {

  public final ConnectionType connectionType;
  public final String subType;
  public final String securityType;
  public String description;

  /** Default constructor. Security type is set to not applicable. */
  public ConnectionTypeInfo() {
    // The description is left null here and in the two three-argument constructors; only the
    // networkName constructor sets it.
    connectionType = ConnectionType.NONE;
    subType = "";
    securityType = Encryption.NOT_APPLICABLE.toString();
  }

  /**
   * Constructor for Encryption type
   *
   * @param connectionType Connection type of the network
   * @param encryption Encryption (WEP, WPA etc..)
   * @param networkName Description of the network; the connection type name is used if null.
   */
  public ConnectionTypeInfo(
      ConnectionType connectionType, Encryption encryption, String networkName) {
    // Passes a null subType, which the delegated constructor turns into an empty string; a null
    // encryption throws there.
    this(connectionType, null, encryption);
    if (networkName != null) {
      description = networkName;
    } else {
      // A null connectionType has already thrown in the delegated constructor, so name() is safe
      // here.
      description = connectionType.name();
    }
  }

  /**
   * Constructor for connectionInfo.
   *
   * @param connectionType Connection type of the network
   * @param subType Connection sub type of the network.
   * @param wifiEncryption Security sub type of the network.
   */
  public ConnectionTypeInfo(
      ConnectionType connectionType, String subType, Encryption wifiEncryption) {
    if (connectionType == null) {
      throw new NullPointerException("ConnectionType cannot be null.");
    }
    // A null subType is stored as an empty string, so subType is never null after construction.
    if (subType == null) {
      subType = "";
    }
    if (wifiEncryption == null) {
      throw new NullPointerException("WifiSecuritySubType cannot be null.");
    }
    this.connectionType = connectionType;
    this.subType = subType;
    this.securityType = wifiEncryption.toString();
  }

  /**
   * Constructor for connectionInfo.
   *
   * @param connectionType Connection type of the network
   * @param subType Connection sub type of the network.
   * @param securityType Security sub type of the network.
   */
  public ConnectionTypeInfo(
      ConnectionType connectionType, String subType, String securityType) {
    if (connectionType == null) {
      throw new NullPointerException("ConnectionType cannot be null.");
    }
    if (subType == null) {
      subType = "";
    }
    if (securityType == null) {
      throw new NullPointerException("SecurityType cannot be null.");
    }
    this.connectionType = connectionType;
    this.subType = subType;
    this.securityType = securityType;
  }

  /*
   * Method to determine if network connection is secure or not. This is currently conservative about
   * wifi. If wifi and the sub type is non-secured, then it returns false.
   * @return true if connection secure, else false.
   */
  public final boolean isSecure() {
    // Only WIFI can be reported insecure, and only when subType matches the NON_SECURED string;
    // securityType is not consulted.
    return this.connectionType != ConnectionType.WIFI
        || !TextUtils2.nullToEmpty(subType).equals(SecurityState.NON_SECURED.toString());
  }

  @Override
  public final String toString() {
    return "ConnectionTypeInfo: connectionType="
        + connectionType
        + " subType="
        + subType
        + " isSecure="
        + isSecure()
        + " securityType="
        + securityType;
  }

  @Override
  public final boolean equals(Object thatObject) {
    if (this == thatObject) {
      return true;
    }
    if (thatObject == null || getClass() != thatObject.getClass()) {
      return false;
    }

    ConnectionTypeInfo other = (ConnectionTypeInfo) thatObject;
    // The description is compared too, so two objects for the same network differ if only their
    // descriptions differ.
    return new EqualsBuilder()
        .append(connectionType, other.connectionType)
        .append(subType, other.subType)
        .append(securityType, other.securityType)
        .append(description, other.description)
        .equal;
  }

  @Override
  public final int hashCode() {
    // Uses the same four fields as equals, keeping hashCode consistent with it.
    return new HashCodeBuilder()
        .append(connectionType)
        .append(subType)
        .append(securityType)
        .append(description)
        .toHashCode();
  }
}
