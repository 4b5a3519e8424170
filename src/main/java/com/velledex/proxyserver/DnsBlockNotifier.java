/*
 * Detects when a DNS answer or a proxied HTTP response shows that a site was blocked, counts the
 * block and shows a rate-limited notification. Both check methods return early when DNS is
 * disabled or when the current safe-DNS level has no block detection config.
 * BlockDetectionConfig.isBlocked makes the decision, and the SIMULATE_DNS_BLOCKING preference
 * forces the blocked path. lastNotificationTime is static and shared by every caller, so
 * notifications from both paths share one minimum interval.
 */
package com.velledex.proxyserver;

import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DnsProtocolConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.TextUtils2;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.datasource.cache.DataUsageAggregator;
import com.velledex.http.HttpRequest;
import com.velledex.http.HttpResponse;
import com.velledex.net.UrlUtil;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.slf4j.Logger;

public class DnsBlockNotifier {
  private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(DnsBlockNotifier.class.getSimpleName());
  /**
   * Holds the epoch milliseconds of the last notification shown. It starts at 0, so the first
   * check measures the interval against the whole current time.
   */
  private static long lastNotificationTime;

  /**
   * The config is looked up by the safe-DNS level stored in the DNS settings. A null result means
   * that level has no block detection, and callers then skip checking.
   */
  private static DnsProtocolConfig.BlockDetectionConfig getBlockConfig(ProxyServerContext connectionState) {
    String safedns = connectionState.getDnsSettings().getString(PreferenceKey.DNS_SAFE_DNS_LEVEL);
    return MoboConfigInstance.get().getGlobal().getDns().getBlockConfigOrNull(safedns);
  }

  private static boolean isDnsEnabled() {
    return MoboConfigInstance.get().getGlobal().getDns().isEnabled();
  }

  public static void checkDnsBlockResponse(
      String hostname,
      InetSocketAddress dstAddress,
      ProxyBuffer2 proxyBuffer2,
      String[] labels,
      boolean expectBlocked,
      ProxyServerContext proxyssl,
      CacheManager cacheManager) {
    // Uses offset 0, so the DNS message is read from the start of the proxy buffer.
    checkDnsBlockBuffer(
        hostname,
        dstAddress,
        proxyBuffer2.getBuffer(),
        0,
        labels,
        expectBlocked,
        proxyssl,
        cacheManager);
  }

  public static void checkDnsBlockBuffer(
      String hostname,
      InetSocketAddress resolvedAddress,
      ByteBuffer buffer,
      int offset,
      String[] labels,
      boolean expectBlocked,
      ProxyServerContext proxyssl,
      CacheManager cacheManager) {
    if (!isDnsEnabled()) return;
    boolean blocked = false;
    DnsProtocolConfig.BlockDetectionConfig config = getBlockConfig(proxyssl);
    if (config == null) return;
    // resolvedAddress must hold a resolved InetAddress, because its host address string is
    // compared against the configured server ranges.
    String resolvedHost = resolvedAddress.getAddress().getHostAddress();
    // Only responses from the configured server addresses are checked for blocking.
    if (config.isServerCidrAddress(resolvedHost)) {
      blocked = config.isBlocked(buffer, offset, expectBlocked);
    }
    // The simulate preference takes this path even when the answer came from a server outside the
    // configured ranges.
    if (blocked || proxyssl.getDnsSettings().getBoolean(PreferenceKey.SIMULATE_DNS_BLOCKING)) {
      LOG.info("Blocked: {} {}", hostname, labels);
      DataUsageAggregator.INSTANCE.incrementBlockedCount();
      sendBlockNotification(hostname, config, labels, proxyssl, cacheManager);
    }
  }

  // checks whether a response from a proxy bypass address shows a block
  public static void checkProxyBypassBlock(
      String hostname,
      InetSocketAddress dstAddress,
      HttpRequest request,
      HttpResponse response,
      String[] labels,
      DataCompressionProxyForwardingConfig dcpConfig,
      ProxyServerContext context,
      CacheManager cacheManager) {
    if (!isDnsEnabled()) return;
    DnsProtocolConfig.BlockDetectionConfig config = getBlockConfig(context);
    if (config == null) return;

    boolean blocked = false;
    // This one-element array lets isBlocked write back whether the host matches. It starts true,
    // so the notification is sent unless it is cleared.
    boolean[] hostMatches = new boolean[] { true };

    // With a null dcpConfig, or a destination that is not a bypass address, blocked stays false
    // and only the simulate preference can trigger the path below.
    if (dcpConfig != null) {
      if (dcpConfig.isProxyBypassAddress(dstAddress.getAddress().getHostAddress())) {
        LOG.debug("Block check matches proxy: {} {}", hostname, dstAddress);
        blocked = config.isBlocked(response, request, hostMatches);
      }
    }

    if (blocked || context.getDnsSettings().getBoolean(PreferenceKey.SIMULATE_DNS_BLOCKING)) {
      LOG.info("Blocked: {} {}", hostname, labels);
      DataUsageAggregator.INSTANCE.incrementBlockedCount();
      // A block is counted even when the host does not match; only the notification depends on the
      // match.
      if (hostMatches[0])
        sendBlockNotification(hostname, config, labels, context, cacheManager);
    }
  }

  /**
   * Shows at most one notification per configured interval and formats the localized text to fit
   * within 80 characters.
   */
  private static void sendBlockNotification(
      String hostname,
      DnsProtocolConfig.BlockDetectionConfig config,
      String[] labels,
      ProxyServerContext context,
      CacheManager cacheManager){
    long now = System.currentTimeMillis();
    // Example: with an interval of 60000, a last notification at 1000 and now at 30000, 29000 <
    // 60000, so it is skipped. A skip leaves lastNotificationTime unchanged, so the interval
    // counts from the last notification actually shown.
    if ((now - lastNotificationTime) < config.getMinNotificationInterval()) {
      LOG.info(
          "Skipping blocked notification: {} {}<{}",
          hostname,
          now - lastNotificationTime,
          config.getMinNotificationInterval());
      return;
    }

    lastNotificationTime = now;
    String message = LocalizedTextConfig.get(config.getNotifText());
    final int maxLen = 80;
    // Text without a %s placeholder is shown unchanged.
    if (message.contains("%s")) {
      String url = UrlUtil.getDomainSuffix(hostname);
      String domain = null;
      // labels needs at least two entries. labels[1] is shown only when the settings report it as
      // a resolved name.
      if (context.getSettings().isResolvedName(labels[1])) domain = labels[1];
      if (domain != null && labels[0] != null && !config.isHostnameForStatsource(labels[0])) {
        final int maxDomain = 50;
        // Space left for the label, at least 30
        int textSpace = Math.max(30, maxLen - Math.min(url.length(), maxDomain) - message.length() + 2);
        domain = TextUtils2.truncateEnd(domain, textSpace);
        // The url gets what is left after the label, the message and the ": " separator.
        url = TextUtils2.truncateMiddle(url, maxLen - domain.length() - message.length() - 3);
        domain = domain + ": " + url;
      } else domain = TextUtils2.truncateMiddle(url, maxLen - message.length());
      message = String.format(message, domain);
    }
    LOG.info("Block notified: {} {}", hostname, labels);
    String title = LocalizedTextConfig.get(config.getNotifTitle());
    // An empty title is passed as null.
    if (title == null || title.length() == 0) title = null;
    cacheManager.showNotificationWithUri(
        14,
        title,
        message,
        false,
        "sampleapp://featurescreen/block");
  }

}
