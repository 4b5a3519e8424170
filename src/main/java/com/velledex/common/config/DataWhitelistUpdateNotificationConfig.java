/*
 * Holds an on/off switch and a dialog title for an update notification; validation demands the
 * title only while the switch is on, so a disabled config with no title is accepted.
 */
package com.velledex.common.config;

public class DataWhitelistUpdateNotificationConfig implements MoboConfigBase
{
	private boolean enabled;
	private String notificationDialogTitle;

	public DataWhitelistUpdateNotificationConfig()
	{
		this.enabled = false;
	}

	public boolean getEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public String getNotificationDialogTitle()
	{
		return notificationDialogTitle;
	}

	public void setNotificationDialogTitle(String text)
	{
		this.notificationDialogTitle = text;
	}
	
	@Override
	public void validate() throws IllegalArgumentException
	{
		if(!this.enabled)
			return;
		
		if(notificationDialogTitle == null)
			throw new IllegalArgumentException("Dialog title not specified");
	}
}
