package com.velledex.cacheengine.manager;

/**
 * This interface describes a general way of notifying an app that the SIM is disallowed.
 */
public interface PauseHandler {
    /**
     * Called when we register a disallowed SIM.
     *
     * @param networkOperator - Network operator of the SIM.
     * @param carrierName     - Name of the carrier.
     */
    void notifySimRestricted(String networkOperator, String carrierName);

    /**
     * Called when a previously-disallowed SIM is allowed again.
     */
    void clearSimRestriction();
}
