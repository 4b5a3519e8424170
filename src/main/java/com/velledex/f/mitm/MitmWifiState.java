package com.velledex.f.mitm;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class MitmWifiState {
	protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(MitmWifiState.class.getSimpleName());
	String ssid = "";
	Long disconnectionTime = null;
	boolean mitmAllowed = false;

	/**
	 * Non-wifi changes only record the time, so a quick return to the same ssid can keep its
	 * allowed state.
	 */
	public final void onConnectionChanged(String ssid, ConnectionType connectionType) {
			if (!connectionType.equals(ConnectionType.WIFI)) {
				log.warn("MITM connectionType!=WIFI, set disconnectionTime");
				this.disconnectionTime = System.currentTimeMillis();
				return;
			}

			// A different ssid drops the remembered ssid and the allowed flag. The stored ssid is
			// "" unless allowMitm set it, so any connection before that takes this branch.
			if (!this.ssid.equals(ssid)) { // new wifi connected
				log.warn("MITM connecting to new wifi, reset ssid and isMITMAllowed");
				this.ssid = "";
				this.mitmAllowed = false;
				return;
						
			}
			// The elapsed time is in milliseconds and the configured value is in seconds, so the
			// configured value is converted to milliseconds before the comparison.
			if (this.disconnectionTime != null &&
					(System.currentTimeMillis() - this.disconnectionTime) >
					MoboConfigInstance.get().getGlobal()
						.getSecondsBeforeNewWifiSession() * 1000L) {
				log.warn("MITM connecting to same wifi but outside of threshold");
				this.mitmAllowed = false;
				this.ssid = "";
				return;
			}
			log.warn("MITM connecting to same wifi but within threshold");
	}
}
