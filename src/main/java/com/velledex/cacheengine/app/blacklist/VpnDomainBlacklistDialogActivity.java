/*
 * Implements block and allow for the blacklist dialog by sending command broadcasts. Each action
 * puts the domain, plus the request id when the launching intent had one, into a
 * RequestIdentifier. It serializes that with toString into the string extra and sends an
 * ACTION_COMMAND intent with command code 201 to block or 200 to allow.
 */
package com.velledex.cacheengine.app.blacklist;

import android.content.Intent;

import com.velledex.platform.BroadcastHelper;
import com.velledex.requestkey.RequestIdentifier;

public class VpnDomainBlacklistDialogActivity extends DomainBlacklistDialogActivity {

	@Override
	protected final void blockDomain() {
		logger.warn("Blocking " + domain);
		
		// Create Request Identifier
		RequestIdentifier requestIdentifier = new RequestIdentifier();
		requestIdentifier.url = domain;
		
		// Check for request ID
		if (requestId != null) {
			requestIdentifier.setRequestId(requestId);
		}
		
		// Fire Command
		sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
			.putExtra("command", 201)
			.putExtra("string", requestIdentifier.toString()));
	}

	@Override
	protected final void allowDomain(boolean temporary) {
		logger.warn("Allowing " + domain + " temporary=" + temporary);
		
		// Create Request Identifier
		RequestIdentifier requestIdentifier = new RequestIdentifier();
		requestIdentifier.url = domain;
		// The temporary flag travels in the identifier's secure field, which blockDomain leaves
		// unset.
		requestIdentifier.secure = temporary;
		
		// Check for request ID
		if (requestId != null) {
			requestIdentifier.setRequestId(requestId);
		}
		
		// Fire Command
		sendCommand(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
			.putExtra("command", 200)
			.putExtra("string", requestIdentifier.toString()));
	}
	
	private void sendCommand(Intent intent) {
		BroadcastHelper.broadcastToPackage(getApplicationContext(), intent);
	}

}
