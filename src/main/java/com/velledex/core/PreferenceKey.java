/*
 * Gives each preference constant a fixed string key and lets callers go from a key string back to
 * its constant. Each constant passes its key to the constructor, which stores it in the public
 * final field key. Once all constants exist, class initialization runs buildKeyedMap over values()
 * to fill a read-only reverse map. fromKey then answers every lookup from that one shared map,
 * with no iteration over the constants.
 */
package com.velledex.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * fromKey finds constants only by their key strings, never by name(). Renaming a constant leaves
 * fromKey results for its key unchanged. Editing a key string makes fromKey return null for the
 * old string.
 */
public enum PreferenceKey {
    /**
     * Each constant's argument becomes its key. Keys mix styles, such as camelCase "allowDisable",
     * snake_case, and some with a "pref_" prefix. They must be matched exactly, because the map
     * lookup is case-sensitive.
     */
    SAVE_TO_SDCARD("savetosd"),
    MMC_AGENT_GUID("mmc_agent_guid"),
    MMC_OWNER_GUID("mmc_owner_guid"),
    ALLOW_DISABLE("allowDisable"),
    ENABLE_ON_REBOOT("enable_on_reboot"),
    LOG_LEVEL("log_level"),
    /**
     * Short, generic keys such as "enabled" and "state" share one map with every other key, so no
     * constant added later may reuse them.
     */
    ENABLED("enabled"),
    PROXY_USE_GLOBALPROXY("useGlobalProxy"),
    PROXY_STATE("state"),
    CACHE_CLEAR_FLAG("pref_clear_cache"),
    CACHE_PERCENT("pref_cache_percent"),
    DEVELOPER_MODE("pref_unlock_dev"),
    WHITELIST_ALTERNATE("alternateWhitelist"),
    WHITELIST_CHECKBOX("pref_whitelist_checkbox"),
    WHITELIST_SHOWN("pref_whitelist_shown"),
    EULA_NAVIGATED("navigated"),
    EULA_NOTIFICATION_SHOWN("eula_notification_shown"),
    EULA_STATE("eula_state"),
    EULA_SHOWN_TIME("eula_shown_time"),
    /**
     * Deprecated constants are still returned by values(), so they get map entries too:
     * fromKey("byApp") returns DEPRECATED_BYAPP rather than null.
     */
    @Deprecated DEPRECATED_BYAPP("byApp"),
    @Deprecated DEPRECATED_USE_CHROME_DCP_FORWARDING("useChromeDCPForwarding"),
    @Deprecated DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY("useChromeDCPForwardingCellularOnly"),
    CHROME_DCP_CACHING_ENABLE("enableChromeDCPCaching"),
    GUI_NOTIFICATION_ICON_SHOW("show_notification_bar"),
    GUI_PER_SITE_SHOWING("show_per_site"),
    MMC_CLIENT_DISABLED("mmc_client_disabled"),
    SECURITY_DIALOG_SHOWN("security_dialog_shown"),
    STATS_MMC_APPROVED_DETAILED_STATS("mmc_approved_detailed_stats"),
    STATS_BY_APP("statsByApp"),
    STATS_POST_USAGE("send_usage_data"),
    STATS_MONTHLY_STATS_UPDATE("monthly_stats_update"),
    STATS_ENABLED("stats_enabled"),
    STATUSCHECK_TIME("pref_statuscheck_time"),
    SOFTWAREUPDATECHECK_TIME("pref_softwareupdatecheck_time"),
    CLIENTENABLEDCHECK_TIME("pref_clientenabledcheck_time"),
    AUTOUPDATE_ENABLED("pref_autoupdate_enabled"),
    LAST_SEEN_ENABLED_STATE("pref_last_seen_enabled_state"),
    APP_VERSION("app_version"),
    DCP_POLLING_ENABLED("dcp_polling"),
    DCP_SERVER_REGION("server_region"),
    DCP_SERVER_REGION_DEV("server_region_dev"),
    DCP_MAX_SERVER_QUOTA("max_server_quota"),
    SERVER_QUOTA_EXPIRATION_DATE("server_quota_expiration_date"),
    AOID("aoid"),
    ISPREPAID("is_prepaid"),
    PR_EMAIL("pr_email"),
    CCPA_EMAIL("ccpa_email"),
    PROBLEMREPORTCHECK_TIME("pref_problemreportcheck_time"),
    THROTTLING_WIFI_VIDEO("wifi_video_throttling"),
    /**
     * Deprecation does not remove this constant from lookup, so fromKey("maxkbps") still returns
     * THROTTLING_MAX_KBPS. THROTTLING_MAX_KBPS_OVERRIDE has its own, separate key.
     */
    @Deprecated THROTTLING_MAX_KBPS("maxkbps"),
    UNEXPECTED_INITIALIZATION_TIMES("pref_unexpected_initialization_times"),
    DISABLED_EXCESSIVE_RESTARTS("pref_disabled_excessive_restarts"),
    LAST_SHUTDOWN_TIMESTAMP("pref_last_shutdown_timestamp"),
    NOT_RUNNING_SINCE_TIMESTAMP("pref_not_running_since_timestamp"),
    LAST_RESTART_TIMESTAMP("pref_last_restart_timestamp"),
    DEBUG_MODE("debug_mode"),
    LICENSE_ACTIVE("pref_license_active"),
    PRODUCT_UPDATE_TIME("pref_product_update_time"),
    LICENSE_UPDATE_TIME("pref_license_update_time"),
    TETHERING_DISALLOWED("pref_disallowed_tethering"),
    PURCHASE_TO_MMC_STATE_KNOWN("pref_purchase_to_mmc_state_known"),
    NETWORK_OPERATOR("network_operator"),
    PAUSE_APP("pausingApp"),
    DUPLICATE_RESPONSE("dup_response_detect"),
    OPTIMIZATION_LEVEL("optimization_level"),
    OPTIMIZATION_ROAMING_ONLY("optimization_roaming_only"),
    WIFI_PRIVACY("wifi_privacy"),
    AUTO_SECURE_WIFIS("auto_secure_wifis"),
    AUTO_SECURE_MODE("auto_secure_mode"),
    STASHED_ACTIVATION_GROUP("activation_group"),
    DNS_SAFE_DNS_LEVEL("safe_dns_level"),
    DNS_USE_SAFE_DNS("use_safe_dns"),
    DNS_EXPLICIT("explicit_dns"),
    DNS_METHOD("dns_method"),
    DNS_PRIMARY_DNS_IP("primary_dns_ip"),
    DNS_SECONDARY_DNS_IP("secondary_dns_ip"),
    DNS_PRIMARY_DNS_IP6("primary_dns_ip6"),
    DNS_SECONDARY_DNS_IP6("secondary_dns_ip6"),
    HASVPN("hasVpn"),
    SECURE_WIFI_DOWN_ACTIVITY_SHOWN("secure_wifi_down_activity_shown"),
    ACTIVATE_SECURE_WIFI_PURCHASING("activate_secure_wifi_purchasing"),
    USER_BLOCKED_DOMAINS("user_blocked_domains"),
    BLACKLIST_ENABLED("blacklist_enabled"),
    BLACKLIST_LEVEL("blacklist_protection_level"),
    WIFI_NETWORKS_TO_SECURE("networks_to_secure"),
    CACHE_PERCENTAGE_NEW("pref_cache_percent_new"),
    UPGRADE_TO_BLACKLIST("upgrade_to_blacklist"),
    DATA_SAVINGS_LEVEL_UI("data_savings_level_ui"),
    CLEAR_BLOCKED_SITES("clear_blocked_sites"),
    COPY_APPDATA("copy_appdata"),
    @Deprecated BOKU_KEY("pref_"),
    LICENSES_SERVER_REACHABLE("pref_licenses_server_reachable"),
    LAST_REACHED_LICENSES_SERVER("pref_last_reached_licenses_server"),
    ALLOW_WIFI_COMPRESSION("pref_allow_wifi_compression"),
    DISPLAY_USER_ACTIVITY("pref_display_user_activity"),
    THROW_RUNTIME_EXCEPTION("pref_throw_runtime_exception"),
    DATA_WHITELIST_CONFIG_HASH("data_config_whitelist_hash"),
    CLEAR_MAX_KBPS("pref_clear_maxkbps"),
    TRACE_DUMP("trace_dump"),
    ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS("enabled_bandwidth_management_configs"),
    THROTTLING_MAX_KBPS_OVERRIDE("throttling_max_kbps_override"),
    READ_PHONE_STATE_PROMPTED("read_phone_state_prompted"),
    ACCESS_COARSE_LOCATION_PROMPTED("access_coarse_location_prompted"),
    ACCESS_FINE_LOCATION_PROMPTED("access_fine_location_prompted"),
    @Deprecated RESUBSCRIBE("pref_resubscribe"),
    FCM_TOKEN("fcm_token"),
    VPN_REVOKED("vpn_revoked"),
    SSID("ssid"),
    LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED("pref_last_secure_wifi_single_expiration_checked"),
    LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED("pref_last_secure_wifi_sub_expiration_checked"),
    WIFI_BONDING_ENABLED("wifi_bonding_enabled"),
    WIFI_BONDING_PERCENT("wifi_bonding_percent"),
    WIFI_BONDING_AUTOSWITCH("wifi_bonding_autoswitch"),
    WIFI_LOADBAL_ENABLED("wifi_loadbal_enabled"),
    WIFI_LOADBAL_PERCENT("wifi_loadbal_percent"),
    WIFI_LOADBAL_WIFITHRESHOLD("wifi_loadbal_wifi_threshold"),
    WIFI_LOADBAL_ROAMING("wifi_loadbal_roaming"),
    WIFI_RSSI_AUTOSWITCH("wifi_rssi_autoswitch"),
    BOND_SWITCH_RESETHANDLERS("bond_switch_resethandlers"),
    DOUBLE_TAP("double_tap"),
    DOUBLE_TAP_MINRSSI("doubletap_minrssi"),
    DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD("doubletap_good_wifi_connections_threshold"),
    DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD("doubletap_good_wifi_reads_threshold"),
    EVENT_NOTIFICATION_LISTENERS("event_notification_listeners"),
    BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS("blocked_traffic_pending_notifications"),
    PAUSED_DISALLOWED_SIM("paused_disallowed_sim"),
    PERM_PROMPTED("permission_prompted"),
    VPN_USER_CANCELLED("vpn_user_cancelled"),
    UPDATE_NOTIFICATION_DISMISS_TIMES("update_notification_shown_times"),
    LAST_UPDATE_NOTIFICATION_SHOWN_TIME("last_update_notification_shown_time"),
    UPDATE_NOTIFICATION_INTERVAL_TIME_MILLIS("update_notification_interval_time_millis"),
    LATEST_VERSION_AVAILABLE("latest_version_available"),
    @Deprecated FREE_PERIOD("free_period"),
    MMC_ADDRESS("mmc_value"),
    DOWNLOAD_URL("download_url"),
    ADMIN_URL("admin_url"),
    PROBLEM_REPORT_SSL("problem_report_ssl"),
    BILLING_METHOD("billing_method"),
    FORWARD_ALL_CELLULAR_TRAFFIC("forward_all_cellular_traffic"),
    RESTRICT_NETWORK_ENABLED("restrict_network_enabled"),
    FREE_PERIOD_DIALOG_SHOWN("free_period_dialog_shown"),
    FREE_PERIOD_EXPIRATION("free_period_expiration"),
    PROTECT_SECURE_WIFIS("protect_secure_wifis"),
    AUTO_WHITELIST_SECURE_WIFIS("auto_whitelist_secure_wifis"),
    SWF_TEMPORARILY_DISABLED_FOR_SSID("swf_temporarily_disabled_for_ssid"),
    UNEXPECTED_SHUTDOWN_REASON("unexpected_shutdown_reason"),
    LICENSES_TO_RESUBSCRIBE("licenses_to_resubscribe"),
    RESUBSCRIBE_TIME("resubscribe_time"),
    RESUBSCRIBE_COMM_ERROR("resubscribe_comm_error"),
    WIFI_CACHING("wifi_caching"),
    BACKGROUND_EXECUTION_LIMITS_DETECTED("background_execution_limits_detected"),
    BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED("background_execution_limits_mmc_reported"),
    MMC_REQUEST_INTERVAL("mmc_request_interval"),
    MMC_REQUEST_INTERVAL_OVERRIDDEN("mmc_request_interval_overridden"),
    MMC_REQUEST_INTERVAL_STRING("mmc_request_interval_string"),
    NEVER_ASK_READ_PHONE_STATE_PERMISSION("never_ask_read_phone_state_permission"),
    PARTNER("partner"),
    BILLING_PROVIDER_INITIALIZED_LICENSES("billing_provider_initialized_licenses"),
    CRASH_DEBUG("crash_debug"),
    SMF_ISACTIVEUSER_TIMESTAMP("smf_isactiveuser_timestamp"),
    SMF_ISACTIVEUSER("smf_isactiveuser"),
    SOFTWAREUPDATEMGR_INTERVAL("softwareupdatemgr_interval"),
    MITM_DETECTION("mitm_detection"),
    MITM_SIMULATE("mitm_simulate"),
    SERVICE_PLAN_VERIFY_DATE("service_plan_verify_date"),
    LAST_NETWORK_TYPE("last_network_type"),
    EMBEDDED_YML_FILENAME("embedded_yml_filename"),
    BSSID("bssid"),
    NETWORK_ACCESS_POINT_ID("network_access_point_id"),
    USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM("user_has_been_prompted_for_read_phone_state_perm"),
    TRACE_PACKETS("trace_packets"),
    UPGRADE_SERVICE_PLAN_FIX("upgrade_service_plan_fix"),
    SHOW_BANDWIDTH_OVERLAY("show_bandwidth_overlay"),
    CLEANED_SERVICE_PLANS("cleaned_service_plans"),
    SOC_VERIFY_DATE("boost_soc_verify_date"),
    SOC_FALLBACK_USED("boost_soc_fallback_used"),
    SOC_COMPLIMENTARY_END_DATE("boost_soc_complimentary_start_date"),
    AGENT_NAI("agent_nai"),
    PLACE_SHIFTING("place_shifting"),
    ACTIVATION_EMAIL_SENT("activation_email"),
    AGENT_UTIL_TASK_RESULT_QUEUE("agent_util_task_result_queue"),
    SETUP_WIFI_STATE_IGNORED("setup_wifi_state_ignored"),
    MMC_WAITING_FOR_REGISTRATION("mmc_waiting_for_registration"),
    UNAVAILABLE_SOCS("unavailable_socs"),
    REDUCED_BILLING_PROVIDER_CHECK("reduced_billing_provider_check"),
    HAS_USED_FREE_TRIAL("has_used_free_trial"),
    UI_SHOW_SAVERS("ui_show_savers"),
    NOTIFY_OPEN_WIFI("notify_open_wifi"),
    BOOST_OPEN_WIFI_SSID("boost_open_wifi_ssid"),
    BOOST_OPEN_WIFI_NOTIFICATION_TIME("boost_open_wifi_notification_time"),
    LAST_PROTECTED_WIFI_SSID("last_protected_wifi_ssid"),
    LAST_PROTECTED_WIFI_TIME("last_protected_wifi_time"),
    AUTO_EXCLUDED_APPS("auto_excluded_apps"),
    SSID_AUTO_SECURE_WHITELIST("ssid_auto_secure_list"),
    SSID_AUTO_SECURE_BLACKLIST("ssid_auto_secure_blacklist"),
    OPTIMIZE_OPTED_IN("optimize_opted_in"),
    LAST_PR_RESULT("pr_send_result"),
    DEVICE_GUID("device_guid"),
    WIFI_BONDING_POLICY("wifi_bonding_policy"),
    DISABLE_MMC_REPORTING("disable_mmc_reporting"),
    SIMULATE_VALIDATION_ERROR("simulate_validation_error"),
    DEVICE_GUID_TYPE("device_guid_type"),
    SIMULATE_PROVIDER_SUBSCRIPTION_RETRY("simulate_provider_subscription_retry"),
    LAST_NETWORK_CHANGE_TIME("last_network_change_time"),
    LAST_LICENSE_RESTORE_ATTEMPT_TIME("last_license_restore_attempt_time"),
    BP_QUERY_INTERVAL("bp_query_interval"),
    BP_QUERY_INTERVAL_OVERRIDDEN("bp_query_interval_overridden"),
    BP_QUERY_INTERVAL_STRING("bp_query_interval_string"),
    BILLING_SUB_GRACE_PERIOD_MS("billing_sub_grace_period_ms"),
    BILLING_SUB_GRACE_PERIOD_MS_STRING("billing_sub_grace_period_ms_string"),
    SIMULATE_TOO_MANY_UNEXPECTEDINITS("pref_simulate_too_many_unexpectedinits"),
    ITUNES_SUB_GRACE_PERIOD_MS("itunes_sub_grace_period_ms"),
    SERVICE_MANAGER_STATE_INITIALIZED("svc_mgr_state_initialized"),
    BILLING_SIMULATE_SOC("billing_simulate_soc"),
    COARSE_LOCATION_PERMISSION_DENIED("coarse_location_permission_denied"),
    LAST_UNLICENSED_PROMPT_MILLS("last_unlicensed_prompt_mills"),
    UNLICENSED_PROMPT_TEST("unlicensed_prompt_test"),
    LAST_LOCATION_PERMISSION_PROMPT_MILLS("last_location_permission_prompt_mills"),
    FORCE_UPDATE_LICENSE("force_update_license"),
    NETWORK_TRAFFIC_REDIRECTING_STATE("network_traffic_redirecting_state"),
    SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID("scheduled_survey_reminders_notification_id"),
    SCHEDULED_SURVEY_REMINDERS_ID("scheduled_survey_reminders_id"),
    SURVEY_COMPLETED("survey_completed"),
    OVERRIDE_SURVEY_REMINDER_SCHEDULES("override_survey_reminder_schedules"),
    SET_UNDERLYING_NETWORK("set_underlying_network"),
    FEATURE_OVERRIDE_SECURE("feature_override_secure"),
    FEATURE_OVERRIDE_OPTIMIZE("feature_override_optimize"),
    FEATURE_OVERRIDE_BOND("feature_override_bond"),
    FEATURE_OVERRIDE_BLOCK("feature_override_block"),
    SETUP_WIZARD_STEPS_COMPLETED("setup_wizard_prefrences_completed"),
    SETUP_WIZARD_SHOWN("setup_wizard_shown"),
    MAIN_UI_SHOWN_WITH_LICENSE("main_ui_shown_with_license"),
    ACTIVE_LICENSE_SOURCE("active_license_source"),
    IN_APP_LICENSE_ACTIVATION("in_app_license_activation"),
    SURVEY_REMINDER_SCHEDULER_SETUP_DATE("survey_reminder_scheduler_setup_date"),
    USERS_FULL_NAME("users_full_name"),
    USERS_EMAIL("users_email"),
    SETUP_WIZARD_NEEDS_PROBLEM_REPORT("setup_wizard_needs_problem_report"),
    VPN_MTU("vpn_mtu"),
    CONNPOLLER_ALARM_INTERVAL("connpoller_alarm_interval"),
    CANCELLED_LICENSES( "cancelled_licenses"),
    SIMULATE_UNSUBSCRIBE("simulate_unsubscribe"),
    SIMULATE_DNS_BLOCKING("simulate_dns_blocking"),
    SSID_IGNORE_SET("ssid_ignore_set"),
    LAST_CONNECTED_WIFI_SSID("last_connected_ssid"),
    LAST_CONNECTED_WIFI_TIME("last_connected_wifi_time"),
    SUBSCRIPTION_PERIOD_MINUTES("subscription_period"),
    /**
     * The semicolon ends the constant list, so new constants go before it. Each new constant needs
     * a key different from every other key, because buildKeyedMap keeps only the last constant for
     * any repeated key.
     */
    SUBSCRIPTION_PERIOD_MINUTES_STRING("subscription_period_string");

    /**
     * Initialized during class initialization, which runs after every constant above has been
     * constructed, so values() is complete when buildKeyedMap runs. The map cannot be filled from
     * the constructor instead, because an enum constructor may not read its own enum's
     * non-constant static fields.
     */
    private static final Map<String, PreferenceKey> valuesByKey = buildKeyedMap();

    /**
     * Returns a map of all the enum constants keyed by their associated String key.
     */
    private static Map<String, PreferenceKey> buildKeyedMap() {
        // A HashMap gives constant-time lookups by key string. Its iteration order never matters,
        // because the map is only ever read through get.
        Map<String, PreferenceKey> map = new HashMap<String, PreferenceKey>();
        // values() returns a fresh array in declaration order. If two constants ever shared a key,
        // the later one would overwrite the earlier entry, and fromKey could never return the
        // earlier constant.
        for (PreferenceKey type : PreferenceKey.values()) {
            // Every key comes from a string literal in a constructor call, so no null key is
            // inserted into the map.
            map.put(type.key, type);
        }
        // The unmodifiable view makes put, remove or clear through valuesByKey throw
        // UnsupportedOperationException. The table therefore always holds exactly the declared
        // constants. Once this method returns, the wrapped HashMap is reachable only through the
        // view.
        return Collections.unmodifiableMap(map);
    }

    /**
     * The string key that identifies this preference.
     */
    public final String key;

    /**
     * Enum constructors are implicitly private and run once per constant, in declaration order.
     * All of them finish before valuesByKey, declared after the constants, is initialized.
     */
    PreferenceKey(String key) {
        // key is public and final, so callers read it directly. There is no way to change a
        // constant's key after construction.
        this.key = key;
    }

    /**
     * Returns the enum constant identified by the given key. If no value with the given key is found in this
     * enumeration, then null is returned.
     * @param key  the string preference key.
     * @return  the enum constant that has the given key String, or null if not found.
     */
    public static PreferenceKey fromKey(String key) {
        // Lookup is an exact, case-sensitive match on key. fromKey("savetosd") returns
        // SAVE_TO_SDCARD, while fromKey("SAVE_TO_SDCARD") and fromKey("SaveToSD") both return
        // null; valueOf is the name-based lookup. A null argument also yields null, since HashMap
        // accepts get(null) and no entry has a null key. Callers must therefore check the result
        // for null before using it.
        return valuesByKey.get(key);
    }
}
