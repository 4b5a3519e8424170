/*
 * Supplies the proxy server with its environment. It mostly returns injected collaborators, and
 * adds the local-network address checks, app auto-exclusion, quota notifications, domain prompting
 * and app/host restriction rules the proxy calls into. The constructor registers a service-state
 * listener that fetches the MMC value once the service reaches STARTED, and a connection-type
 * listener that caches the WifiInfo whenever the type becomes WIFI. isAllowedAddress reads that
 * cached WifiInfo, and both address-registration methods act only when isAllowedAddress passes.
 * The blocked-traffic config is read once at construction, and currentApp is a static field shared
 * by all instances.
 */
package com.velledex.cacheengine;

import android.system.OsConstants;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache.NetworkRestrictor;
import com.velledex.cache.ProxyContext;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.stats.CacheStatisticsListener;
import com.velledex.f.stats.StatisticsObserver;
import com.velledex.f.stats.ListenerTypes;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.ContextHolder;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.ProxyManager;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.SystemEventListener;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.common.config.BlockedTrafficDetectionConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.core.Callback;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.core.ServiceStateListener;
import com.velledex.core.TextUtils2;
import com.velledex.core.Transformer;
import com.velledex.q.error.LoadException;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.EntryReader;
import com.velledex.nio.RateEstimator;
import com.velledex.http.HttpHeaders;
import com.velledex.http.HttpRequest;
import com.velledex.net.NetUtils;
import com.velledex.proxyserver.DcpAccessibilityTester;
import com.velledex.proxyserver.ProxyAccessTestThread;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cache4.ReportCallback;
import com.velledex.cache4.ServerQuotaOperations;

import java.io.FileNotFoundException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

public class ProxyController implements ProxyServerContext {

  private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ProxyController.class.getSimpleName());

  private final Context context;

  private final ClientManager clientManager;
  private final ConnectionContext networkStateProvider; 
  private final DataCompressionProxyManager compressionProxyManager;
  private final ConnectionStateManager connectionTypeSource;

  private final CacheUsageStore proxySettings;
  private final ConnectionSpeedTracker serverRegistry;
  private final ProxyRequestListener proxyServer;
  private final TrafficStateListener appExclusionManager;
  private final ServiceManagerDelegate serviceRestarter;

  private final Preferences preferences;
  private final TrafficDao connectionTracker;
  private final MmcReporter mmcReporter;

  private final ProxyTestState addressResolver;
  private final ProxyTestCallback proxyRunner;
  private final BillingSettings networkStatus;
  private final NetworkCallbacks controllerState;
  private final NetworkRestrictor restrictionFilter;
  private final ContextHolder broadcaster;
  private final ServerQuotaOperations networkSettings;
  private final EntryReader entryReader;

  private final ProxyAccessTestThread cacheWorker;

  private final RateEstimator requestLog;
  
  private final AgentSettings serverConfig;
  private final ReportCallback reportCallback;
  private final SystemEventListener wifiStateMonitor;

  /**
   * The last WifiInfo seen when the connection type switched to WIFI. It is null until then and
   * left unchanged when the type changes to anything else, so isAllowedAddress may compare against
   * an earlier Wi-Fi address.
   */
  private WifiInfo connectionInfo;

  private final BlockedTrafficDetectionConfig blockedTrafficConfig;
  
  /**
   * Static and public, written by setSessionId with the MMC session id, so the last value set by
   * any instance is visible everywhere.
   */
  public static String currentApp = "";
  
  public ProxyController(Context context, ClientManager clientManager,
      ConnectionContext networkStateProvider, // Connection detector
      DataCompressionProxyManager compressionProxyManager,
      ConnectionStateManager connectionTypeSource,
      CacheUsageStore proxySettings,
      ConnectionSpeedTracker serverRegistry,
      ProxyRequestListener proxyServer,
      TrafficStateListener appExclusionManager,
      ServiceManagerDelegate serviceRestarter,
      Preferences preferences, TrafficDao connectionTracker,
      ProxyAccessTestThread cacheWorker, MmcReporter mmcReporter,
      ProxyTestState addressResolver, ProxyTestCallback proxyRunner,
      BillingSettings networkStatus,
      NetworkCallbacks controllerState, NetworkRestrictor restrictionFilter,
      ContextHolder broadcaster, ServerQuotaOperations networkSettings,
      EntryReader entryReader, final AgentSettings serverConfig,
      final ReportCallback reportCallback) {

    this.context = context;

    this.clientManager = clientManager;
    this.networkStateProvider = networkStateProvider;
    this.compressionProxyManager = compressionProxyManager;

    this.proxySettings = proxySettings;
    this.serverRegistry = serverRegistry;
    this.proxyServer = proxyServer;
    this.appExclusionManager = appExclusionManager;
    this.serviceRestarter = serviceRestarter;

    this.preferences = preferences;
    this.connectionTracker = connectionTracker;
    this.mmcReporter = mmcReporter;

    this.addressResolver = addressResolver;
    this.proxyRunner = proxyRunner;
    this.networkStatus = networkStatus;

    this.controllerState = controllerState;
    // Read once here, so getBlockingConfig does not see later changes to the global config.
    this.blockedTrafficConfig = MoboConfigInstance.get().getGlobal().getBlockedTrafficDetectionConfig();
    this.restrictionFilter = restrictionFilter;
    this.broadcaster = broadcaster;
    this.networkSettings = networkSettings;
    this.entryReader = entryReader;

    this.requestLog = new RateEstimator();
    
    this.serverConfig = serverConfig;
    this.reportCallback = reportCallback;

    this.cacheWorker = cacheWorker;
    // When the state becomes STARTED, the MMC value is fetched with the agent filters; the
    // listener is then passed to reportCallback.onSuccess.
    this.wifiStateMonitor = new SystemEventListener(new ServiceStateListener() {

      @Override
      public void onStateChanged2(final ServiceState2 newState) {
        if (newState == ServiceState2.STARTED) {
          mmcReporter.fetchMmcValue(true, serverConfig.getFilters());
        }
      }

    });
    reportCallback.onSuccess(wifiStateMonitor);

    this.connectionTypeSource = connectionTypeSource;
    // Only WIFI updates connectionInfo. The WifiManager comes from the application context, and
    // when it is null the previous value stays.
    connectionTypeSource.addListener(new Callback() {
      @Override
      public void callback(Object obj) {
        final ConnectionType connectionType = (ConnectionType) obj;
        if (connectionType == ConnectionType.WIFI) {
          final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
          if (wifiManager != null) {
            connectionInfo = wifiManager.getConnectionInfo();
          }
        }
      }

    });
  }

  @Override
  public ProxyRequestListener getSettings() {
    return proxyServer;
  }

  /**
   * DhcpInfo.serverAddress keeps the first octet in its lowest byte, so the bytes are taken low to
   * high: 0x0101A8C0 becomes 192.168.1.1. The result is false when no DHCP info is available or
   * the address cannot be built.
   */
  private boolean isFromDhcpServer(final InetSocketAddress inetSocketAddress) {
    boolean isFromDhcpServer = false;
    final WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
    if (dhcpInfo != null) {
      final int ipAddr = dhcpInfo.serverAddress;
      final byte[] addressBytes = new byte[] { (byte) (ipAddr & 0xFF), (byte) ((ipAddr >> 8) & 0xFF), (byte) ((ipAddr >> 16) & 0xFF), (byte) (ipAddr >> 24 & 0xFF) };
      InetAddress dhcpServerAddress;
      try {
        dhcpServerAddress = InetAddress.getByAddress(addressBytes);
        if (logger.isDebugEnabled()) {
          logger.debug("Request address: " + inetSocketAddress + " DHCP server: " + dhcpServerAddress);
        }
        isFromDhcpServer = dhcpServerAddress.equals(inetSocketAddress.getAddress());
      }
      catch (final UnknownHostException e) {
        // Do nothing.
      }
    }
    return isFromDhcpServer;
  }

  /**
   * Null addresses are rejected. Site-local, multicast and broadcast destinations and the DHCP
   * server are allowed, and anything else must match the cached Wi-Fi address.
   */
  @Override
  public boolean isAllowedAddress(final InetSocketAddress destAddress) {
    if (destAddress == null || destAddress.getAddress() == null) {
      return false;
    }
    if (destAddress.getAddress().isSiteLocalAddress() || destAddress.getAddress().isMulticastAddress() || NetUtils.isBroadcastOrMulticast(destAddress.getAddress())) {
      return true;
    }
    if (isFromDhcpServer(destAddress)) {
      return true;
    }
    // Otherwise allow only addresses whose first two octets match the wifi address
    final WifiInfo info = connectionInfo;
    if (info == null) {
      return false;
    }
    final int ipAddress = info.getIpAddress();
    final byte ipHigh = (byte) (ipAddress >> 8 & 0xFF);
    final byte ipLow = (byte) (ipAddress & 0xFF);
    if (ipLow == 0) {
      return false;
    }
    final byte[] addressBytes = destAddress.getAddress().getAddress();
    final byte destHigh = addressBytes[0];
    final byte destLow = addressBytes[1];

    return ipLow == destHigh && ipHigh == destLow;
  }

  /**
   * Only allowed addresses are handled, and requests with a browser User-Agent are skipped. The
   * foreground app name goes to the exclusion manager; if it cannot be determined,
   * registerAddresses looks the app up from the socket pair instead.
   */
  @Override
  public void registerRequestAddresses(final int requestId, final InetSocketAddress localAddress, final InetSocketAddress remoteAddress, final HttpRequest requestLine) {
    if (isAllowedAddress(remoteAddress)) {
      if (requestLine != null && requestLine.getHeaders() != null && MoboConfigInstance.get().getGlobal().isBrowserUserAgent(TextUtils2.nullToEmpty(requestLine.getHeaders().getFirst(HttpHeaders.HeaderName.USER_AGENT)))) {
        logger.warn("Ignoring browser user agent: " + requestLine.getHeaders().getFirst(HttpHeaders.HeaderName.USER_AGENT));
        return;
      }
      String foregroundApp;
      try {
        foregroundApp = ProxyManager.getForegroundApp(context);
        logger.warn("Local address: " + remoteAddress + ", app: " + foregroundApp + "request: " + (requestLine == null ? "null" : requestLine.getHead(false)));
        appExclusionManager.setAddress(foregroundApp);
      }
      catch (final WrappedException e) {
        registerAddresses(requestId, localAddress, remoteAddress);
      }
    }
  }

  /**
   * Finds the app owning the TCP connection. Unless it is a browser app or already listed, its
   * first name is added to AUTO_EXCLUDED_APPS and a service restart is requested, so a repeat call
   * for the same app changes nothing. The stored set is copied into a new HashSet before being
   * modified and written back.
   */
  @Override
  public void registerAddresses(final int requestId, final InetSocketAddress localAddress, final InetSocketAddress remoteAddress) {
    if (isAllowedAddress(remoteAddress)) {
      try {
        final String[] appNames = proxyServer.findNames(OsConstants.IPPROTO_TCP, localAddress, remoteAddress);
        final Set<String> autoExcludedApps = new HashSet<String>();
        autoExcludedApps.addAll(preferences.getStringSet(PreferenceKey.AUTO_EXCLUDED_APPS));
        if (!autoExcludedApps.contains(appNames[0]) && !MoboConfigInstance.get().getGlobal().isBrowserApp(appNames[0])) {
          autoExcludedApps.add(appNames[0]);
          preferences.setStringSet(PreferenceKey.AUTO_EXCLUDED_APPS, autoExcludedApps);
          logger.warn("Restarting for auto-exclusion: app={} to={}", appNames, remoteAddress);
          serviceRestarter.setServiceChange(true, true);
        }
      }
      catch (final WrappedException e) {
        logger.warn("Unable to find app for m/b-cast exclusion: from={} to={}", localAddress, remoteAddress);
      }
    }
  }

  @Override
  public ConnectionTypeInfo getDefaultSettings() {
    return networkStateProvider.getCurrentConnectionInfo();
  }

  @Override
  public ConnectionTypeInfo getConnectionSettings(final ConnectionType connectionType) {
    return networkStateProvider.getConnectionInfo(connectionType);
  }

  @Override
  public ConnectionType getConnectionType() {
    return connectionTypeSource.getConnectionType();
  }

  @Override
  public Preferences getDnsSettings() {
    return preferences;
  }

  @Override
  public NetworkCallbacks getNetworkInfo() {
    return controllerState;
  }

  /**
   * Hands DcpAccessibilityTester the proxy runner, the agent filters and a callback that runs the
   * accessibility test on cacheWorker. The callback ignores its argument and returns null.
   */
  @Override
  public void shutdown() {
    DcpAccessibilityTester.handleInaccessible(new Transformer() {
      @Override
      public Object func(final Object ignored) {
        cacheWorker.runAccessibilityTest();
        return null;
      }
    }, proxyRunner, serverConfig.getFilters());
  }

  @Override
  public CacheUsageStore getCache() {
    return proxySettings;
  }

  @Override
  public DataCompressionProxyManager getCompressionManager() {
    return compressionProxyManager;
  }

  /**
   * Tells the proxy runner that the server quota is reached, then broadcasts
   * SERVER_QUOTA_EXHAUSTED through the holder's context and logs the action.
   */
  @Override
  public void reloadConfig() {
    logger.warn("onQuotaReached");
    proxyRunner.onQuotaReached();
    final Intent intent = new Intent("com.velledex.cacheengine.notification.SERVER_QUOTA_EXHAUSTED");
    broadcaster.context.sendBroadcast(intent);
    ContextHolder.LOG.warn("Sent notification {}", intent.getAction());
  }

  /**
   * Broadcasts SERVER_QUOTA_EXPIRED with the remaining byte count in the data_remaining extra.
   */
  @Override
  public void setTimestamp(final long bytesRemaining) {
    logger.warn("onQuotaExpired: bytesRemaining={}", bytesRemaining);
    final Intent intent = new Intent("com.velledex.cacheengine.notification.SERVER_QUOTA_EXPIRED").putExtra("data_remaining", bytesRemaining);
    broadcaster.context.sendBroadcast(intent);
    ContextHolder.LOG.warn("Sent notification {}, bytesRemaining={}", intent.getAction(), bytesRemaining);
  }

  @Override
  public void setSessionId(final String mmcSessionId) {
    currentApp = mmcSessionId;
  }

  @Override
  public ConnectionSpeedTracker getRequestCounter() {
    return serverRegistry;
  }

  /**
   * Opens an entry of a zip resource through the client manager's manager, using the shared
   * EntryReader. Each statistics observer it asks for is a new CacheStatisticsListener built from
   * the listener parameters' account and preferences.
   */
  @Override
  public ProxyContext openResource(final String zipResourcePath, final String entryPath) throws FileNotFoundException, LoadException {
    return clientManager.getManager().openStream(zipResourcePath, entryPath, entryReader, new ListenerTypes.ListenerFactoryBase() {
      @Override
      public StatisticsObserver func(final ListenerTypes.ListenerParams args) {
        return new CacheStatisticsListener(args.account, args.preferences);
      }
    });
  }

  /**
   * Reflects the addressResolver's testsPassed flag at the moment of the call.
   */
  @Override
  public boolean isSecure() {
    return addressResolver.testsPassed.get();
  }

  @Override
  public InetSocketAddress resolveAddress(final int i) throws UnknownHostException {
    return addressResolver.getResolvedSocketAddress(i);
  }

  /**
   * The DNS_SAFE_DNS_LEVEL preference is stored as a string and parsed on every call, so a
   * non-numeric value makes Integer.parseInt throw NumberFormatException.
   */
  @Override
  public int getPort() {
    return Integer.parseInt(preferences.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
  }

  /**
   * Replaces the WHITELIST_ALTERNATE preference with the given set.
   */
  @Override
  public void setBlockedHosts(final Set<String> blockedHosts) {
    preferences.setStringSet(PreferenceKey.WHITELIST_ALTERNATE, blockedHosts);
  }

  @Override
  public String getHostName() throws WrappedException {
    return ProxyManager.getForegroundApp(context);
  }

  @Override
  public boolean isHttps() {
    return ServiceManager.isServiceStarted();
  }

  /**
   * Opens the domain blacklist dialog for blockedDomain, adding request_id only when one is given.
   * FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-Activity context. With no
   * dialog class configured, the call logs and throws IllegalStateException.
   */
  @Override
  public void setProperty(final String blockedDomain, final Integer requestId) {
    logger.warn("Prompting for domain " + blockedDomain);
    final Class domainBlacklistDialogActivityClass = CacheUtilities.getDomainBlacklistDialogActivityClass();
    if (domainBlacklistDialogActivityClass == null) {
      logger.error("No DomainBlacklistDialogActivity class configured");
      throw new IllegalStateException("No DomainBlacklistDialogActivity class configured");
    }
    final Intent intent = new Intent(context, domainBlacklistDialogActivityClass).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.putExtra("domain", blockedDomain);
    if (requestId != null) {
      intent.putExtra("request_id", requestId.intValue());
    }
    context.startActivity(intent);
  }

  @Override
  public BlockedTrafficDetectionConfig getBlockingConfig() {
    return blockedTrafficConfig;
  }

  @Override
  public RateEstimator getSession() {
    return requestLog;
  }

  /**
   * With network restriction off, or with neither whitelist set, every request passes. Otherwise a
   * request passes only when its app or host is whitelisted and neither is blacklisted, so an app
   * on appWhitelist whose host is on hostBlacklist is refused.
   */
  @Override
  public boolean matchesHost(int requestId, String appName) {
    NetworkRestrictor filter = restrictionFilter;
    boolean haveFilterRules = filter.callback.getBoolean(PreferenceKey.RESTRICT_NETWORK_ENABLED) && (filter.appWhitelist != null || filter.hostWhitelist != null);
    if (!haveFilterRules) {
      return true;
    }
    else {
      boolean appHostWhitelisted = NetworkRestrictor.containsApp(requestId, filter.appWhitelist) || NetworkRestrictor.matchesHost(appName, filter.hostWhitelist);
      boolean appHostBlacklisted = NetworkRestrictor.containsApp(requestId, filter.appBlacklist) || NetworkRestrictor.matchesHost(appName, filter.hostBlacklist);
      return appHostWhitelisted && !appHostBlacklisted;
    }
  }
  
  @Override
  public ServerQuotaOperations getTimer() {
    return networkSettings;
  }
  
  /**
   * Forwards the domain to the service as an error command.
   */
  @Override
  public void setDomain(String domain) {
    ServiceManager.sendErrorCommand(context, domain);
  }

  /**
   * Only logs the outcome at debug level.
   */
  @Override
  public void onServiced(final ServedBy servedBy, final String host, final long bytes, final int errors, final boolean whitelisted) {
    logger.debug("Served by {}: host={} bytes={} errors={} whitelisted={}", servedBy, host, bytes, errors, whitelisted);
  }
  
}
