/*
 * Builds a new MmcCommunications for each create call, each with its own new ParamMapBuilder made
 * from the stored owner id, device info and preferences. The preferences and the console client
 * are shared by every instance it creates.
 */
package com.velledex.common.billing.mmc;

import com.velledex.cache4.BillingSettings;
import com.velledex.core.Preferences;
import com.velledex.mmcclient.ManagementConsoleClient;

public final class DefaultCommunicationsFactory implements CommunicationsFactory {

	protected final String ownerId;
	protected final Preferences settings;
	protected final BillingSettings deviceInfo;
	protected final ManagementConsoleClient transport;
	
	public DefaultCommunicationsFactory(String ownerId, BillingSettings deviceInfo, Preferences settings, 
			ManagementConsoleClient transport) {
		this.ownerId = ownerId;
		this.settings = settings;
		this.deviceInfo = deviceInfo;
		this.transport = transport;
	}
		
	@Override
	public final MmcCommunications create(boolean waitForAgent) {
		// ownerId is passed twice: as the owner of purchases and as the builder's packageName
		// header.
		return new MmcCommunications(ownerId, new ParamMapBuilder(this.ownerId, this.deviceInfo, this.settings), 
				this.settings, waitForAgent, 
				this.transport
				);
	}
}
