/*
 * Holds the settings for bonding wifi with cellular: a named policy that seeds the load-balancing
 * defaults, double-tap and signal options, connection-test and DNS heartbeat settings, and a list
 * of domains excluded from connection resets. The three policy arrays are parallel, so a policy
 * name's position in policyNames selects its title key, text key and value pair. The domain
 * regexes are compiled into patterns only by validate or by the regex setter, and matching reads
 * only those compiled patterns.
 */
package com.velledex.common.config;

import com.velledex.common.config.utils.LocalizedYmlUtils;
import com.velledex.q.error.WrappedException;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class WifiBondingConfig implements MoboConfigBase {
	/**
	 * Position here is the policy index used by getPolicyIndex and by the parallel arrays below.
	 */
	private String[] policyNames = { "Conservative", "Moderate", "Aggressive" };
	private String[] policyDescriptionTitles = { "bondConservativeTitle", "bondModerateTitle", "Aggressive" };
	private String[] policyDescriptionTexts = { "bondConservativeText", "bondModerateText", "bondAggresiveText" };
	/**
	 * Each pair is {wifi threshold, percent}; for example "Moderate" is index 1 and gives {"2",
	 * "40"}.
	 */
	private String[][] policyValues = { { "9", "25" }, { "2", "40" }, { "1", "60" } };
	private String policy = "Conservative";
	private boolean LBenabled = false;
	private boolean doubleTap = false;
	/**
	 * Java runs field initializers in textual order, so policy and the policy arrays must be
	 * declared above this line. With the default "Conservative" this resolves to index 0 and
	 * parses "9", making the threshold 9.
	 */
	private int LBwifiThreshold = Integer.parseInt(getPolicyValues()[0]);
	/**
	 * Kept as a String, so a non-numeric value is caught only in validate; the default policy
	 * gives "25".
	 */
	private String LBpercent = getPolicyValues()[1];
	private boolean LBRoaming = false;
	private boolean enableQualityAutoswitch = true;

	private int DTminRssi = -60;
	private boolean trackSignalLevel = true;
	private String[] cellularOnlyAgents = new String[0];

	private String connectionTestAddress = "8.8.8.8";
	private int connectionTestPort = 53;
	private boolean connectionTestSecure = false;
	private int connectionTestTimeoutMS = 5000;

	private boolean resetHandlersOnSwitch = true;

	private DNSHeartbeatConfig dnsHeartbeatConfig = new DNSHeartbeatConfig();

	// Minimum wifi connection and read counts for wifi to count as good
	private int goodWifiConnectionsThreshold = 2;
	private int goodWifiReadsThreshold = 15;

	private String[] resetConnectionBlacklistDomainRegexs = new String[] { "(?i)dcs-live.*apis\\.anvato\\.net.*" };
	/**
	 * Starts empty, so isResetConnectionBlacklistedDomain returns false for every domain until
	 * validate or the regex setter fills it.
	 */
	private List<Pattern> resetConnectionBlacklistDomainPatterns = new LinkedList<>();

	@Override
	public void validate() {
		int percent;
		try {
			percent = Integer.parseInt(LBpercent);
			if (percent > 100) {
				throw new IllegalStateException("LB percentage invalid: " + LBpercent);
			}
		} catch (NumberFormatException nfe) {
			throw new IllegalStateException("LB percentage invalid: " + LBpercent, nfe);
		}

		makeResetConnectionBlacklistDomainPatterns();
	}

	public DNSHeartbeatConfig getDnsHeartbeatConfig() {
		return dnsHeartbeatConfig;
	}

	public void setDnsHeartbeatConfig(DNSHeartbeatConfig dnsHeartbeatConfig) {
		this.dnsHeartbeatConfig = dnsHeartbeatConfig;
	}

	public boolean isEnabled() {
		// True when either load balancing or double-tap is on.
		return LBenabled || doubleTap;
	}

	public boolean isLBenabled() {
		return LBenabled;
	}

	public void setLBenabled(boolean enabled) {
		this.LBenabled = enabled;
	}

	public String getLBpercent() {
		return LBpercent;
	}

	public void setLBpercent(String percent) {
		this.LBpercent = percent;
	}

	public boolean isEnableQualityAutoswitch() {
		return enableQualityAutoswitch;
	}

	public void setEnableQualityAutoswitch(boolean enableQualityAutoswitch) {
		this.enableQualityAutoswitch = enableQualityAutoswitch;
	}

	public int getDTminRssi() {
		return DTminRssi;
	}

	public void setDTminRssi(int minRssi) {
		this.DTminRssi = minRssi;
	}

	public boolean isDoubleTap() {
		return doubleTap;
	}

	public void setDoubleTap(boolean doubleTap) {
		this.doubleTap = doubleTap;
	}

	public int getLBwifiThreshold() {
		return LBwifiThreshold;
	}

	public void setLBwifiThreshold(int wifiThreshold) {
		this.LBwifiThreshold = wifiThreshold;
	}

	public boolean isLBRoaming() {
		return LBRoaming;
	}

	public void setLBRoaming(boolean roaming) {
		this.LBRoaming = roaming;
	}

	public boolean isTrackSignalLevel() {
		return trackSignalLevel;
	}

	public String[] getCellularOnlyAgents() {
		return cellularOnlyAgents;
	}

	public void setCellularOnlyAgents(String[] cellularOnlyAgents) {
		this.cellularOnlyAgents = cellularOnlyAgents;
	}

	public String getPolicy() {
		return policy;
	}

	/**
	 * Matching is exact and case-sensitive, and a null name throws a NullPointerException. A name
	 * that is not in the list ends in WrappedException.
	 */
	public int getPolicyIndex(String policyName) throws WrappedException {

		for (int i = 0; i < policyNames.length; i++) {
			if (policyName.equals(policyNames[i])) {
				return i;
			}
		}

		throw new WrappedException("Unknown policy: " + policyName);
	}



	public String[] getPolicyNames() {
		return policyNames;
	}

	public String[] getPolicyDescriptionTitles() {
		// The stored entries are keys passed to LocalizedYmlUtils, not display text.
		return LocalizedYmlUtils.getLocalizedStringArray(policyDescriptionTitles);
	}

	public String[] getPolicyDescriptionTexts() {
		return LocalizedYmlUtils.getLocalizedStringArray(policyDescriptionTexts);
	}

	/**
	 * The returned array is the stored pair itself, so writing into it changes the policy's
	 * defaults.
	 */
	public String[] getPolicyValues(String policyName) throws WrappedException {

		int index = getPolicyIndex(policyName);
		return policyValues[index];

	}

	/**
	 * Uses the current policy and turns the checked lookup failure into an IllegalStateException,
	 * so it can run inside a field initializer.
	 */
	public String[] getPolicyValues() {
		try {
			return getPolicyValues(policy);
		} catch (WrappedException wte) {
			throw new IllegalStateException("Invalid policy: " + policy);
		}

	}

	public String getConnectionTestAddress() {
		return connectionTestAddress;
	}

	public void setConnectionTestAddress(String connectionTestAddress) {
		this.connectionTestAddress = connectionTestAddress;
	}

	public int getConnectionTestPort() {
		return connectionTestPort;
	}

	public void setConnectionTestPort(int connectionTestPort) {
		this.connectionTestPort = connectionTestPort;
	}

	public boolean isConnectionTestSecure() {
		return connectionTestSecure;
	}

	public void setConnectionTestSecure(boolean connectionTestSecure) {
		this.connectionTestSecure = connectionTestSecure;
	}

	public int getConnectionTestTimeoutMS() {
		return connectionTestTimeoutMS;
	}

	public void setConnectionTestTimeoutMS(int connectionTestTimeoutMS) {
		this.connectionTestTimeoutMS = connectionTestTimeoutMS;
	}

	public boolean isResetHandlersOnSwitch() {
		return resetHandlersOnSwitch;
	}

	public void setResetHandlersOnSwitch(boolean resetHandlersOnSwitch) {
		this.resetHandlersOnSwitch = resetHandlersOnSwitch;
	}

	/**
	 * Gives one entry per title, paired by index with the text at the same position and formatted
	 * as a newline, the title, a colon, a newline and the text.
	 */
	public List<String> getSettingsDescriptions() {
		List<String> descriptions = new ArrayList<String>();

		String[] titles = getPolicyDescriptionTitles();
		String[] texts = getPolicyDescriptionTexts();

		for (int i = 0; i < titles.length; ++i) {
			descriptions.add("\n" + titles[i] + ":\n" + texts[i]);
		}

		return descriptions;
	}

	public int getGoodWifiConnectionsThreshold() {
		return goodWifiConnectionsThreshold;
	}

	public void setGoodWifiConnectionsThreshold(int goodWifiConnectionsThreshold) {
		this.goodWifiConnectionsThreshold = goodWifiConnectionsThreshold;
	}

	public int getGoodWifiReadsThreshold() {
		return goodWifiReadsThreshold;
	}

	public void setGoodWifiReadsThreshold(int goodWifiReadsThreshold) {
		this.goodWifiReadsThreshold = goodWifiReadsThreshold;
	}

	public String[] getResetConnectionBlacklistDomainRegexs() {
		return resetConnectionBlacklistDomainRegexs;
	}

	/**
	 * Recompiles immediately, so matching stays in step with the new regex array.
	 */
	public void setResetConnectionBlacklistDomainRegexs(String[] resetConnectionBlacklistDomainRegexs) {
		this.resetConnectionBlacklistDomainRegexs = resetConnectionBlacklistDomainRegexs;
		makeResetConnectionBlacklistDomainPatterns();
	}

	private void makeResetConnectionBlacklistDomainPatterns() {
		// Clearing first stops repeated calls from adding duplicate patterns.
		resetConnectionBlacklistDomainPatterns.clear();
		// A null array leaves the list empty, so no domain matches.
		if (resetConnectionBlacklistDomainRegexs != null) {
			for (String regex : resetConnectionBlacklistDomainRegexs) {
				try {
					resetConnectionBlacklistDomainPatterns.add(Pattern.compile(regex));
				} catch (PatternSyntaxException pse) {
					// invalid patterns are skipped
				}
			}
		}
	}

	public boolean isResetConnectionBlacklistedDomain(String domain) {
		for (Pattern pattern : resetConnectionBlacklistDomainPatterns) {
			// matches() needs the whole domain to fit the pattern, not just part of it, which is
			// why the default regex is wrapped in ".*".
			if (pattern.matcher(domain).matches()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Timing settings for the DNS heartbeat, held by the outer config and replaced as a whole
	 * through its setter.
	 */
	public static class DNSHeartbeatConfig {
		private long dnsIdleThresholdMS = 2000;
		private long dnsHeartbeatIntervalMS = 1000;
		private long tcpIdleThresholdMS = 5000;
		private long connectIdleThresholdMS = 2000;
		private String dnsHeartbeatQuery = "google.com";

		public long getDnsIdleThresholdMS() {
			return dnsIdleThresholdMS;
		}

		public void setDnsIdleThresholdMS(long dnsIdleThresholdMS) {
			this.dnsIdleThresholdMS = dnsIdleThresholdMS;
		}

		public long getDnsHeartbeatIntervalMS() {
			return dnsHeartbeatIntervalMS;
		}

		public void setDnsHeartbeatIntervalMS(long dnsHeartbeatIntervalMS) {
			this.dnsHeartbeatIntervalMS = dnsHeartbeatIntervalMS;
		}

		public String getDnsHeartbeatQuery() {
			return dnsHeartbeatQuery;
		}

		public void setDnsHeartbeatQuery(String dnsHeartbeatQuery) {
			this.dnsHeartbeatQuery = dnsHeartbeatQuery;
		}

		public long getTcpIdleThresholdMS() {
			return tcpIdleThresholdMS;
		}

		public void setTcpIdleThresholdMS(long tcpIdleThresholdMS) {
			this.tcpIdleThresholdMS = tcpIdleThresholdMS;
		}

		public long getConnectIdleThresholdMS() {
			return connectIdleThresholdMS;
		}

		public void setConnectIdleThresholdMS(long connectIdleThresholdMS) {
			this.connectIdleThresholdMS = connectIdleThresholdMS;
		}
	}
}
