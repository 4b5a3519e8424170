/*
 * Holds one control message exchanged with an agent: typed header values keyed by
 * AgentRequestHeader, raw headers whose names are not known keys, and plain fields for messaging
 * version, request method, body text or bytes and response code. The typed getters and setters all
 * share the recognizedHeaders map, but each header keeps its own stored form: content length as
 * Integer, the enabled flag as Boolean, the agent oid and levels as decimal text, flags as "TRUE"
 * or "FALSE", and enums by name. A getter casts to the form its own setter or putHeader stored, so
 * a value put another way fails with ClassCastException. Absent headers read as 0, false, NA or
 * null depending on the getter.
 */
package com.velledex.agent.messaging.model;

import com.velledex.agent.messaging.AgentRequestHeader;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonControlMessage {
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonControlMessage.class);

    /**
     * One value per header key; putting a key again replaces the earlier value. Value types vary
     * per header and are chosen by the accessors below.
     */
    protected Map<AgentRequestHeader, Object> recognizedHeaders = new HashMap<AgentRequestHeader, Object>();
    /**
     * Raw text of headers whose names are not keys of AgentRequestHeader.TOKEN_MAP;
     * putUnrecognizedHeader refuses known names, so a known name is never stored here.
     */
    protected Map<String, String> unrecognizedHeaders = new HashMap<String, String>();
    protected int messagingVersion;

    protected String requestMethod;
    protected String contentText;
    protected byte[] contentBytes;
    protected String responseCode;

    /**
     * Returns a shallow copy, so adding or removing entries on the result leaves this message
     * unchanged, though the value objects themselves are shared.
     */
    public Map<AgentRequestHeader, Object> getRecognizedHeaders() {
        return new HashMap<AgentRequestHeader, Object>(recognizedHeaders);
    }

    /**
     * Same shallow copy as getRecognizedHeaders; because strings are immutable, the copy is fully
     * independent of this message.
     */
    public Map<String, String> getUnrecognizedHeaders() {
        return new HashMap<String, String>(unrecognizedHeaders);
    }

    /**
     * Returns the stored object in whatever form its setter gave it, or null if the header is
     * absent; callers must cast it themselves.
     */
    public Object getHeader(AgentRequestHeader header) {
        return recognizedHeaders.get(header);
    }

    // Converts the value for the given header from a string to the appropriate
    // type and sets the header.
    // Returns: the value previously associated with the key or null if no such
    // value existed
    public Object putHeader(AgentRequestHeader header, String value) {
        Object convertedValue = header.parseValue(value);
        return recognizedHeaders.put(header, convertedValue);
    }

    /**
     * Stores a header by raw name and returns the previous value or null. A name found in
     * TOKEN_MAP throws IllegalArgumentException, so known headers must go through putHeader to get
     * their parsed form.
     */
    public String putUnrecognizedHeader(String headerName, String value) {
        if (AgentRequestHeader.TOKEN_MAP.containsKey(headerName)) {
            throw new IllegalArgumentException("This is a known header");
        }

        return unrecognizedHeaders.put(headerName, value);
    }

    public int getMessagingVersion() {
        return messagingVersion;
    }

    public void setMessagingVersion(int messagingVersion) {
        this.messagingVersion = messagingVersion;
    }

    public String getRequestMethod() {
        return requestMethod;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * Content length is kept in the header map, not derived from contentText or contentBytes, so
     * setting the body leaves it unchanged; an absent header reads as 0.
     */
    public int getContentLength() {
        Integer contentLength = (Integer) recognizedHeaders.get(AgentRequestHeader.CONTENT_LENGTH);
        return contentLength != null ? contentLength : 0;
    }

    public void setContentLength(int contentLength) {
        recognizedHeaders.put(AgentRequestHeader.CONTENT_LENGTH, contentLength);
    }

    /**
     * The result is boxed but never null: an absent header, or one set to null, gives false.
     */
    public Boolean isEnabled() {
        Boolean isEnabled = (Boolean) recognizedHeaders.get(AgentRequestHeader.IS_ENABLED);
        return isEnabled != null ? isEnabled : false;
    }

    public void setIsEnabled(Boolean isEnabled) {
        recognizedHeaders.put(AgentRequestHeader.IS_ENABLED, isEnabled);
    }

    public String getContentType() {
        return (String) recognizedHeaders.get(AgentRequestHeader.CONTENT_TYPE);
    }

    public void setContentType(String contentType) {
        recognizedHeaders.put(AgentRequestHeader.CONTENT_TYPE, contentType);
    }

    public String getOwnerGuid() {
        return (String) recognizedHeaders.get(AgentRequestHeader.OWNER_GUID);
    }

    public void setOwnerGuid(String ownerGuid) {
        recognizedHeaders.put(AgentRequestHeader.OWNER_GUID, ownerGuid);
    }

    public String getAgentGuid() {
        return (String) recognizedHeaders.get(AgentRequestHeader.AGENT_GUID);
    }

    public void setAgentGuid(String agentGuid) {
        recognizedHeaders.put(AgentRequestHeader.AGENT_GUID, agentGuid);
    }

    /**
     * An absent header gives 0; for example a stored "42" gives 42, while text that is not a
     * number makes Long.valueOf throw NumberFormatException.
     */
    public Long getAgentOid() {
        String agentOid = (String) recognizedHeaders.get(AgentRequestHeader.AGENT_OID);
        // Reads the value as a String and parses it; the setter stores the number as text.
        return agentOid != null ? Long.valueOf(agentOid) : 0L;
    }

    public void setAgentOid(long agentOid) {
        recognizedHeaders.put(AgentRequestHeader.AGENT_OID, String.valueOf(agentOid));
    }

    public String getContentText() {
        return contentText;
    }

    public int getAgentVersion() {
        // Reads an Integer; the setter converts the String it is given the way a parsed header is.
        Integer agentVersion = (Integer) recognizedHeaders.get(AgentRequestHeader.AGENT_VERSION);
        return agentVersion != null ? agentVersion : 0;
    }

    public void setAgentVersion(String agentVersion) {
        putHeader(AgentRequestHeader.AGENT_VERSION, agentVersion);
    }

    public void setContentText(String contentText) {
        this.contentText = contentText;
    }

    /**
     * Returns the array itself, not a copy, and setContentBytes keeps the caller's array, so
     * writes to either array change this message's body.
     */
    public byte[] getContentBytes() {
        return contentBytes;
    }

    public void setContentBytes(byte[] contentBytes) {
        this.contentBytes = contentBytes;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    public String getPhoneNumber() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PHONE_NUMBER);
    }

    public void setPhoneNumber(String phoneNumber) {
        recognizedHeaders.put(AgentRequestHeader.PHONE_NUMBER, phoneNumber);
    }

    public String getSprintNai() {
        return (String) recognizedHeaders.get(AgentRequestHeader.SPRINT_NAI);
    }

    public void setSprintNai(String sprintNai) {
        recognizedHeaders.put(AgentRequestHeader.SPRINT_NAI, sprintNai);
    }

    public String getProductBrand() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_BRAND);
    }

    public void setProductBrand(String productBrand) {
        recognizedHeaders.put(AgentRequestHeader.PRODUCT_BRAND, productBrand);
    }

    /**
     * Absent or empty text gives NA; otherwise the text is trimmed and matched by exact,
     * case-sensitive constant name, so " WIFI " gives WIFI while "wifi" or all-blank text makes
     * valueOf throw IllegalArgumentException.
     */
    public ConnectionType getConnectionType() {
        String connectionType = (String) recognizedHeaders.get(AgentRequestHeader.CONNECTION_TYPE);
        if (connectionType == null || connectionType.isEmpty()) {
            return ConnectionType.NA;
        } else {
            return ConnectionType.valueOf(connectionType.trim());
        }
    }

    /**
     * Stores the constant's name so the getter can map it back; a null argument stores a null
     * value, which the getter reads as NA.
     */
    public void setConnectionType(ConnectionType connectionType) {
        recognizedHeaders.put(AgentRequestHeader.CONNECTION_TYPE, connectionType != null ? connectionType.name() : null);
    }

    public String getProductId() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PRODUCT_ID);
    }

    public void setProductId(String productId) {
        recognizedHeaders.put(AgentRequestHeader.PRODUCT_ID, productId);
    }

    public String getLicenseId() {
        return (String) recognizedHeaders.get(AgentRequestHeader.LICENSE_ID);
    }

    public void setLicenseId(String licenseId) {
        recognizedHeaders.put(AgentRequestHeader.LICENSE_ID, licenseId);
    }

    public String getBillingSubscriberId() {
        return (String) recognizedHeaders.get(AgentRequestHeader.BILLING_SUBSCRIBER_ID);
    }

    public void setBillingSubscriberId(String billingSubscriberId) {
        recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_ID, billingSubscriberId);
    }

    /**
     * The stored name is mapped back with valueOf; an absent header gives null rather than a
     * default, and a name that is not a ProductBillingMethod constant throws
     * IllegalArgumentException.
     */
    public ProductBillingMethod getBillingSubscriberBillingMethod() {
        String billingSubscriberBillingMethod = (String) recognizedHeaders
                .get(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD);
        return billingSubscriberBillingMethod == null ? null
                : ProductBillingMethod.valueOf(billingSubscriberBillingMethod);
    }

    /**
     * The argument must not be null, because name() is called on it; unlike setConnectionType
     * there is no null branch.
     */
    public void setBillingSubscriberBillingMethod(ProductBillingMethod billingSubscriberBillingMethod) {
        recognizedHeaders.put(AgentRequestHeader.BILLING_SUBSCRIBER_BILLING_METHOD, billingSubscriberBillingMethod.name());
    }

    public String getPackageName() {
        return (String) recognizedHeaders.get(AgentRequestHeader.PACKAGE_NAME);
    }

    public void setPackageName(String packageName) {
        recognizedHeaders.put(AgentRequestHeader.PACKAGE_NAME, packageName);
    }

    /**
     * The level is stored as decimal text, for example setOptimizationLevel(3) stores "3" and this
     * returns 3. An absent header returns 0 early; text that does not parse, such as "high", is
     * logged and the method also returns 0.
     */
    public int getOptimizationLevel() {
        if (recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL) == null) {
            return 0;
        }
        Integer optimizationLevel = 0;
        try {
            // Expects a String; the setter stores the level as text.
            optimizationLevel = Integer.parseInt((String) recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
        } catch (NumberFormatException nfe) {
            LOGGER.error("OPTIMIZATION_LEVEL contains illegal integer value={}",
                    recognizedHeaders.get(AgentRequestHeader.OPTIMIZATION_LEVEL));
        }
        return optimizationLevel != null ? optimizationLevel : 0;
    }

    public void setOptimizationLevel(int level) {
        recognizedHeaders.put(AgentRequestHeader.OPTIMIZATION_LEVEL, String.valueOf(level));
    }

    /**
     * Only text equal to "TRUE" ignoring case counts as true, so "true" is true while an absent
     * header, "FALSE", "1" or "yes" all give false.
     */
    public boolean isWifiPrivacy() {
        String wifiPrivacy = (String) recognizedHeaders.get(AgentRequestHeader.WIFI_PRIVACY);
        return (wifiPrivacy != null && wifiPrivacy.equalsIgnoreCase("TRUE"));
    }

    /**
     * Always writes one of the two texts the flag getters test for, so the header is present after
     * any call, even when set to false.
     */
    public void setWifiPrivacy(boolean wifiPrivacy) {
        if (wifiPrivacy) {
            recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.WIFI_PRIVACY, "FALSE");
        }
    }

    /**
     * Uses the same "TRUE"/"FALSE" text encoding and case-insensitive test as isWifiPrivacy.
     */
    public boolean isProtectSecureWifis() {
        String wifiProtect = (String) recognizedHeaders.get(AgentRequestHeader.PROTECT_SECURE_WIFIS);
        return (wifiProtect != null && wifiProtect.equalsIgnoreCase("TRUE"));
    }

    public void setProtectSecureWifis(boolean wifiProtect) {
        if (wifiProtect) {
            recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.PROTECT_SECURE_WIFIS, "FALSE");
        }
    }

    public boolean isSafeWebEnabled() {
        String safeWebEnabled = (String) recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_ENABLED);
        return (safeWebEnabled != null && safeWebEnabled.equalsIgnoreCase("TRUE"));
    }

    public void setSafeWebEnabled(boolean safeWebEnabled) {
        if (safeWebEnabled) {
            recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_ENABLED, "FALSE");
        }
    }

    /**
     * Follows the same steps as getOptimizationLevel: absent or unparseable text gives 0, and
     * parse failures are logged with the stored value.
     */
    public int getSafeWebLevel() {
        if (recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL) == null) {
            return 0;
        }
        Integer safeWebLevel = 0;
        try {
            safeWebLevel = Integer.parseInt((String) recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
        } catch (NumberFormatException nfe) {
            LOGGER.error("SAFE_WEB_LEVEL contains illegal integer value={}",
                    recognizedHeaders.get(AgentRequestHeader.SAFE_WEB_LEVEL));
        }
        return safeWebLevel != null ? safeWebLevel : 0;
    }

    public void setSafeWebLevel(int level) {
        recognizedHeaders.put(AgentRequestHeader.SAFE_WEB_LEVEL, String.valueOf(level));
    }

    /**
     * Same text encoding as the other flags, under the WIFI_BONDING_ENABLED header.
     */
    public boolean isBondingEnabled() {
        String bondingEnabled = (String) recognizedHeaders.get(AgentRequestHeader.WIFI_BONDING_ENABLED);
        return (bondingEnabled != null && bondingEnabled.equalsIgnoreCase("TRUE"));
    }

    public void setBondingEnabled(boolean bondingEnabled) {
        if (bondingEnabled) {
            recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.WIFI_BONDING_ENABLED, "FALSE");
        }
    }

    /**
     * Unlike the other flag getters this keeps three states: null when the header is absent,
     * otherwise TRUE for "TRUE" in any case and FALSE for any other text.
     */
    public Boolean isFcmDryRun() {
        String fcmDryRun = (String) recognizedHeaders.get(AgentRequestHeader.FCM_DRY_RUN);
        if (fcmDryRun == null) {
            return null;
        }
        return (fcmDryRun != null && fcmDryRun.equalsIgnoreCase("TRUE")) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * The Boolean argument is unboxed by the if test, so it must not be null; passing null throws
     * NullPointerException rather than clearing the header.
     */
    public void setFcmDryRun(Boolean fcmDryRun) {
        if (fcmDryRun) {
            recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, "TRUE");
        } else {
            recognizedHeaders.put(AgentRequestHeader.FCM_DRY_RUN, "FALSE");
        }
    }

    public String getDcpRolloverRealm() {
        return (String) recognizedHeaders.get(AgentRequestHeader.DCP_ROLLOVER_REALM);
    }

    public void setDcpRolloverRealm(String dcpRolloverRealm) {
        recognizedHeaders.put(AgentRequestHeader.DCP_ROLLOVER_REALM, dcpRolloverRealm);
    }

    /**
     * Appends " (key=value)" for each entry with no other separator, so two entries give " (k1=v1)
     * (k2=v2)"; a null value prints as "null", and the order follows HashMap iteration, which is
     * unspecified.
     */
    public String recognizedHeadersToString() {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<AgentRequestHeader, Object> e : recognizedHeaders.entrySet()) {
            builder.append(" (");
            builder.append(e.getKey());
            builder.append("=");
            builder.append(e.getValue());
            builder.append(")");
        }
        return builder.toString();
    }
}
