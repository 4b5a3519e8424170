/*
 * Supplies the fallback value for each preference key that has one, for use when no stored value
 * exists. getValue reads the global config once per call and switches on the key. Each case
 * returns one of three things: a shared constant, a fresh value built from config or the clock, or
 * null. Values taken from config are tagged Kind.DEFAULT, while the shared constants and a few
 * other cases are built without that tag. Two static helpers do the non-trivial lookups: one
 * builds the set of enabled bandwidth-management config names, and the other picks one explicit
 * DNS server address by entry, IP family and index.
 */
package com.velledex.core;

import com.velledex.common.config.BandwidthManagementConfig;
import com.velledex.common.config.DnsConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds no per-call state beyond the clock field, so getValue on one instance gives the same
 * config-derived results as on another; only the time-based defaults differ between calls.
 */
public final class SettingDefaults {

  /**
   * The constants below are returned by reference to many keys, so every caller of those keys
   * receives the same PreferenceValue object rather than a new one per call.
   */
  private static final PreferenceValue EMPTY_STRING = new PreferenceValue("");
  /**
   * Wraps a null string inside a PreferenceValue, so keys that return it give callers a non-null
   * object. Keys whose case returns null directly give callers no object at all.
   */
  private static final PreferenceValue NULL_STRING =
    new PreferenceValue((String) null); // ambiguous constructor without this hint

  /**
   * These constants are built without Kind.DEFAULT, unlike most config-derived values in getValue,
   * so a caller checking the kind can tell the two groups apart.
   */
  private static final PreferenceValue ZERO_INT = new PreferenceValue(0);
  private static final PreferenceValue ZERO_LONG = new PreferenceValue(0L);
  private static final PreferenceValue MINUS_ONE_LONG = new PreferenceValue(-1L);
  private static final PreferenceValue FALSE_VALUE = new PreferenceValue(false);
  private static final PreferenceValue TRUE_VALUE = new PreferenceValue(true);
  /**
   * One HashSet instance sits behind every set-valued key that returns EMPTY_SET, including the
   * whitelist, blocked-domain, survey and setup-wizard keys, so it is shared by all of them.
   */
  private static final PreferenceValue EMPTY_SET = new PreferenceValue(new HashSet<>());

  /**
   * Returned only for DEVELOPER_MODE, and only when debug diagnostics are enabled.
   */
  private static final PreferenceValue NINE_INT = new PreferenceValue(9);

  /**
   * Supplies the current time for STATUSCHECK_TIME, SOFTWAREUPDATECHECK_TIME,
   * CLIENTENABLEDCHECK_TIME and PROBLEMREPORTCHECK_TIME; LAST_SHUTDOWN_TIMESTAMP reads
   * System.currentTimeMillis instead.
   */
  private final Clock timeSource = new SystemClock2();

  /**
   * Returns null for any key that has no case below, and also for the keys whose case explicitly
   * returns null. Callers must handle a null result as well as a PreferenceValue that wraps null.
   * Config-derived defaults are recomputed on every call, so a config reload changes later results
   * without any caching here.
   */
  public final PreferenceValue getValue(PreferenceKey key) {
    // The config is fetched once here and reused by most cases. Several later cases call
    // MoboConfigInstance.get() again instead, which reads whatever config is current at that
    // moment.
    GlobalConfig global = MoboConfigInstance.get().getGlobal();

    switch (key) {
      // Config-backed booleans are wrapped fresh with Kind.DEFAULT rather than reusing TRUE_VALUE
      // or FALSE_VALUE, which carry no kind.
      case SAVE_TO_SDCARD: return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isSaveToSdCard());
        case MMC_AGENT_GUID: return EMPTY_STRING;
        case MMC_OWNER_GUID: return EMPTY_STRING;
        case ALLOW_DISABLE: return FALSE_VALUE;
      case PROXY_USE_GLOBALPROXY: return TRUE_VALUE;
        case PROXY_STATE: return ZERO_INT;
        case CACHE_CLEAR_FLAG: return FALSE_VALUE;
        // Decided at call time, so turning debug on or off changes this default without any stored
        // state: the result is NINE_INT when debug is enabled and ZERO_INT otherwise.
        case DEVELOPER_MODE:
        if (Diagnostics.isDebugEnabled()) {
          return NINE_INT;
        } else {
          return ZERO_INT;
        }
        case CACHE_PERCENT:
        return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getDynamicCacheTotalSizePercentDefault());
        case WHITELIST_ALTERNATE:
        return EMPTY_SET;
        case STATS_MONTHLY_STATS_UPDATE:
        return ZERO_LONG;
        case WHITELIST_CHECKBOX:
        return FALSE_VALUE;
        case WHITELIST_SHOWN:
        return FALSE_VALUE;
        case ENABLE_ON_REBOOT:
        return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isEnableOnReboot());
        case EULA_NAVIGATED:
        return FALSE_VALUE;
        case EULA_NOTIFICATION_SHOWN:
        return ZERO_INT;
        case EULA_SHOWN_TIME:
        return ZERO_LONG;
        case EULA_STATE:
        return ZERO_INT;
        case GUI_NOTIFICATION_ICON_SHOW:
        return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isShowNotificationBar());
        case MMC_CLIENT_DISABLED:
        return FALSE_VALUE;
        case STATS_POST_USAGE:
        return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isPostUsageStatsDefault());
        // These three time keys default to the clock reading at the moment of lookup, so two
        // lookups return different values. Unlike PROBLEMREPORTCHECK_TIME, they are built without
        // Kind.DEFAULT.
        case STATUSCHECK_TIME:
        return new PreferenceValue(timeSource.now());
        case SOFTWAREUPDATECHECK_TIME:
        return new PreferenceValue(timeSource.now());
        case CLIENTENABLEDCHECK_TIME:
        return new PreferenceValue(timeSource.now());
      case AUTOUPDATE_ENABLED:
        return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isAutoUpdate());
        case APP_VERSION:
        return NULL_STRING;
        case DCP_POLLING_ENABLED:
        return FALSE_VALUE;
        case AOID:
        return MINUS_ONE_LONG;
        case ISPREPAID:
        return FALSE_VALUE;
        case PR_EMAIL:
        return EMPTY_STRING;
        case CCPA_EMAIL:
        return EMPTY_STRING;
        case PROBLEMREPORTCHECK_TIME:
        return new PreferenceValue(PreferenceValue.Kind.DEFAULT, timeSource.now());
        case THROTTLING_WIFI_VIDEO:
        return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isWifiVideoThrottlingEnabled());
        case UNEXPECTED_INITIALIZATION_TIMES:
            return EMPTY_SET;
        case DISABLED_EXCESSIVE_RESTARTS:
            return FALSE_VALUE;
        // Uses the system clock directly rather than timeSource, so replacing timeSource does not
        // affect this key.
        case LAST_SHUTDOWN_TIMESTAMP:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, System.currentTimeMillis());
        case LAST_RESTART_TIMESTAMP:
            return ZERO_LONG;
        case NOT_RUNNING_SINCE_TIMESTAMP:
            return MINUS_ONE_LONG;
        case LICENSE_ACTIVE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getLicenseActive());
        case PRODUCT_UPDATE_TIME:
            return ZERO_LONG;
        case LICENSE_UPDATE_TIME:
            return ZERO_LONG;
        case TETHERING_DISALLOWED:
            return FALSE_VALUE;
        case PURCHASE_TO_MMC_STATE_KNOWN:
            return TRUE_VALUE;
            case NETWORK_OPERATOR:
            return EMPTY_STRING;
            case PAUSE_APP:
            return NULL_STRING;
            case DUPLICATE_RESPONSE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isDuplicateResponseDetection());

            case CHROME_DCP_CACHING_ENABLE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isEnableChromeDataCompressionProxyCaching());

        // Deprecated keys map to null rather than a value, which callers treat the same as an
        // unknown key.
        case DEPRECATED_USE_CHROME_DCP_FORWARDING:
            return null;

        case DEPRECATED_USE_CHROME_DCP_FORWARDING_CELLULAR_ONLY:
            return null;
            case ENABLED:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isEnabledDefault());
            // Both config flags must line up: with wifi privacy on but secure wifi hidden, true &&
            // !true gives false.
            case WIFI_PRIVACY:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isWifiPrivacy() && !global.isHideSecureWifi());
            case AUTO_SECURE_WIFIS:
            return TRUE_VALUE;
            case AUTO_SECURE_MODE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getAutoSecureMode());
            case THROTTLING_MAX_KBPS:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getMaxKbps());
            case LOG_LEVEL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getLogLevel());
            case DCP_SERVER_REGION:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getServerRegion());
            // Forces the string "0" whenever data saver is hidden; otherwise it uses the
            // configured optimize level. DATA_SAVINGS_LEVEL_UI repeats this exact expression, so
            // the two stay equal only if both cases are edited together.
            case OPTIMIZATION_LEVEL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.isHideDataSaver() ? "0" :
                                       global.getOptimizeConfig().getLevel());
            // Returned without Kind.DEFAULT, unlike most config-derived values.
            case OPTIMIZATION_ROAMING_ONLY:
            return new PreferenceValue(global.getOptimizeConfig().isRoamingOnly());
            // Safe DNS defaults on only when DNS is enabled, DNS is available and safe web is not
            // hidden; any one of the three being off gives false.
            case DNS_USE_SAFE_DNS:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getDns().isEnabled() && global.getDns().isAvailable() && !global.isHideSafeWeb());
            // The level is the DNS config's default entry name, which getExplicitDnsServer later
            // takes as its entry argument when resolving an address.
            case DNS_SAFE_DNS_LEVEL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getDns().getDefaultEntry());
            // The four DNS address keys default to an empty string here; concrete addresses come
            // from getExplicitDnsServer, not from this switch.
            case DNS_PRIMARY_DNS_IP:
            return EMPTY_STRING;

            case DNS_SECONDARY_DNS_IP:
            return EMPTY_STRING;

            case DNS_PRIMARY_DNS_IP6:
            return EMPTY_STRING;

            case DNS_SECONDARY_DNS_IP6:
            return EMPTY_STRING;

            // These keys also return null, so they act as having no default at all.
            case LAST_SEEN_ENABLED_STATE:
            return null;

            case DEPRECATED_BYAPP:
            return null;

            case STATS_MMC_APPROVED_DETAILED_STATS:
            return null;

            case DEBUG_MODE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getDebugMode());
            case GUI_PER_SITE_SHOWING:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isPerSiteShowing());
            case STASHED_ACTIVATION_GROUP:
            return EMPTY_STRING;
            // The DNS method string from config is what getExplicitDnsServer compares against the
            // EXPLICIT method.
            case DNS_METHOD:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getDns().getMethod());
            case DNS_EXPLICIT:
            return FALSE_VALUE;
            case HASVPN:
            return FALSE_VALUE;
            case STATS_BY_APP:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.isUseProcReader());
            case DCP_MAX_SERVER_QUOTA:
            return ZERO_LONG;
            case SERVER_QUOTA_EXPIRATION_DATE:
            // Built fresh with Kind.DEFAULT, whereas DCP_MAX_SERVER_QUOTA just above returns the
            // untagged ZERO_LONG constant.
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       0L);

            case SECURE_WIFI_DOWN_ACTIVITY_SHOWN:
            return FALSE_VALUE;

            case ACTIVATE_SECURE_WIFI_PURCHASING:
            // Returned without Kind.DEFAULT.
            return new PreferenceValue(global.isActivateSecureWifiPurchasing());

            case USER_BLOCKED_DOMAINS:
            return EMPTY_SET;

            // All three conditions must hold. Because && short-circuits, isAvailable is not called
            // when the feature is disabled or safe web is hidden.
            case BLACKLIST_ENABLED:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getBlacklistConfig().isEnabled() &&
                                       !global.isHideSafeWeb() &&
                                       global.getBlacklistConfig().isAvailable());

            case BLACKLIST_LEVEL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getBlacklistConfig().getBlacklistCategory());

            case WIFI_NETWORKS_TO_SECURE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getNetworksToSecureLevel());

            // Built from the configured cache size percent rendered as a string, without
            // Kind.DEFAULT; for example a percent of 2 gives "2".
            case CACHE_PERCENTAGE_NEW:
            return new PreferenceValue("" + global.getDynamicCacheTotalSizePercentDefault());

            case UPGRADE_TO_BLACKLIST:
            return FALSE_VALUE;

            // Identical to OPTIMIZATION_LEVEL, so hiding data saver sets both the UI level and the
            // real level to "0".
            case DATA_SAVINGS_LEVEL_UI:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.isHideDataSaver() ? "0" :
                                       global.getOptimizeConfig().getLevel());

            case CLEAR_BLOCKED_SITES:
            return FALSE_VALUE;

            case COPY_APPDATA:
            return FALSE_VALUE;

            case SECURITY_DIALOG_SHOWN: 
            return FALSE_VALUE;

            case BOKU_KEY:
            return EMPTY_STRING;

            case LICENSES_SERVER_REACHABLE:
            return FALSE_VALUE;

            case LAST_REACHED_LICENSES_SERVER:
            return ZERO_LONG;

            case ALLOW_WIFI_COMPRESSION:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getAllowWifiCompression());

            case THROW_RUNTIME_EXCEPTION:
            return FALSE_VALUE;

            case DATA_WHITELIST_CONFIG_HASH:
            {
              return new PreferenceValue(
                PreferenceValue.Kind.DEFAULT,
                global.getDataWhitelistConfigHashCode());
            }
            case CLEAR_MAX_KBPS:
            return FALSE_VALUE;

            // Builds a new set from the current bandwidth-management configs on each call rather
            // than returning a shared constant.
            case ENABLED_BANDWIDTH_MANAGEMENT_CONFIGS:
            return enabledBandwidthNames(global);

            case THROTTLING_MAX_KBPS_OVERRIDE:
            return EMPTY_STRING;

            case READ_PHONE_STATE_PROMPTED:
            return FALSE_VALUE;

            case ACCESS_COARSE_LOCATION_PROMPTED:
            return FALSE_VALUE;

            case ACCESS_FINE_LOCATION_PROMPTED:
            return FALSE_VALUE;

            case RESUBSCRIBE:
            return FALSE_VALUE;

          case FCM_TOKEN:
            return EMPTY_STRING;

          case VPN_REVOKED:
              return FALSE_VALUE;

          case SSID:
              return NULL_STRING;

          case LAST_SECURE_WIFI_SINGLE_EXPIRATION_CHECKED:
              return MINUS_ONE_LONG;

            case LAST_SECURE_WIFI_SUB_EXPIRATION_CHECKED:
              return MINUS_ONE_LONG;

            // Load balancing counts as on only if it is enabled in config and wifi boost is not
            // hidden. WIFI_BONDING_ENABLED below reads the same flag but ignores the hide setting,
            // so the two keys can differ.
            case WIFI_LOADBAL_ENABLED:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getWifiBonding().isLBenabled() && !global.isHideWifiBoost());
            // The LOADBAL and BONDING percent and autoswitch keys each read the same wifi-bonding
            // getter, so their defaults are always equal.
            case WIFI_LOADBAL_PERCENT:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getWifiBonding().getLBpercent());
            case WIFI_RSSI_AUTOSWITCH:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getWifiBonding().isEnableQualityAutoswitch());

            case BOND_SWITCH_RESETHANDLERS:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getWifiBonding().isResetHandlersOnSwitch());

          case WIFI_BONDING_ENABLED:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getWifiBonding().isLBenabled());

          case WIFI_BONDING_PERCENT:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getWifiBonding().getLBpercent());

          case WIFI_BONDING_AUTOSWITCH:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getWifiBonding().isEnableQualityAutoswitch());

            case EVENT_NOTIFICATION_LISTENERS:
              return EMPTY_SET;

            case BLOCKED_TRAFFIC_PENDING_NOTIFICATIONS:
              return EMPTY_SET;

            case PAUSED_DISALLOWED_SIM:
              return FALSE_VALUE;

            case VPN_USER_CANCELLED:
              return FALSE_VALUE;

            case UPDATE_NOTIFICATION_DISMISS_TIMES:
            return ZERO_INT;

            case LAST_UPDATE_NOTIFICATION_SHOWN_TIME:
            return ZERO_LONG;

            case UPDATE_NOTIFICATION_INTERVAL_TIME_MILLIS:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getUpdateNotificationIntervalTime());

            case LATEST_VERSION_AVAILABLE:
            // Defaults the newest known version to the running version, so nothing appears newer
            // until another value is stored.
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, MoboConfig.getCurrentVersion());

            case PERM_PROMPTED:
            return FALSE_VALUE;

            case DISPLAY_USER_ACTIVITY:
            return FALSE_VALUE;

            case MMC_ADDRESS:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getManagementConsoleAddress());

            case DOWNLOAD_URL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getDownloadUrl());

            case ADMIN_URL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getProblemReportServerAddress());

            case PROBLEM_REPORT_SSL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.getProblemReportSSL());

            case BILLING_METHOD:
            return NULL_STRING;

            case FORWARD_ALL_CELLULAR_TRAFFIC:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT, global.isForwardAllCellularTraffic());

            case FREE_PERIOD:
            // Returned without Kind.DEFAULT.
            return new PreferenceValue(global.getFreePeriod());

            case FREE_PERIOD_EXPIRATION:
            return EMPTY_STRING;

            // Counts as enabled when either whitelist is configured at all: any non-null app
            // whitelist or host regex gives TRUE_VALUE, even an empty one. Only when both are null
            // does it give FALSE_VALUE.
            case RESTRICT_NETWORK_ENABLED:
              if (global.getRestrictNetworkConfig().getAppWhitelist() != null ||
                 global.getRestrictNetworkConfig().getHostWhitelistRegex() != null)
                return TRUE_VALUE;
              else
                return FALSE_VALUE;

			case FREE_PERIOD_DIALOG_SHOWN:
				return FALSE_VALUE;

            case PROTECT_SECURE_WIFIS:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                           global.isProtectSecureWifis());
            // True if either the global auto-whitelist flag or the SSID settings auto-secure flag
            // is set.
            case AUTO_WHITELIST_SECURE_WIFIS:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.isAutoWhitelistSecureWifis() ||
                                       global.getSsidSettingsConfig().isAutoSecureEnabled());

          case SWF_TEMPORARILY_DISABLED_FOR_SSID:
              return FALSE_VALUE;

            case UNEXPECTED_SHUTDOWN_REASON:
                return EMPTY_STRING;

            case LICENSES_TO_RESUBSCRIBE:
                return EMPTY_SET;

            case RESUBSCRIBE_TIME:
                return ZERO_LONG;

            case RESUBSCRIBE_COMM_ERROR:
                return FALSE_VALUE;

            case WIFI_CACHING:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                           global.isWifiCaching());

            case BACKGROUND_EXECUTION_LIMITS_DETECTED:
                return FALSE_VALUE;

            case BACKGROUND_EXECUTION_LIMITS_MMC_REPORTED:
                return FALSE_VALUE;

            // Reads config through a fresh MoboConfigInstance.get() call rather than the local
            // global; the same pattern appears in several later cases.
            case MMC_REQUEST_INTERVAL:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                           MoboConfigInstance.get().getGlobal().getManagementConsoleRequestInterval());

            case MMC_REQUEST_INTERVAL_OVERRIDDEN:
                return FALSE_VALUE;

            case NEVER_ASK_READ_PHONE_STATE_PERMISSION:
                return FALSE_VALUE;

            case PARTNER:
                return EMPTY_STRING;

            case BILLING_PROVIDER_INITIALIZED_LICENSES:
                return EMPTY_SET;

            case CRASH_DEBUG:
                return ZERO_INT;

            case SMF_ISACTIVEUSER_TIMESTAMP:
                return MINUS_ONE_LONG;

            case SMF_ISACTIVEUSER:
                return FALSE_VALUE;

            case SOFTWAREUPDATEMGR_INTERVAL:
              return ZERO_LONG;

            case MITM_DETECTION:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        MoboConfigInstance.get().getGlobal().getMitmConfig().isVerifyMITM());

            case MITM_SIMULATE:
                return FALSE_VALUE;

            case TRACE_DUMP:
                return FALSE_VALUE;

            case SERVICE_PLAN_VERIFY_DATE:
                return ZERO_LONG;

            case LAST_NETWORK_TYPE:
                // An int -1, so it differs in type from MINUS_ONE_LONG, which holds a long.
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT, -1);

            case EMBEDDED_YML_FILENAME:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        "mobo_config.yml");

            case BSSID:
                return NULL_STRING;

            case NETWORK_ACCESS_POINT_ID:
                return ZERO_LONG;

            case TRACE_PACKETS:
                return FALSE_VALUE;

            case DOUBLE_TAP:
                // The double-tap flag comes from a fresh config fetch, while the hide-wifi-boost
                // check uses the config fetched at the top of the call.
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        MoboConfigInstance.get().getGlobal().getWifiBonding().isDoubleTap() && !global.isHideWifiBoost());

            case DOUBLE_TAP_MINRSSI:
                // The RSSI threshold is stored as a string, so an int of -70 becomes "-70";
                // VPN_MTU follows the same pattern.
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        Integer.toString(MoboConfigInstance.get().getGlobal().getWifiBonding().getDTminRssi()));

            case DOUBLE_TAP_GOOD_WIFI_CONNECTIONS_THRESHOLD:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiConnectionsThreshold());

            case DOUBLE_TAP_GOOD_WIFI_READS_THRESHOLD:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        MoboConfigInstance.get().getGlobal().getWifiBonding().getGoodWifiReadsThreshold());

            case UPGRADE_SERVICE_PLAN_FIX:
                return FALSE_VALUE;

            case SHOW_BANDWIDTH_OVERLAY:
                return FALSE_VALUE;

            case CLEANED_SERVICE_PLANS:
                return FALSE_VALUE;

            case WIFI_LOADBAL_WIFITHRESHOLD:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        MoboConfigInstance.get().getGlobal().getWifiBonding().getLBwifiThreshold());
            case WIFI_LOADBAL_ROAMING:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        MoboConfigInstance.get().getGlobal().getWifiBonding().isLBRoaming());
            case USER_HAS_BEEN_PROMPTED_FOR_READ_PHONE_STATE_PERM:
                return FALSE_VALUE;

            case AGENT_NAI:
                return EMPTY_STRING;

            case SOC_VERIFY_DATE:
                return ZERO_LONG;

            case SOC_FALLBACK_USED:
                return FALSE_VALUE;

            case SOC_COMPLIMENTARY_END_DATE:
                return ZERO_LONG;

            case PLACE_SHIFTING:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                        MoboConfigInstance.get().getGlobal().isPlaceShifting());
            case ACTIVATION_EMAIL_SENT:
                return FALSE_VALUE;

          case AGENT_UTIL_TASK_RESULT_QUEUE:
                return NULL_STRING;

            case SETUP_WIFI_STATE_IGNORED:
                return FALSE_VALUE;

            case MMC_WAITING_FOR_REGISTRATION:
                return FALSE_VALUE;

            case UNAVAILABLE_SOCS:
                return EMPTY_SET;

          case REDUCED_BILLING_PROVIDER_CHECK:
              return FALSE_VALUE;

          case HAS_USED_FREE_TRIAL:
            return FALSE_VALUE;

            case UI_SHOW_SAVERS:
                return TRUE_VALUE;

            case BOOST_OPEN_WIFI_SSID:
              return EMPTY_STRING;

            case BOOST_OPEN_WIFI_NOTIFICATION_TIME:
                return ZERO_LONG;

            case NOTIFY_OPEN_WIFI:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                MoboConfigInstance.get().getGlobal().getOpenWifiDetectionConfig().isEnabled());

            case LAST_PROTECTED_WIFI_SSID:
              return EMPTY_STRING;
            case LAST_PROTECTED_WIFI_TIME:
              return ZERO_LONG;

            case AUTO_EXCLUDED_APPS:
              return EMPTY_SET;

            case OPTIMIZE_OPTED_IN:
              return FALSE_VALUE;

            case LAST_PR_RESULT:
                return EMPTY_STRING;

            case SSID_AUTO_SECURE_BLACKLIST:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getSsidSettingsConfig().getAutoSecureBlacklist());

            case WIFI_BONDING_POLICY:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       MoboConfigInstance.get().getGlobal().getWifiBonding().getPolicy());
            case SSID_AUTO_SECURE_WHITELIST:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       global.getSsidSettingsConfig().getAutoSecureWhitelist());

            case DEVICE_GUID:
              return NULL_STRING;

            case DEVICE_GUID_TYPE:
              return NULL_STRING;

            case DISABLE_MMC_REPORTING:
                return FALSE_VALUE;

          case SIMULATE_PROVIDER_SUBSCRIPTION_RETRY:
              return FALSE_VALUE;

            case LAST_NETWORK_CHANGE_TIME:
                return ZERO_LONG;

            case LAST_LICENSE_RESTORE_ATTEMPT_TIME:
                return ZERO_LONG;

            case BP_QUERY_INTERVAL:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                      MoboConfigInstance.get().getGlobal().getMinProviderQueryInterval());

            case BP_QUERY_INTERVAL_OVERRIDDEN:
                return FALSE_VALUE;

            case BILLING_SUB_GRACE_PERIOD_MS:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                  MoboConfigInstance.get().getGlobal().getBillingConfig().getSubExpirationGracePeriodMS());

            case ITUNES_SUB_GRACE_PERIOD_MS:
              return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                  MoboConfigInstance.get().getGlobal().getBillingConfig().getItunesSubExpirationGracePeriodMS());

          case SIMULATE_VALIDATION_ERROR:
            return FALSE_VALUE;

          case SIMULATE_TOO_MANY_UNEXPECTEDINITS:
            return FALSE_VALUE;

            case SERVICE_MANAGER_STATE_INITIALIZED:
                return FALSE_VALUE;

          case BILLING_SIMULATE_SOC:
            return FALSE_VALUE;

            case STATS_ENABLED:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                           global.getStatsEnabled());

					case COARSE_LOCATION_PERMISSION_DENIED:
						return FALSE_VALUE;

					case LAST_UNLICENSED_PROMPT_MILLS:
						return ZERO_LONG;

          case UNLICENSED_PROMPT_TEST:
              return FALSE_VALUE;

          case FORCE_UPDATE_LICENSE:
                return FALSE_VALUE;

					case LAST_LOCATION_PERMISSION_PROMPT_MILLS:
						return ZERO_LONG;

          case CONNPOLLER_ALARM_INTERVAL:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       MoboConfigInstance.get().getGlobal().getConnPollerAlarmInterval());

          // Stores the enum constant's name string "STOPPED" rather than the enum itself, so
          // readers must parse it back.
          case NETWORK_TRAFFIC_REDIRECTING_STATE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                                       ServiceState2.STOPPED.name());

            case SCHEDULED_SURVEY_REMINDERS_NOTIFICATION_ID:
                return EMPTY_SET;

            case SCHEDULED_SURVEY_REMINDERS_ID:
                return EMPTY_SET;

            case SURVEY_COMPLETED:
                return EMPTY_SET;

            case OVERRIDE_SURVEY_REMINDER_SCHEDULES:
                return FALSE_VALUE;

            case SET_UNDERLYING_NETWORK:
              return FALSE_VALUE;

          case FEATURE_OVERRIDE_SECURE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                global.getFeature().isSecureEnabled());
          case FEATURE_OVERRIDE_OPTIMIZE:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                global.getFeature().isOptimizeEnabled());
          case FEATURE_OVERRIDE_BOND:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                global.getFeature().isBondEnabled());
          case FEATURE_OVERRIDE_BLOCK:
            return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                global.getFeature().isBlockEnabled());

          case SETUP_WIZARD_STEPS_COMPLETED:
              return EMPTY_SET;

          case SETUP_WIZARD_SHOWN:
              return FALSE_VALUE;

          case MAIN_UI_SHOWN_WITH_LICENSE:
              return FALSE_VALUE;

            case ACTIVE_LICENSE_SOURCE:
              return EMPTY_STRING;

            case IN_APP_LICENSE_ACTIVATION:
                return FALSE_VALUE;

            case SURVEY_REMINDER_SCHEDULER_SETUP_DATE:
                return MINUS_ONE_LONG;

            case USERS_FULL_NAME:
                return NULL_STRING;

            case USERS_EMAIL:
              return NULL_STRING;

            case SETUP_WIZARD_NEEDS_PROBLEM_REPORT:
                return FALSE_VALUE;

            // The MTU integer is converted to its decimal string, so an MTU of 1400 becomes
            // "1400".
            case VPN_MTU:
                return new PreferenceValue(PreferenceValue.Kind.DEFAULT,
                    Integer.toString(global.getVpn().getMtu()));

          case CANCELLED_LICENSES:
              return EMPTY_SET;

          case SIMULATE_UNSUBSCRIBE:
              return FALSE_VALUE;

          case SIMULATE_DNS_BLOCKING:
              return FALSE_VALUE;

          case SSID_IGNORE_SET:
            return EMPTY_SET;

          case LAST_CONNECTED_WIFI_SSID:
            return NULL_STRING;

          case LAST_CONNECTED_WIFI_TIME:
           return ZERO_LONG;


          case SUBSCRIPTION_PERIOD_MINUTES:
            return ZERO_INT;
    }

    // There is no default branch in the switch, so any key without a case reaches here and gets
    // null.
    return null;
  }

  /**
   * Gathers the names of enabled bandwidth-management configs into a set. For configs A enabled, B
   * disabled and C enabled, the result is {A, C}. Because a HashSet is used, two enabled configs
   * that share a name produce a single entry.
   */
  private static PreferenceValue enabledBandwidthNames(GlobalConfig global) {
    Set<String> names = new HashSet<>();
    // A missing bandwidth-management map is treated as empty instead of failing.
    if (global.getBandwidthManagement() != null) {
      for (BandwidthManagementConfig config : global.getBandwidthManagement().values()) {
        if (config.isEnabled()) {
          names.add(config.getName());
        }
      }
    }
    // A new set is built and tagged Kind.DEFAULT on every call, even when it is empty.
    return new PreferenceValue(PreferenceValue.Kind.DEFAULT, names);
  }

  /**
   * Returns the server at position resolver (counting from zero) in the chosen address list for
   * the given explicit DNS entry. The shared EMPTY_STRING is returned when the method is not
   * EXPLICIT, when the entry is unknown, when the list is null, or when the index is too large.
   * Callers must pass a non-negative resolver, since only the upper bound is checked.
   */
  public static PreferenceValue getExplicitDnsServer(String dnsMethod, String entry, boolean ipv6, int resolver) {
    PreferenceValue val = EMPTY_STRING;
    // Any DNS method other than EXPLICIT skips the lookup entirely and keeps the empty-string
    // default.
    if (DnsConfig.DnsMethods.EXPLICIT.matches(dnsMethod)) {
      // The explicit map is keyed by entry name; an entry that has no mapping yields null here and
      // falls through to the default.
      DnsProtocolConfig protos = MoboConfigInstance.get().getGlobal().getDns().getExplicit().get(entry);
      if (protos != null) {
        // The ipv6 flag selects between the IPv6 and IPv4 server arrays of the same entry.
        String resolvers[] = ipv6 ? protos.getServers6() : protos.getServers4();
        // The length check guards the upper bound. With two IPv4 servers, resolver 1 returns the
        // second address, while resolver 2 fails the check and leaves the empty string.
        if (resolvers != null && resolvers.length > resolver) {
          val = new PreferenceValue(PreferenceValue.Kind.DEFAULT, resolvers[resolver]);
        }
      }
    }
    // Either the shared EMPTY_STRING, which carries no kind, or a new value tagged Kind.DEFAULT,
    // depending on whether a server was found.
    return val;
  }
}
