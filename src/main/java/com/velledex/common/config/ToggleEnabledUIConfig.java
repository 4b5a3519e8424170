/*
 * Configures a UI toggle, shown with on and off labels, and what happens when it is disabled. When
 * show is true, validate requires both labels and also turns the notifyOnDisabled name into a
 * ConnectionType through setNotifyOnDisable. isNotifyOnDisable compares a connection type against
 * that resolved value. Because the name is resolved only there, isNotifyOnDisable returns false
 * until validate has run with show on or setNotifyOnDisable has been called directly.
 */
package com.velledex.common.config;

import com.velledex.agent.messaging.model.ConnectionType;
import org.apache.commons.lang3.StringUtils;

public class ToggleEnabledUIConfig implements MoboConfigBase {
	private boolean show = false;
	private String labelOn = null;
	private String labelOff = null;
	private boolean sendPROnDisable = false;
	private String notifyOnDisabled = null;
	private ConnectionType notifyOnDisabledType = null;

	public boolean getShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public String getLabelOn() {
		return labelOn;
	}

	public void setLabelOn(String labelOn) {
		this.labelOn = labelOn;
	}

	public String getLabelOff() {
		return labelOff;
	}

	public void setLabelOff(String labelOff) {
		this.labelOff = labelOff;
	}

	public boolean isShow() {
		return show;
	}

	public boolean isSendPROnDisable() {
		return sendPROnDisable;
	}

	public void setSendPROnDisable(boolean sendPROnDisable) {
		this.sendPROnDisable = sendPROnDisable;
	}

	@Override
	public void validate() throws IllegalArgumentException {
		if (!show) {
			return;
		}
		
		if (StringUtils.isEmpty(labelOn)) {
			throw new IllegalArgumentException("labelOn missing");
		}
		if (StringUtils.isEmpty(labelOff)) {
			throw new IllegalArgumentException("labelOff missing");
		}
	
		if (null != notifyOnDisabled) {
			setNotifyOnDisable(notifyOnDisabled);		
		}
		
	}
	
	/**
	 * True only when a type is set and ct is non-null and either equals that type by name or
	 * one of them is ALL.
	 */
	public boolean isNotifyOnDisable(ConnectionType ct) {
		// Example: with type ALL, any non-null ct returns true. With a specific type, a ct of ALL
		// also returns true, so ALL acts as a wildcard on either side.
		return (notifyOnDisabledType != null) && (null != ct) && ( (ct.name().equalsIgnoreCase(notifyOnDisabledType.name())) 
				|| (ct.name().equalsIgnoreCase(ConnectionType.ALL.name()))
				|| (notifyOnDisabledType == ConnectionType.ALL));
	}
	
	public void setNotifyOnDisable(String notify) {
		// "all" in any letter case maps to ALL. Any other value is matched case-insensitively
		// against the enum names, and a value that matches none leaves the previous type in place,
		// which may still be null.
		if (notify.equalsIgnoreCase("all")) {
			notifyOnDisabledType = ConnectionType.ALL;
		} else {
			for (ConnectionType ct : ConnectionType.values() ) {
				if (ct.name().equalsIgnoreCase(notify)) {
					this.notifyOnDisabledType = ct;
				}
			}
		}
	}
	
	public String getNotifyOnDisabled() {
		return notifyOnDisabled;
	}
}
