package com.velledex.cache4;

import java.util.List;

/**
 * The phone's identity and SIM details that billing and registration send to the servers.
 * Provided by the VPN module (cacheengine.SignalLevels, built around the TelephonyManager).
 */
public interface BillingSettings {

    /** Permissions the telephony reads need. */
    List<String> getRequiredPermissions();

    /** Whether registration must wait for the phone-state permission. */
    boolean needsPhoneStatePermission(String agentGuid);

    /** Whether a read value is missing (null or a placeholder). */
    boolean isMissing(String value);

    /**
     * The form without the refresh flag; callers that need a fresh read use getPhoneNumber(true).
     */
    String getPhoneNumber();

    /** The phone number; refresh reads it again from the device instead of the cached value. */
    String getPhoneNumber(boolean refresh);

    /** The mobile directory number; refresh as in getPhoneNumber(boolean). */
    String getMdn(boolean refresh);

    String getDeviceId();

    String getDeviceName();

    String getAccountName();

    String getAgentBuild();

    String getBillingMethod();

    /**
     * Unlike getSimMccMncs, this comes back as one String, not a list.
     */
    String getSupportedBillingMethods();

    String getSimCarrier();

    /** MCC+MNC codes of the SIMs in the device. */
    List<String> getSimMccMncs();
}
