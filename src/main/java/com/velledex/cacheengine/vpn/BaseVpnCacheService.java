/*
 * Runs an Android VPN service that routes IPv4 and global IPv6 traffic into a local tun interface
 * and hands it to in-process packet handling, a local TCP proxy server and DNS relays. Each
 * platform lifecycle call (create, start command, revoke, destroy, pause, start) goes to a
 * VpnLifecycleCallbacks strategy chosen from the license state, and that strategy calls back into
 * the matching *Impl method here. Start-up runs on a shared single-thread executor: initVpn sets
 * state 3, startImpl launches the proxy workers, and resume asks the tunnel controller to call
 * establish. establish builds the interface, starts the reader thread in run and sets state 4.
 * Packets read in run go to the TcpHandlerPool and replies come back through write, while teardown
 * and asyncStopThread undo this and integer commands in onCommand drive pause, resume, restart and
 * blocklist decisions.
 */
package com.velledex.cacheengine.vpn;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.NetworkSettingsManager;
import com.velledex.cacheengine.NetworkUtil;
import com.velledex.cacheengine.PackageStateListener;
import com.velledex.cacheengine.PackageUidResolver;
import com.velledex.cacheengine.PreferenceChangeEventHandler;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.cacheengine.app.datawhitelist.DataWhitelistUpdateActivity;
import com.velledex.cacheengine.manager.BondingPathManager;
import com.velledex.cacheengine.manager.CacheManager;
import com.velledex.cacheengine.manager.CacheStateReceiver;
import com.velledex.cacheengine.manager.ClientManager;
import com.velledex.cacheengine.manager.CommandCallback;
import com.velledex.cacheengine.manager.ConnectionChangeListener;
import com.velledex.cacheengine.manager.ManagerInstance;
import com.velledex.cacheengine.manager.ManagerHolder;
import com.velledex.cacheengine.manager.MmcReporter;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cache4.ReportCallback;
import com.velledex.cacheengine.manager.ProxyService;
import com.velledex.cacheengine.manager.ScreenReceiver;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.cacheengine.manager.SystemEventListener;
import com.velledex.cacheengine.manager.TeardownRunnable;
import com.velledex.cacheengine.manager.TrafficListenerFactory;
import com.velledex.cacheengine.manager.TrafficStateListener;
import com.velledex.cacheengine.manager.TunnelControllerBase;
import com.velledex.cacheengine.manager.UsageRecorder;
import com.velledex.cacheengine.manager.VpnProxyManager;
import com.velledex.cacheengine.vpn.service.BackgroundServiceType;
import com.velledex.cacheengine.vpn.service.UninitializedServiceType;
import com.velledex.cacheengine.vpn.service.VpnLifecycleCallbacks;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.config.ByteBufferPoolConfig;
import com.velledex.common.config.DataCompressionProxyForwardingConfig;
import com.velledex.common.config.DataCompressionProxyManager;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.Callback;
import com.velledex.core.ConnectionTypeHolder;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Diagnostics;
import com.velledex.core.Encryption;
import com.velledex.core.EventStore;
import com.velledex.core.NetworkCallbacks;
import com.velledex.core.NetworkEvents;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.Region;
import com.velledex.core.ServiceState2;
import com.velledex.core.ServiceStateListener;
import com.velledex.core.TextUtils2;
import com.velledex.core.Transformer;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.dns.ChannelReader;
import com.velledex.dns.DnsProxy;
import com.velledex.dns.HandlerFactoryHolder;
import com.velledex.dns.PacketHandler;
import com.velledex.dns.RelayListener;
import com.velledex.dns.SupportedAddressFamilies;
import com.velledex.dns.TcpHandlerPool;
import com.velledex.dns.UdpChannelReader;
import com.velledex.network.pcap.PcapRecorder;
import com.velledex.network.pcap.PcapWriter;
import com.velledex.network.rules.AkamaiWebApi;
import com.velledex.f.blacklist.DomainBlacklist;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.json.JsonParser2;
import com.velledex.net.DnsResolver;
import com.velledex.net.NetUtils;
import com.velledex.net.SocketCallbackSsl;
import com.velledex.net.SocketConnector;
import com.velledex.nio.ChannelServerWorker;
import com.velledex.nio.ServerConfig;
import com.velledex.nio.SharedHolder;
import com.velledex.nio.SocketManager;
import com.velledex.nio.TcpServer;
import com.velledex.packet.IpPacket;
import com.velledex.packet.IpPacketParser;
import com.velledex.packet.TcpPacket;
import com.velledex.packet.TcpSegment;
import com.velledex.proxyserver.ByteBufferPool;
import com.velledex.proxyserver.ClientConnection;
import com.velledex.proxyserver.PassThroughHandler;
import com.velledex.proxyserver.ProxyConnectionManager;
import com.velledex.proxyserver.ProxyBuffer;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.proxyserver.ProxyRequestRouter;
import com.velledex.proxyserver.ProxyServerContext;
import com.velledex.proxyserver.ProxyTestCallback;
import com.velledex.proxyserver.ProxyTestState;
import com.velledex.requestkey.RequestIdentifier;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.CacheUsageStore;
import com.velledex.cache4.ConnectionSpeedTracker;
import com.velledex.cache4.TaskStatuses;
import com.velledex.cache4.ProblemReporter;
import com.velledex.cache4.ReportFileSource;
import com.velledex.device.BlacklistStore;
import com.velledex.platform.BroadcastHelper;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.ForegroundNotifications;
import com.velledex.util.ForegroundNotifier;
import com.velledex.util.NotificationOverlayManager;
import com.velledex.util.ProxyProbeUtils;
import com.velledex.util.ServiceStartLatch;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousCloseException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.Channel;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.xbill.DNS.SocketBinder;

/**
 * One instance fills several roles at once: packet-handler factory, socket manager, config
 * callback, preference listener and the Runnable for the tun reader thread.
 * HandlerFactoryHolder.handlerFactory points at it from onCreateImpl until onDestroyImpl.
 */
public abstract class BaseVpnCacheService extends VpnService implements SharedPreferences.OnSharedPreferenceChangeListener,
        CommandCallback, SocketManager, Callback<MoboConfig>, PacketHandler, Runnable {
    protected static final Logger      LOGGER            = LoggerFactory2.INSTANCE.getLogger(BaseVpnCacheService.class.getSimpleName());
    private static final long          LARGEMEM_RAM_MIN  = -1073741824L;
    /**
     * MTU that initBuffers writes into the VPN_MTU preference on devices that pass the
     * large-memory check, when the stored value is smaller.
     */
    private static final int           LARGEMEM_MTU_SIZE = 8192;
    private static final int           LARGEMEM_PROXYBUFFER_SIZE = 16384;

    /**
     * Numbers the reader threads VpnServer-0, VpnServer-1 and so on. The counter is static, so the
     * numbering continues across service instances.
     */
    private static final AtomicInteger COUNT             = new AtomicInteger();
    /**
     * Guards lazy creation of the static executor used by submitExecutable. Because the executor
     * is static and single-threaded, every instance's queued tasks run one at a time in submission
     * order.
     */
    private static final Object        executorLock      = new Object();
    private static ExecutorService     taskExecutor;
    /**
     * Counts "Invalid argument" write failures. It is reset by each successful header-plus-payload
     * write, and more than 20 in a row trigger a restart.
     */
    private static int                 writeErrors;
    /**
     * Fallback server added to the builder when the network reports no DNS servers, or no IPv4
     * one.
     */
    public static final String         DEFAULT_DNS       = "8.8.8.8";
    /**
     * The tun interface's own addresses, a /32 and a /64. getValidAddress also passes them to
     * NetUtils.isAllowedAddress so the tunnel's addresses are never taken for the real network's.
     */
    public static final String         VPN_ADDRESSv4     = "10.8.0.1";
    public static final String         VPN_ADDRESSv6     = "fd12:3456:789a:1::1";
    /**
     * Passed together with VPN_ADDRESSv6 as the second list to isAllowedAddress when filtering
     * interface addresses.
     */
    public static final String VPN_6TO4_ADDRESS = "2002:";
    /**
     * Returned from onStartCommand by the licensed strategy; the value 1 equals
     * Service.START_STICKY.
     */
    public static final int            SERVICE_START_TYPE = 1;
    /**
     * Request code of the PendingIntent that the alarm uses to restart the service after a
     * destroy.
     */
    protected static final int         RESTART_CODE      = 1;
    private static final String        PCAP_FILENAME     = "packets.pcap";

    /**
     * Current lifecycle strategy. getMyServiceType reassigns it on create, revoke and every pause,
     * so a license change takes effect at those points.
     */
    protected VpnLifecycleCallbacks myServiceType;
    /**
     * Runs tunnel opening and closing. It is set in onCreateImpl and nulled in onDestroyImpl;
     * after that, pauseImpl tears down directly.
     */
    protected         TunnelControllerBase tunnelStateController;
    /**
     * Keeps the loop in run going. It is set under the service monitor in startThread and cleared
     * by the task that asyncStopThread queues.
     */
    private volatile  boolean              isRunning        = false;
    private volatile boolean              isShutdownSleep  = false;
    @Inject protected UsageRecorder           statHandler;
    @Inject protected StoreFactory dataUsageFactory;

    @Inject protected JsonParser2    jsonParser;
    /**
     * EventBus used for sending connection event notifications
     */
    @Inject
    protected         ReportCallback        eventBus;
    @Inject           MitmDetector               mITMState;
    protected         DomainBlacklist            domainBlacklistManager;
    /**
     * Packet handler pool for tun traffic. startThread creates it lazily, and asyncStopThread
     * stops it and sets it to null under packetManagerLock.
     */
    protected TcpHandlerPool pManager;
    @Inject
    protected ProxyRequestListener procReader;
    @Inject
    protected EventStore gpsLocation;
    @Inject
    protected NetworkSettingsManager featureManager;
    @Inject
    protected ReportFileSource prHelper;
    @Inject
    protected ServiceManagerDelegate serviceManagerState;
    @Inject
    protected AgentSettings ssidPrefs;
    @Inject
    protected BillingSettings telephonyManager;
    @Inject protected ManagerInstance activationHandler;
    @Inject
    protected BlacklistStore  domainBlacklist;
    @Inject
    protected ClientManager clientController;
    @Inject
    protected DataCompressionProxyManager dcpManager;
    @Inject
    protected NetworkCallbacks effectiveOptimizationLevel;
    @Inject
    protected TrafficListenerFactory responseEventHandlerFactory;

    @Inject protected ConnectionSpeedTracker connectionClassManager;
    @Inject protected CacheUsageStore    bitrateManager;

    @Inject protected ProxyServerContext proxyPlatform;
    @Inject protected ProxyConnectionManager pathManager;
    @Inject protected ServiceStateChecker platformRestrictions;
    @Inject protected Preferences moboSharedPrefs;
    @Inject protected ConnectionStateManager connectionDetailsManager;

    @Inject
    protected NetworkProbe clientContext;
    @Inject
    protected CacheManager                                                   uiHelper;
    @Inject protected ProxyTestCallback     dcpNotificationState;
    @Inject protected ProxyTestState dcpTestResults;
    @Inject protected ServiceStartLatch startServiceWaitLock;
    /**
     * Listens for carrier data connection changes
     */
    protected         PhoneStateListener phoneListener    = null;
    @Inject protected ConnectionContext cacheEngineContext;
    /**
     * Primary DNS server added to the VPN
     */
    private           String     primaryDns;
    /**
     * State number returned by serviceManagerState.setNetworkType. It is 1 at creation and after a
     * completed stop, 3 while initVpn runs, 2 while stopping, and 4 once the tunnel is
     * established. establish and teardown both refuse to act in state 1.
     */
    protected int             state                   = 1;
    /**
     * Current data connection state.
     */
    protected int dataDirection           = -1;
    /**
     * Last telephony data-connection state seen. 5 is only the starting value; the first
     * DATA_CONNECTED event replaces it.
     */
    protected volatile int             connectionState         = 5;
    /**
     * Current active connection type: mobile, WiFi etc.
     */
    protected ConnectionType           currentConnectionType   = null;
    /**
     * Tun interface returned by Builder.establish. While it is non-null, establish only re-checks
     * the live tunnel instead of building a new one; asyncStopThread closes it and sets it to
     * null.
     */
    protected ParcelFileDescriptor mInterface;
    private BroadcastReceiver          installReceiver;
    protected CacheStateReceiver       stateReceiver;
    protected CacheStateReceiver       dcpStateReceiver;
    protected boolean                  wifiPrivacyNotificationShown     = false;

    @Inject
    protected ManagerHolder         broadcastReceiverFactory;
    @Inject protected MmcReporter dcpLauncher;
    private BroadcastReceiver          screenReceiver;
    private BroadcastReceiver          dozeReceiver;
    private IntentFilter               screenFilter, dozeFilter;

    /**
     * Resets the network testing state when the connection type changes
     */
    ConnectionChangeListener          connectionChangeListener;

    protected ProxyRequestRouter requestManager;
    /**
     * Thread that reads packets from the VPN interface
     */
    private           Thread              vpnThread;
    /**
     * Time in milliseconds when the tun interface was last closed, reset to 0 after a successful
     * establish. On models that use a resume delay, establish holds off until
     * getResumeAfterExitDelayMS has passed since this time.
     */
    private volatile long vpnInterfaceClosedTime;
    /**
     * Makes packet handling in run exclusive with the stop task, which stops and nulls pManager. A
     * packet is never handed to the pool while it is being stopped.
     */
    private final Object packetManagerLock     = new Object();
    /**
     * Idle SSL sessions keyed by channel. recycle stores them, getSession looks them up, and
     * close(Channel) drops the entry when the channel closes.
     */
    private final ConcurrentHashMap<SocketChannel, SocketCallbackSsl> dcpSessions        = new ConcurrentHashMap<SocketChannel, SocketCallbackSsl>();
    private       SystemEventListener networkTrafficRedirectingStateChangeListener;
    ForegroundNotifier                foregrounder;

    private BondingPathManager.NetworkInfoListener networkInfoListener;
    private VpnMITMBroadcastReceiver mITMBroadcastReceiver;
    @Inject protected       TrafficStateListener proxyServiceManager;
    PreferenceChangeEventHandler listenerAdapter;
    /**
     * Open and close counters. getOpenSockets reports their difference, and every create and close
     * log line prints both.
     */
    protected final AtomicInteger socketsOpened = new AtomicInteger();
    protected final AtomicInteger socketsClosed = new AtomicInteger();
    /**
     * Reusable two-slot array for writing header and payload in one gathering write.
     * outBuffersLock stops concurrent writers from overwriting each other's slots.
     */
    private ByteBuffer[] outBuffers = new ByteBuffer[2];
    private final Object        outBuffersLock      = new Object();
    /**
     * Local TCP proxy server. startImpl creates its worker threads and the stop task joins them;
     * establish will not resume while it is null.
     */
    protected             TcpServer        scheduler           = null;
    private Messenger proxyManagerService = null;
    /**
     * Whether bindService succeeded. It prevents binding twice and is cleared when the connection
     * drops or on destroy.
     */
    private boolean bound = false;
    /**
     * Set by restart. The licensed strategy's destroy reads and clears it to decide whether to
     * schedule an alarm restart.
     */
    volatile boolean restartCalled;
    /**
     * teardown clears this when a resume will follow. It is set again only after the tun device is
     * gone or the restart delay has run out, and establish returns early while it is false, so no
     * new tunnel is built over a closing one.
     */
    private final AtomicBoolean resumeAllowed = new AtomicBoolean(true);
    /**
     * One-shot flag set by pause command extra 511. The next establish leaves out IPv6 addresses
     * and routes, then clears it.
     */
    private boolean overrideIpv6Disabled = false;
    /**
     * DNS entry skipped when copying the network's servers into the VPN builder.
     */
    protected final String DNS_IGNORE = "0.0.0.0";
    /**
     * TrafficStats.setThreadStatsUid, looked up by reflection in onCreateImpl. It stays null when
     * the lookup fails.
     */
    protected Method                        setThreadStatsUid;

    /**
     * Mirrors the TRACE_PACKETS preference. While true, write and each capture overload also
     * append the packet to the pcap file.
     */
    private boolean tracePackets = false;
    private final PcapRecorder pcapFileManager = new PcapWriter();
    private FileChannel channelIn;
    private FileChannel channelOut;
    /**
     * The tun descriptor in two forms: as a FileDescriptor for the channels in run, and as an int
     * for the readability check. Both are taken from mInterface just before startThread.
     */
    private FileDescriptor fd;
    private int fdInt;
    /**
     * Address families found at the last establish, with a flag for each family that got a route.
     * Comparing them with the new families decides whether a live tunnel must be rebuilt.
     */
    private SupportedAddressFamilies supportedAddressFamilies;
    /**
     * On connect, stores a Messenger for the proxy manager service and starts the heartbeat. On
     * disconnect, it clears the Messenger, marks the service unbound, and starts and binds again.
     */
    private ServiceConnection proxymanagerServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {
            LOGGER.warn("onServiceConnected");
            proxyManagerService = new Messenger(service);
            proxyServiceManager.start();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            LOGGER.warn("onServiceDisconnected");
            proxyManagerService = null;
            bound = false;
            startAndBindService();
        }
    };
    /**
     * Set when this service asks for its own stop. On API 26+, onDestroyImpl treats a destroy
     * without it as an external stop caused by background execution limits.
     */
    protected boolean selfStopped = false;
    /**
     * Passed to clientController.setClientEnabled in stop; stopMe(false) records a stop the user
     * did not ask for.
     */
    protected boolean cleanStop = true;
    /**
     * Tri-state safe-DNS result. null means unknown or reset by a network change, TRUE means the
     * IP tracker setup succeeded, and FALSE means it failed; isSafeDnsReady throws while it is
     * null.
     */
    private Boolean safeDnsReady = null;
    /**
     * Consecutive failed safe-DNS setups. After the failure that reaches MAX_MAKESAFE_ATTEMPTS no
     * further retry is scheduled, and a success resets the count to 0.
     */
    private int makeSafeAttempts = 0;
    private final int MAX_MAKESAFE_ATTEMPTS = 60;
    private Transformer<Void, Boolean> makeSafeDnsReadyFn;
    private ActivityManager g_activityManager;
    private ActivityManager.MemoryInfo g_memoryInfo;
    /**
     * MTU given to the VPN builder. It starts from config, and initBuffers replaces it with the
     * preference value capped at the client buffer size.
     */
    private int _mtu = MoboConfigInstance.get().getGlobal().getVpn().getMtu();
    /**
     * Largest single header-plus-payload write toward the device and when it was last logged.
     * write logs a new maximum at most once every 5000 ms.
     */
    private long g_bytesWrote;
    private long g_maxMtuDown = 0;
    private long g_newMtuDown = 0;
    private long g_lastMtuLog = 0;
    /**
     * Network-test state and no-connectivity flags. It is reset when the connection type changes,
     * when the interface closes, and on command 515.
     */
    private final NetworkTestState svcState = new NetworkTestState();


    /**
     * Sets the app to foreground level, showing/hiding the notification
     * if in foreground mode.
     */
    public void setForegrounded(boolean onff) {
        serviceManagerState.setForegroundService(onff);
    }

    /**
     * Installs the notification text formatter and tries to go foreground before anything else. It
     * then stores this instance in the cache holder and hands the rest of creation to the strategy
     * from getMyServiceType; the licensed strategy calls onCreateImpl.
     */
    @Override
    public final void onCreate() {
        super.onCreate();

        ForegroundNotifications.setTextFormatter(new Transformer<String, String>() {
            final NotificationTextBuilder notificationTextBuilder = new NotificationTextBuilder(getApplicationContext());

            @Override
            public String func(final String text) {
                return notificationTextBuilder.buildNotificationText(text);
            }
        });

        foregrounder = new ForegroundNotifier(this);
        final boolean foregrounded = foregrounder.startForegroundIfNeeded(null);

        CacheHolder.INSTANCE.getCache(getApplicationContext()).store(this);
        setForegrounded(foregrounded);
        myServiceType = getMyServiceType();
        myServiceType.create();
    }

    /**
     * Does the real setup. It wakes a thread waiting on the start latch, registers broadcast
     * receivers and event-bus listeners, builds the blocklist and request router, and
     * reinitialises the VPN at once if it was enabled with a VPN before. onDestroyImpl unregisters
     * what is registered here.
     */
    protected void onCreateImpl() {

        final ServiceStartLatch startServiceWaitLock = this.startServiceWaitLock;
        // Marks the service started and wakes one waiter on the latch lock. This is done first so
        // a caller blocked until the service exists can go on.
        synchronized (startServiceWaitLock.lock) {
            startServiceWaitLock.started = true;
            startServiceWaitLock.lock.notify();
        }

        connectionDetailsManager.refresh();
        CacheUtilities.registerForServiceManagerActions (featureManager, this, broadcastReceiverFactory.getServiceManager(), LOGGER,
                "Registered ServiceManager for Connectivity and AP BroadCast");


        // Failure is only logged; creation continues either way.
        if(CacheUtilities.registerForConnectivityAction(this, broadcastReceiverFactory.getSoftwareUpdateManager())) {
            LOGGER.warn("Registered for connectivity changes");
        }  else {
            LOGGER.error("Failed to register for connectivity changes");
        }

        // so that we can detect changes
        listenerAdapter = new PreferenceChangeEventHandler(this);

        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.error("Getting the CacheFront version", e);
            version = "unknown";
        }
        LOGGER.warn("Created (v" + version + "), buildVer=" + Build.VERSION.SDK_INT);

        // Two state receivers: one dispatches commands and state changes to this service, the
        // other to the proxy test callback.
        stateReceiver = new CacheStateReceiver(this);
        dcpStateReceiver = new CacheStateReceiver((CommandCallback) dcpNotificationState);
        PackageManager pm = getApplicationContext().getPackageManager();

        domainBlacklistManager = new DomainBlacklist(new PackageUidResolver(pm));
        // Configured before any traffic flows. It is refreshed again on package changes, config
        // updates and blocklist preference changes, since it is built with a package UID resolver.
        refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);

        requestManager = new ProxyRequestRouter(
                this,
                statHandler,
                proxyPlatform,
                ssidPrefs,
                effectiveOptimizationLevel,
                pathManager,
                responseEventHandlerFactory,
                clientContext,
                dcpLauncher,
                mITMState, uiHelper);

        // initialize phone data state monitor
        phoneListener = new PhoneStateListener() {

            @Override
            public void onDataActivity(int direction) {
                onPSLDataActivity(direction);
                super.onDataActivity(direction);
            }

            @Override
            public void onDataConnectionStateChanged(int state, int networkType) {
                onPSLDataConnectionStateChanged(state, networkType);
                super.onDataConnectionStateChanged(state, networkType);
            }

            @Override
            public void onSignalStrengthsChanged(SignalStrength ss) {
                try {
                    // A WrappedException while reading the level is ignored, and the path manager
                    // is not updated for that event.
                    pathManager.setCellSignal(ConnectivityUtils.getSignalLevel(ss));
                } catch (WrappedException e) {
                    // not an error if null
                }
            }

        };

        // Package installs and removals refresh the blocklist. An install that matches an excluded
        // app also pauses and resumes the VPN, and a removal evicts the UID from the process
        // reader.
        installReceiver = new PackageStateListener(eventBus) {
            @Override
            public void onPackageAdded(String packageName) {
                refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
                handleExcludedAppInstalled(packageName);
            }

            @Override
            public void onPackageRemoved(int uid) {
                refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
                procReader.evictUid(uid);
            }
        };

        IntentFilter packageIntentFilter = new IntentFilter();
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageIntentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Without the package scheme, ACTION_PACKAGE_ADDED and ACTION_PACKAGE_REMOVED broadcasts,
        // which carry package: URIs, would not match this filter.
        packageIntentFilter.addDataScheme("package");

        mITMBroadcastReceiver = new VpnMITMBroadcastReceiver();
        final IntentFilter mitmFilter = new IntentFilter();
        mitmFilter.addAction("com.mobolize.mitm.MITM_Detected");


        registerReceiver(installReceiver, packageIntentFilter);
        registerReceiver(stateReceiver, stateReceiver.stateFilter);
        registerReceiver(dcpStateReceiver, dcpStateReceiver.stateFilter);
        registerReceiver(mITMBroadcastReceiver, mitmFilter);

        // State 1 is the starting state; establish and teardown both do nothing while it holds.
        state = serviceManagerState.setNetworkType(1);
        eventBus.onSuccess(listenerAdapter);

        // must init this before it can be used
        connectionChangeListener = new ConnectionChangeListener() {
            @Override
            public void onChanged(ConnectionTypeHolder holder) {
                // Any change of connection type, including to or from null, clears the test state
                // so establish retests the network. The new type is stored either way.
                final NetworkTestState state = svcState;
                final ConnectionType newType = holder.connectionType;
                NetworkTestState.LOGGER.error("SvcState: connectionType now " + newType);
                if (newType != state.connectionType) {
                    NetworkTestState.LOGGER.warn("SvcState: connectionType changed, resetting network testing state");
                    state.reset();
                }
                state.connectionType = newType;
            }
        };
        eventBus.onSuccess(connectionChangeListener);

        try {
            // Looked up by reflection. A missing method only prints a stack trace and leaves
            // setThreadStatsUid null.
            setThreadStatsUid = TrafficStats.class.
                    getDeclaredMethod("setThreadStatsUid", Integer.TYPE);
            setThreadStatsUid.setAccessible(true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        // if VPN is enabled but the app doesn't show as enabled, re-establish
        // the VPN
        final boolean vpnServicePair = moboSharedPrefs.getBoolean(getPrefHasVpn());
        // Both the ENABLED flag and the subclass's has-VPN preference must be set.
        if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLED) && vpnServicePair) {
            LOGGER.warn("Auto reinitialize");
            initVpn();
        }

        VpnServiceSetup.init();

        dumpInstalledPackages();

        // Read once here. Later changes arrive through onSharedPreferenceChanged, which opens or
        // closes the same pcap file.
        tracePackets = moboSharedPrefs.getBoolean(PreferenceKey.TRACE_PACKETS);
        if (tracePackets) {
            try {
                pcapFileManager.open(makePcapFile());
            } catch (IOException e) {
                LOGGER.error("Error creating pcap file");
            }
        }

        // Publishes this instance as the packet handler factory. The safe-DNS setup checks it for
        // IPv6 support, and onDestroyImpl clears it.
        HandlerFactoryHolder.handlerFactory = this;
        // The controller opens by calling establish and closes by calling teardown. It stays on
        // the event bus until onDestroyImpl removes it.
        tunnelStateController = new TunnelStateController();
        eventBus.onSuccess(tunnelStateController);

        // Refreshes the foreground notification text whenever the service state changes.
        networkTrafficRedirectingStateChangeListener = new SystemEventListener(new ServiceStateListener() {

            @Override
            public void onStateChanged2(ServiceState2 newState) {
                foregrounder.refreshNotification(getApplicationContext(), moboSharedPrefs);
            }
        });
        eventBus.onSuccess(networkTrafficRedirectingStateChangeListener);
    }

    /**
     * Always the same path, so each open targets packets.pcap in the user logs directory.
     */
    private File makePcapFile() {
        return new File(AppDirectory.USER_DIR + "logs", PCAP_FILENAME);
    }

    /**
     * Logs each installed package name when diagnostics config asks for it; a null list is
     * skipped.
     */
    private void dumpInstalledPackages() {
        com.velledex.common.config.DiagnosticsConfig diagnosticsConfig = MoboConfigInstance.get().getGlobal().getDiagnosticsConfig();
        if (diagnosticsConfig.isLogInstalledPackages()) {
            List<PackageInfo> installedPackages = getPackageManager().getInstalledPackages(0);
            if (installedPackages != null) {
                for (PackageInfo pkg : installedPackages) {
                    LOGGER.warn("Installed package: {}", pkg.packageName);
                }
            }
        }
    }

    /**
     * Returns the intent so startAndBindService can bind with the same component.
     */
    private Intent startProxyManagerService() {
        Intent srv = new Intent(this, getProxyManagerClass());
        startService(srv);
        return srv;
    }

    private void stopProxyManagerService() {
        stopService(new Intent(this, getProxyManagerClass()));
    }

    private Class<?> getProxyManagerClass() {
        return VpnProxyManager.class;
    }

    /**
     * An installed package that matches an excluded app, ignoring case, triggers a pause with
     * resume. The tunnel is then rebuilt, and the builder disallows the new package.
     */
    protected void handleExcludedAppInstalled(String packageName) {
        final List<String> excludedAppsVpn = getExcludedAppsVpn();

        if (excludedAppsVpn != null) {
            for (String excludedVpnApp : excludedAppsVpn) {
                if (excludedVpnApp.equalsIgnoreCase(packageName)) {
                    LOGGER.debug("VPN excluded app installed, restarting VPN: " + packageName);
                    pause(true);
                }
            }
        }
    }

    /**
     * UnknownHostException is logged and not passed on, so callers continue.
     */
    private void refreshDomainBlacklistConfiguration(MoboConfig config, BlacklistStore domainBlacklist) {
        try {
            domainBlacklistManager.configure(moboSharedPrefs, config, domainBlacklist);
        } catch (UnknownHostException e) {
            LOGGER.error("Error configuring Domain Blacklisting", e);
        }
    }

    /**
     * The licensed strategy runs onDestroyImpl and may then schedule a restart alarm.
     */
    @Override
    public final void onDestroy() {
        myServiceType.destroy();
    }

    /**
     * Stops the tunnel, then unregisters the receivers and listeners added in onCreateImpl and
     * startImpl. It also unbinds and stops the proxy manager and hides overlays, and on API 26+
     * reports a stop this service did not ask for as a background execution limit.
     */
    protected void onDestroyImpl() {
        LOGGER.warn("Destroy, self stopped: {}", selfStopped);

        // stop only queues the shutdown on the executor; the rest of this method does not wait for
        // it.
        stop();

        if (stateReceiver != null) {
            CacheUtilities.safeUnregisterReceiver(this, stateReceiver);
        }

        if (dcpStateReceiver != null) {
            CacheUtilities.safeUnregisterReceiver(this, dcpStateReceiver);
        }

        if (screenReceiver != null) {
            CacheUtilities.safeUnregisterReceiver(this, screenReceiver);
        }

        if(installReceiver != null){
            CacheUtilities.safeUnregisterReceiver(this, installReceiver);
        }

        if (dozeReceiver != null) {
            CacheUtilities.safeUnregisterReceiver(this, dozeReceiver);
        }

        if(mITMBroadcastReceiver != null){
            CacheUtilities.safeUnregisterReceiver(this, mITMBroadcastReceiver);
        }

        connectionDetailsManager.refresh();
        if(broadcastReceiverFactory.getServiceManager() != null){

            LOGGER.warn("Unregistered ServiceManager");
            connectionDetailsManager.refresh();
            CacheUtilities.safeUnregisterReceiver(this, broadcastReceiverFactory.getServiceManager());
        }

        if(broadcastReceiverFactory.getSoftwareUpdateManager() != null){
            LOGGER.warn("Unregistered SoftwareUpdateManager");
            CacheUtilities.safeUnregisterReceiver(this, broadcastReceiverFactory.getSoftwareUpdateManager());
        }

        eventBus.onFailure(tunnelStateController);
        eventBus.onFailure(networkTrafficRedirectingStateChangeListener);
        // With the controller gone, later pause calls fall through to teardown directly.
        tunnelStateController = null;

        super.onDestroy();

        if (bound) {
            unbindService(proxymanagerServiceConnection);
            bound = false;
        }

        stopProxyManagerService();

        manageOverlays(false);

        if (listenerAdapter != null) {
            eventBus.onFailure(listenerAdapter);
            listenerAdapter = null;
        }

        eventBus.onFailure(connectionChangeListener);

        // selfStopped is set by onRevokeImpl and stopOnly. Without it, a destroy on API 26+ counts
        // as imposed from outside.
        if(Build.VERSION.SDK_INT >= 26 && !selfStopped){
            LOGGER.warn("Stopped externally, background execution limits detected");
            CacheUtilities.handleBackgroundExecutionLimits(platformRestrictions, getApplicationContext(), clientContext);
        }

        HandlerFactoryHolder.handlerFactory = null;
    }

    @Override
    public final void onRevoke() {
        // The strategy is picked again so the license state at revoke time decides whether the
        // foreground service stops.
        myServiceType = getMyServiceType();
        myServiceType.revoke();
    }

    /**
     * Clears the shared socket manager and records that there is no VPN. On Wi-Fi it also updates
     * the stored entry for the current SSID. It then broadcasts the revoke, marks the stop
     * self-initiated and calls the platform onRevoke.
     */
    protected void onRevokeImpl() {
        LOGGER.warn("onRevoke");
        // Undoes the SharedHolder assignment made when the tunnel was established.
        SharedHolder.instance = null;
        moboSharedPrefs.setBoolean(getPrefHasVpn(), false);
        final ConnectionTypeInfo cti = cacheEngineContext.getCurrentConnectionInfo();
        // Types are compared by string form, ignoring case.
        if (cti.connectionType.toString().equalsIgnoreCase(ConnectionType.WIFI.toString())) {
            final String currentSsid = ssidPrefs.getHost();
            ssidPrefs.setCredentials(currentSsid, cti.subType, false);
            if (cti.isSecure()) {
                ssidPrefs.lookupCount(currentSsid, true, ssidPrefs.getPort());
            }
        }

        notifyVpnRevoked();

        // Set so onDestroyImpl does not report this stop as a background execution limit.
        selfStopped = true;
        super.onRevoke();
    }

    protected void notifyVpnRevoked() {
        // notify service-manager about vpn revoked
        broadcast(new Intent("com.velledex.cacheengine.VPN_REVOKED"));
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // The licensed strategy returns SERVICE_START_TYPE, and stops the service when
        // onStartCommandImpl declines to start and connectivity polling makes foreground
        // unnecessary.
        return myServiceType.handleStartCommand(intent, flags, startId);
    }

    /**
     * Returns false without starting when the ENABLED preference is off. Otherwise it republishes
     * the current state and starts or resumes through doVpnEnable.
     */
    protected boolean onStartCommandImpl(Intent intent, int flags, int startId) {
        LOGGER.warn("onStartCommand");
        
        // Foreground is checked again on every start command with the incoming intent.
        setForegrounded(foregrounder.startForegroundIfNeeded(intent));

        if (!moboSharedPrefs.getBoolean(PreferenceKey.ENABLED)) {
            LOGGER.error("onStartCommand, not enabled, not starting");
            return false;
        }

        serviceManagerState.setNetworkType(state);
        doVpnEnable();

        return true;
    }

    /**
     * The service is started before binding so it runs as a started service too. Binding is
     * skipped when already bound.
     */
    private void startAndBindService() {
        Intent srv = startProxyManagerService();

        if (!bound) {
            LOGGER.warn("binding to service");
            bound = bindService(srv, proxymanagerServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Entry point when not in any defined state
     */
    private void init() {
        // A subclass can take over start-up by returning true, in which case nothing is
        // initialised here.
        if (isStartActivity()) {
            return;
        }

        LOGGER.warn("Initialize");
        initVpn();
    }

    /**
     * Runs on the executor. It sets state 3, then calls start only when the subclass hook agrees,
     * MMC_CLIENT_DISABLED is off and the client policy query succeeds. Any exception is logged.
     */
    private void initVpn() {
        submitExecutable(new Runnable() {

            @Override
            public void run() {
                state = serviceManagerState.setNetworkType(3);
                try {
                    if (beforeInitCacheEngine()
                            && !moboSharedPrefs.getBoolean(PreferenceKey.MMC_CLIENT_DISABLED)
                            && clientController.queryPolicy(statHandler, getSimpleCallbackAPI())) {
                        start();
                    }
                } catch (Exception e) {
                    LOGGER.error("Error in initVpn thread", e);
                }
            }
        });
    }

    /**
     * Final so every start goes through the strategy; the licensed one calls startImpl.
     */
    protected final void start() {
        myServiceType.start();
    }

    /**
     * Brings up the proxy side before the tunnel. It initialises the cache engine, starts phone
     * listening, resets safe DNS and builds the TCP server with one worker per configured maximum.
     * It then requests the tunnel through resume and registers the screen and doze receivers.
     */
    @TargetApi(17)
    protected void startImpl() {
        LOGGER.warn("Start");
        requestManager.initCacheEngine();

        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // listen for phone state change events
        if (tm != null) {
            tm.listen(phoneListener,
                    PhoneStateListener.LISTEN_SERVICE_STATE
                            | PhoneStateListener.LISTEN_DATA_ACTIVITY
                            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                            | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

            // Seeds the connection info from the active connection and the telephony data state
            // before traffic starts.
            cacheEngineContext.setConnectionTypeInfo(
                ConnectivityUtils.getActiveConnectionType(this),
                NetworkUtil.getNetworkTypeName(tm.getDataState(), tm.getNetworkType()),
                null, moboSharedPrefs, effectiveOptimizationLevel);
        }

        // Resets safe DNS so that, with safe DNS on, establish waits for a fresh IP tracker
        // result.
        initSafeDns();
        final ServerConfig serverConfig = new ServerConfig(ProxyService.localHost, MoboConfigInstance.get().getGlobal().getProxyPort(), requestManager);
        scheduler = new TcpServer(serverConfig);
        final TcpServer server = scheduler;
        if (server.workers != null) {
            throw new UnsupportedOperationException("Please shutdown connector!");
        }
        if (TcpServer.LOG.isInfoEnabled()) {
            TcpServer.LOG.info("Starting " + server.description + " with " + server.config.maxWorkers + " workers");
        }
        // Every worker shares the blocklist, the proxy platform and this service as socket
        // manager. Their number comes from config.maxWorkers.
        server.proxyServer = proxyPlatform;
        server.workers = new ChannelServerWorker[server.config.maxWorkers];
        for (int i = 0; i < server.workers.length; i++) {
            server.workers[i] = new ChannelServerWorker(i, domainBlacklistManager, proxyPlatform, this);
        }
        for (ChannelServerWorker worker : server.workers) {
            worker.start();
        }
        if (TcpServer.LOG.isInfoEnabled()) {
            TcpServer.LOG.info(server.description + " started");
        }

        // Only queues the open. establish can still decline, for example while the network test is
        // running.
        resume();

        // register to listen for screen off changes and pause acceleration when
        // screen is off
        screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        // Passes the current screen state so the receiver starts with the right value.
        screenReceiver = new ScreenReceiver(getApplicationContext(), ((PowerManager)getSystemService(Context.POWER_SERVICE)).isScreenOn());
        registerReceiver(screenReceiver, screenFilter);

        // dozeReceiver is null only the first time, so starting again on the same instance does
        // not register it twice.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                dozeReceiver == null) {
            registerPowerManagerReceiver();
        }
    }

    /**
     * Listens for idle-mode, power-save and power-save whitelist changes. startImpl calls it only
     * on API 23 or later.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void registerPowerManagerReceiver() {
        // API 23 and above only
        dozeFilter = new IntentFilter();
        dozeFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);
        dozeFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        dozeFilter.addAction("android.os.action.POWER_SAVE_WHITELIST_CHANGED");
        dozeReceiver = CacheUtilities.makePowerManagerReceiver(LOGGER);
        registerReceiver(dozeReceiver, dozeFilter);
    }

    /**
     * Records the clean-stop flag and returns at once if the state is already 1. Otherwise it sets
     * state 2 and queues the shutdown: pause without resume, then stop and join the server
     * workers. Only if the service had reached state 4 does it also stop phone listening, clear
     * WHITELIST_SHOWN and return to state 1. Finally it unregisters the subclass config callback.
     */
    protected void stop() {
        LOGGER.warn("Stop");
        clientController.setClientEnabled(cleanStop);
        if (serviceManagerState.getNetworkType() == 1) {
            return;
        }

        // The state from before this stop decides the cleanup. Only a stop from state 4 returns
        // the state to 1; other stops leave it at 2.
        final int prevState = state;
        state = serviceManagerState.setNetworkType(2);

        submitExecutable(new Runnable() {

            @Override
            public void run() {
                LOGGER.warn("Async stop");
                pause(false);

                if (scheduler != null) {
                    final TcpServer server = scheduler;
                    if (server.workers == null) {
                        TcpServer.LOG.warn(server.description + " already been shutdown");
                    } else {
                        TcpServer.LOG.warn("Starting shutdown " + server.description);
                        for (ChannelServerWorker worker : server.workers) {
                            TcpServer.LOG.warn("Stopping worker {}", worker.getName());
                            // Each worker is flagged, interrupted and joined in turn, so the task
                            // blocks until every worker exits. An interrupt during a join is
                            // re-asserted and the loop goes on.
                            worker.stopped = true;
                            worker.interrupt();
                            try {
                                worker.join();
                            } catch (InterruptedException e) {
                                Thread.currentThread().interrupt();
                            }
                        }
                        server.workers = null;
                        TcpServer.LOG.warn(server.description + " was shutdown");
                    }
                }

                if(prevState == 4) {
                    LOGGER.warn("Service stopped after started.");

                    clientController.refresh();
                    final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

                    // dont listen for phone state change events
                    if (tm != null) {
                        tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
                    }

                    moboSharedPrefs.setBoolean(PreferenceKey.WHITELIST_SHOWN, false);

                    state = serviceManagerState.setNetworkType(1);
                }
                MoboConfigInstance.unregister(getSimpleCallbackAPI());
            }
        });
    }

    protected void stopMe() {
        stopMe(true);
    }

    /**
     * userInitiatedStop becomes cleanStop, which stop passes to setClientEnabled; the service
     * itself is then stopped.
     */
    protected void stopMe(boolean userInitiatedStop) {
        this.cleanStop = userInitiatedStop;
        stop();
        stopOnly();
    }

    /**
     * Flags the stop as self-initiated before stopSelf, so onDestroyImpl knows the destroy was
     * expected.
     */
    protected void stopOnly() {
        this.selfStopped = true;
        stopSelf();
    }

    @Override
    public void restart(String reason, long delay, boolean resetMetrics,
                        boolean userInitiatedStop) {
        restart(reason, userInitiatedStop);
    }

    @Override
    public void restart(final String reason, boolean userInitiatedStop) {
        LOGGER.warn("Restarting: " + reason +
                        "\ntcphandlers active " + (pManager == null ? -1 : pManager.handlerCount()) +
                        " recycled " + ((pManager != null) ? pManager.getMaxHandlers() : -1) +
                        " securepipes " + PassThroughHandler.instanceCount.get()
        );
        moboSharedPrefs.setString(PreferenceKey.UNEXPECTED_SHUTDOWN_REASON, reason);
        restartCalled = true;
        stopMe(userInitiatedStop);
    }

    @Override
    public void restart(final String reason) {
        restart(reason, true);
    }

    @Override
    public void pause(boolean resume) {
        pause(resume, false);
    }

    @Override
    public void pause(boolean resume, boolean immediate) {
        pause(resume, null, immediate);
    }

    public void pause(boolean resume, String string) {
        pause(resume, string, false);
    }

    /**
     * Every pause overload ends here. The strategy is picked again so the license state at pause
     * time decides the foreground handling, then pauseImpl runs through it. A null string means a
     * full stop, which makes teardown stop the heartbeat too.
     */
    public final void pause(boolean resume, String string, boolean immediate) {
        myServiceType = getMyServiceType();
        myServiceType.pause(resume, string, immediate);
    }

    /**
     * Without a tunnel controller, teardown runs at once. If the request is not marked completed
     * (the immediate flag is passed as that) and the controller's condition holds, teardown is
     * deferred to one TeardownRunnable thread; otherwise the controller processes and closes right
     * away.
     */
    protected void pauseImpl(boolean resume, String string, boolean immediate) {
        final TunnelControllerBase tsc = this.tunnelStateController;
        if (tsc == null) {
            teardown(resume, string);
            return;
        }
        final TunnelControllerBase.TunnelCloseCallback.TunnelRequest tunnelRequest = new PauseRequest(resume, string, immediate);
        if (!tunnelRequest.completed && tsc.condition.func(null)) {
            final GlobalConfig.VpnConfig c = MoboConfigInstance.get().getGlobal().getVpn();
            synchronized (tsc.lock) {
                // Only one deferred teardown thread at a time; requests arriving while it is
                // pending are only logged.
                if (tsc.teardownThread == null) {
                    tsc.logger.warn("Teardown delayed, enqueuing");
                    tsc.teardownDone = false;
                    tsc.teardownThread = new Thread(new TeardownRunnable(tsc, c, tunnelRequest));
                    tsc.logger.debug("Delayed, enqueued {}", tsc.teardownThread);
                    tsc.teardownThread.start();
                } else {
                    tsc.logger.debug("Delayed, already enqueued {}", tsc.teardownThread);
                }
            }
        } else {
            // TunnelStateController's close callback casts the request to PauseRequest and calls
            // teardown with its resume flag and string.
            tsc.process();
            tsc.closeCallback.handleClose(tunnelRequest);
        }
    }

    /**
     * Does nothing unless the state is not 1 and the reader is running. Otherwise it stops the
     * heartbeat for a full stop, blocks resume when one will follow, and queues the async stop.
     * Because the resume part sits in finally, the wait-and-resume task is queued even when the
     * early return skipped the teardown.
     */
    protected void teardown(boolean resume, String string) {
        try {
            if (state == 1 || !isRunning) {
                LOGGER.warn("Not started, not pausing state=" + state + " isRunning=" + isRunning);
                return;
            }

            LOGGER.warn("Pause: resume=" + resume);

            if (string == null) {
                // stop heartbeat if completely stopping service
                LOGGER.debug("Stop heartbeat");
                proxyServiceManager.stop();
            }

            // Cleared before the stop is queued, so an establish that runs in between cannot build
            // a tunnel over the closing one.
            if (resume) {
                LOGGER.debug("Disallowing resume until after VPN is gone");
                resumeAllowed.set(false);
            }

            asyncStopThread();

        } finally {
            // spawn a thread to wait for interface gone and then resume
            // only necessary if we're going to attempt to resume
            if (resume) {
                LOGGER.warn("resume: ready to spawn");
                submitExecutable(new Runnable() {
                    @Override
                    public void run() {
                        final ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        final int vpnDelay = MoboConfigInstance.get().getGlobal().getVpnRestartDelay();
                        // Example: a restart delay of 5000 gives at most 5 checks, one second
                        // apart. The loop leaves early once NetworkUtil reports the tun device
                        // gone.
                        for (int i = 0; i < vpnDelay; i += 1000L) {
                            if (NetworkUtil.isTunDeviceGone(cm, LOGGER)) {
                                break;
                            } else {
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException ie) {
                                    LOGGER.warn("Interrupted", ie);
                                }
                            }
                        }

                        // Resume is allowed again even if the device never disappeared, so the
                        // gate cannot stay closed.
                        resumeAllowed.set(true);

                        // send a resume request
                        broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                                .putExtra("command", 121));
                    }
                });
            }
        }

    }

    /**
     * Synchronized on the service and effective once per running period. It starts the process
     * reader and packet pool, then a high-priority daemon reader thread. A leftover reader thread
     * either throws or exits the process, depending on THROW_RUNTIME_EXCEPTION.
     */
    private synchronized void startThread() {
        if(!isRunning){
            isRunning = true;

            procReader.start();

            // asyncStopThread sets the pool to null, so it is normally rebuilt here with the
            // current scheduler.
            if (pManager == null) {
                pManager = new TcpHandlerPool(this, proxyPlatform, this, requestManager, scheduler, MoboConfigInstance.get().getGlobal(), pathManager, uiHelper);
            }
            pManager.start();

            final String name = "VpnServer-" + COUNT.getAndIncrement();

            if (vpnThread != null) {
                if (proxyPlatform.getDnsSettings().getBoolean(PreferenceKey.THROW_RUNTIME_EXCEPTION)) {
                    throw new IllegalStateException("vpnThread already running!");
                } else {
                    LOGGER.warn("vpnThread already running, restarting");
                    System.exit(-1);
                }
            }
            vpnThread = new Thread(BaseVpnCacheService.this, name);
            // Daemon so it does not keep the process alive; priority 10 is Thread.MAX_PRIORITY.
            vpnThread.setDaemon(true);
            vpnThread.setPriority(10);
            vpnThread.start();

            LOGGER.warn("Started " + name);
        }
    }

    //asynchronous stop
    private synchronized void asyncStopThread() {
        // The queued task takes the service monitor, so it waits for a running startThread or
        // establish. It clears isRunning and waits up to the configured time for the reader
        // thread. It then stops the pool and the process reader, detaches the bonding listener,
        // and closes the tun interface, marking the service STOPPED.
        submitExecutable(new Runnable() {
            @Override
            public void run() {
                synchronized (BaseVpnCacheService.this) {
                    isRunning = false;
                    pManager.resetHandlers(false);
                    if (vpnThread != null) {
                        LOGGER.debug("vpnThread Waiting");
                        try {
                            // On timeout vpnThread stays set, and the next startThread treats that
                            // as a reader that never ended.
                            vpnThread.join(MoboConfigInstance.get().getGlobal().getVpnThreadWaitMS());
                            if (!vpnThread.isAlive()) {
                                vpnThread = null;
                                LOGGER.warn("vpnThread ended");
                            } else {
                                LOGGER.warn("vpnThread Timed out");
                            }

                        } catch (InterruptedException e) {
                            LOGGER.warn("vpnThread join interrupted", e);
                        }
                    } else {
                        LOGGER.warn("vpnThread already null");
                    }
                    // Taken so run cannot be inside handlePacket while the pool is stopped.
                    synchronized (packetManagerLock) {
                        if (pManager != null) {
                            pManager.stop();
                            pManager = null;
                        }
                    }

                    procReader.stop();
                    if (mInterface != null) {

                        // Detaches the Wi-Fi listener so network changes no longer set underlying
                        // networks for a closed tunnel.
                        if (networkInfoListener != null) {
                            final BondingPathManager bpm = (BondingPathManager) pathManager;
                            if (bpm != null) {
                                bpm.listener = null;
                            }
                        }
                        try {
                            LOGGER.warn("Closing VPN fd instance=" + mInterface.hashCode() + " service=" + hashCode());
                            mInterface.close();
                            mInterface = null;
                            // The closing time drives the resume delay in establish.
                            vpnInterfaceClosedTime = System.currentTimeMillis();
                            LOGGER.debug("VPN interface closed: vpnInterfaceClosedTime={}", vpnInterfaceClosedTime);
                            serviceManagerState.setState(ServiceState2.STOPPED);
                            // Resets the network test, so the next establish tests again.
                            svcState.reset();
                        } catch (IOException e) {
                            LOGGER.error(e.getMessage(), e);
                        }
                    }
                }
            }
        });
    }

    /**
     * After establishing the VPN, this is run on the VPN thread to
     * process traffic
     */
    @Override
    public void run() {
        // Loops while isRunning and reads only when isReadable reports the descriptor ready. Each
        // packet goes into a pooled buffer and is handed to the pool under packetManagerLock. The
        // largest read length is logged at most once per 5 seconds.
        LOGGER.warn("vpnThread started");
        LOGGER.debug("Start heartbeat");
        proxyServiceManager.start();

        final FileInputStream inputStream = new FileInputStream(fd);
        final FileOutputStream outputStream = new FileOutputStream(fd);
        // channelOut is the field that write uses, so replies go out through the same descriptor.
        channelIn = inputStream.getChannel();
        channelOut = outputStream.getChannel();

        long currentTS = 0;
        long lastMtuLog = 0;
        int lastSent = 0;
        int mtu = 0;
        try {
            ProxyBuffer buffer;

            while (isRunning) {
                if(isReadable(fdInt) > 0) {
                    buffer = ByteBufferPool.INSTANCE.acquire();
                    if(LOGGER.isTraceEnabled()) {
                        LOGGER.trace("bufferId=" + buffer.bufferId);
                    }
                    final int len;
                    try {
                        len = channelIn.read(buffer.data);
                    } catch (IllegalArgumentException ie) {
                        LOGGER.warn(ie.getLocalizedMessage(), ie);
                        continue;
                    }

                    if (len > 0) {
                        ((Buffer)buffer.data).flip();
                        synchronized (packetManagerLock) {
                            // Example: with reads of 1400 then 1500 within 5 seconds, only 1400 is
                            // logged at once. The 1500 maximum is logged by the first read that
                            // comes more than 5 seconds after that log.
                            if (len > mtu) { mtu = len; }
                            currentTS = System.currentTimeMillis();
                            if (mtu > lastSent && currentTS - lastMtuLog > 5000) {
                                LOGGER.warn("MTU: up prev={} new={}", lastSent, mtu);
                                lastSent = mtu;
                                lastMtuLog = currentTS;
                            }
                            if (pManager != null) {
                                try {
                                    pManager.handlePacket(buffer);
                                } finally {
                                    // A buffer the handler marked finished is not returned here.
                                    // Any other buffer goes back to the pool even when
                                    // handlePacket throws.
                                    if (!buffer.finished) {
                                        ByteBufferPool.INSTANCE.returnBuffer(buffer);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (AsynchronousCloseException ce) {

        } catch (Exception e) {
            LOGGER.error("Error reading vpn", e);
        } finally {
            // streams are not closed here
            LOGGER.warn("Exiting VPN thread");
        }
    }

    @Override
    public long write(IpPacket packet, ByteBuffer payload) throws IOException {
        if (!isRunning || channelOut == null || !channelOut.isOpen()
                || packet == null || packet.getBuffer() == null) {
            return 0;
        }

        if(packet instanceof TcpPacket) {
            pManager.flushTcp();
        }

        long written = 0;
        ByteBuffer header = null;
        header = packet.getBuffer();

        String message = null;
        try {
            // Captured before the write, so a failed write still appears in the trace.
            capture(packet, payload);
            if (payload == null) {
                written = channelOut.write(header);
            } else {
                synchronized (outBuffersLock) {
                    outBuffers[0] = header;
                    outBuffers[1] = payload;
                    written = channelOut.write(outBuffers);
                    // Only a successful gathering write resets the error count; header-only writes
                    // leave it unchanged.
                    writeErrors = 0;
                    if (written > g_newMtuDown) { g_newMtuDown = written; }
                    final long currentTS = System.currentTimeMillis();
                    if (g_newMtuDown > g_maxMtuDown && (currentTS - g_lastMtuLog > 5000)) {
                        LOGGER.warn("MTU: down prev={} new={}", g_maxMtuDown, g_newMtuDown);
                        g_maxMtuDown = g_newMtuDown;
                        g_lastMtuLog = currentTS;
                    }
                }
            }

        } catch (IOException e) {

            message = e.getMessage();
            if (message != null && message.endsWith("Invalid argument")) {

                // In developer mode the failing header and payload are logged as hex. An Error
                // while encoding is caught so the logging cannot replace the original failure.
                if (moboSharedPrefs.isDeveloperMode()) {
                    try {
                        LOGGER.error("header=" + com.google.common.io.BaseEncoding.base16().encode(header.array()));
                        LOGGER.error("payload=" + com.google.common.io.BaseEncoding.base16().encode(payload.array()));
                    } catch (Error e1) {
                        LOGGER.error("Error dumping header/payload: " + e1.getMessage());
                    }
                }

                // Example: the 21st such failure with no successful gathering write in between
                // triggers the restart.
                if (++writeErrors > 20) {
                    restart("VPN channel unable to write");
                }

            }
            // Rethrown, so the caller sees every write failure, including one that just triggered
            // a restart.
            throw e;

        } catch (RuntimeException re) {

            if (moboSharedPrefs.getBoolean(PreferenceKey.THROW_RUNTIME_EXCEPTION)) {
                LOGGER.error("Unhandled exception while writing", re);
                throw re;
            } else if (!isRunning) {
                LOGGER.debug("VPN shutting down");
            } else {
                LOGGER.error("Unexpected error during write", re);
            }
            return 0;
        }

        return written;
    }

    /**
     * No-op unless tracing. A failed pcap write is only logged, so tracing never interrupts the
     * packet path.
     */
    public void capture(IpPacket packet, ByteBuffer payload) {
        if (!tracePackets) {
            return;
        }

        try {
            pcapFileManager.writePacket(packet, payload);
        } catch (IOException e) {
            LOGGER.warn("Error writing to pcap file", e);
        }
    }

    @Override
    public void capture(IpPacketParser pkt, TcpSegment tcpSegment) {
        if (!tracePackets) {
            return;
        }

        try {
            pcapFileManager.writeTcpPacket(pkt, tcpSegment);
        } catch (IOException e) {
            LOGGER.error("Error writing to pcap file", e);
        }
    }

    @Override
    public void capture(IpPacketParser pkt, ByteBuffer payload) {
        if (!tracePackets) {
            return;
        }

        try {
            pcapFileManager.writeUdpPacket(pkt, payload);
        } catch (IOException e) {
            LOGGER.error("Error writing to pcap file", e);
        }
    }

    @Override
    public long getLastTcpActivityTimestamp() {
        return pManager.getLastPacketTime();
    }

    /**
     * Checks whether the VPN has been idle for longer than the given time.
     *
     * @param minimumIdletime
     * @return
     */
    public boolean isVpnIdle(final long minimumIdletime) {
        // When the pool cannot report an idle time, the VPN counts as idle. Example: with a
        // minimum of 30000, an idle time of 30001 returns true and exactly 30000 returns false.
        long idleTime;

        try {
            idleTime = pManager.getIdleTime();
        } catch (WrappedException e) {
            // lastPacketTimestamp unknown so assume it's idle
            return true;
        }

        return idleTime > minimumIdletime;
    }

    /**
     * From API 21 exclusions use Builder.addDisallowedApplication. Below that,
     * handleIncompatibleForegroundApps broadcasts a pause command when an excluded app is in the
     * foreground.
     */
    protected boolean isExcludedAppsVpnEnforced() {
        return Build.VERSION.SDK_INT >= 21;
    }

    @SuppressLint("MissingPermission")
    private void dumpNetworkProperties(String msg) {
        com.velledex.common.config.DiagnosticsConfig diagnosticsConfig = MoboConfigInstance.get().getGlobal().getDiagnosticsConfig();
        if(diagnosticsConfig.isLogNetworkProperties()) {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

            if (Build.VERSION.SDK_INT >= 21) {
                LOGGER.warn(msg);
                Network[] nets = cm.getAllNetworks();
                if (nets != null) {
                    for (Network net : nets) {
                        LOGGER.warn("Network: {}: {}", net, cm.getLinkProperties(net));
                    }
                }


            } else {
                LOGGER.warn("dumpNetworkProperties requires API 21 or above (current=" + (Build.VERSION.SDK_INT + ")"));
            }
        }
    }

    @SuppressLint("NewApi")
    public void resume() {
        submitExecutable(new Runnable() {
            @Override
            public void run() {
                TunnelControllerBase tsc = tunnelStateController;
                tsc.logger.warn("Establishing tunnel");
                tsc.openCallback.onOpen();
            }
        });
    }

    /**
     * Synchronized on the service, like startThread and the stop task. A series of checks can each
     * return early: the post-close resume delay, the resume gate, the network test, the started
     * state, a pause decision and a valid local address. A live tunnel is only checked for a
     * needed rebuild. Otherwise a new interface is built with addresses, routes, excluded apps and
     * DNS, the reader thread starts, and the state becomes 4. Any nonzero step makes the finally
     * block pause without resume.
     */
    public synchronized void establish() {
        // step at which the VPN has to be paused again, 0 if no pause is needed
        int step = 0;
        try {
            final Context context = getApplicationContext();
            final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();
            // Example: with a 3000 ms delay and the interface closed at time t, a call at t+1000
            // starts a thread that sleeps 2000 ms and then sends command 114, VPN_RESUME, which
            // comes back here.
            final boolean delayResume = vpnConfig.shouldUseResumeDelay(Build.MODEL);
            if (delayResume && vpnInterfaceClosedTime > 0) {
                final long elapsed = System.currentTimeMillis() - vpnInterfaceClosedTime;
                if (elapsed < vpnConfig.getResumeAfterExitDelayMS()) {
                    // spawn a thread to wait until the right time to resume
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            final long delay = vpnConfig.getResumeAfterExitDelayMS() - elapsed;
                            try {
                                LOGGER.warn("Wait to resume {}", delay);
                                Thread.sleep(delay);
                            } catch (InterruptedException ie) {

                            }

                            ServiceManager.sendCommand(context, 114);
                        }
                    }).start();
                    return;
                }
            }

            // Cleared by teardown while an old interface may still exist.
            if (!resumeAllowed.get()) {
                LOGGER.warn("Resume not yet allowed, returning");
                return;
            }
            ConnectivityUtils.dumpNetworkProperties(this, "resume start");

            // test states: 0 initial, 1 tested ok, 2 network blocked, 3 testing
            if (svcState.testState.compareAndSet(0, 3)) {
                LOGGER.debug("resume: testing {} network", svcState.connectionType);
                // The first check on a network starts the asynchronous query and returns. Its
                // callback calls resume when the network is fine and pause(false) when it is
                // blocked.
                serviceManagerState.queryBackgroundRestrictions(new Callback<Boolean>() {

                    @Override
                    public void callback(Boolean networkBlocked) {
                        if (networkBlocked != null && networkBlocked.booleanValue()) {
                            LOGGER.error("resume: Network blocked, disabling VPN");
                            svcState.testState.set(2);

                            // In debug builds the toast is shown at most once every 10 seconds.
                            if (Diagnostics.isDebugEnabled() &&
                                    svcState.lastBlockedNotice < System.currentTimeMillis() - 10000) {
                                NotificationOverlayManager.toast(context, "Network blocked, disabling VPN", Toast.LENGTH_SHORT);
                                svcState.lastBlockedNotice = System.currentTimeMillis();
                            }

                            pause(false);
                        } else {
                            LOGGER.debug("resume: Network ok, resuming VPN");
                            svcState.testState.set(1);
                            resume();
                        }
                    }
                });
                return;
            } else if (svcState.testState.get() == 3) {
                LOGGER.warn("resume: Waiting for network test result, delaying resume");
                return;
            } else if (svcState.testState.get() == 2) {
                LOGGER.error("resume: Network blocked, disabling VPN");
                // Step 2 makes the finally block pause without resume.
                step = 2;
                return;
            }

            LOGGER.debug("resume: networkTesting {}", svcState.testState.get());

            // State 1 means not started or fully stopped, and state 2 means stopping. Without a
            // scheduler there is no proxy to route traffic to.
            if (state == 1
                    || state == 2
                    || scheduler == null) {
                LOGGER.warn("Not started, not resuming, state=" + state + ", scheduler=" + scheduler);
                return;
            }

            // Step 4: the service manager chose to pause for this event, and the finally block
            // carries that out.
            if (serviceManagerState.evaluateAndPause(NetworkEvents.EventType.ESTABLISHING_VPN)) {
                LOGGER.warn("Paused, not resuming");
                step = 4;
                return;
            }

            final PacketHandler.ValidAddress validAddress = getValidAddress(true);
            // Step 5: no usable local address. getValidAddress also puts an IPv6 address into
            // ipv4Addr when no IPv4 one came first.
            if (validAddress.ipv4Addr == null) {
                LOGGER.warn("No valid ip address, not resuming");
                step = 5;
                return;
            } else if (!NetworkUtil.isVpnConnectionAllowed(context, LOGGER, serviceManagerState.getState())) {
                LOGGER.warn("not taking over another vpn");
                return;
            }

            final SupportedAddressFamilies lastAddressFamilies = supportedAddressFamilies;
            // The new families keep the previous route flags until the build below sets them.
            // Those flags describe the routes the current tunnel has.
            supportedAddressFamilies = new SupportedAddressFamilies(validAddress.hasIpv4(), validAddress.hasIpv6(),
                    lastAddressFamilies == null ? false : lastAddressFamilies.ipv4Route,
                    lastAddressFamilies == null ? false : lastAddressFamilies.ipv6Route);

            if (mInterface != null) {
                boolean needsRestart = false;

                if (lastAddressFamilies != null) {
                    final SupportedAddressFamilies cur = supportedAddressFamilies;
                    // A rebuild is needed when a family that had a route is gone. Example:
                    // previous ipv6 true with ipv6Route true and now ipv6 false gives true, so the
                    // tunnel is paused and resumed immediately.
                    final boolean isv6RouteRemoved =
                            (lastAddressFamilies.ipv4 && lastAddressFamilies.ipv4Route && !cur.ipv4) ||
                                    (lastAddressFamilies.ipv6 && lastAddressFamilies.ipv6Route && !cur.ipv6);
                    if (isv6RouteRemoved) {
                        needsRestart = true;
                        LOGGER.warn("IPv6 address, was={} (ipv4route={}, ipv6route={}), now={} pause/resuming",
                                lastAddressFamilies,
                                lastAddressFamilies.ipv4Route,
                                lastAddressFamilies.ipv6Route,
                                supportedAddressFamilies);
                    } else {
                        LOGGER.warn("IPv6 address, was={} (ipv4route={}, ipv6route={}), now={}, skipping pause/resume",
                                lastAddressFamilies,
                                lastAddressFamilies.ipv4Route,
                                lastAddressFamilies.ipv6Route,
                                supportedAddressFamilies);
                    }
                } else {
                    LOGGER.warn("IPv6 address, was={} (ipv4route={}, ipv6route={}), now={}, skipping pause/resume",
                            lastAddressFamilies,
                            lastAddressFamilies.ipv4Route,
                            lastAddressFamilies.ipv6Route,
                            supportedAddressFamilies);
                }

                // look for network changes if using either blacklists
                // or explicit DNS name servers
                if (domainBlacklistManager.isEnabled() || moboSharedPrefs.getBoolean(PreferenceKey.DNS_EXPLICIT)) {
                    final ConnectionType newConnection = connectionDetailsManager.getConnectionType();
                    // Only a change to or from Wi-Fi counts; on such a change the explicit-DNS
                    // flag is cleared.
                    if (newConnection != currentConnectionType &&
                            (newConnection == ConnectionType.WIFI || currentConnectionType == ConnectionType.WIFI)) {

                        if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_EXPLICIT)) {
                            // network has changed, so reset explicit dns
                            LOGGER.warn("removing Explicit dns");
                            moboSharedPrefs.setBoolean(PreferenceKey.DNS_EXPLICIT, false);
                        }
                    }

                    currentConnectionType = newConnection;
                }

                if (needsRestart) {
                    // An immediate pause with resume rebuilds the tunnel for the new address
                    // families.
                    pause(true, true);
                    return;
                } else {
                    LOGGER.warn("Already resumed");
                    foregrounder.refreshNotification(context, moboSharedPrefs);
                    // Otherwise the live tunnel is kept and the state is set to 4 again.
                    state = serviceManagerState.setNetworkType(4);
                    return;
                }
            }

            // With safe DNS on but not confirmed, a queued setup (submitSafeDnsUpdate returned
            // true) defers the build, and its success broadcasts command 121 to come back. When
            // nothing could be queued, the build goes ahead.
            if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)
                    && (safeDnsReady == null || !safeDnsReady) && submitSafeDnsUpdate()) {
                LOGGER.warn("Safe DNS enabled but not ready, not resuming");
                return;
            }

            // Sizes buffers and settles _mtu before the builder reads it.
            initBuffers();

            LOGGER.warn("Resume: {} mtu={}", VPN_ADDRESSv4, _mtu);
            VpnService.Builder builder = new VpnService.Builder();
            builder.setMtu(_mtu);
            builder.addAddress(VPN_ADDRESSv4, 32);
            builder.addRoute("0.0.0.0", 0);

            // From API 22, when the preference is set, the tunnel's underlying network is pinned
            // to Wi-Fi if the bonding manager reports a valid Wi-Fi network. The listener then
            // updates it as Wi-Fi connects or disconnects.
            if (moboSharedPrefs.getBoolean(PreferenceKey.SET_UNDERLYING_NETWORK) &&
                    (Build.VERSION.SDK_INT >= 22)) {
                Network wifiNet;
                final BondingPathManager bpm = (BondingPathManager) pathManager;
                if ((wifiNet = bpm.isTypeValid(ConnectionType.WIFI)) != null) {
                    LOGGER.warn("Setting underlying network to WIFI {}", wifiNet);
                    builder.setUnderlyingNetworks(new Network[]{wifiNet});
                }
                if (networkInfoListener == null) {
                    // Created once and reused across establishes; asyncStopThread detaches it when
                    // the interface closes.
                    networkInfoListener = new BondingPathManager.NetworkInfoListener() {
                        @Override
                        public void onNetworkInfo(NetworkInfo networkInfo) {
                            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                if (networkInfo.isConnected()) {
                                    Network net;
                                    final BondingPathManager bpm = (BondingPathManager) pathManager;
                                    if ((net = bpm.isTypeValid(ConnectionType.WIFI)) != null) {
                                        LOGGER.warn("Setting underlying network to WIFI {}", net);
                                        setUnderlyingNetworks(new Network[]{net});
                                    } else {
                                        LOGGER.warn("Can't set underlying network to WIFI");
                                    }
                                } else {
                                    LOGGER.warn("Setting underlying network to null");
                                    setUnderlyingNetworks(null);
                                }
                            }
                        }

                    };
                }
                bpm.listener = networkInfoListener;
            }


            // IPv4 always gets a route here; the flag is kept for the next comparison.
            supportedAddressFamilies.ipv4Route = true;
            String sessionName = vpnConfig.getSessionName();
            // Used when config gives no session name, protection is off, the connection callback
            // returns false and Wi-Fi is connected. The session then shows the SSID, or "Unsecured
            // Wi-Fi" when the SSID is empty.
            if (sessionName == null &&
                    !featureManager.isProtectionEnabled() &&
                    !effectiveOptimizationLevel.onConnectionChanged(cacheEngineContext.getCurrentConnectionInfo()) &&
                    ConnectivityUtils.isTypeConnected(getApplicationContext(), ConnectionType.WIFI)) {
                sessionName = ssidPrefs.getHost();
                if (sessionName == null || sessionName.length() == 0) {
                    sessionName = "Unsecured Wi-Fi";
                }
            }
            if (sessionName != null) {
                builder.setSession(sessionName);
            }


            // IPv6 gets the tunnel's /64 address and a 2000::/3 route, which covers global unicast
            // addresses. It is left out when the interface has no IPv6, or once after command
            // extra 511.
            if (validAddress.hasIpv6() && !overrideIpv6Disabled) {
                LOGGER.warn("Enabling IPv6: {}", VPN_ADDRESSv6);
                builder.addAddress(VPN_ADDRESSv6, 64);
                builder.addRoute("2000::", 3);
                supportedAddressFamilies.ipv6Route = true;
            } else {
                supportedAddressFamilies.ipv6Route = false;
                LOGGER.warn("Excluding IPv6 address and routes, hasIp6Address={}, overrideIpv6Disabled={}",
                        validAddress.hasIpv6(), overrideIpv6Disabled);
            }
            // reset any overrides
            overrideIpv6Disabled = false;

            // From API 21 each excluded package is disallowed, and unknown packages are logged and
            // skipped. Config can also exclude this app itself.
            if (isExcludedAppsVpnEnforced()) {
                final List<String> appsToBypass = getExcludedAppsVpn();
                if (!appsToBypass.isEmpty()) {
                    for (final String pkg : appsToBypass) {
                        try {
                            builder.addDisallowedApplication(pkg);
                            LOGGER.warn("Excluded: " + pkg);
                        } catch (PackageManager.NameNotFoundException e) {
                            LOGGER.warn("Not excluded: " + pkg);
                        }
                    }
                }

                if (MoboConfigInstance.get().getGlobal().isExcludeSelfVpn()) {
                    final String self = getApplicationContext().getPackageName();
                    LOGGER.warn("Excluded self: " + self);
                    try {
                        builder.addDisallowedApplication(self);
                    } catch (PackageManager.NameNotFoundException e) {
                        LOGGER.error("Unable to add vpn exclusion", e);
                    }
                }
            }

            // only cleared when re-establishing vpn
            domainBlacklistManager.flaggedDomains.clear();
            try {
                // Safe DNS adds the stored primary and secondary servers for each family the
                // interface has; addDnsServer skips empty entries. Without safe DNS, the network's
                // servers are copied in only when addDnsServers agrees, with the first IPv4 server
                // first.
                if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS)) {
                    // A non-numeric level throws NumberFormatException, which the catch below
                    // logs; the tunnel is then built without these DNS entries.
                    final int safeDnsLevel = Integer.parseInt(moboSharedPrefs.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));

                    final String primaryIp4 = moboSharedPrefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP);
                    final String secondaryIp4 = moboSharedPrefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP);

                    final String primaryIp6 = moboSharedPrefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP6);
                    final String secondaryIp6 = moboSharedPrefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP6);
                    LOGGER.warn("Safe DNS: level={} primary4={} secondary4={} primary6={} secondary6={} hasip4={} hasip6={}", safeDnsLevel,
                            primaryIp4, secondaryIp4, primaryIp6, secondaryIp6, validAddress.hasIpv4(), validAddress.hasIpv6());

                    if (validAddress.hasIpv4()) {
                        builder = addDnsServer(builder, primaryIp4);
                        builder = addDnsServer(builder, secondaryIp4);
                    } else {
                        LOGGER.debug("Network interface doesn't have IPv4, skipping IPv4 DNS");
                    }

                    if (validAddress.hasIpv6()) {
                        builder = addDnsServer(builder, primaryIp6);
                        builder = addDnsServer(builder, secondaryIp6);
                    } else {
                        LOGGER.debug("Network interface doesn't have IPv6, skipping IPv6 DNS");
                    }
                } else {
                    // add DNS servers, vpn route is in place
                    if (addDnsServers(vpnConfig)) {
                        final List<String> dnsServers = ConnectivityUtils.getDnsServers(getApplicationContext());
                        if (dnsServers.size() <= 0) {
                            LOGGER.warn("No dns server found, setting default");
                            builder.addDnsServer(DEFAULT_DNS);
                        } else {
                            // add the first IP4 address found
                            primaryDns = findIpv4DnsEntry(dnsServers);

                            if (primaryDns != null) {
                                LOGGER.debug("Adding first dns server: " + primaryDns);
                                builder.addDnsServer(primaryDns);
                                // Removed so the loop below does not add it a second time.
                                dnsServers.remove(primaryDns);
                            } else {
                                // no IPv4 DNS entries, add the default
                                LOGGER.debug("Adding default dns server: " + DEFAULT_DNS);
                                // When the network has only IPv6 servers, DEFAULT_DNS goes first
                                // and is stored as primaryDns; the loop still adds the IPv6
                                // servers.
                                primaryDns = DEFAULT_DNS;
                                builder.addDnsServer(primaryDns);
                            }

                            for (final String d : dnsServers) {
                                if (d != null && !d.isEmpty() &&
                                        !d.equalsIgnoreCase(DNS_IGNORE)) {
                                    builder.addDnsServer(d);
                                    LOGGER.debug("Added dns server: " + d);
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // DNS errors are only logged, and the tunnel is still built, possibly with fewer
                // servers.
                LOGGER.error("Error adding DNS server to VPN", e);
            }

            LOGGER.warn("is vpn revoked? " + moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED) + ", mInterface is null? " + (mInterface == null));
            // A revoked VPN is never established from here. An establish failure sets the network
            // type to -1.
            if (!moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED)) {
                try {
                    mInterface = builder.establish();
                    LOGGER.warn("VPN fd instance=" + (mInterface == null ? -1 : mInterface.hashCode()) + " service=" + hashCode());
                    vpnInterfaceClosedTime = 0L;
                    LOGGER.debug("cleared vpnInterfaceClosedTime");
                } catch (Exception e) {
                    LOGGER.error("Vpn not prepared" + e);
                    serviceManagerState.setNetworkType(-1);
                }
            }

            // Step 9 pauses after a revoke; a plain establish failure only clears the has-VPN
            // preference.
            if (mInterface == null || moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED)) {
                LOGGER.error("Vpn not prepared, vpn revoked? " +
                        moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED) +
                        ", mInterface is null? " + (mInterface == null));
                moboSharedPrefs.setBoolean(getPrefHasVpn(), false);
                if (moboSharedPrefs.getBoolean(PreferenceKey.VPN_REVOKED)) {
                    step = 9;
                }
            } else {
                // Publishes this service as the shared socket manager; onRevokeImpl clears it.
                SharedHolder.instance = this;
                // Resolver for the IP tracker web API. Each lookup runs on its own thread bounded
                // by the configured DNS timeout, and each socket is protected so its traffic
                // bypasses the tunnel.
                final SocketConnector.SocketResolver socketResolver = new SocketConnector.SocketResolver() {
                    @Override
                    public InetAddress[] resolveAll(final String lookupIp) throws UnknownHostException {
                        final InetAddress[] inetAddresses[] = new InetAddress[][]{null};
                        final Exception dnsLookupError[] = new Exception[]{null};
                        final Thread dnsThread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    inetAddresses[0] = InetAddress.getAllByName(lookupIp);
                                } catch (Exception e) {
                                    // store any errors so they can be reported
                                    // back to the caller
                                    dnsLookupError[0] = e;
                                }
                            }
                        });

                        dnsThread.start();
                        // If the wait times out and no result or error has been stored yet, the
                        // lookup counts as failed while its thread keeps running.
                        try {
                            dnsThread.join(MoboConfigInstance.get().getGlobal().getAkamaiWebApi().getDnsLookupTimeoutMS());
                        } catch (InterruptedException ie) {
                            LOGGER.warn("DNS lookup for " + lookupIp + " interrupted");
                        }

                        if (dnsLookupError[0] != null) {
                            throw new UnknownHostException("Unable to resolve " + lookupIp + ": " + dnsLookupError[0].getMessage());
                        } else if (inetAddresses[0] == null) {
                            throw new UnknownHostException("Unable to resolve " + lookupIp);
                        }
                        return inetAddresses[0];
                    }

                    @Override
                    public InetSocketAddress createAddress(Socket socket, String ipAddress, int port) throws UnknownHostException {
                        try {
                            if (!protectSocket(socket)) {
                                LOGGER.warn("Unable to protect socket for {}:{}", ipAddress, port);
                            }
                        } catch (Exception e) {
                            LOGGER.warn("Unable to protect socket for " + ipAddress + ":" + port, e);
                        }
                        return new InetSocketAddress(ipAddress, port);
                    }
                };
                AkamaiWebApi.setSocketResolver(socketResolver);

                pathManager.resetStats();

                // Taken before startThread because run reads fd and fdInt.
                fd = mInterface.getFileDescriptor();
                fdInt = mInterface.getFd();
                startThread();
                LOGGER.warn("Vpn established");

                state = serviceManagerState.setNetworkType(4);

                LOGGER.debug("Start ProxyManager service");
                startAndBindService();
                manageOverlays(true);
                // Remembered for the Wi-Fi change check the next time establish finds a live
                // tunnel.
                currentConnectionType = connectionDetailsManager.getConnectionType();
                try {
                    final ForegroundNotifier foregrounder = this.foregrounder;
                    final Context appContext = getApplicationContext();
                    final String token = clientContext.getToken();
                    // A WrappedException from the token or the notification update is ignored; the
                    // tunnel is already up.
                    ForegroundNotifier.notificationBuilder.setSubText(token);
                    foregrounder.updateNotification(appContext);
                } catch (WrappedException w) {
                    // eat it
                }

                ConnectivityUtils.dumpNetworkProperties(this, "After vpn established");
                // Asks for any permissions still missing once the tunnel is up.
                final List<String> denied = CacheUtilities.getNeededPermissions(telephonyManager,
                        gpsLocation, featureManager, prHelper);

                CacheUtilities.promptPermissions(getApplicationContext(), denied,
                        moboSharedPrefs);

                serviceManagerState.setState(ServiceState2.STARTED);

                foregrounder.refreshNotification(context, moboSharedPrefs);

                // On models using the resume delay, a delayed HTTP probe checks that traffic
                // really passes through the proxy.
                if (delayResume) {
                    enqueueVpnTest();
                }
            }

        } finally {
            // A nonzero step means a check above decided the VPN must stay down, so it pauses
            // without resume; a plain return leaves the state as it is.
            if (step != 0) {
                LOGGER.warn("Must pause: step={}", step);
                pause(false);
            }
        }

    }

    /**
     * Skips empty addresses and returns the same builder so calls can be chained.
     */
    private VpnService.Builder addDnsServer(VpnService.Builder builder, final String ipAddress) {
        if (TextUtils2.isNotEmpty(ipAddress)) {
            builder.addDnsServer(ipAddress);
            LOGGER.warn("DNS: added {}", ipAddress);
        }
        return builder;
    }

    /**
     * Logs memory and, on devices passing the large-memory check, enlarges client read and write
     * buffers and raises a smaller MTU preference to 8192. It then takes the MTU preference capped
     * at the client buffer size, falling back to config on any error. When that differs from _mtu,
     * it reconfigures the shared ByteBufferPool and its timeout callbacks.
     */
    private void initBuffers() {
        if (g_activityManager == null) {
            g_activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            g_memoryInfo = new ActivityManager.MemoryInfo();
        }
        g_activityManager.getMemoryInfo(g_memoryInfo);
        LOGGER.warn("mem: avail={} low={} thresh={} total={}",
                g_memoryInfo.availMem, g_memoryInfo.lowMemory, g_memoryInfo.threshold, g_memoryInfo.totalMem);

        if (g_memoryInfo.totalMem >= LARGEMEM_RAM_MIN) {
            ClientConnection.enlargeReadBuffer();
            ClientConnection.enlargeWriteBuffer();
            final String curStr = moboSharedPrefs.getString(PreferenceKey.VPN_MTU);
            try {
                if (Integer.parseInt(curStr) < LARGEMEM_MTU_SIZE) {
                    moboSharedPrefs.setString(PreferenceKey.VPN_MTU, Integer.toString(LARGEMEM_MTU_SIZE));
                }
            } catch (NumberFormatException nfe) {
                // A stored MTU that is not a number ends establish with an IllegalStateException.
                throw new IllegalStateException("Unexpected MTU: cur=" + curStr + " new=" + LARGEMEM_MTU_SIZE);
            }
        }

        final ByteBufferPoolConfig conf = MoboConfigInstance.get().getGlobal().getByteBufferPoolConfig();
        int mtu = 0;
        try {
            // Example: a preference of 8192 with a client buffer of 16384 gives 8192; with a
            // buffer of 4096 it gives 4096.
            mtu = Math.min(Integer.parseInt(moboSharedPrefs.getString(PreferenceKey.VPN_MTU)), ClientConnection.getBufferSize());
        } catch (Exception e) {
            LOGGER.warn("Unexpected MTU value, ignoring: " + moboSharedPrefs.getString(PreferenceKey.VPN_MTU));
            final GlobalConfig.VpnConfig g = MoboConfigInstance.get().getGlobal().getVpn();
            mtu = g.getMtu();
        }

        if (_mtu != mtu) {
            _mtu = mtu;
            conf.setMinBufferSize(_mtu);

            final ByteBufferPool pool = ByteBufferPool.INSTANCE;
            // The allocation timeout logs memory and restarts the service; the immediate timeout
            // below only logs memory.
            final Callback<Void> allocMaxTimeout = new Callback<Void>() {
                        @Override
                        public void callback(Void aVoid) {
                            g_activityManager.getMemoryInfo(g_memoryInfo);
                            LOGGER.warn("allocMaxTimeout: avail={} low={} thresh={} total={}",
                                    g_memoryInfo.availMem, g_memoryInfo.lowMemory, g_memoryInfo.threshold, g_memoryInfo.totalMem);
                            restart("Timeout waiting for ByteBufferPool");
                        }
                    };
            final Callback<Void> immMaxTimeout = new Callback<Void>() {
                @Override
                public void callback(Void aVoid) {
                    g_activityManager.getMemoryInfo(g_memoryInfo);
                    LOGGER.warn("immMaxTimeout: avail={} low={} thresh={} total={}",
                            g_memoryInfo.availMem, g_memoryInfo.lowMemory, g_memoryInfo.threshold, g_memoryInfo.totalMem);
                }
            };
            pool.config = conf;
            pool.allocationTimeoutCallback = allocMaxTimeout;
            pool.immediateTimeoutCallback = immMaxTimeout;
        }
    }

    /**
     * Overridable method to determine whether to add DNS entries
     * @param config
     * @return
     */
    protected boolean addDnsServers(GlobalConfig.VpnConfig config) {
        // True if any one holds: blocklist on, explicit DNS flagged, API above 28, config always
        // adding DNS, or bonding active.
        return domainBlacklistManager.isEnabled() ||
                moboSharedPrefs.getBoolean(PreferenceKey.DNS_EXPLICIT) ||
                Build.VERSION.SDK_INT > Build.VERSION_CODES.P ||
                config.isAlwaysAddDns() ||
                pathManager.isBonding();
    }

    /**
     * Should be called before establishing the Vpn from an Activity
     *
     * @param context
     * @param planType
     * @return Intent if user prompt required, null if user already
     * authorized
     * @throws VpnException if another application has already established a vpn
     */
    public static Intent prepareVpn(Context context, ServiceState2 planType) throws VpnException {
        return prepareVpn(context, planType, false);
    }

    /**
     * Should be called before establishing the Vpn from an Activity
     *
     * @param context
     * @param planType
     * @param ignoreValidation
     * @return Intent if user prompt required, null if user already
     * authorized
     * @throws VpnException if another application has already established a vpn
     */
    public static Intent prepareVpn(Context context, ServiceState2 planType, boolean ignoreValidation) throws VpnException {
        Intent prepareIntent = null;
        // Validation runs first, so the consent intent is never requested while another app's VPN
        // is active.
        if (ignoreValidation || NetworkUtil.isVpnConnectionAllowed(context, LOGGER, planType)) {
            prepareIntent = VpnService.prepare(context);
        } else {
            throw new VpnException("a vpn has already been established by another application");
        }
        return prepareIntent;
    }

    /**
     * Returns the first entry that parses as IPv4, or null if none does; unparsable entries are
     * logged and skipped.
     */
    private String findIpv4DnsEntry(List<String> dnsServers) {
        String dns;

        for (String dnsServer : dnsServers) {
            try {
                InetAddress address = InetAddress.getByName(dnsServer);

                if (address instanceof Inet4Address) {
                    dns = dnsServer;
                    return dns;
                }
            } catch (UnknownHostException e) {
                LOGGER.warn("Bad DNS entry: " + dnsServer + " " + e.toString());
            }
        }
        return null;
    }

    /**
     * run reads only when this returns a value greater than 0.
     */
    public int isReadable(int fileDescriptor) { return VPNHelper.isReadable(fileDescriptor); }

    @Override
    public boolean hasValidAddress() {
        // True when a usable address was found; an IPv6 address also counts, since getValidAddress
        // stores it in ipv4Addr when no IPv4 one came first.
        return getValidAddress(true).ipv4Addr != null;
    }

    /**
     * Sets the explicit-DNS flag that addDnsServers and establish read; a change to or from Wi-Fi
     * in establish clears it again.
     */
    public void setFallbackDnsDetected() {
        moboSharedPrefs.setBoolean(PreferenceKey.DNS_EXPLICIT, true);
    }

    /**
     * Combines the config map's values with the AUTO_EXCLUDED_APPS preference, adding preference
     * entries only if not already present. In developer mode, config entries containing
     * "speedtest" are left out. Never returns null.
     */
    protected List<String> getExcludedAppsVpn() {
        final List<String> excludedApps = new ArrayList<String>();
        final Map<String, String> configuredApps = MoboConfigInstance.get().getGlobal().getExcludedAppsVpn();
        final String[] packages;
        if (configuredApps != null) {
            packages = MoboConfigInstance.get().getGlobal().getExcludedAppsVpn().values().toArray(new String[0]);
        } else {
            packages = null;
        }

        if (packages != null && packages.length > 0) {
            final boolean testingEnabled = moboSharedPrefs.isDeveloperMode();
            if (!testingEnabled) {
                excludedApps.addAll(Arrays.asList(packages));
            } else {
                for (final String pkg : packages) {
                    if (moboSharedPrefs.isDeveloperMode() && testingEnabled && pkg.contains("speedtest")) {
                        LOGGER.debug("Not excluding for test: {}", pkg);
                    } else {
                        excludedApps.add(pkg);
                    }
                }
            }
        }

        final Set<String> autoExcluded = moboSharedPrefs.getStringSet(PreferenceKey.AUTO_EXCLUDED_APPS);
        if (autoExcluded != null) {
            for (final String pkg : autoExcluded) {
                if (!excludedApps.contains(pkg)) {
                    excludedApps.add(pkg);
                }
            }
        }
        return excludedApps;
    }

    @Override
    public void handleIncompatibleForegroundApps(ProxyServerContext platform) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            final List<String> appsToBypass = getExcludedAppsVpn();
            if (!appsToBypass.isEmpty()) {
                try {
                    String fg = platform.getHostName();
                    for (final String foreground : appsToBypass) {
                        if (foreground.equals(fg)) {

                            LOGGER.warn("Pausing for excluded foreground app: " + fg);
                            broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                                    .putExtra("command", 116)
                                    .putExtra("string", fg));
                            break;
                        }
                    }
                } catch (WrappedException e) {
                    LOGGER.error("Unable to get f/g app for pausing: api={} {}", (Build.VERSION.SDK_INT), e.getMessage());
                }
            }
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public SocketChannel createChannel() throws IOException {
        SocketChannel channel = null;

        try {
            channel = SocketChannel.open();
            socketsOpened.incrementAndGet();

            if (LOGGER.isDebugEnabled()) {
                final String info =
                        String.format("Sockets open %d, closed %d, diff %d",
                                socketsOpened.intValue(),
                                socketsClosed.intValue(),
                                socketsOpened.intValue() - socketsClosed.intValue());
                LOGGER.debug(info);
            }

            protect(channel.socket());
            channel.configureBlocking(false);

        } catch (SocketException e) {

            final String info =
                    String.format("Sockets open %d, closed %d, diff %d",
                            socketsOpened.intValue(),
                            socketsClosed.intValue(),
                            socketsOpened.intValue() - socketsClosed.intValue());
            LOGGER.error(info);
            restart("Too many files open");
        }

        return channel;
    }

    @Override
    public boolean protectSocket(Socket socket) {
        try {
            socket.getReuseAddress();
        } catch (SocketException se) {
            LOGGER.warn("protectSocket: error querying socket", se);
        }

        return protect(socket);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public DatagramChannel createDatagramChannel(boolean blocking) throws IOException {
        try {
            final DatagramChannel channel = DatagramChannel.open();

            if (LOGGER.isDebugEnabled()) {
                final String info =
                        String.format("Sockets open %d, closed %d, diff %d",
                                socketsOpened.intValue(),
                                socketsClosed.intValue(),
                                socketsOpened.intValue() - socketsClosed.intValue());
                LOGGER.debug(info);
            }

            protect(channel.socket());
            channel.configureBlocking(blocking);
            return channel;
        } catch (SocketException e) {

            final String info =
                    String.format("Sockets open %d, closed %d, diff %d",
                            socketsOpened.intValue(),
                            socketsClosed.intValue(),
                            socketsOpened.intValue() - socketsClosed.intValue());

            LOGGER.error(info, e);

            restart("Too many files open");

            throw e;
        }
    }

    /**
     * Counts a socket opened outside createChannel, so open and close counts stay comparable.
     */
    public void incrementOpenSocket() {
        socketsOpened.incrementAndGet();

        if (LOGGER.isDebugEnabled()) {
            final String info =
                    String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(),
                            socketsOpened.intValue() - socketsClosed.intValue());
            LOGGER.debug(info);
        }
    }

    @Override
    public void close(Channel channel) {
        if (channel != null) {
            if (channel instanceof SocketChannel) {
                // remove from secure cache
                if (dcpSessions.remove((SocketChannel) channel) != null) {
                    LOGGER.debug("Removed dcpSession");
                }
            }

            try {
                if (channel.isOpen()) {
                    channel.close();
                    socketsClosed.incrementAndGet();
                    LOGGER.debug("Closed channel: {}", channel);
                }

                if (LOGGER.isDebugEnabled()) {
                    final String info =
                            String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(),
                                    socketsOpened.intValue() - socketsClosed.intValue());
                    LOGGER.debug(info);
                }
            } catch (IOException e) {
                LOGGER.error("Could not close.", e);
            }
        }
    }

    @Override
    public void close(DatagramChannel channel) {
        if (channel != null) {
            try {
                channel.close();
                socketsClosed.incrementAndGet();

                if (LOGGER.isDebugEnabled()) {
                    final String info = String.format("Sockets open %d, closed %d, diff %d", socketsOpened.intValue(), socketsClosed.intValue(),
                            socketsOpened.intValue() - socketsClosed.intValue());
                    LOGGER.debug(info);
                }
            } catch (IOException e) {
                LOGGER.error("Could not close.", e);
            }
        }
    }

    @Override
    public void onStateChanged(Context context, final int state) {
        LOGGER.warn("CacheService onStateChanged: {}", state);
        this.state = state;
        handleState();
    }

    /**
     * Commands intended for VPN Service
     */
    @Override
    public void onCommand(final Context context, final int command, final int extra, final String string) {
        LOGGER.warn("onCommand: {}", command);
        // Stop, pause, restart and handler-reset commands go through the executor, so they run in
        // order with start and stop tasks. Enable, resume, blocklist and notification commands run
        // on the calling thread.
        switch (command) {
            case 111: // VPN_ENABLE
                LOGGER.debug("VPN_ENABLE, state=" + state);
                doVpnEnable();
                break;

            case 112: // VPN_DISABLE
                LOGGER.debug("VPN_DISABLE");
                submitExecutable(new Runnable() {

                    @Override
                    public void run() {
                        LOGGER.warn("VPN_DISABLE run");
                        stopMe();
                    }
                });
                break;

            case 113: // VPN_PAUSE
                LOGGER.warn("onCommand VPN_PAUSE");
                // ensure this always runs on the correct thread
                submitExecutable(new Runnable() {

                    @Override
                    public void run() {
                        // The extra selects the kind of pause: 114 pauses and resumes, 511 also
                        // leaves out IPv6 on the next build, 514 marks safe DNS failed before
                        // resuming, and 127 pauses and resumes immediately. Anything else pauses
                        // without resume and lets the subclass handle the state.
                        if (extra == 114) {
                            LOGGER.warn("VPN_PAUSE with resume");
                            pause(true, string);
                        } else if (extra == 511) {
                            LOGGER.warn("VPN_PAUSE with resume and disable IPv6");
                            overrideIpv6Disabled = true;
                            pause(true, string);
                        } else if (extra == 514) {
                            LOGGER.warn("VPN_PAUSE, safe DNS not ready");
                            safeDnsReady = Boolean.FALSE;
                            serviceManagerState.setSafeDnsBlockFailed(true);
                            pause(true, string);
                        } else if (extra == 127) {
                            LOGGER.warn("VPN_PAUSE_AND_RESUME_IMMEDIATE");
                            pause(true, true);
                        } else {
                            LOGGER.warn("VPN_PAUSE");
                            pause(false, string);
                            handleState();
                        }
                    }
                });

                break;

            case 114: // VPN_RESUME
                LOGGER.debug("VPN_RESUME");
                resume();
                break;

            case 115:
                submitExecutable(new Runnable() {

                    @Override
                    public void run() {
                        restart(string);
                    }
                });
                break;

            case 124: // VPN_RESET_HANDLERS
                LOGGER.warn("VPN_RESET_HANDLERS");

                // Skipped when there is no pool.
                if(pManager != null){
                    LOGGER.warn("Start resetHandlers thread.");
                    submitExecutable(new Runnable() {
                        @Override
                        public void run() {
                            pManager.resetHandlers(true);
                            LOGGER.warn("exited resetHandlers thread.");
                        }
                    });
                }
                break;

            case 200: { // BLACKLIST_PROCEED
                LOGGER.debug("BLACKLIST_PROCEED: domain={}", string);
                // The string carries a request identifier with URL, secure flag and request id.
                final RequestIdentifier requestId = RequestIdentifier.parse(string);
                onBlacklistProceed(requestId.url, requestId.secure, requestId.requestId);
            }
            break;

            case 201: { // BLACKLIST_CANCEL
                LOGGER.debug("BLACKLIST_CANCEL: domain={}", string);
                final RequestIdentifier requestId = RequestIdentifier.parse(string);
                onBlacklistCancel(requestId.url, requestId.requestId);
            }
            break;

            case 254:
                LOGGER.error("Stopping self");
                stopSelf();
                break;

            case 255:
                // toggle test state
                isShutdownSleep = !isShutdownSleep;
                LOGGER.warn("setting VPN shutdown pause to: {}", isShutdownSleep);
                break;

            case 300:
                LOGGER.warn("Wifi privacy enabled: wifi security={}", string);
                doOnWifiPrivacychanged(true);
                wifiPrivacyNotificationShown = true;
                break;

            case 301:
                LOGGER.warn("Wifi privacy disabled.");
                doOnWifiPrivacychanged(false);
                wifiPrivacyNotificationShown = false;
                break;

            case 400:
                // Reachability notices are only acted on after a Wi-Fi privacy notice was shown.
                if (wifiPrivacyNotificationShown) {
                    LOGGER.warn("Wifi privacy enabled: dcp is accessible");
                    doDcpAccessibleNotification(true);
                }
                break;

            case 401:
                if (wifiPrivacyNotificationShown) {
                    LOGGER.warn("Wifi privacy enabled: dcp is not accessible");
                    doDcpAccessibleNotification(false);
                }
                break;

            case 512: // problem reported
                sendPrAsync(string);
                break;

            case 515:
                LOGGER.warn("VPN: RESTRICT_BACKGROUND_CHANGED");
                // Background restriction changed, so the network is tested again at the next
                // establish.
                svcState.reset();
                break;

            default:
                break;
        }

    }

    /**
     * Posts the problem report on its own thread, protecting each socket so the post bypasses the
     * tunnel, and stores the result status name. Failures are only logged.
     */
    private void sendPrAsync(final String string) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    final TaskStatuses.Status2 status = ProblemReporter.postReport(
                            jsonParser.parseValue(string, ProblemReporter.ReportParams.class),
                            moboSharedPrefs.getString(PreferenceKey.MMC_OWNER_GUID),
                            moboSharedPrefs.getString(PreferenceKey.MMC_AGENT_GUID),
                            moboSharedPrefs,
                            null,
                            new Callback<Socket>() {

                                @Override
                                public void callback(Socket sock) {
                                    protectSocket(sock);
                                }
                            },
                            false);
                    moboSharedPrefs.setString(PreferenceKey.LAST_PR_RESULT, status.name());
                } catch (Exception e) {
                    LOGGER.error("Unable to send PR: " + e.getMessage());
                }
            }
        }).start();

    }

    /**
     * States 0 and 1 initialise from scratch. Any other state is republished, and the tunnel is
     * resumed if HASVPN is set, which covers network reconnects.
     */
    private void doVpnEnable() {
        if (state != 0 && state != 1) {
            serviceManagerState.setNetworkType(state);

            // should happen on wifi/3g reconnect
            if (moboSharedPrefs.getBoolean(PreferenceKey.HASVPN)) {
                resume();
            }
            return;
        }
        init();
    }

    /**
     * Called from the DNS lookup handler, either by user choice if the domain
     * has been blocked or automatically if the domain is unrestricted
     *
     * @param queryUrl The actual domain that will be resolved
     * @param secure   proceed from HTTPS or HTTP
     * @param requestId if not null, the decision is forwarded to the server workers
     */
    private void onBlacklistProceed(final String queryUrl, final boolean secure, Integer requestId) {
        // With a request id, workers are tried in order until one accepts the decision; without
        // one, the pool sends the DNS query.
        if (requestId != null) {
            if(scheduler.workers != null){
                for(ChannelServerWorker worker: scheduler.workers){
                    if(worker.applyDomainDecision(requestId, true, queryUrl)){
                        break;
                    }
                }
            }
        } else {
            pManager.sendDnsQuery(queryUrl, secure);
        }
    }

    /**
     * Called from the DNS lookup handler when the user cancels a blocked domain
     *
     * @param queryUrl The actual domain that would have been resolved
     * @param requestId if not null, the decision is forwarded to the server workers
     */
    private void onBlacklistCancel(final String queryUrl, Integer requestId) {
        // Same dispatch as onBlacklistProceed, with false as the decision; without a request id
        // the pool sends the name instead.
        if (requestId != null) {
            if(scheduler.workers != null){
                for(ChannelServerWorker worker: scheduler.workers){
                    if(worker.applyDomainDecision(requestId, false, queryUrl)){
                        break;
                    }
                }
            }
        } else {
            pManager.sendDnsName(queryUrl);
        }
    }

    /**
     * Every dormant event closes the stat connection. Entering dormancy clears the dormant time,
     * and leaving it stores the current time.
     */
    private void onPSLDataActivity(int direction) {
        if (direction == TelephonyManager.DATA_ACTIVITY_DORMANT) {
            statHandler.closeConnection();
            if (dataDirection != TelephonyManager.DATA_ACTIVITY_DORMANT) {
                statHandler.setDormantTime((Date) null);
                LOGGER.info("Phone State TO DORMANT!");
            }
        } else if (dataDirection == TelephonyManager.DATA_ACTIVITY_DORMANT) {
            statHandler.setDormantTime(new Date());
            LOGGER.info("Phone State FROM DORMANT!");
        }
        dataDirection = direction;
        if (LOGGER.isDebugEnabled()) {
            String dataState = NetworkUtil.getDataActivityName(direction);
            LOGGER.debug("PhoneStateListener CONNECTIVITY_CHANGE, Data Activity: " + dataState);
        }
    }

    /**
     * Reacts only to DATA_CONNECTED. It updates the connection info, with Wi-Fi security and
     * details when on Wi-Fi, and toasts the DCP endpoint in developer mode when the type changed.
     * It records the state, and sends command 120 when the network's first IPv4 DNS server differs
     * from the tunnel's, unless bonding is active.
     */
    private void onPSLDataConnectionStateChanged(int state, int networkType) {
        if (state != TelephonyManager.DATA_CONNECTED) {
            // ignore all but connected state
            return;
        }

        final ConnectionType connectionType = ConnectivityUtils.getActiveConnectionType(this);
        Encryption wifiSecurity = Encryption.NOT_APPLICABLE;
        String subtype = NetworkUtil.getNetworkTypeName(state, networkType);
        if (connectionType == ConnectionType.WIFI) {
            wifiSecurity = WifiSecurityUtils.getWifiSecurityType(this, connectionType, false);
            subtype = ConnectivityUtils.getConnectionDetails(this, connectionType);
        }

        final boolean connectionTypeChanged = cacheEngineContext.setConnectionTypeInfo(connectionType,
                subtype, wifiSecurity, moboSharedPrefs, effectiveOptimizationLevel);
        if (connectionTypeChanged && this.state != 1 && moboSharedPrefs.isDeveloperMode()) {
            // developer mode only, and not when auto-region is on
            if (LOGGER.isDebugEnabled() || !moboSharedPrefs.getString(PreferenceKey.DCP_SERVER_REGION).equals(Region.AUTO.toString())) {
                try {
                    final DataCompressionProxyForwardingConfig dcp =
                            dcpManager.getDcpConfig();
                    uiHelper.showToast("DCP: " + dcp.getProxyHostname() + ":" + dcp.getProxyPort() + "\n" + cacheEngineContext.getCurrentConnectionInfo(),
                            Toast.LENGTH_LONG);
                } catch (WrappedException e) {
                    LOGGER.error(e.getMessage());
                }
            }
        }

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("PhoneStateListener ConnectionStateChange,State: " + this.state + " ConnectionSubType: " +
                    cacheEngineContext.getCurrentConnectionInfo().subType);
        }

        if (connectionState == 5) {
            connectionState = state;
        } else if (state != connectionState) {

            connectionState = state;
        }

        final List<String> dnsServers = ConnectivityUtils.getDnsServers(getApplicationContext());
        final String newPrimaryDns = findIpv4DnsEntry(dnsServers);
        // Only applies with the tunnel established and both servers known. Clearing primaryDns
        // stops the same change from firing again before the next establish sets it.
        if (this.state == 4 && primaryDns != null && newPrimaryDns != null &&
                !newPrimaryDns.equals(primaryDns) &&
                !pathManager.isBonding()) {
            // if the DNS is different, restart & re-establish VPN
            // do not restart if using bonding
            LOGGER.debug("DNS changed: was={} now={} network={}", primaryDns, newPrimaryDns, cacheEngineContext.getCurrentConnectionInfo());
            final String msg = "DNS restart: was=" + primaryDns + " now=" + newPrimaryDns + "\n" +
                    cacheEngineContext.getCurrentConnectionInfo();
            primaryDns = null;

            if (moboSharedPrefs.isDeveloperMode()) {
                NotificationOverlayManager.toast(getApplicationContext(), msg,
                        Toast.LENGTH_LONG);
            }

            ServiceManager.sendCommand(getApplicationContext(), 120);
        }
    }

    @Override
    public PacketHandler.ValidAddress getValidAddress(boolean ipv6) {
        return getValidAddress(ipv6, null);
    }

    @Override
    public PacketHandler.ValidAddress getValidAddress(boolean ipv6, ConnectionType connectionType) {
        final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();
        final boolean allowIpv6 = vpnConfig.allowIpV6();

        if(!allowIpv6) {
            LOGGER.warn("Disallowing IPv6");
        }

        final PacketHandler.ValidAddress ret = new PacketHandler.ValidAddress();

        try {
            List<NetworkInterface> nis = ConnectivityUtils.getNetworkInterfaces(getApplicationContext(),
                    connectionType, connectionDetailsManager);

            for (final NetworkInterface ni : nis) {
                for (final Enumeration<InetAddress> enumIpAddr = ni.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {

                    final InetAddress ip = enumIpAddr.nextElement();
                    if(!NetUtils.isAllowedAddress(ip,
                            new String[]{VPN_ADDRESSv4, BaseVpnCacheService.VPN_ADDRESSv6},
                            new String[]{VPN_6TO4_ADDRESS, BaseVpnCacheService.VPN_ADDRESSv6})) {
                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("invalid: " + ip + " interface: " + ni);
                        }
                        continue;
                    }

                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Valid: " + ip + " interface: " + ni);
                    }

                    if (ip instanceof Inet4Address) {
                        ret.ipv4Addr = ip;
                        if (!ipv6) {
                            return ret;
                        }
                    } else if (ip instanceof Inet6Address) {
                        if (MoboConfigInstance.get().getGlobal().isIpv6BlacklistedModel(Build.MODEL)) {
                            LOGGER.warn("IPv6 not allowed for " + Build.MODEL);
                        } else if (effectiveOptimizationLevel.isWifi() &&
                                connectionDetailsManager.getConnectionType() != ConnectionType.WIFI) {
                            LOGGER.warn("IPv6 not allowed due to cellular traffic forwarding");
                        } else if (!allowIpv6) {
                            LOGGER.warn("IPv6 not allowed, VpnConfig.allowIpV6={}, safe DNS={}",
                                    vpnConfig.allowIpV6(),
                                    moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS));
                        } else {
                            if (ret.ipv4Addr == null) {
                                ret.ipv4Addr = ip;
                            }
                            ret.ipv6Addr = (Inet6Address) ip;
                        }
                    }
                }
            }

        } catch (SocketException e) {
            LOGGER.warn("BaseVpnCacheService.getValidAddress", e);
        }

        return ret;
    }

    @Override
    public void callback(MoboConfig MoboConfig) {
        refreshDomainBlacklistConfiguration(MoboConfig, domainBlacklist);
        CacheUtilities.handleDataWhitelistConfigChange(MoboConfig, moboSharedPrefs,
                getApplicationContext(), DataWhitelistUpdateActivity.class, LOGGER);

        pathManager.setCellularHosts(MoboConfig.getGlobal().getWifiBonding().getCellularOnlyAgents());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        final boolean blacklistEnabledChanged = key.equalsIgnoreCase(PreferenceKey.BLACKLIST_ENABLED.key);
        if (blacklistEnabledChanged || key.equalsIgnoreCase(PreferenceKey.BLACKLIST_LEVEL.key)) {
            refreshDomainBlacklistConfiguration(MoboConfigInstance.get(), domainBlacklist);
        }

        if ((blacklistEnabledChanged || key.equalsIgnoreCase(PreferenceKey.DNS_USE_SAFE_DNS.key))
                && featureManager.isProtectionEnabled()) {
            ServiceManager.sendCommand(getApplicationContext(), 120);
        }

        // handle DNS restart for bonding and double tap changes
        final TcpHandlerPool pm = pManager;
        if (pm != null && (key.equalsIgnoreCase(PreferenceKey.WIFI_LOADBAL_ENABLED.key) || key.equalsIgnoreCase(PreferenceKey.DOUBLE_TAP.key))) {
            pm.onDnsError("Resetting DNS due to bonding changes");
        }

        if (key.equalsIgnoreCase(PreferenceKey.WIFI_LOADBAL_ENABLED.key) && isExcludedAppsVpnEnforced() && moboSharedPrefs.isDeveloperMode()) {
            ServiceManager.sendCommand(getApplicationContext(), 120);
        } else if (key.equalsIgnoreCase(PreferenceKey.TRACE_PACKETS.key)) {
            // The current value is the default, so a removed key leaves tracing unchanged.
            tracePackets = preferences.getBoolean(PreferenceKey.TRACE_PACKETS.key, tracePackets);
            LOGGER.warn("Trace packets: {}", tracePackets);
            if (tracePackets) {
                try {
                    pcapFileManager.open(makePcapFile());
                } catch (IOException e) {
                    LOGGER.error("Error creating pcap file");
                }
            } else {
                pcapFileManager.close();
            }
        }
    }

    @Override
    public SocketCallbackSsl getSession(SocketChannel channel) {
        SocketCallbackSsl session = null;

        if (channel != null) {
            session = dcpSessions.get(channel);
        }

        return session;
    }

    @Override
    public void recycle(SocketCallbackSsl session) {
        if (session != null) {
            if (session.key != null) {
                try {
                    session.key.interestOps(0);
                } catch (CancelledKeyException e) {
                    LOGGER.warn("Cancelled key, discarding secureio session");
                    return;
                }
            }

            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug("Recycling ssl: " + session.id);
            }
            dcpSessions.put((SocketChannel) session.key.channel(), session);
        }
    }

    /**
     * Checks local storage to see if the VPN has been enabled by the user
     *
     * @param sharedPrefs
     * @return
     */
    public static boolean isVpnEnabled(Preferences sharedPrefs) {
        return sharedPrefs.getBoolean(PreferenceKey.HASVPN) &&
                sharedPrefs.getBoolean(PreferenceKey.ENABLED);
    }

    @Override
    public ChannelReader createUDPReader(InetSocketAddress requester, InetSocketAddress proxyAddress) {
        return new UdpChannelReader(8192,
                requester, proxyAddress, this, UdpChannelReader.allocatePort(), this, statHandler, cacheEngineContext, proxyPlatform);
    }

    @Override
    public RelayListener createDNSReader(InetSocketAddress requester, InetSocketAddress remoteDns) {
        List<InetSocketAddress> ipaddrs = DnsProxy.getSafeDnsServers(moboSharedPrefs);

        if(ipaddrs == null) {
            ipaddrs = new LinkedList<InetSocketAddress>();
            ipaddrs.add(remoteDns);
        }
        DnsProxy proxy = new DnsProxy(requester, ipaddrs,
                moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS), this, this, proxyPlatform, pathManager,
                domainBlacklistManager, statHandler, cacheEngineContext, uiHelper, clientController);

        pathManager.addListener(proxy);

        return proxy;
    }

    @Override
    public void onNoConnectivity(ConnectionType connectionType) {
        if (connectionType == ConnectionType.ALL) {
            pause(false);
            boolean needNotify = false;
            synchronized (svcState) {
                if (!svcState.noConnectivity) {
                    svcState.noConnectivity = true;
                    needNotify = true;
                }
            }
            if (needNotify) {
                uiHelper.showNotification(10, "No " + (connectionType == ConnectionType.WIFI ? "Wi-Fi" : "cellular") + " connectivity",
                        "VPN disabled. Check if you have data enabled both for this app and on this device, then reenable");

            }
        } else if (connectionType == ConnectionType.CELLULAR && proxyPlatform.getConnectionType() == ConnectionType.WIFI) {
            boolean needNotify = false;
            synchronized (svcState) {
                if (!svcState.noCellular) {
                    svcState.noCellular = true;
                    needNotify = true;
                }
            }
            if (needNotify) {
                uiHelper.showNotification(10, "No cellular connectivity",
                        "Check if you have cellular data enabled for this app and on this device");
            }
        }
    }

    @Override
    public void onConnectivity(ConnectionType connectionType) {
        boolean needClear = false;
        synchronized (svcState) {
            if (svcState.noConnectivity) {
                svcState.noConnectivity = false;
                needClear = true;
            } else if (connectionType == ConnectionType.CELLULAR && svcState.noCellular) {
                svcState.noCellular = false;
                needClear = true;
            }
        }
        if (needClear) {
            uiHelper.cancelNotification(10);
        }
    }

    /**
     * Wi-Fi returns the stored SSID host; any other type returns "cellular".
     */
    protected String getCurrentConnectionName() {
        final ConnectionType currentConnectionType = connectionDetailsManager.getConnectionType();
        if (currentConnectionType == ConnectionType.WIFI) {
            return ssidPrefs.getHost();
        } else {
            return "cellular";
        }
    }

    @Override
    public void onConnectionChange(ConnectionType connectionType, boolean hasConnectivity) {
        if (hasConnectivity) {
            if (currentConnectionType != connectionDetailsManager.getConnectionType()) {
                // force re-checking Safe DNS
                safeDnsReady = null;
            }

            final boolean safeDnsAndNotReady = moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS) &&
                    safeDnsReady == null && MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi();
            if (safeDnsAndNotReady && connectionType != ConnectionType.NONE) {
                submitSafeDnsUpdate();
            }
        }
    }

    @Override
    public int getOpenSockets() {
        return socketsOpened.get() - socketsClosed.get();
    }

    private void broadcast(Intent intent) {
        BroadcastHelper.broadcastToPackage(getApplicationContext(), intent);
    }

    /**
     * Recreates the static single-thread executor if it is missing or shut down, so tasks from all
     * callers run one at a time in order. Submission errors are logged and the task is dropped. An
     * exception thrown inside a task ends up in its discarded Future and is not logged here.
     */
    private void submitExecutable(Runnable runnable) {
        LOGGER.warn("submitExecutable");
        synchronized (executorLock) {
            if (taskExecutor == null || taskExecutor.isShutdown() || taskExecutor.isTerminated()) {
                LOGGER.warn("taskExecutor reInstantiating");
                taskExecutor = Executors.newSingleThreadExecutor();
            }
        }
        try {
            taskExecutor.submit(runnable);
        } catch (Exception e) {
            LOGGER.error("taskExecutor submit: ", e);
        }
    }

    protected void manageOverlays(boolean show) {
        if (show) {
            uiHelper.showDevOverlay();
            uiHelper.showBandwidthOverlay();
        } else {
            uiHelper.hideDevOverlay();
            uiHelper.hideBandwidthOverlay();
        }
    }

    /**
     * After the configured delay, fetches the proxy test URL with the health-check timeouts. Only
     * status 200 with the expected header counts as passing. Results are logged, and toasted in
     * developer mode; the connection is disconnected in finally.
     */
    private void enqueueVpnTest() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final GlobalConfig global = MoboConfigInstance.get().getGlobal();
                try {
                    Thread.sleep(global.getVpn().getVpnTestDelayMS());
                } catch (InterruptedException e) {
                    LOGGER.warn("Sleep interrupted", e);
                }

                final boolean developerMode = moboSharedPrefs.isDeveloperMode();
                HttpURLConnection connection = null;
                try {
                    connection = ProxyProbeUtils.openProbeConnection(new URL(global.getVpn().getProxyTestUrl()),
                            global.getHealthCheckTimeoutMs(), global.getHealthCheckTimeoutMs());
                    connection.getInputStream();
                    final int responseCode = connection.getResponseCode();
                    if (responseCode == 200 && ProxyProbeUtils.hasPoloHeader(connection)) {
                        LOGGER.debug("VPN test: ok");
                        if (developerMode) {
                            uiHelper.showToast("VPN test: OK", Toast.LENGTH_LONG);
                        }
                    } else {
                        LOGGER.error("VPN test FAILED " + responseCode);
                        if (developerMode) {
                            uiHelper.showToast("VPN test: FAILED!!!", Toast.LENGTH_LONG);
                        }
                    }
                } catch (IOException e) {
                    LOGGER.warn("Error testing vpn", e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        }).start();
    }

    @Override
    public boolean isSafeDnsReady() throws WrappedException {
        if (safeDnsReady == null) {
            throw new WrappedException("Initializing");
        }
        return safeDnsReady;
    }

    /**
     * Resets safe DNS to unknown and, when the web API is enabled, builds the setup function. The
     * function reports each external IPv4 and IPv6 address to the IP tracker, then resolves the
     * tracker host and stores its IPv4 and IPv6 addresses as primary and secondary safe DNS. On
     * failure it marks safe DNS false, pauses at once without resume, and schedules a retry
     * through command 121.
     */
    private void initSafeDns() {
        safeDnsReady = null;
        serviceManagerState.setSafeDnsBlockFailed(false);
        if (MoboConfigInstance.get().getGlobal().isUseAkamaiWebApi()) {
            makeSafeDnsReadyFn = new Transformer<Void, Boolean>() {
                @Override
                public Boolean func(final Void aVoid) {
                    return makeSafeDnsReady();
                }

                private Boolean makeSafeDnsReady() {
                    LOGGER.warn("AKAM: Safe DNS: ready={}", safeDnsReady);
                    final AkamaiWebApi akamaiWebApi = new AkamaiWebApi(MoboConfigInstance.get().getGlobal().getAkamaiWebApi());
                    try {
                        new HandlerFactoryHolder();
                        // Needs this service published as handler factory; without it nothing is
                        // reported and FALSE is returned.
                        if (HandlerFactoryHolder.handlerFactory != null) {
                            final boolean hasIpv6 = HandlerFactoryHolder.handlerFactory.getValidAddress(true).hasIpv6();
                            final Preferences prefs = moboSharedPrefs;
                            final DnsResolver network = provideNetwork();
                            try {
                                final Map<Integer, Set<String>> externalIps = new HashMap<Integer, Set<String>>();
                                externalIps.put(4, AkamaiWebApi.fetchExternalIps(akamaiWebApi.config.getExternalIpAddress()));
                                if (hasIpv6) {
                                    externalIps.put(6, AkamaiWebApi.fetchExternalIps(akamaiWebApi.config.getExternalIpv6Address()));
                                }
                                AkamaiWebApi.addTrackedIps(externalIps, akamaiWebApi.config.getIpTracker(), network);
                                for (final Map.Entry<Integer, Set<String>> entry : externalIps.entrySet()) {
                                    for (final String ip : entry.getValue()) {
                                        final int prefixLength;
                                        // IPv4 addresses are reported as /16 ranges and IPv6 as
                                        // /112, after NetUtils.normalizeCidr.
                                        if (ip.contains(":")) {
                                            prefixLength = 112;
                                        } else {
                                            prefixLength = 16;
                                        }
                                        final String body = String.format("{\"view\":\"mobolize\", \"source-address\":\"%s/%d\"}",
                                                NetUtils.normalizeCidr(ip + "/" + prefixLength), prefixLength);
                                        AkamaiWebApi.LOGGER.debug("AKAM: reportIp POST body {}", body);
                                        final String result = AkamaiWebApi.sendRequest(akamaiWebApi.config.getIpTracker().getUrl(),
                                                akamaiWebApi.config.getIpTracker().getHeaders(), akamaiWebApi.config.getIpTracker().getVerb(), body,
                                                akamaiWebApi.config.getIpTracker().getUsername(), akamaiWebApi.config.getIpTracker().getPassword(),
                                                akamaiWebApi.config.getIpTracker().getRequestTimeoutMS());
                                        AkamaiWebApi.LOGGER.error("dns: ipTracker POST body: {}\nipTrackerResult: {}",
                                                body, result);
                                    }
                                }
                                final InetAddress[] allByName = InetAddress.getAllByName(new URL(akamaiWebApi.config.getIpTracker().getUrl())
                                        .getHost());
                                if (allByName != null) {
                                    InetAddress ipv4Server = null;
                                    InetAddress ipv6Server = null;
                                    for (final InetAddress address : allByName) {
                                        if (address instanceof Inet4Address) {
                                            ipv4Server = address;
                                        } else if (address instanceof Inet6Address) {
                                            ipv6Server = address;
                                        }
                                    }
                                    if (ipv4Server != null) {
                                        prefs.setString(PreferenceKey.DNS_PRIMARY_DNS_IP, ipv4Server.getHostAddress());
                                        AkamaiWebApi.registerDnsServer(ipv4Server, false);
                                    } else {
                                        AkamaiWebApi.LOGGER.error("AKAM: No IPv4 DNS server address!");
                                    }
                                    if (hasIpv6) {
                                        // With IPv6 present but no external IPv6 address found,
                                        // the secondary DNS preference is removed, leaving IPv4
                                        // DNS only.
                                        if (externalIps.get(AkamaiWebApi.IPV6).isEmpty()) {
                                            AkamaiWebApi.LOGGER.error("AKAM: has IPv6 but unable to identify external IP, disabling ipv6 DNS: {}",
                                                    ipv6Server);
                                            prefs.removePreference(PreferenceKey.DNS_SECONDARY_DNS_IP);
                                        } else if (ipv6Server != null) {
                                            prefs.setString(PreferenceKey.DNS_SECONDARY_DNS_IP, ipv6Server.getHostAddress());
                                            AkamaiWebApi.registerDnsServer(ipv6Server, true);
                                        } else {
                                            AkamaiWebApi.LOGGER.error("AKAM:  No IPv6 DNS server address!");
                                        }
                                    }
                                    AkamaiWebApi.LOGGER.warn("AKAM: initialize: DNS: "
                                            + prefs.getString(PreferenceKey.DNS_PRIMARY_DNS_IP) + " DNS: "
                                            + prefs.getString(PreferenceKey.DNS_SECONDARY_DNS_IP));
                                }
                            } catch (Exception e) {
                                AkamaiWebApi.LOGGER.error("AKAM: initialization error", e);
                                // Rethrown to the outer catch, which marks the failure and
                                // schedules the retry.
                                throw e;
                            }
                            makeSafeAttempts = 0;
                            LOGGER.warn("AKAM: Safe DNS is ready");
                            return Boolean.TRUE;
                        }
                    } catch (Exception e) {
                        safeDnsReady = Boolean.FALSE;
                        LOGGER.error("Error initializing Akamai web API", e);
                        pause(false, true);
                        // Example: failures 1 through 59 each schedule a retry after one second;
                        // the 60th schedules none.
                        if (++makeSafeAttempts < MAX_MAKESAFE_ATTEMPTS) {
                            submitExecutable(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException ie) {
                                    }
                                    LOGGER.warn("Retrying VPN_RESUME_FROM_PAUSE");
                                    broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                                            .putExtra("command", 121));
                                }
                            });
                        } else {
                            LOGGER.error("Unable to call IPtracker after {} attempts", makeSafeAttempts);
                        }
                    }
                    return Boolean.FALSE;
                }
            };
        }
    }

    /**
     * Only when on Wi-Fi with bonding: returns a resolver that binds sockets to the cellular
     * network and resolves names through it, for addTrackedIps. Otherwise, or when no cellular
     * network is found, returns null.
     */
    private DnsResolver provideNetwork() {
        if (connectionDetailsManager.getConnectionType() == ConnectionType.WIFI && pathManager.isBonding()) {
            try {
                final Network cellular = ConnectivityUtils.findNetworkOfType(getApplicationContext(), ConnectionType.CELLULAR);
                return new DnsResolver() {
                    @Override
                    public SocketBinder getSocketBinder() {
                        return new SocketBinder() {
                            @Override
                            public void bindSocket(Socket socket, SocketAddress address) {
                                if (Build.VERSION.SDK_INT >= 21) {
                                    try {
                                        cellular.bindSocket(socket);
                                    } catch (IOException e) {
                                        LOGGER.warn("Unable to bind to cellular", e);
                                    }
                                    return;
                                }
                                Diagnostics.checkCondition(false, "Bonding not supported");
                            }

                            @Override
                            public void bindDatagramSocket(DatagramSocket socket, SocketAddress address) {
                                if (Build.VERSION.SDK_INT >= 22) {
                                    try {
                                        cellular.bindSocket(socket);
                                    } catch (IOException e) {
                                        LOGGER.warn("Unable to bind to cellular");
                                    }
                                    return;
                                }
                                Diagnostics.checkCondition(false, "Bonding not supported");
                            }
                        };
                    }

                    @Override
                    public InetAddress[] resolveAll(String host) throws IOException {
                        if (Build.VERSION.SDK_INT >= 21) {
                            return cellular.getAllByName(host);
                        }
                        Diagnostics.checkCondition(false, "Bonding not supported");
                        return InetAddress.getAllByName(host);
                    }
                };
            } catch (WrappedException e) {
                LOGGER.warn("Unable to get cellular network");
            }
        }
        return null;
    }

    /**
     * Queues the setup only when safe DNS is on, the function exists and readiness is unknown. On
     * success it marks safe DNS ready and broadcasts command 121 so establish runs again. Returns
     * whether a setup was queued.
     */
    public boolean submitSafeDnsUpdate() {
        if (moboSharedPrefs.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS) && makeSafeDnsReadyFn != null && safeDnsReady == null) {
            submitExecutable(new Runnable() {
                @Override
                public void run() {
                    if (makeSafeDnsReadyFn.func(null)) {
                        safeDnsReady = Boolean.TRUE;
                        broadcast(new Intent("com.velledex.cacheengine.ACTION_COMMAND")
                                .putExtra("command", 121));
                    }
                }
            });
            return true;
        }
        return false;
    }

    protected VpnLifecycleCallbacks getMoboForegroundServiceType() {
        return new MoboForegroundServiceType(this);
    }

    protected VpnLifecycleCallbacks getBackgroundServiceType() {
        return new BackgroundServiceType(foregrounder, this, getApplicationContext(),
                serviceManagerState);
    }

    protected VpnLifecycleCallbacks getUninitializedServiceType() {
        return new UninitializedServiceType(this, serviceManagerState);
    }

    /**
     * Foreground strategy when allowed, background once a plan verification date is stored,
     * uninitialized otherwise.
     */
    protected VpnLifecycleCallbacks getMyServiceType() {
        if (isAllowedToRunForeground()) {
            LOGGER.warn("Service type: licensed");
            return getMoboForegroundServiceType();
        }
        if (isLicenseStatusInitialized()) {
            LOGGER.warn("Service type: unlicensed");
            return getBackgroundServiceType();
        }
        LOGGER.warn("Service type: unlicensed, uninitialized");
        return getUninitializedServiceType();
    }

    protected boolean isAllowedToRunForeground() {
        // Allowed while platform restrictions are not ready yet, or when the license feature check
        // passes.
        return !platformRestrictions.isReady() || LicenseFeatures.isFeatureEnabled(moboSharedPrefs, null);
    }

    protected boolean isLicenseStatusInitialized() {
        // A stored verify date of 0 means the license status was never checked.
        return moboSharedPrefs.getLong(PreferenceKey.SERVICE_PLAN_VERIFY_DATE) != 0L;
    }

    /**
     * Subclass hook checked before initVpn calls start; returning false skips starting.
     */
    protected boolean beforeInitCacheEngine() {
        return true;
    }

    protected abstract void doDcpAccessibleNotification(boolean accessible);

    protected abstract void doOnWifiPrivacychanged(boolean enabled);

    public abstract PreferenceKey getPrefHasVpn();

    protected abstract Callback<MoboConfig> getSimpleCallbackAPI();

    protected abstract void handleState();

    protected abstract boolean isStartActivity();

    @Override
    public void tagSocket(SocketChannel channel, final int tag) {
    }

    /**
     * Wires the controller to this service. Opening calls establish, and closing expects a
     * PauseRequest and calls teardown with its fields. The defer condition holds only in state 4
     * with bonding and a pool idle time below the configured bonding pause time; no pool or a
     * WrappedException makes it false.
     */
    final class TunnelStateController extends TunnelControllerBase {

        TunnelStateController() {
            super(LOGGER, new TunnelOpenCallback() {
                @Override
                public void onOpen() {
                    establish();
                }
            }, new TunnelCloseCallback() {
                @Override
                public void handleClose(TunnelRequest request) {
                    final boolean isPauseRequest = request instanceof PauseRequest;
                    Diagnostics.check(isPauseRequest);
                    if (isPauseRequest) {
                        teardown(((PauseRequest) request).resume,
                                ((PauseRequest) request).string);
                    }
                }
            }, new Transformer<Void, Boolean>() {
                final GlobalConfig.VpnConfig vpnConfig = MoboConfigInstance.get().getGlobal().getVpn();

                @Override
                public Boolean func(final Void aVoid) {
                    return (state == 4 &&
                            pathManager.isBonding() &&
                            hasIdleBonding());
                }

                private boolean hasIdleBonding() {
                    final boolean idle;

                    try {
                        if (pManager == null) {
                            idle = false;
                        } else {
                            final long activeTime = pManager.getIdleTime();
                            final long bondingPauseNetworkIdleMS = vpnConfig.getBondingPauseNetworkIdleMS();

                            idle = (activeTime < bondingPauseNetworkIdleMS);
                        }
                    } catch (WrappedException we) {
                        return false;
                    }

                    return idle;
                }
            });
        }
    }

    /**
     * Licensed strategy: forwards each lifecycle call through a weak reference to the service's
     * *Impl method. When connectivity polling is enabled, so foreground is not needed, it stops
     * the service after a declined start, a pause without resume, or a revoke.
     */
    public static class MoboForegroundServiceType implements VpnLifecycleCallbacks {
        protected final WeakReference<BaseVpnCacheService> serviceRef;

        public MoboForegroundServiceType(BaseVpnCacheService service) {
            serviceRef = new WeakReference<BaseVpnCacheService>(service);
        }

        @Override
        public final void create() {
            serviceRef.get().onCreateImpl();
        }

        @Override
        public int handleStartCommand(Intent intent, int flags, int startId) {
            if (!serviceRef.get().onStartCommandImpl(intent, flags, startId) && !needsForeground()) {
                stopForegroundService();
            }
            return SERVICE_START_TYPE;
        }

        @Override
        public void start() {
            serviceRef.get().startImpl();
        }

        @Override
        public final void pause(boolean resume, String string, boolean immediate) {
            serviceRef.get().pauseImpl(resume, string, immediate);
            if (!resume && !needsForeground()) {
                stopForegroundService();
            }
        }

        @Override
        public final void revoke() {
            serviceRef.get().onRevokeImpl();
            if (!needsForeground()) {
                stopForegroundService();
            }
        }

        @Override
        public final void destroy() {
            serviceRef.get().onDestroyImpl();
            final Context context = serviceRef.get();
            // A pending restart or a need for foreground schedules the loader class to start one
            // second later through an RTC alarm with RESTART_CODE.
            if (serviceRef.get().restartCalled || needsForeground()) {
                serviceRef.get().restartCalled = false;
                LOGGER.warn("onDestroy: scheduling to restart service");
                final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                final Intent intent = new Intent(context.getApplicationContext(), serviceRef.get().clientContext.getLoaderClass())
                        .setClass(context.getApplicationContext(), serviceRef.get().clientContext.getLoaderClass());
                final PendingIntent service = PendingIntent.getService(context.getApplicationContext(), RESTART_CODE, intent, 0);
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, service);
            }
        }

        protected boolean needsForeground() {
            // Foreground is needed whenever connectivity polling is off.
            final boolean needed = !ConnectivityPoller.isPollingEnabled(serviceRef.get());
            LOGGER.info("Need f/g for ConnJob: {}", needed);
            return needed;
        }

        protected final void stopForegroundService() {
            LOGGER.warn("Stopping f/g service...");
            serviceRef.get().stopOnly();
        }
    }

    /**
     * Carries the pause arguments through the tunnel controller to teardown; the immediate flag
     * becomes the base request's completed flag.
     */
    static final class PauseRequest extends TunnelControllerBase.TunnelCloseCallback.TunnelRequest {
        final boolean resume;
        final String string;

        public PauseRequest(final boolean resume, final String string, final boolean completed) {
            super(completed);
            this.resume = resume;
            this.string = string;
        }
    }

    /**
     * With null text, starts from the background text. When STARTED, it picks the cellular or
     * Wi-Fi text by priority: protected, then optimized for cellular, or secured then boosted for
     * Wi-Fi. Template variables are replaced in whichever text results, including text passed in.
     */
    final class NotificationTextBuilder {
        private Context context;

        NotificationTextBuilder(final Context context) {
            this.context = context;
        }

        final String buildNotificationText(String text) {
            if (text == null) {
                text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningBackground.name());
                if (serviceManagerState.getState() == ServiceState2.STARTED) {
                    if (connectionDetailsManager.getConnectionType() == ConnectionType.CELLULAR) {

                        if (featureManager.isProtectionEnabled()) {
                            text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningCellProtected.name());

                        } else if (featureManager.isOptimizationEnabled()) {
                            text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningCellOptimized.name());

                        }
                    } else {
                        if (featureManager.isProtectionEnabled()) {
                            text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiProtected.name());

                        } else if (featureManager.isWifiPrivacyEnabled()) {
                            text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiSecured.name());

                        } else if (featureManager.isSecureWifiAvailable()) {
                            text = LocalizedTextConfig.get(LocalizedTextConfig.CustomizableStrings.notificationRunningWifiBoosted.name());
                        }
                    }
                }
            }

            return NotificationOverlayManager.replaceTemplateVars(text, context, moboSharedPrefs);
        }
    }
}
