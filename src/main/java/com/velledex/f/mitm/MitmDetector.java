/*
 * Holds the state that decides whether MITM host checks run on the current network and how a
 * detection is answered. onHost marks a detection as awaiting a response; allowMitm or
 * disallowMitm then clears that flag, and disallowMitm also hands control to the subclass through
 * onDisallowed. onNetworkChanged clears the accepted and awaiting flags and lets MitmWifiState
 * decide whether an earlier allowance survives the change.
 */
package com.velledex.f.mitm;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.net.HostCheck;

import org.slf4j.Logger;

/**
 * Tracks MITM detection state and the allow/disallow decision
 * for the current wifi network. Subclasses react when MITM
 * is disallowed.
 */

public abstract class MitmDetector implements HostCheck {

	protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(MitmDetector.class.getSimpleName());
	public boolean onWifi;
	/**
	 * Read once when the detector is built, so later config changes do not alter isEnabled for
	 * this instance.
	 */
	private final boolean verifyMitm = 
		MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM();
	protected MitmWifiState wifiState = new MitmWifiState();
	// Whether MITM has been accepted; reset on every network change
	public boolean mitmAccepted = false;
	// Whether a response to a MITM detection is pending
	protected boolean awaitingResponse = false;

	public MitmDetector() {
		this.wifiState = new MitmWifiState();
	}

	@Override
	public final boolean isEnabled() {
		// Checks run only when verification is configured on, the connection is wifi, and MITM is
		// neither accepted, allowed for this network, nor already awaiting a response.
		return this.verifyMitm
			&& !this.mitmAccepted
			&& !this.awaitingResponse
			&& this.onWifi
			&& !this.wifiState.mitmAllowed;
	}

	@Override
	public final void onHost(final String peerHost) {
		log.warn("onMITMDected, peerHost: {}", peerHost);
		if (!this.wifiState.mitmAllowed && !this.awaitingResponse) {
			this.markAwaitingResponse();
        } else log.warn("MITM SSID is allowed or currently waiting on response");
	};
	
	protected void markAwaitingResponse() {
		this.awaitingResponse = true;
	}
	
	public final void disallowMitm() {		
		log.warn("MITM disallowed");
		wifiState.mitmAllowed = false;
		wifiState.ssid = "";
		awaitingResponse = false;
		onDisallowed();
	}

	public final void allowMitm(String ssid) {
		log.warn("MITM allowed: {}", ssid);
		wifiState.mitmAllowed = true;
		wifiState.ssid = ssid;
		wifiState.disconnectionTime = null;
		awaitingResponse = false;
	}

	protected abstract void onDisallowed();

	public final void onNetworkChanged(String ssid, ConnectionType connectionType) {
		mitmAccepted = false;
		onWifi = connectionType.equals(ConnectionType.WIFI);
		this.wifiState.onConnectionChanged(ssid, connectionType);
		awaitingResponse = false;
	}
}
