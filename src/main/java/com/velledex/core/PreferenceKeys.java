/*
 * Publishes the string keys of PreferenceKey constants as plain String fields, for callers that
 * work with raw keys such as the string-keyed PreferenceStore. Each value is read from the enum
 * when the interface is initialized, so changing an enum key changes these fields without edits
 * here.
 */
package com.velledex.core;

import java.util.Set;

public interface PreferenceKeys {
  public static final String enabledKey = PreferenceKey.ENABLED.key;
  public static final String guiPerSiteShowingKey = PreferenceKey.GUI_PER_SITE_SHOWING.key;
  public static final String statsByAppKey = PreferenceKey.STATS_BY_APP.key;
  public static final String logLevelKey = PreferenceKey.LOG_LEVEL.key;
  public static final String duplicateResponseKey = PreferenceKey.DUPLICATE_RESPONSE.key;
  public static final String debugModeKey = PreferenceKey.DEBUG_MODE.key;
  public static final String chromeDcpCachingEnableKey = PreferenceKey.CHROME_DCP_CACHING_ENABLE.key;
  public static final String optimizationLevelKey = PreferenceKey.OPTIMIZATION_LEVEL.key;
  public static final String cachePercentKey = PreferenceKey.CACHE_PERCENT.key;
  public static final String cacheClearFlagKey = PreferenceKey.CACHE_CLEAR_FLAG.key;
  public static final String throttlingMaxKbpsOverrideKey = PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.key;
  public static final String throttlingWifiVideoKey = PreferenceKey.THROTTLING_WIFI_VIDEO.key;
  public static final String wifiLoadbalPercentKey = PreferenceKey.WIFI_LOADBAL_PERCENT.key;
  public static final String wifiPrivacyKey = PreferenceKey.WIFI_PRIVACY.key;
  public static final String dcpServerRegionKey = PreferenceKey.DCP_SERVER_REGION.key;
  public static final String dcpMaxServerQuotaKey = PreferenceKey.DCP_MAX_SERVER_QUOTA.key;
  public static final String serverQuotaExpirationDateKey = PreferenceKey.SERVER_QUOTA_EXPIRATION_DATE.key;
  public static final String dnsSafeDnsLevelKey = PreferenceKey.DNS_SAFE_DNS_LEVEL.key;
  public static final String dnsUseSafeDnsKey = PreferenceKey.DNS_USE_SAFE_DNS.key;
  public static final String blacklistEnabledKey = PreferenceKey.BLACKLIST_ENABLED.key;
  public static final String blacklistLevelKey = PreferenceKey.BLACKLIST_LEVEL.key;
  public static final String restrictNetworkEnabledKey = PreferenceKey.RESTRICT_NETWORK_ENABLED.key;
  
  // Deprecated versions
  
  @Deprecated public static final String deprecatedGuiPerSiteShowingKey = PreferenceKey.GUI_PER_SITE_SHOWING.key;
  /**
   * The deprecated names hold the same strings as their current counterparts, so swapping one for
   * the other changes nothing at runtime.
   */
  @Deprecated public static final String deprecatedStatsByAppKey = PreferenceKey.STATS_BY_APP.key;
  @Deprecated public static final String deprecatedChromeDcpCachingEnableKey = PreferenceKey.CHROME_DCP_CACHING_ENABLE.key;
  @Deprecated public static final String deprecatedOptimizationLevelKey = PreferenceKey.OPTIMIZATION_LEVEL.key;
  @Deprecated public static final String deprecatedThrottlingMaxKbpsOverrideKey = PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE.key;
  @Deprecated public static final String deprecatedWifiPrivacyKey = PreferenceKey.WIFI_PRIVACY.key;
  @Deprecated public static final String deprecatedDcpServerRegionKey = PreferenceKey.DCP_SERVER_REGION.key;
  @Deprecated public static final String deprecatedDnsSafeDnsLevelKey = PreferenceKey.DNS_SAFE_DNS_LEVEL.key;
  @Deprecated public static final String deprecatedDnsUseSafeDnsKey = PreferenceKey.DNS_USE_SAFE_DNS.key;
  /**
   * DNS_PRIMARY_DNS_IP, DNS_SECONDARY_DNS_IP and HASVPN are reachable here only through deprecated
   * names.
   */
  @Deprecated public static final String deprecatedDnsPrimaryDnsIpKey = PreferenceKey.DNS_PRIMARY_DNS_IP.key;
  @Deprecated public static final String deprecatedDnsSecondaryDnsIpKey = PreferenceKey.DNS_SECONDARY_DNS_IP.key;
  @Deprecated public static final String deprecatedHasVpnKey = PreferenceKey.HASVPN.key;
  
  /**
   * Both are null, so code reading them gets null rather than an empty string or set.
   */
  public static final String unusedKey = null;
  public static final Set<String> unusedKeySet = null;
}
