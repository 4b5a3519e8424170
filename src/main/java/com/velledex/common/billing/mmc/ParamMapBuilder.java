/*
 * Builds the header map that every console request starts from: agent, device and owner
 * identifiers, agent version and build, package name, partner, brand, billing methods, and
 * optionally NAI and phone number. Values come from the Preferences store, the global MoboConfig
 * settings and BillingSettings. Callers can first wait for agent registration, which polls the
 * store for an agent GUID before the map is built. buildParameterMap throws its checked
 * exceptions, while getParameterMap logs them and returns null.
 */
package com.velledex.common.billing.mmc;

import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.Partner;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cache4.BillingSettings;
import com.velledex.common.billing.core.error.BillingException;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.q.error.DetailException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.mmcclient.ManagementConsoleManager;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

public class ParamMapBuilder {
	
	protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ParamMapBuilder.class.getSimpleName());
	protected String packageName;
	protected final BillingSettings deviceInfo;
	protected final Preferences settings;
	
	public ParamMapBuilder(String packageName, BillingSettings deviceInfo, Preferences settings) {
		this.packageName = packageName;
		this.deviceInfo = deviceInfo;
		this.settings = settings;
	}
	
	/**
	 * Polls MMC_AGENT_GUID once per second until it is non-empty or the timeout is used up, then
	 * returns either way. The timeout counts sleeps, not clock time: 2500 ms allows sleeps at 0,
	 * 1000 and 2000, so up to three seconds. An interrupt is swallowed, which clears the thread's
	 * interrupt status, and the wait goes on.
	 */
	private void waitForAgentGuid() {
		long timeoutInMillis = MoboConfigInstance.get().getGlobal().getMmcRegistrationWaitTimeoutMillis();
		long wait = 0;
		while (wait < timeoutInMillis) {
			if (!this.settings.getString(PreferenceKey.MMC_AGENT_GUID).isEmpty())
				break;

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// keep waiting until the timeout is reached
			}
			wait += 1000;
		}
	}
	
	/**
	 * Returns null when DetailException or BillingException is thrown; other runtime exceptions
	 * pass through.
	 */
	public final Map<String, String> getParameterMap(boolean awaitingAgentRegistration)  {

		Map<String, String> params = null;

		try {
			params = this.buildParameterMap(awaitingAgentRegistration);
		} catch (DetailException e) {
			LOG.warn("Error building parameter map", e);
		} catch (BillingException e) {
			LOG.warn("Error building parameter map", e);
		}
		
		return params;
	}
	
	public final Map<String, String> buildParameterMap(boolean awaitingAgentRegistration) throws DetailException, BillingException {

		Map<String, String> params = new HashMap<String, String>();

		if (awaitingAgentRegistration)
			waitForAgentGuid();
		
		final String agentGuid = getAgentGuid();
		// An empty agent GUID is sent as "0", which MmcCommunications.doClientMessage treats as
		// unregistered and does not send.
		params.put(AgentRequestHeader.AGENT_GUID.getToken(), StringUtils.defaultIfEmpty(agentGuid, "0"));
		params.put(AgentRequestHeader.DEVICE_GUID.getToken(), getDeviceGuid());
		params.put(AgentRequestHeader.AGENT_VERSION.getToken(), getAgentVersion());
		params.put(AgentRequestHeader.AGENT_BUILD.getToken(), MoboConfig.getCurrentVersion());
		params.put(AgentRequestHeader.AGENT_LICENSE_INFO.getToken(), getAgentLicenseInfo());
		params.put(AgentRequestHeader.OWNER_GUID.getToken(), StringUtils.defaultIfEmpty(getOwnerGuid(), "0"));
		params.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
		params.put(AgentRequestHeader.PACKAGE_NAME.getToken(), this.packageName);
		params.put(AgentRequestHeader.PARTNER.getToken(), getPartner());
		
		// The NAI is the AOID and the configured domain joined by "@", so AOID 42 with domain d
		// gives "42@d".
		String nai = getNai();
		if (nai != null && !nai.isEmpty())
			params.put(AgentRequestHeader.SPRINT_NAI.getToken(), nai);

		if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc()) {
			String pn = deviceInfo.getPhoneNumber();
			if (pn != null) {
				params.put(AgentRequestHeader.PHONE_NUMBER.getToken(), pn);
				LOG.debug("phone number attached to message, pn: " + pn);
			}
		}
		// Logs only the entries added so far; brand and billing methods are added after this loop.
		for (String key : params.keySet())
			LOG.debug("{}: {}", key, params.get(key));

		final String brand = getBrand();
		// The brand header is added only when a brand override is configured.
		if (!brand.isEmpty())
			params.put(AgentRequestHeader.PRODUCT_BRAND.getToken(), getBrand());
		
		params.put(AgentRequestHeader.SUPPORTED_BILLING_METHODS.getToken(), this.deviceInfo.getSupportedBillingMethods());
		LOG.debug("ClientRecord: paramMap keys: {}", params.keySet());

		return params;
	}
	
	@SuppressWarnings("static-method")
	private String getOwnerGuid() {
		return this.settings.getString(PreferenceKey.MMC_OWNER_GUID);
	}
	
	private static String getAgentLicenseInfo() {
		// The text of an empty HashMap, which is "{}".
		return new HashMap<String, String>().toString();
	}
	
	private static String getAgentVersion() {
		return String.valueOf(MoboConfigInstance.get().getGlobal().getManagementConsoleAgentVersion());
		
	}
	
	private String getDeviceGuid() {
		return ManagementConsoleManager.getAccountKey(this.settings).guid;
	}
	
	@SuppressWarnings("static-method")
	private String getAgentGuid() {
		return this.settings.getString(PreferenceKey.MMC_AGENT_GUID);
	}
	
	private long getAoid() {
		return this.settings.getLong(PreferenceKey.AOID);
	}

	protected final String getNai() throws DetailException, BillingException {
		return getAoid() + "@" + MoboConfigInstance.get().getGlobal().getNaiDomain();
	}

	private static String getPartner() {
		// A non-empty configured partner wins; otherwise the name of the default Partner constant
		// is sent.
		final String partnerOverride = MoboConfigInstance.get().getGlobal().getPartner();
		if (!partnerOverride.isEmpty())
			return partnerOverride;
		
		return Partner.MOBOLIZE.name();
	}
	
	private static String getBrand() throws DetailException {
		String result;

		final String brandOverride = MoboConfigInstance.get().getGlobal().getBrand();
		if (!brandOverride.isEmpty())
			result = brandOverride;
		else
			result = "";
		
		return result;
	}

}
