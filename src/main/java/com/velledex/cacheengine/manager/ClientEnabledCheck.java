/*
 * Periodic task that keeps the MMC server in step with the client's enabled state. run first
 * reports a user-disabled client, then separately reports detected background execution limits,
 * each through reportDisabledToMmc, whose callback records a preference flag only after the server
 * answers 200. Last, when the CacheFront is active, checkEnabledWithMmc asks the server whether a
 * client flagged MMC_CLIENT_DISABLED has been re-enabled and, if so, clears the flag and activates
 * the CacheFront. All state lives in Preferences, so later runs retry whatever the server has not
 * yet accepted.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.AgentControlMessage;
import com.velledex.agent.messaging.AgentRequestHeader;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.BillingSettings;
import com.velledex.mmcclient.ManagementConsoleManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.Callback;
import com.velledex.core.Keyed;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;

import java.util.Map;

import org.slf4j.Logger;

public class ClientEnabledCheck implements Keyed, Runnable {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ClientEnabledCheck.class.getSimpleName());
    private final CacheFront enablementHandler;
    private final ConnectionStateManager connectivity;
    final Preferences settings;
    private final BillingSettings phoneProvider;

    public ClientEnabledCheck(CacheFront cacheFront, ConnectionStateManager connectionStateManager, Preferences preferences, BillingSettings billingSettings) {
        this.enablementHandler = cacheFront;
        this.connectivity = connectionStateManager;
        this.settings = preferences;
        this.phoneProvider = billingSettings;
    }

    /**
     * Returns TRUE only when the server confirms re-enablement; every other path yields FALSE,
     * including network, parse and server errors, which the catch logs and swallows. When the
     * global config restricts updates to Wi-Fi, any other connection type returns at once without
     * a request, and a client not flagged MMC_CLIENT_DISABLED also returns without contacting the
     * server.
     */
    private Boolean checkEnabledWithMmc() {
        if (MoboConfigInstance.get().getGlobal().isSoftwareUpdateWifiOnly()) {
            ConnectionType connectionType = this.connectivity.getConnectionType();
            if (connectionType != ConnectionType.WIFI) {
                LOG.debug("Skipping client enabled check, ConnectionType=" + connectionType);
                return Boolean.FALSE;
            }
        }
        if (!this.settings.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)) {
            return Boolean.FALSE;
        }
        try {
            LOG.debug("Check with MMC for enabled client");
            Map<String, String> buildHeaders = LogUploader.buildHeaders(this.settings.getString(PreferenceKey.MMC_AGENT_GUID));
            String ownerGuid = getOwnerGuid();
            buildHeaders.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
            buildHeaders.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
            AgentControlMessage agentMessage = LogUploader.sendRequest("checkClientEnabled", buildHeaders, this.settings.getString(PreferenceKey.MMC_ADDRESS), null, true);
            // The UPDATED header carries the answer; it must be non-empty and the response code
            // must be exactly "200", otherwise a RuntimeException is thrown and turned into FALSE
            // by the catch.
            String str = (String) agentMessage.getHeader(AgentRequestHeader.UPDATED);
            String agentGuid = agentMessage.getAgentGuid();
            String responseCode = agentMessage.getResponseCode();
            if (str == null || str.equals("")) {
                throw new RuntimeException("Updated flag missing (response: " + responseCode + ", agentGuid:" + agentGuid + ") server response:" + (agentMessage.getContentText() != null ? agentMessage.getContentText() : ""));
            } else if (responseCode == null || responseCode.equals("")) {
                throw new RuntimeException("Missing response code.");
            } else if (responseCode.equals("200")) {
                // Boolean.valueOf is true only for a case-insensitive "true": UPDATED "TRUE" with
                // code "200" returns TRUE and re-enables, while "yes" or "1" returns FALSE with no
                // preference change.
                Boolean isEnabled = Boolean.valueOf(str);
                if (isEnabled) {
                    LOG.warn("Client enabled - activate the client!");
                    // The disabled flag is cleared before activation, so if activate throws the
                    // flag stays cleared while the catch still returns FALSE; activation happens
                    // only when the ENABLED preference is also true.
                    this.settings.setBoolean(PreferenceKey.MMC_CLIENT_DISABLED, false);
                    if (this.settings.getBoolean(PreferenceKey.ENABLED)) {
                        this.enablementHandler.activate();
                    }
                }
                return isEnabled;
            } else {
                throw new RuntimeException("Exception on server side, error code: " + responseCode);
            }
        } catch (Throwable th) {
            LOG.error(th.toString(), th);
            return Boolean.FALSE;
        }
    }

    /**
     * Sends a userDisabledCacheFront request and reports the outcome through the callback on the
     * calling thread: TRUE only for response code "200", FALSE for a missing or other code or any
     * thrown error. Because the success callback runs inside the try, an exception thrown from it
     * leads to a second callback with FALSE.
     */
    private void reportDisabledToMmc(Callback<Boolean> callback) {
        try {
            LOG.warn("Report user disabled client to MMC, excessiveRestarts={}, backgroundExecutionLimits={}, licenseOrFeatureActive={}", new Object[]{Boolean.valueOf(this.settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS)), Boolean.valueOf(this.settings.getBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED)), Boolean.valueOf(LicenseFeatures.isFeatureEnabled(this.settings, null))});
            String ownerGuid = getOwnerGuid();
            Map<String, String> buildHeaders = LogUploader.buildHeaders(this.settings.getString(PreferenceKey.MMC_AGENT_GUID));
            String accountName = this.phoneProvider.getAccountName();
            String phoneNumber = this.phoneProvider.getPhoneNumber(true);
            // By default the PHONE_NUMBER header carries the account key guid derived from the
            // account name and phone number; only when both phone-number posting flags in the
            // global config are on is the raw phone number sent instead, with the literal "NULL"
            // replaced by an empty string.
            String str = ManagementConsoleManager.getAccountKey(accountName, phoneNumber, this.settings).guid;
            if (MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmc() && MoboConfigInstance.get().getGlobal().isPostPhoneNumberToMmcWhenDisabled()) {
                str = this.phoneProvider.getPhoneNumber(true);
                if (str.equals("NULL")) {
                    str = "";
                }
            }
            buildHeaders.put(AgentRequestHeader.PHONE_NUMBER.getToken(), str);
            buildHeaders.put(AgentRequestHeader.OWNER_GUID.getToken(), ownerGuid);
            buildHeaders.put(AgentRequestHeader.FORCE_UPDATE.getToken(), "false");
            // AUTO_DISABLED takes the first matching reason: excessive restarts outranks
            // background limits, and background limits are split by whether a license feature is
            // active; with neither flag set the header is empty.
            buildHeaders.put(AgentRequestHeader.AUTO_DISABLED.getToken(), this.settings.getBoolean(PreferenceKey.DISABLED_EXCESSIVE_RESTARTS) ? "excessive restarts" : this.settings.getBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED) ? LicenseFeatures.isFeatureEnabled(this.settings, null) ? "background execution limits, but license active" : "background execution limits, no purchase" : "");
            String responseCode = LogUploader.sendRequest("userDisabledCacheFront", buildHeaders, this.settings.getString(PreferenceKey.MMC_ADDRESS), null, true).getResponseCode();
            if (responseCode == null || responseCode.equals("")) {
                throw new RuntimeException("Missing response code.");
            } else if (responseCode.equals("200")) {
                callback.callback(Boolean.TRUE);
            } else {
                throw new RuntimeException("Exception on server side, error code: " + responseCode);
            }
        } catch (Throwable th) {
            LOG.warn(th.toString(), th);
            callback.callback(Boolean.FALSE);
        }
    }

    /**
     * Falls back to the owner guid from the global config when the preference is null or empty,
     * logging an error each time that happens.
     */
    private String getOwnerGuid() {
        String string = this.settings.getString(PreferenceKey.MMC_OWNER_GUID);
        if (string == null || string.length() == 0) {
            LOG.error("No MCOG found - Using Mobolize default owner guid.");
            return MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
        }
        return string;
    }

    @Override
    public void run() {
        // userDisabled is true only when ENABLED is explicitly stored as false and settings.isEnabled()
        // holds.
        boolean userDisabled = true;
        // Captured by the first callback; since userDisabled can only be true when this is false,
        // that callback always stores false as LAST_SEEN_ENABLED_STATE.
        final boolean enabled = this.settings.getBoolean(PreferenceKey.ENABLED);
        if (enabled || !this.settings.hasPreference(PreferenceKey.ENABLED) || !this.settings.isEnabled()) {
            userDisabled = false;
        }
        // Report a user-disabled client and remember the reported state once the server accepts it
        if (userDisabled) {
            reportDisabledToMmc(new Callback<Boolean>() {
                @Override
                public void callback(Boolean callback) {
                    if (callback.booleanValue()) {
                        ClientEnabledCheck.this.settings.setBoolean(PreferenceKey.LAST_SEEN_ENABLED_STATE, enabled);
                    }
                }
            });
        }
        // Independent of the user-disabled report, so one run can send two requests; the REPORTED
        // flag is set only on success, so a failed report is retried on the next run and a
        // successful one is not repeated while the flag stays set.
        if (this.settings.getBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_DETECTED) && !this.settings.getBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED)) {
            reportDisabledToMmc(new Callback<Boolean>() {
                @Override
                public void callback(Boolean callback) {
                    if (callback.booleanValue()) {
                        ClientEnabledCheck.this.settings.setBoolean(PreferenceKey.BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED, true);
                    }
                }
            });
        }
        // The re-enable check runs only while the CacheFront is active, and its Boolean result is
        // not used here; only its side effects on MMC_CLIENT_DISABLED and activation matter.
        if (this.enablementHandler.isActive()) {
            checkEnabledWithMmc();
        }
    }

    @Override
    public final String getKey() {
        return "ClientEnabledCheck";
    }
}
