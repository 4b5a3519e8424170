/*
 * Creates MmcCommunications; waitForAgent makes each request first wait for agent registration.
 */
package com.velledex.common.billing.mmc;

public interface CommunicationsFactory {
	
	MmcCommunications create(boolean waitForAgent);

}
