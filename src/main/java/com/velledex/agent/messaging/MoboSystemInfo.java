/*
 * Serializable snapshot of an agent's identity, client and host versions, configured sites,
 * preferences, licence entries and a size value. It is filled through setters and read back field
 * by field or as one multi-line text report from dumpInfo. No setter checks its input, so any
 * field may be null (or 0 for odbSize), and dumpInfo has to cope with that. Arrays, maps and
 * preferences are stored as the references passed in, so later changes by the caller show up in
 * the report.
 */
package com.velledex.agent.messaging;

import com.velledex.common.account.Account2;
import com.velledex.common.identity.Preferences;
import com.velledex.common.model.TaskProgress;
import com.velledex.q.error.WrappedException;

import java.io.Serializable;
import java.util.Map;

/**
 * Carried as the payload of SystemInfoMessage. Because it is Serializable, every non-transient
 * field type, including Preferences and Account2, must also be serializable for Java serialization
 * to succeed.
 */
public class MoboSystemInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String agentGuid;
	private String ownerGuid;
	private String clientVersion;
	private String loginUserName;
	
	private String osName;
	private String osArch;
	private String osVersion;
	private String ieVersion;
	private String officeVersion;
	private String javaVersion;
	
	private Preferences preferences;
	
	/**
	 * Each entry becomes one "- Url:" block in dumpInfo; a null array gives a "Sites" heading with
	 * nothing under it.
	 */
	private Account2[] accounts;
	/**
	 * A primitive, so it reads 0 when never set; dumpInfo prints it as the ODB file size.
	 */
	private long odbSize;
	/**
	 * Printed in the map's own iteration order, one " key: value" line per entry.
	 */
	private Map<String,String> licenseInfo;
	
	
	
	public String getClientVersion() {
		return clientVersion;
	}
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}
	public Map<String, String> getLicenseInfo() {
		return licenseInfo;
	}
	public void setLicenseInfo(Map<String, String> licenseInfo) {
		this.licenseInfo = licenseInfo;
	}
	public String getAgentGuid() {
		return agentGuid;
	}
	public void setAgentGuid(String agentGuid) {
		this.agentGuid = agentGuid;
	}
	public String getOwnerGuid() {
		return ownerGuid;
	}
	public void setOwnerGuid(String ownerGuid) {
		this.ownerGuid = ownerGuid;
	}
	public Preferences getPreferences() {
		return preferences;
	}
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;
	}
	
	public Account2[] getAccounts() {
		return accounts;
	}
	public void setAccounts(Account2[] accounts) {
		this.accounts = accounts;
	}
	public long getOdbSize() {
		return odbSize;
	}
	public void setOdbSize(long odbSize) {
		this.odbSize = odbSize;
	}
	public String getLoginUserName() {
		return loginUserName;
	}
	public void setLoginUserName(String loginUserName) {
		this.loginUserName = loginUserName;
	}
	public String getOsName() {
		return osName;
	}
	public void setOsName(String osName) {
		this.osName = osName;
	}
	public String getOsArch() {
		return osArch;
	}
	public void setOsArch(String osArch) {
		this.osArch = osArch;
	}
	public String getOsVersion() {
		return osVersion;
	}
	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}	
	public String getOfficeVersion() {
		return officeVersion;
	}
	public void setOfficeVersion(String officeVersion) {
		this.officeVersion = officeVersion;
	}
	public String getIeVersion() {
		return ieVersion;
	}
	public void setIeVersion(String ieVersion) {
		this.ieVersion = ieVersion;
	}
	public String getJavaVersion() {
		return javaVersion;
	}
	public void setJavaVersion(String javaVersion) {
		this.javaVersion = javaVersion;
	}
	/**
	 * Builds the report section by section in a fixed order: identity, licence, host, sites, cache
	 * encryption, ODB size. Null strings in most lines print as the literal "null", because
	 * StringBuilder.append renders null that way. Only the user name is swapped for an empty
	 * string.
	 */
	public String dumpInfo() {
		
		StringBuilder sb = new StringBuilder();
		sb.append("Agent Guid: ").append(agentGuid).append("\n");
		sb.append("Owner Guid: ").append(ownerGuid).append("\n");
		sb.append("Client Verrsion: ").append(clientVersion).append("\n");
		sb.append("License Info: ").append("\n");
		// A null map prints "- N/A" under the heading; an empty map prints nothing under it.
		if (licenseInfo != null){
			for (Map.Entry<String, String> licenseInfoEntry : licenseInfo.entrySet()) {
				sb.append(" ").append(licenseInfoEntry.getKey()).append(": ").append(licenseInfoEntry.getValue()).append("\n");
			}
		}else{
			sb.append("- N/A" + "\n");
		}
		sb.append("\n");
		sb.append("Username: ").append(loginUserName != null ? loginUserName : "").append("\n");
		sb.append("OS Name: ").append(osName).append("\n");
		sb.append("OS Arch: ").append(osArch).append("\n");
		sb.append("OS Version: ").append(osVersion).append("\n");
		sb.append("Java Version: ").append(javaVersion).append("\n");
		sb.append("IE Version: ").append(ieVersion).append("\n");
		sb.append("Office Version: ").append(officeVersion).append("\n");
		sb.append("\n");
		sb.append("Sites").append("\n");
		if (accounts != null){
			for (Account2 account : accounts) {
				sb.append("- Url: ").append(account.url).append("\n");
				sb.append("  Cache Size: ").append(account.cacheSize).append("\n");
				String appType = null;
				// getAppType can throw WrappedException. In that case appType stays null and the
				// line reads "App Type: null" instead of aborting the whole report.
				try {
					appType = account.getAppType();
				} catch (WrappedException e) {
					// app type stays unknown
				}
				sb.append("  App Type: ").append(appType).append("\n");
				// The "Auth Required" value is whatever isInvalid() returns for the account.
				sb.append("  Auth Required: ").append(account.isInvalid()).append("\n");
				
				TaskProgress lastSyncStatus = null;
				// A null progress is turned into a thrown WrappedException so that it takes the
				// same path as a failure and ends as "N/A". Otherwise the value is printed through
				// TaskProgress.toString().
				try {
					if (account.progress == null) {
						throw new WrappedException("No status for last sync");
					}
					lastSyncStatus = account.progress;
				} catch (WrappedException e) {
					// reported as N/A below
				}
				sb.append("  Last Sync Status: ").append(lastSyncStatus != null ? lastSyncStatus.toString() : "N/A").append("\n");
			}
		}
		// Without preferences the cache-encryption line is left out entirely, not printed as null.
		if (preferences !=null){
			sb.append("\n").append("Cache encrypted: ").append(preferences.encryptCache).append("\n");
		}
		
        sb.append("\n").append("ODB File Size: ").append(odbSize).append("\n");
        return sb.toString();
	}
	
	
	
}
