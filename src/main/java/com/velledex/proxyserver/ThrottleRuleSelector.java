/*
 * Chooses a bandwidth throttling rule for a connection and converts its limit into bytes per
 * second. selectRules scans the rules in order and scores each with matchRule as bit flags: 1 for
 * a uid match, 2 for a domain match, 4 for content types still to check, 8 for an excluded domain.
 * The first uid or domain match becomes selectedRule. Rules that could only match by content type
 * are kept in candidateRules until contentTypeChanged sees the response type.
 * getThrottleBytesPerSecond returns 0 unless a rule is selected, the network is a VPN, and WiFi
 * throttling is allowed on WiFi.
 */
package com.velledex.proxyserver;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.EffectiveBitrateConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.slf4j.Logger;

public class ThrottleRuleSelector {
  static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(ThrottleRuleSelector.class.getName());
  private final ProxyServerContext connectionState;
  private final Preferences prefs;
  private final CacheUsageStore ruleSource;
  /**
   * Candidates keep rule order, so contentTypeChanged picks the earliest applicable one.
   */
  final List<EffectiveBitrateConfig> candidateRules = new ArrayList<>();
  EffectiveBitrateConfig selectedRule;

  public ThrottleRuleSelector(ProxyServerContext connectionState, CacheUsageStore ruleSource) {
    this.connectionState = connectionState;
    this.prefs = connectionState.getDnsSettings();
    this.ruleSource = ruleSource;
  }

  private void reset() {
    candidateRules.clear();
    selectedRule = null;
  }

  public final void selectRules(int uid, String hostname, boolean expectedContent) {
    // Clears the previous request's candidates and selection before scanning.
    reset();
    List<EffectiveBitrateConfig> rules = ruleSource.listEntries();
    int count = rules.size();
    for (int i = 0; i < count; i++) {
      EffectiveBitrateConfig rule = rules.get(i);
      int result = matchRule(rule, uid, hostname, expectedContent);
      boolean uidMatch = hasFlagOne(result);
      boolean domainMatch = hasFlagTwo(result);
      boolean hasThrottledDomains = !rule.throttledDomains.isEmpty();
      // matchRule returns early when a rule's domain list does not match, so a uid match alone is
      // not enough here.
      if (uidMatch && !domainMatch && hasThrottledDomains) {
        // A UID match on a rule that lists domains also needs a domain match
        continue;
      }
      if (uidMatch) {
        if (selectedRule == null) {
          selectedRule = rule;
        }
        // The first uid or domain match ends the scan, so earlier rules win.
        break;
      }
      // Exclusion is checked after the uid test, so it overrides a domain match but not a uid
      // match.
      if (hasFlagEight(result)) {
        // Excluded domain
        continue;
      }
      if (domainMatch) {
        if (selectedRule == null) {
          selectedRule = rule;
        }
        break;
      }
      if (selectedRule == null) {
        // No UID or domain match: keep the rule as a candidate if its content types apply
        if (hasFlagFour(result)) candidateRules.add(rule);
      }
    }
  }

  /**
   * Once the response's content type is known, picks the first candidate rule (kept by
   * selectRules when no uid or domain matched) that lists the type. Returns whether a rule was
   * picked.
   */
  public final boolean contentTypeChanged(String contentType) {
    // Once a uid or domain rule is selected, it is never replaced.
    if (selectedRule != null) return false;
    // Drops parameters, so "video/mp4; codecs=x" becomes "video/mp4". Both lists are matched
    // ignoring case.
    String mediaType = contentType.split(";")[0].trim();
    for (EffectiveBitrateConfig rule : candidateRules) {
      if (EffectiveBitrateConfig.containsIgnoreCase(mediaType, rule.throttledContentTypes)
          && !EffectiveBitrateConfig.containsIgnoreCase(mediaType, rule.excludedContentTypes)) {
        selectedRule = rule;
        return true;
      }
    }
    return false;
  }

  private int getThrottleKbps() {
    // A non-empty preference replaces the rule's kbps. An unparsable value is removed, so the
    // warning is not repeated and the rule's value is used.
    int override = selectedRule.maxKbps;
    String val = prefs.getString(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE);
    if (!val.isEmpty()) {
      try {
        override = Integer.valueOf(val);
      } catch (NumberFormatException nfe) {
        LOG.warn("Invalid max Kbps override, clearing");
        prefs.removePreference(PreferenceKey.THROTTLING_MAX_KBPS_OVERRIDE);
      }
    }
    return override;
  }

  public final int getThrottleBytesPerSecond() {
    if (selectedRule == null) return 0;
    // Throttling applies only on a VPN network.
    if (!connectionState.getNetworkInfo().isVpn()) return 0;
    if (connectionState.getConnectionType() == ConnectionType.WIFI &&
        !prefs.getBoolean(PreferenceKey.THROTTLING_WIFI_VIDEO)) {
      // On WiFi, throttling is disabled unless the WiFi preference is set.
      return 0;
    }
    // Converts kilobits to bytes: 2000 kbps gives 2000*1000/8 = 250000 bytes per second.
    return getThrottleKbps() * 1000 / 8;
  }

  /**
   * The Integer uid of a rule is unboxed for the comparison. A rule with uid -2 still matches uid
   * -2 but never sets flag 1, so it goes on to the domain and content checks.
   */
  private static int matchRule(EffectiveBitrateConfig rule, int uid, String hostname,
      boolean expectedContent) {
    int result = 0;
    boolean match;
    if (rule.uid != null) {
      if (rule.uid != uid) {
        // Not for the requested UID
        return result;
      }
      if (uid != -2) result |= 1;
    }
    // The exclusion flag is set before the domain test, so it is returned even when the domain
    // list then fails.
    if (rule.matchesExcludedDomain(hostname)) result|=8;
    List<Pattern> myList = rule.throttledDomains;
    if (!myList.isEmpty()) {
      match = false;
      // A null hostname never matches a domain list, so such a rule returns early.
      if (hostname != null) {
        int count = myList.size();
        for (int i = 0; i < count; i++) {
          if (myList.get(i).matcher(hostname).matches()) {
            match = true;
            break;
          }
        }
      }
      if (!match) return result;
      result |= 2;
    }
    match = !rule.throttledContentTypes.isEmpty();
    // When expectedContent is true, or the rule lists no content types, flag 4 is never set and no
    // candidates are gathered.
    if (expectedContent || !match)  return result;
    return result | 4;
  }
  private static boolean hasFlagOne(int result) {
    return (result & 1) == 1;
  }

  private static boolean hasFlagTwo(int result) {
    return (result & 2) == 2;
  }

  private static boolean hasFlagEight(int result) {
    return (result & 8) == 8;
  }

  private static boolean hasFlagFour(int result) {
    return (result & 4) == 4;
  }

}
