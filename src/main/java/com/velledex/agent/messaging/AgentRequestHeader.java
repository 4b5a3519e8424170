/*
 * Enumerates the request header keys an agent may send, each tied to the token string used on the
 * wire. TOKEN_MAP is built once when the enum is initialized and resolves a received token back to
 * its constant. parseValue then turns the raw header text into a typed value: most constants keep
 * the String, while a few override it to yield an Integer or a Boolean.
 */
package com.velledex.agent.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum AgentRequestHeader {

    AGENT_GUID("agentGuid"),
    IP_ADDRESS("ipAddress"),
    OWNER_GUID("ownerGuid"),
    HOST_NAME("hostName"),
    FORCE_UPDATE("forceUpdate"),
    AGENT_BUILD("agentBuild"),
    AGENT_VERSION("agentVersion") {
        // An empty value yields 0. Otherwise the text must be a decimal integer, so "12" gives 12
        // and "1.2" throws NumberFormatException.
        @Override public final Object parseValue(String headerValue) {
            return headerValue.equals("") ? 0 : Integer.parseInt(headerValue);
        }
    },
    AGENT_LICENSE_INFO("agentLicenseInfo"),
    CONTENT_LENGTH ("contentLength") {
        // Unlike AGENT_VERSION there is no empty-string default, so "" throws
        // NumberFormatException.
        @Override public final Object parseValue(String headerValue) {
            return Integer.valueOf(headerValue);
        }
    },
    CONTENT_TYPE("contentType"),
    SERVER_PROPERTY_HASH("serverPropertyHash"),
    UPDATED("updated"),
    PHONE_NUMBER("phoneNumber"),
    DEVICE_GUID("deviceGuid"),
    CONNECTION_TYPE("connectionType"),
    AUTO_DISABLED("autoDisabled"),
    PRODUCT_CATEGORY("productCategory"),
    SPRINT_NAI("sprintNai"),
    PRODUCT_ID("productId"),
    LICENSE_ID("licenseId"),
    LICENSE_EXPIRATION_DATE("licenseExpirationDate"),
    VERIFICATION_TOKEN("verificationToken"),
    BLACKLIST_VERSION("blacklistVersion"),
    MSISDN("msisdn"),
    BOKU_KEY("bokuKey"),
    AGENT_OID("agentOid"),
    BILLING_SUBSCRIBER_ID("billingSubscriberId"),
    BILLING_SUBSCRIBER_BILLING_METHOD("billingSubscriberBillingMethod"),
    SUPPORTED_BILLING_METHODS("supportedBillingMethods"),
    SPRINT_CLIENT_ID("sprintClientId"),
    SPRINT_CLIENT_SECRET("sprintClientSecret"),
    FCM_TOKEN("fcmToken"),
    RESULT_CODE("resultCode"),
    SYSTEM_CODE("systemCode"),
    RESULT_MESSAGE("resultMessage"),
    PACKAGE_NAME("packageName"),
    PRODUCT_BRAND("productBrand"),
    PARTNER("partner"),
    CONTENT_FORMAT("contentFormat"),
    PURCHASE_DATE("purchaseDate"),
    BLACKLIST_CATEGORIES("blacklistCategories"),
    DELETE_ACTIVE_LICENSES_BY_TOKEN("deleteByToken"),
    INCLUDE_INVISIBLE_LICENSE("includeInvisibleLicenses"),
    IS_ENABLED("isEnabled") {@Override public final Object parseValue(String headerValue) {
       // Only a case-insensitive "true" gives TRUE, so "True" is TRUE, while "yes", "1" or "" give
       // FALSE.
       return (headerValue.isEmpty() || !headerValue.equalsIgnoreCase("true")) ? Boolean.FALSE : Boolean.TRUE;
   }},
    OPTIMIZATION_LEVEL("optimizationLevel"),
    WIFI_PRIVACY("wifiPrivacy"),
    PROTECT_SECURE_WIFIS("protectSecureWifis"),
    SAFE_WEB_ENABLED("safeWebEnabled"),
    SAFE_WEB_LEVEL("safeWebLevel"),
    WIFI_BONDING_ENABLED("wifiBondingEnabled"),
    NUMBER_OF_AGENTS_TO_RETURN("numberOfAgentsToReturn"),
    FCM_DRY_RUN("fcmDryRun"),
    FCM_TOKEN_STATE("fcmTokenState"),
    DCP_ROLLOVER_REALM("dcpRolloverRealm"),
    REPORT_ONLY("reportOnly");

    // one-time init of token map
    public static final Map<String, AgentRequestHeader> TOKEN_MAP;
    static {
        Map<String,AgentRequestHeader> tokens = new HashMap<String,AgentRequestHeader>();
        // Map.put returns the previous mapping, so a non-null result means two constants share a
        // token. Throwing here aborts enum initialization rather than letting one constant
        // silently shadow another in lookups.
        for (AgentRequestHeader header : values()) {
            if (tokens.put(header.getToken(), header) != null)
                throw new IllegalArgumentException("Duplicate token value: " + header.getToken());
        }
        TOKEN_MAP = Collections.unmodifiableMap(tokens);
    }

    private final String token;

    AgentRequestHeader(String token) {
        this.token = token;
    }

    // individual fields should override this if not a String object
    public Object parseValue (String headerValue) {
        // The three overrides dereference headerValue and so throw NullPointerException on null,
        // whereas this default returns null unchanged.
        return headerValue;
    }

    public String getToken() {
        return token;
    }
}
