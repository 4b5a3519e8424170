/*
 * Static helpers that start the cache engine inside an Android app and connect it to platform
 * services: storage paths, config and asset copies, logging, permission prompts, broadcast
 * receivers and a diagnostic status text. initApplication holds the syncInit lock and builds the
 * module on the first call only. It sets paths with setMoboPaths, copies the YAML config assets
 * with moveAssetToDirectory when no config can be read or the app version name changes, configures
 * file logging and its level, and then creates the module kept in a static field. The static
 * logger is assigned only inside initApplication, so checkedGetScanResults expects initApplication
 * to have run first. The permission helpers get a checker from PermissionCheckerProvider for the
 * given context and queue requests through PendingPermissionRegistry.
 */
package com.velledex.cacheengine;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.androidproxylib.ProxyMethod;
import com.velledex.androidproxylib.WifiProxy;
import com.velledex.cache.HandlerType;
import com.velledex.cache4.AgentSettings;
import com.velledex.cache4.BillingSettings;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cacheengine.manager.BackgroundLimitsDetector;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.cacheengine.manager.ServiceStateChecker;
import com.velledex.cacheengine.manager.SoftwareUpdateSchedule;
import com.velledex.cacheengine.permissions.PermissionChecker;
import com.velledex.cacheengine.permissions.PermissionCheckerProvider;
import com.velledex.cacheengine.permissions.PermissionConstants;
import com.velledex.cacheengine.permissions.PermissionHandler;
import com.velledex.cacheengine.permissions.PermissionHandlerFactory;
import com.velledex.cacheengine.permissions.PermissionResultHandler;
import com.velledex.cacheengine.permissions.PermissionRequestActivity;
import com.velledex.cacheengine.permissions.PendingPermissionRegistry;
import com.velledex.cacheengine.permissions.RequestCodes;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.MoboConfigParserFactoryImpl;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.core.Callback;
import com.velledex.core.EventStore;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.VersionNumber;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.logging.LogLevel;
import com.velledex.nio.SharedHolder;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.CaptivePortalDetector;
import com.velledex.util.ConnectivityPoller;
import com.velledex.util.ConnectivityUtils;
import com.velledex.util.ForegroundNotifier;
import com.velledex.util.ServiceStarter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CacheUtilities
{
   /**
    * Subdirectory of the app's data directory that installSecondaryDexes passes to
    * SecondaryDexInstaller as the target for both jars.
    */
   private static final String LIBS_DIR = "libs";

   /**
    * Installed through installRequiredAssetDex, unlike the guava jar, which goes through
    * installAssetDex.
    */
   @NonNull
   private static final String ODB_DEXJAR_NAME = "odb-dex.jar";

   @NonNull
   private static final String GUAVA_DEXJAR_NAME = "guava-18.0-dex.jar";

   /**
    * Null until initApplication assigns it, which happens after file logging is configured.
    */
   private static Logger logger;

   /**
    * Written and read only through the two accessors below; nothing else in this class reads it.
    */
   public static String overridePhoneNumber;

   /**
    * Full path of the working config copy inside BIN_DIR. It is assigned in initApplication after
    * setMoboPaths has set BIN_DIR, so it is null before the first initialization.
    */
   public static String g_yamlPath;

   /**
    * Defaults to PermissionRequestActivity and is replaced only through
    * setPermissionRequestActivityClass.
    */
   @NonNull
   private static Class<?> permissionRequestActivityClass = PermissionRequestActivity.class;

   /**
    * Stays null until setDomainBlacklistDialogActivityClass is called.
    */
   private static Class<?> domainBlacklistDialogActivityClass;

   /**
    * Shared module instance. It is null until the first initApplication call finishes setup, and
    * it is never reset here.
    */
   private static CacheEngineModule module;
   public static final int TRAFFIC_TAG = 0;

   /**
    * base filename of the sharedPreferences to use; null selects the default shared preferences.
    */
   public static String MOBOLIZE_SHAREDPREFS_FILENAME = "mobo_prefs";
   /**
    * Lock that serializes initApplication, so two threads racing on first start cannot both see
    * module as null and build two modules.
    */
   private static final Object syncInit = new Object();

   /**
    * Set by setWifiPrivacyInterstitialPageIcon to the icon's path under BIN_DIR, which is also
    * where the icon asset is copied.
    */
   private static String SECURE_WIFI_ICON_URL = null;
   private static final String WIFI_PRIVACY_ICON_NAME = "wifi_security_icon.png";
   private static final boolean CONNJOB_SCHEDULER_ENABLED = false;

   /**
    * Copies an asset to targetFile in 1 KB chunks and returns true only when the whole copy
    * finished. Errors are logged and never thrown: an asset that cannot be opened, a target that
    * cannot be created, or a read or write failure each give false. Example: with
    * overwriteExisting false and an existing target, the method returns false at once without
    * opening the asset.
    */
   public static boolean moveAssetToDirectory(Resources resources, String sourceAssetName, String targetFile, boolean overwriteExisting)
   {
      boolean moved = true;
      if (overwriteExisting || (!new File(targetFile).exists()))
      {
         AssetManager assets =  resources.getAssets();
         // Each read fills at most 1024 bytes. A 2500-byte asset is therefore written as 1024,
         // 1024 and then 452 bytes.
         byte[] buffer = new byte[1024];

         try
         {
            InputStream input = assets.open(sourceAssetName);
            OutputStream output = null;
            try
            {
               // FileOutputStream creates the file or truncates an existing one. A missing parent
               // directory raises FileNotFoundException, which turns the result into false.
               output = new FileOutputStream(targetFile);
            }
            catch (FileNotFoundException e)
            {
               Log.e("CacheUtilities", "File '" + targetFile + "' not found \nl" + e.getMessage());
               moved = false;
            }

            if (moved)
            {
               try
               {
                  int len;

                  // Only len bytes are written, because the last read usually fills just part of
                  // the buffer; -1 marks the end of the asset.
                  while ((len = input.read(buffer)) != -1)
                  {
                     output.write(buffer, 0, len);
                  }


                  input.close();
                  output.flush();
                  output.close();
                  // Clearing the reference after the close marks the copy as complete.
                  output = null;

                  Log.i("CacheUtilities", "Copied " + sourceAssetName + " to " + targetFile);
               }
               catch (IOException e)
               {
                  moved = false;
                  Log.e("CacheUtilities", "ERROR copying Asset '" + sourceAssetName + "' to file '" + targetFile + "' \nl" + e.getMessage());
               }
            }
         }
         catch (IOException e)
         {
            moved = false;
            Log.e("CacheUtilities", "Asset '" + sourceAssetName + "' not found \nl" + e.getMessage());
         }
      }
      else
      {
         // The target exists and overwriting was not asked for, so the existing file is kept. Here
         // false means "not copied", not "failed".
         moved = false;
      }

      return moved;
   }

   /**
    * Returns the manifest versionName of this package, or null if the package lookup fails (the
    * error is logged).
    */
   private static String getVersionFromVersionName(PackageManager pm, Context context, Logger logger)
   {
      String version = null;
      try
      {
         PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
         version = info.versionName;
      }
      catch (PackageManager.NameNotFoundException e)
      {
         logger.error("Getting the CacheFront version", e);
      }
      return version;
   }

   private static String getVersion(final Context context, Logger logger)
   {
      String version = "0.0.0.0";
      final PackageManager pm = context.getPackageManager();
      ApplicationInfo appInfo = null;
      try
      {
         appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
         version = (String) appInfo.metaData.get("moboSdkVerName");
         if (version == null)
         {
            version = getVersionFromVersionName(pm, context, logger);
         }
      }
      catch (Exception e)
      {
         logger.error("Unable to get version from package: " + e.getMessage());
      }
      return version;
   }

   public static void setOverridePhoneNumber(final String num) {
      overridePhoneNumber = num;
   }

    public static String getOverridePhoneNumber() {
        return overridePhoneNumber;
    }


   /**
    * @see #initApplication(Application, boolean, String)
    */
   @Nullable
   public static CacheEngineModule initApplication(final Application app)
   {
      CacheService.log.debug("initApplication with app");
      Log.d("MobolizeBaseModule", "initApplication with app");

      // Passing null keeps whatever embedded YAML name is already stored in preferences, or the
      // default name if none was stored.
      return initApplication(app, true, null);
   }

   /**
    * @see #initApplication(Application, boolean, String)
    */
   @Nullable
   public static CacheEngineModule initApplication(Application app, String embeddedYmlFile)
   {
      boolean attachHolder = true;
      // Attaches the context holder and records embeddedYmlFile as the YAML asset to load from now
      // on.
      return initApplication(app, attachHolder, embeddedYmlFile);
   }

   /**
    * Initializes the SDK once and returns the shared module instance.
    */
   @Nullable
   public static CacheEngineModule initApplication(final Application app, boolean attachHolder, String embeddedYmlFile)
   {
      // The whole body runs under syncInit. Only a call that finds module null does the setup;
      // every later call can only attach the holder and then returns the same module.
      synchronized (syncInit)
      {
         // Start time, used only for the start-up duration logged at the end of setup.
         final Long elapsedTime = System.currentTimeMillis();

         // Attach the context holder depending on what application type was passed in
         CacheService.log.debug("initApplication elapsedTime started");
         Log.d("CacheUtilities", "initApplication elapsedTime started");

         boolean isContextSet = false;
         // The holder attach is tried on every call, even after the module exists, but only when
         // the application implements CacheAccessor.
         if (attachHolder && app instanceof CacheAccessor) {
             isContextSet = CacheHolder.INSTANCE.setCache((CacheAccessor)app);
         }

         // Startup the cache
         if (module == null)
         {
            Log.d("CacheUtilities", "app.getApplicationContext()");
            final Context context = app.getApplicationContext();
            final SharedPreferences preferences;
            if (MOBOLIZE_SHAREDPREFS_FILENAME == null)
            {
               preferences = PreferenceManager.getDefaultSharedPreferences(app);
            }
            else
            {
               preferences = app.getSharedPreferences(MOBOLIZE_SHAREDPREFS_FILENAME, Context.MODE_PRIVATE);
            }

            // Publishes the device model as a JVM system property for code that reads it by that
            // name.
            System.setProperty("model_name", android.os.Build.MODEL);
            Log.d("CacheUtilities", "setMoboPaths");

            // Set paths
            final boolean saveToSdCard = preferences.getBoolean(PreferenceKey.SAVE_TO_SDCARD.key, false);
            // Must run before g_yamlPath is built below, because setMoboPaths is what sets
            // BIN_DIR.
            setMoboPaths(app, saveToSdCard);

            boolean createConfigFile = false;

            if (embeddedYmlFile != null)
            {
               // Stored so that later starts without an argument load the same asset name.
               preferences.edit().putString(PreferenceKey.EMBEDDED_YML_FILENAME.key, embeddedYmlFile).commit();

            }
            // Example: one call with "custom.yml" stores that name, and a later call with null
            // still loads "custom.yml". The default applies only when no name was ever stored.
            // Whatever the asset name, it is copied to the fixed mobo_config.yml path below.
            String ymlToLoad = preferences.getString(PreferenceKey.EMBEDDED_YML_FILENAME.key, "mobo_config.yml");

            // Ensure that the files are in place
            g_yamlPath = AppDirectory.BIN_DIR + "mobo_config.yml";

            // Set eula default setting to false
            if ( ! preferences.contains(PreferenceKey.EULA_NAVIGATED.key) &&
                 !(new File(g_yamlPath)).exists())
            {
               // Written only on a first run, when the key is absent and no config copy exists
               // yet; an existing EULA value is never overwritten.
               preferences.edit().putBoolean(PreferenceKey.EULA_NAVIGATED.key, false).commit();
            }

            // Load the YML configuration file
            try
            {
               // The parser factory must be set before get() is called, so the config can be
               // parsed.
               MoboConfigInstance.setConfigParserFactory(new MoboConfigParserFactoryImpl());
               // forcefully throw if no config exists yet
               MoboConfigInstance.get().getGlobal();
            }
            catch (IllegalStateException e)
            {
               // An IllegalStateException from getGlobal is the signal that no usable config
               // exists yet. It triggers the asset copies below.
               createConfigFile=true;
            }


            if(createConfigFile) {
               // Setup Base configuration, then override it with the actual config
               String base = AppDirectory.BIN_DIR + "mobo_config_base.yml";

               // The base config is copied first and then the selected config; both copies
               // overwrite any existing files.
               moveAssetToDirectory(context.getResources(), "mobo_config_base.yml", base, true);
               moveAssetToDirectory(context.getResources(), ymlToLoad, g_yamlPath, true);
              }

            try
            {
               // A user directory named in the config replaces the default set by setMoboPaths. If
               // the config throws WrappedException, that default stays.
               String path = MoboConfigInstance.get().getGlobal().getUserDir();
               AppDirectory.USER_DIR.setDir(path);
            }
            catch (WrappedException e)
            {
               // Default directory should already be set by setMoboPaths()
            }

            if (createConfigFile)
            {
               // The last-shutdown timestamp is seeded only on the path that created the config
               // files.
               preferences.edit().putLong(PreferenceKey.LAST_SHUTDOWN_TIMESTAMP.key, System.currentTimeMillis()).commit();
            }

            // Rolling file logging into the logs directory from getLogFileName. The root level is
            // WARN, each file holds at most 5 MB, and the number of backup files comes from the
            // config.
            final de.mindpipe.android.logging.log4j.LogConfigurator logFileConfig = new de.mindpipe.android.logging.log4j.LogConfigurator();

            logFileConfig.setFileName(getLogFileName(app, "mobo.log"));
            logFileConfig.setRootLevel(org.apache.log4j.Level.WARN);
            logFileConfig.setFilePattern("%d{ISO8601} %p %c{1} (%t) - %x%m%n");
            // 5 * 1024 * 1024 = 5,242,880 bytes per log file before it rolls over.
            logFileConfig.setMaxFileSize(5 * 1024 * 1024); // 5 MB
            logFileConfig.setImmediateFlush(true);
            logFileConfig.setMaxBackupSize(MoboConfigInstance.get().getGlobal().getMaxLogFiles());
            logFileConfig.configure();

            // A level stored in preferences overrides the config default; see setLoggingLevel.
            final LogLevel logLevel = setLoggingLevel(preferences);

            // From here on the static logger is usable. Everything earlier in this method logs
            // through android.util.Log or CacheService.log instead.
            CacheUtilities.logger = LoggerFactory2.INSTANCE.getLogger(CacheUtilities.class.getName());
            final Logger logger = LoggerFactory.getLogger(app.getClass().getSimpleName());

            logger.info("Logging level set to: " + logLevel);
            if (logger.isDebugEnabled())
            {
               logger.debug("mobo_cache_dir: " + System.getProperty("mobo_cache_dir"));
               logger.debug("mobo_db_dir: " + System.getProperty("mobo_db_dir"));
               logger.debug("mobo_user_dir: " + System.getProperty("mobo_user_dir"));
               logger.debug("mobo_runtime_dir: " + System.getProperty("mobo_runtime_dir"));
            }

            // The version is parsed only to check it. On ParseException the current version is not
            // set in MoboConfig, and only an error is logged.
            String version = getVersion(context, logger);
            try
            {
               final VersionNumber verNum = new VersionNumber(version);
               logger.debug("Setting version: " + verNum.toString());
               MoboConfig.setCurrentVersion(version);
            }
            catch (ParseException e)
            {
               logger.error("Invalid version, ignoring: " + version);
            }

            final String packageName = context.getPackageName();
            try
            {
               // Reload the yml config if the app version name changes
               PackageManager pm = context.getPackageManager();
               PackageInfo pInfo = pm.getPackageInfo(packageName, 0);
               final String newVersionName = pInfo.versionName;
               final String cachedVersionName = preferences.getString(PreferenceKey.APP_VERSION.key, null);
               // A null cached name means a fresh install; a different name means the app version
               // changed. In both cases the config copy is overwritten and reloaded.
               if (cachedVersionName == null || !cachedVersionName.equals(newVersionName))
               {
                  // The new name is recorded before the copy is made, so this branch runs once for
                  // each version name.
                  preferences.edit().putString(PreferenceKey.APP_VERSION.key, newVersionName).commit();
                  logger.warn("New install or upgrade: " + newVersionName);
                  moveAssetToDirectory(context.getResources(), ymlToLoad, g_yamlPath, true);
                  MoboConfigInstance.reload();


                  // Storing the reloaded config's whitelist hash means a later
                  // handleDataWhitelistConfigChange finds it unchanged, so the config that came
                  // with the install does not trigger the update dialog.
                  preferences.edit().putInt(PreferenceKey.DATA_WHITELIST_CONFIG_HASH.key,
                  MoboConfigInstance.get().getGlobal().getDataWhitelistConfigHashCode()).commit();
               }
               else
               {
                  logger.debug("Version unchanged");
               }
            }
            catch (PackageManager.NameNotFoundException e)
            {
               logger.error("Unable to read version for pkg: " + packageName);
            }

            // The module is built only after paths, config, logging and version are all in place.
            module = new CacheEngineModule(context, preferences);


            // The global proxy is not used before API 18
            if (Build.VERSION.SDK_INT < 18) {
               // Below API 18 the global proxy preference is forced off, and the service is sent a
               // state command with false.
               preferences.edit().putBoolean(PreferenceKey.PROXY_USE_GLOBALPROXY.key, false).commit();
               ServiceManager.sendStateCommand(app, false);
            }

            // Kick off the software update check
            startSoftwareUpdateManager(context);

            // Set the wifi privacy interstitial page icon
            setWifiPrivacyInterstitialPageIcon (context, false);

            // Logs whether the holder was attached and how long setup took in milliseconds.
            CacheService.log.warn("initApplication: MobolizeContext set? {}, elapsedTime(ms)={}", isContextSet,
                    System.currentTimeMillis() - elapsedTime);
         }

         // Every call after the one that built the module returns that same instance.
         return module;
      }
   }

    /**
     * Wires the parts of an InjectionComponent together and returns the same component it was
     * given. It seeds the data savings level and the update schedule from stored preferences. It
     * shares one connection state supplier between the app component and the proxy controller. It
     * also installs the captive portal fetcher and a listener that reacts to connection type
     * changes.
     */
    public static InjectionComponent initializeComponent(Context context, InjectionComponent component, NetworkProbe probe) {

        component.getPreferenceChangeListener();
        NetworkSettingsManager nsManager = component.getNetworkSettingsManager();
        Preferences preferencesStore = component.getSettingsStore();
        // While no UI savings level is stored, the data savings level is set from the stored
        // optimization level.
        if (!preferencesStore.containsPreference(PreferenceKey.DATA_SAVINGS_LEVEL_UI, false)){
            nsManager.setDataSavingsLevel(preferencesStore.getString(PreferenceKey.OPTIMIZATION_LEVEL));
        }
        // The first start stores the first update check time, which the update check waits for.
        if (!preferencesStore.containsPreference(PreferenceKey.SOFTWAREUPDATECHECK_TIME, false)) {
            SoftwareUpdateSchedule.initializeSchedule(preferencesStore);
        }

        // The activity tracker is marked optimization-capable exactly when the probe reports it is
        // enabled.
        component.getActivityTracker().setOptimizationCapable(probe.isEnabled());

        // Installs the fetcher statically, so it applies to every later captive portal check.
        CaptivePortalDetector.setFetcher(new CaptivePortalHttpHandler(component.getProxyServerStatus(), new SharedHolder(), context));

        // The app component and the proxy controller both read state from the same supplier that
        // the connection monitor provides.
        component.getAppComponent().stateProvider = component.getConnectionMonitorService().getStateSupplier();
        component.getProxyServerController().setCallback(component.getConnectionMonitorService().getStateSupplier());
        BackgroundLimitsDetector.setLimitsDetected(component.getWifiManagerHelper().isReady());

        ForegroundNotifier.getNotification(context, probe.getRetryCount(), component.getSettingsStore());

        component.getConnectionMonitorService().setListener(component.getServiceStateManager());

        final AgentSettings settings = component.getStatusMonitor();

        // The listener casts its argument to ConnectionType. WIFI clears all status monitor
        // settings; any other value, null included, is stored as the connection type. An argument
        // of another type fails with ClassCastException.
        component.getConfigComponent().addListener(new Callback() {
            @Override
            public void callback(final Object object) {
                if ((ConnectionType) object == ConnectionType.WIFI)
                {
                    settings.clearAll();
                }
                else
                {
                    settings.setConnectionType((ConnectionType) object);
                }
            }
        });

        return component;
    }

   /**
    * Builds the log path from the app's files directory plus a fixed subdirectory and "logs".
    * Example: files dir F and "mobo.log" give F/<subdir>/logs/mobo.log.
    */
   public static String getLogFileName(Context app, String fileName)
   {
      return app.getFilesDir().getPath() + File.separator + "Mobolize" + File.separator + "logs" + File.separator + fileName;
   }

   /**
    * Sends the update check action to this package only, through BroadcastHelper.
    */
   private static void startSoftwareUpdateManager(Context context) {
      // Broadcast the software update check
      Intent intent = new Intent("com.velledex.cacheengine.SOFTWAREUPDATECHECK");
      BroadcastHelper.broadcastToPackage(context, intent);
   }

   /**
    * Points the ASSETS handler at the runtime directory and copies the icon there. replaceFirst
    * removes only the leading slash, so "/data/x/files" becomes "data/x/files/…/runtime/". With
    * overwrite false, an icon that is already present is kept.
    */
   public static void setWifiPrivacyInterstitialPageIcon(Context context, boolean overwrite) {
       SECURE_WIFI_ICON_URL = AppDirectory.BIN_DIR + File.separator + WIFI_PRIVACY_ICON_NAME;
       HandlerType.ASSETS.setDirectory(context.getApplicationContext().getFilesDir().getAbsolutePath().replaceFirst("/", "") +
               File.separator + "Mobolize" +
               File.separator + "runtime" + File.separator);
       moveAssetToDirectory(context.getResources(), WIFI_PRIVACY_ICON_NAME, SECURE_WIFI_ICON_URL, overwrite);
   }

   /**
    * Shows a modal error dialog whose OK button does nothing; because it is not cancelable, only
    * OK dismisses it. Any exception while building or showing the dialog is swallowed, so callers
    * never see a failure.
    */
   public static void reportFailure(String msg, Context context) {
      try
      {
         // Something went wrong.  Let the user know
         new AlertDialog.Builder(context)
            .setTitle("Error")
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(context.getString(android.R.string.ok), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int whichButton)
               {
                  // Do nothing with this.
               }
            })
            .show();
      }
      catch (Exception e)
      {
         // Ignore
      }
   }

   /**
    * Works out every storage directory from the app's files directory and publishes each one
    * twice: as a JVM system property without a trailing separator and as an AppDirectory entry
    * with one. Example: files dir F gives user dir F/<sub>, runtime F/<sub>/runtime and shared
    * prefs parent(F)/shared_prefs/.
    */
   public static void setMoboPaths (Context context, boolean saveToSdCard) {
      String baseDir;
      final File appFilesDir = context.getFilesDir();
      final String appFilesDirPath = appFilesDir.getPath();

      // Only the parent directory of this database path is used, as the database directory.
      final File dbPath = context.getDatabasePath("datausage.db");
      final String dbDir = dbPath.getParent();

      baseDir = appFilesDirPath + File.separator + "Mobolize";

      System.setProperty("mobo_user_dir", baseDir);

      String mobo_cache_dir = null;

      // External storage is used only when asked for and when getExternalFilesDir returns
      // non-null; the platform returns null when that storage is unavailable.
      if (saveToSdCard)
      {
         // Use external storage if possible
         final File extFilesDir = context.getExternalFilesDir(null);
         if (extFilesDir != null) {
            mobo_cache_dir = extFilesDir.getAbsolutePath();
         }
      }

      if (mobo_cache_dir != null)
      {
         mobo_cache_dir += File.separator + "Mobolize";
      }
      else
      {
         // Default case: the cache directory is the same as the user directory.
         mobo_cache_dir = appFilesDirPath + File.separator + "Mobolize";
      }

      System.setProperty("mobo_cache_dir", mobo_cache_dir);
      System.setProperty("mobo_db_dir", dbDir);

      String runtimeDir = appFilesDirPath + File.separator + "Mobolize" + File.separator + "runtime";
      System.setProperty("mobo_runtime_dir", runtimeDir);

      //prefs dir
      final String appDataDir = appFilesDir.getParent();
      final String sharedPrefsDirPath = appDataDir + File.separator + "shared_prefs" + File.separator;

      // Each AppDirectory entry is resolved before it is set. The set values end with a separator,
      // so callers append file names directly.
      AppDirectory.SHARED_PREFS_DIR.resolveDir(sharedPrefsDirPath);
      AppDirectory.SHARED_PREFS_DIR.setDir(sharedPrefsDirPath);

      AppDirectory.USER_DIR.resolveDir(baseDir);
      AppDirectory.USER_DIR.setDir(baseDir + File.separator);

      AppDirectory.CACHE_DIR.resolveDir(mobo_cache_dir);
      AppDirectory.CACHE_DIR.setDir(mobo_cache_dir + File.separator);

      // Update the BIN_DIR
      AppDirectory.BIN_DIR.resolveDir(runtimeDir);
      final String scriptPath = runtimeDir + File.separator;
      AppDirectory.BIN_DIR.setDir(scriptPath);
      (new File(scriptPath)).mkdirs();

      try {
         //Make the .nomedia file in mobo_cache_dir, so that the pictures wont be shown in the gallery.
         (new File(mobo_cache_dir +  File.separator + ".nomedia")).createNewFile();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * The default level comes from the config's level name. The stored preference string is parsed
    * with parseNumeric, which falls back to the config level when the string cannot be parsed.
    * When no preference is stored, the config level's label is what gets parsed. The chosen level
    * is applied globally and returned.
    */
   private static LogLevel setLoggingLevel(SharedPreferences preferences)
   {
      // Logging levels
      final LogLevel logLevelDefault = LogLevel.fromName(MoboConfigInstance.get().getGlobal().getLogLevel());
      final String logLevelName = logLevelDefault.label;
      final String logLevelSet = preferences.getString(PreferenceKey.LOG_LEVEL.key, logLevelName);
      final LogLevel logLevel = LogLevel.parseNumeric(logLevelSet, logLevelDefault);

      LoggerFactory2.INSTANCE.setLevel(logLevel);
      LoggerFactory2.INSTANCE.applyLevels();

      return logLevel;
   }

   /**
    * Builds a multi-line text report for diagnostics: APN and WiFi proxy messages, active network,
    * operator, cellular data state, network, activity and phone types, airplane mode, and the
    * number of this process's open file descriptors counted from lsof output.
    */
   @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
   @SuppressLint("MissingPermission")
   public static String getPhoneStatus(final Context context, ProxyMethod proxyMethodFactory, WifiProxy wifiProxyFactory)
   {
      final StringBuilder phoneStatus = new StringBuilder();
      final ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
      final TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

      // APN
      phoneStatus.append("APN: ");
      try
      {
         phoneStatus.append(proxyMethodFactory.getProxy(context).message);
      }
      catch (SecurityException e)
      {
         // Without permission, the exception text goes into the report in place of the APN proxy
         // message.
         phoneStatus.append(e.getLocalizedMessage());
      }

      // WiFi
      phoneStatus.append("\nWiFi: ");
      phoneStatus.append(wifiProxyFactory.getProxy(context).message);

      // Connectivity Status
      phoneStatus.append("\nActive Network: ");
      // StringBuilder appends "null" when there is no active network.
      phoneStatus.append(connectivityManager.getActiveNetworkInfo());

      // Network Operator
      phoneStatus.append("\nNetwork Operator: ");
      phoneStatus.append(telephonyManager.getNetworkOperatorName());

      // Connection State
      phoneStatus.append("\nCellular Data State: ");
      final int cdState = telephonyManager.getDataState();
      final String cellularDataState;
      switch (cdState)
      {
         case TelephonyManager.DATA_DISCONNECTED: {
            cellularDataState = "DISCONNECTED";
            break;
         }
         case TelephonyManager.DATA_CONNECTING: {
            cellularDataState = "CONNECTING";
            break;
         }
         case TelephonyManager.DATA_CONNECTED: {
            cellularDataState = "CONNECTED";
            break;
         }
         case TelephonyManager.DATA_SUSPENDED: {
            cellularDataState = "SUSPENDED";
            break;
         }
         default: {
            // A state not covered by the cases is shown with its raw value; for example, 7 appears
            // as "UNKNOWN: 7".
            cellularDataState = "UNKNOWN: " + cdState;
            break;
         }
      }
      phoneStatus.append(cellularDataState);

      // Connection Details
      phoneStatus.append("\n");

      final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      // The Extra line is left out entirely when no network is active.
      if (networkInfo != null)
      {
         // Extra connection Details
         phoneStatus.append("Extra: ");
         phoneStatus.append(networkInfo.getExtraInfo());
         phoneStatus.append("\n");
      }

      phoneStatus.append("Network Type: ").append(NetworkUtil.getNetworkTypeName(telephonyManager.getDataState(), telephonyManager.getNetworkType())).append("\n");
      phoneStatus.append("Data Activity: ").append(NetworkUtil.getDataActivityName(telephonyManager.getDataActivity())).append("\n");
      phoneStatus.append("Phone Type: ").append(NetworkUtil.getPhoneTypeName(telephonyManager.getPhoneType())).append("\n");

      boolean isAirplaneModeOn = false;
      if (Build.VERSION.SDK_INT < 17)
      {
         isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
      }
      else
      {
         isAirplaneModeOn = Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
      }
      phoneStatus.append("\nAirplane Mode: ").append(isAirplaneModeOn?"ON":"OFF");

      Integer fdCount = 0;
      Process lsof = null;
      try
      {
         // Use the 'lsof' to check for open FDs
         ProcessBuilder pb = new ProcessBuilder("lsof");
         pb.redirectErrorStream(true);
         lsof = pb.start();
         InputStream shellIn = lsof.getInputStream();
         InputStreamReader shellReader = new InputStreamReader(shellIn);
         BufferedReader reader = new BufferedReader(shellReader);
         String line;
         // The PID is padded with spaces so that only whole-field matches count. Searching for "
         // 1234 " does not count lines for PID 12345.
         String searchPid = " " + Integer.toString(android.os.Process.myPid()) + " ";
         while ((line = reader.readLine()) != null)
         {
            if (line.contains(searchPid))
            {
               fdCount++;
            }
         }
      }
      catch (IOException ignored)
      {
         // If lsof cannot be started, the count stays 0 and the report still completes.
         ignored.printStackTrace();
      }
      finally
      {
         if (lsof != null)
         {
            // Destroying the process in finally releases it even if reading its output fails.
            lsof.destroy();
         }
      }

      phoneStatus.append("\nOpen File Descriptors: ").append(fdCount);

      return phoneStatus.toString();
   }

   /**
    * Installs both dex jars from assets into the libs directory under the app's data directory. A
    * failed package lookup is rethrown as IllegalStateException, so callers fail at once.
    */
   public static void installSecondaryDexes(@NonNull final Context context)
   {
      try
      {
         final ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
         final String libsDirPath = applicationInfo.dataDir + File.separator + LIBS_DIR;

         SecondaryDexInstaller.installRequiredAssetDex(context, ODB_DEXJAR_NAME, libsDirPath);

         SecondaryDexInstaller.installAssetDex(context, GUAVA_DEXJAR_NAME, libsDirPath);
      }
      catch (PackageManager.NameNotFoundException e)
      {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Returns fresh scan results when coarse location is granted and the call succeeds; otherwise
    * it returns the caller's list unchanged. A permission request is queued only when the coarse
    * location prompted flag is false, and the result goes to permissionHandler later. Relies on
    * the static logger set by initApplication.
    */
   public static List<ScanResult> checkedGetScanResults(Context context, WifiManager wifiManager,
                                                        PermissionHandler permissionHandler,
                                                        List<ScanResult> scanResults,
                                                        Preferences settingsStore)
   {
      List<ScanResult> scanList = scanResults;

      logger.debug("checkedGetScanResults: entered");

      final PermissionChecker checker = PermissionCheckerProvider.INSTANCE.get().forContext(context);
      final boolean hasPermission = checker.isGranted(Manifest.permission.ACCESS_COARSE_LOCATION);
      if (hasPermission) {
         logger.debug("checkedGetScanResults: hasPermission");
         try {
            //noinspection MissingPermission
            scanList = wifiManager.getScanResults();
            // Returning here skips the prompt logic below once results have been obtained.
            return scanList;
         } catch (SecurityException e) {
            logger.error("Error invoking getScanResults", e);
         }
      }


      // The flag checked here is the coarse location prompted key, matching the permission
      // requested.
      final boolean alreadyRequested = settingsStore.getBoolean(PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED);
      if (!alreadyRequested)
      {
         // Ask for permissions
         logger.debug("checkedGetScanResults: requesting permission");
         checker.requestPermissions(
                 PendingPermissionRegistry.INSTANCE,
                 new HashMap<String, PermissionHandler>()
                 {{
                    put(Manifest.permission.ACCESS_COARSE_LOCATION, permissionHandler);
                 }});
      }
      return scanList;
   }

   /**
    * Gets the configured activity class for UI display of needed enabled permissions
    */
   @NonNull
   public static Class<?> getPermissionRequestActivityClass() {
      return permissionRequestActivityClass;
   }

   /**
    * Sets the activity class for display of UI elements necessary to handle runtime permissions.
    *
    * @param activity An android.app.Activity subclass.
    */
   public static void setPermissionRequestActivityClass(Class<?> activity) {
      permissionRequestActivityClass = activity;
   }

   /**
    * Returns null until a class has been set.
    */
   public static Class<?> getDomainBlacklistDialogActivityClass() {
      return domainBlacklistDialogActivityClass;
   }

   public static void setDomainBlacklistDialogActivityClass(Class<?> activity) {
      domainBlacklistDialogActivityClass = activity;
   }

   /**
    * @param logger Message appender that handles messages sent by the receiver
    * @return a receiver for doze and power save mode changes
    */
   @TargetApi(Build.VERSION_CODES.M)
   public static BroadcastReceiver makePowerManagerReceiver(final Logger logger) {
      // Builds a receiver that turns power state broadcasts into ServiceManager command codes.
      // Doze entry and exit send different codes. Power save mode sends one code when it is on and
      // the app is not exempt from battery optimization, and the other code otherwise. A whitelist
      // change re-sends that same pair, but only while power save is on. The receiver handles only
      // the actions its registration filter includes.
      return new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
               PowerManager powerManager = (PowerManager) context.getSystemService(Context
                  .POWER_SERVICE);
               if (powerManager.isDeviceIdleMode()) {
                  logger.warn("Entering Doze mode");
                  ServiceManager.sendCommand(context, 122);
               }
               else {
                  logger.warn("Leaving Doze mode");
                  ServiceManager.sendCommand(context, 123);
               }
            }
            else if (intent.getAction().equals(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED)) {
               PowerManager powerManager = (PowerManager) context.getSystemService(Context
                  .POWER_SERVICE);
               if (powerManager.isPowerSaveMode() &&
                       !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                  logger.warn("Power save mode on");
                  ServiceManager.sendCommand(context, 125);
               }
               else {
                  logger.warn("Power save mode off");
                  ServiceManager.sendCommand(context, 126);
               }
            }
            else if (intent.getAction().equals("android.os.action.POWER_SAVE_WHITELIST_CHANGED")) {
               logger.warn("Power save whitelist changed");
               PowerManager powerManager = (PowerManager) context.getSystemService(Context
                       .POWER_SERVICE);
               // Outside power save mode a whitelist change sends nothing.
               if (powerManager.isPowerSaveMode()) {
                  if (powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                     ServiceManager.sendCommand(context, 126);
                  }
                  else {
                     ServiceManager.sendCommand(context, 125);
                  }
               }
            }
         }
      };
   }

   /**
    * Reads the label through its string resource id, so the manifest label must be a string
    * resource for this lookup to succeed.
    */
   public static String getApplicationName(@NonNull final Context context) {
      int stringId = context.getApplicationInfo().labelRes;
      return context.getString(stringId);
   }

   /**
    * WIFI gives the WiFi display name, CELLULAR and ROAMING give the carrier name, and NONE gives
    * an empty string. Any other connection type throws IllegalStateException.
    */
   public static String getNetworkName(@NonNull final Context context) {
      final ConnectionType active = ConnectivityUtils.getActiveConnectionType(context);
      final String retval;
      switch (active) {
         case WIFI:
            retval = ConnectivityUtils.getWifiDisplayName(context);
            break;
         case CELLULAR:
         case ROAMING: // Fall through
            retval = ConnectivityUtils.getCarrierName2(context);
            break;
         case NONE:
            retval = "";
            break;
         default:
            throw new IllegalStateException("Unexpected/unsupported network type");
      }
      return retval;
   }

   /**
    * Returns the package's first install time in milliseconds since the epoch; a lookup failure is
    * passed on to the caller.
    */
   public static long getInstallationDate(@NonNull  final Context context) throws PackageManager.NameNotFoundException {
      final String packageName = context.getPackageName();
      final long retval = context.getPackageManager().getPackageInfo(packageName, 0).firstInstallTime;
      return retval;
   }

   /**
    * Acts only when an activity class is given, a whitelist is configured, and the config's hash
    * differs from the stored one. The new hash is stored whether or not the activity is launched,
    * so each change is handled once. Example: stored 10 and config 42 launch the activity and
    * store 42; the next call sees 42 == 42 and does nothing.
    */
   public static void handleDataWhitelistConfigChange(@NonNull final MoboConfig mobolizeConfig, @NonNull final Preferences settingsStore, @NonNull final Context context, final Class activityClass, final Logger logger) {
      if (activityClass != null && mobolizeConfig.getGlobal().isOptimizeWhitelistConfigured() && mobolizeConfig.getGlobal().getDataWhitelistConfigHashCode() != settingsStore.getInt(PreferenceKey.DATA_WHITELIST_CONFIG_HASH)) {
         final Boolean useOptimizeWhitelistUpdate = mobolizeConfig.getGlobal().getOptimizeWhitelistUpdateConfig() != null && mobolizeConfig.getGlobal().getOptimizeWhitelistUpdateConfig().getEnabled();
         if (useOptimizeWhitelistUpdate) {
            logger.warn("DataWhitelistConfig has changed, showing update dialog");
            final Intent intent = new Intent(context, activityClass)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            context.startActivity(intent);
         } else {
            logger.warn("DataWhitelistConfig has changed, but notification is turned off");
         }
         settingsStore.setInt(PreferenceKey.DATA_WHITELIST_CONFIG_HASH, mobolizeConfig.getGlobal().getDataWhitelistConfigHashCode());
      }
   }

   /**
    * Registers the receiver for connectivity changes and returns whether the caller should poll
    * once at the start. With both arguments present the result is false. It is true only when
    * nothing was registered, and on API 24 and above also only while the connectivity poller is
    * enabled.
    */
   public static boolean registerForConnectivityAction (@NonNull final Context context, @NonNull final BroadcastReceiver connectivityActionReceiver) {
      boolean isInitialPoll = false;

      if (context == null || connectivityActionReceiver == null) {
         isInitialPoll = true;
      } else {
         final IntentFilter filter = new IntentFilter();
         filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         context.registerReceiver(connectivityActionReceiver, filter);
      }

      // From API 24 on, no initial poll unless the connectivity poller is active
      if (Build.VERSION.SDK_INT >= 24 && !ConnectivityPoller.isPollingEnabled(context.getApplicationContext())) {
         return false;
      }
      return isInitialPoll;
   }

   /**
    * Registers one receiver for connectivity, hotspot state, location provider and background
    * restriction changes; nothing happens if either argument is null. Scan results are added only
    * when open-WiFi notification is on at registration time. A later change of that setting needs
    * a new registration to take effect.
    */
   public static void registerForServiceManagerActions (@NonNull final NetworkSettingsManager networkSettingsManager, @NonNull final Context context, @NonNull final BroadcastReceiver connectivityActionReceiver, @NonNull final Logger logger, @NonNull final String logMsg) {
      if (context != null && connectivityActionReceiver != null) {
         logger.warn(logMsg);
         final IntentFilter filter = new IntentFilter();
         filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
         filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");

         filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION); // android.location.PROVIDERS_CHANGED

         if (networkSettingsManager.shouldNotifyOpenWifi()) {
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);  // android.net.wifi.SCAN_RESULTS
         }

         filter.addAction(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED);

         context.registerReceiver(connectivityActionReceiver, filter);
      }
   }

   /**
    * Unregistering a receiver that is not registered throws, and that is swallowed here, so this
    * can be called repeatedly or before any registration.
    */
   public static void safeUnregisterReceiver(Context context, BroadcastReceiver receiver) {
      if (context != null && receiver != null) {
         try {
            context.unregisterReceiver(receiver);
         } catch (Exception e) {
            // ok to break this silently
         }
      }
   }

   public static boolean hasReadPhoneStatePermission(final Context context) {
      final PermissionChecker checker = PermissionCheckerProvider.INSTANCE.get().forContext(context);
      final boolean hasPermission = checker.isGranted(Manifest.permission.READ_PHONE_STATE);

      return hasPermission;
   }

   /**
    * Returns true when the permission was missing and a request was queued; the outcome arrives
    * later through the listener. Unlike promptPermissions, no prompted flag or config switch is
    * checked.
    */
   public static boolean checkPermissionState(@NonNull final String permissionToCheck, @NonNull final Context context, final PermissionResultHandler.PermissionResultCallback listener) {
      boolean wasPrompted = false;
      final PermissionChecker checker = PermissionCheckerProvider.INSTANCE.get().forContext(context);
      final boolean hasPermission = checker.isGranted(permissionToCheck);
      if (!hasPermission) {
         wasPrompted = true;
         checker.requestPermissions(PendingPermissionRegistry.INSTANCE, new HashMap<String, PermissionHandler>() {{
            put(permissionToCheck, new PermissionResultHandler(listener));
         }});
      }
      return wasPrompted;
   }


    /**
     * Combines the strings from the four sources in this order, then appends coarse location when
     * open-WiFi notification is on. Duplicates are not removed.
     */
    @NonNull
    public static List<String> getNeededPermissions(@NonNull BillingSettings billingSettings,
                                                    @NonNull EventStore eventStore,
                                                    @NonNull NetworkSettingsManager networkSettingsManager,
                                                    @NonNull ReportFileSource reportFileSource)
    {
        List<String> neededPermissions = new ArrayList<>();
        neededPermissions.addAll(billingSettings.getRequiredPermissions());
        neededPermissions.addAll(eventStore.getKeys());
        neededPermissions.addAll(reportFileSource.listReportFiles());
        if (networkSettingsManager.shouldNotifyOpenWifi())
        {
            neededPermissions.addAll(Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION));
        }
        return neededPermissions;
    }
   /*
   @return true if any permissions were prompted
   */
   public static boolean promptPermissions(@NonNull Context context, @NonNull List<String> neededPermissions, @NonNull Preferences settingsStore) {
      return promptPermissions(context, neededPermissions, settingsStore, false);
   }

   /**
    * Only READ_PHONE_STATE, ACCESS_FINE_LOCATION and ACCESS_COARSE_LOCATION can be requested; any
    * other permission in the list is skipped. Each of the three needs forceRequest, or its config
    * prompt switch plus a never-prompted flag. All requests are sent in one batch. Example:
    * [READ_PHONE_STATE, CAMERA], both missing, switch on and never prompted, requests only
    * READ_PHONE_STATE and returns true.
    */
   public static boolean promptPermissions(@NonNull Context context, @NonNull List<String> neededPermissions,
                                     @NonNull Preferences settingsStore, boolean forceRequest) {
      boolean wasPrompted = false;
      final PermissionChecker checker = PermissionCheckerProvider.INSTANCE.get().forContext(context);

      final Map<String, PermissionHandler> neededGrantRequests = new HashMap<>();
      for(final String permission : neededPermissions) {
         if (!checker.isGranted(permission)) {
            PermissionHandler handler = null;
            if (permission.equals(Manifest.permission.READ_PHONE_STATE) && (forceRequest || (MoboConfigInstance.get().getGlobal().isPromptReadPhoneState() && hasNeverPromptedPermission(permission, settingsStore)))) {
               int requestCode = PermissionConstants.DEFAULT_VALUE;
               handler = PermissionHandlerFactory.createHandler(context, settingsStore, "android.telephony.TelephonyManager.getLine1Number");
            } else if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION) && (forceRequest || (MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation() && hasNeverPromptedPermission(permission, settingsStore)))) {
               int requestCode = PermissionConstants.DEFAULT_VALUE;
               handler = PermissionHandlerFactory.createHandler(context, settingsStore, "android.permission.ACCESS_FINE_LOCATION");
            } else if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) && (forceRequest || (MoboConfigInstance.get().getGlobal().isPromptAccessCoarseLocation() || settingsStore.getBoolean(PreferenceKey.NOTIFY_OPEN_WIFI)) && hasNeverPromptedPermission(permission, settingsStore))) {
               int requestCode = PermissionConstants.DEFAULT_VALUE;
               handler = PermissionHandlerFactory.createHandler(context, settingsStore, "android.permission.ACCESS_COARSE_LOCATION");
            }

            if (handler != null) {
               neededGrantRequests.put(permission, handler);
            }
         }
      }

      // Calling requestPermissions with an empty map is avoided, so the result is false when
      // nothing qualified.
      if (!neededGrantRequests.isEmpty()) {
         wasPrompted = true;
         checker.requestPermissions(PendingPermissionRegistry.INSTANCE, neededGrantRequests);
      }
      return wasPrompted;
   }

   /**
    * The context must be an Activity because of the cast. The method returns false when the
    * platform says no rationale should be shown, which also happens before the first request.
    * Otherwise it returns true, and when the permission is missing it starts
    * SimplePermissionRequestActivity.
    */
   public static boolean checkWifiBoostScanPermission(@NonNull final Context context)
   {
      final PermissionChecker checker = PermissionCheckerProvider.INSTANCE.get().forContext(context);
      final String permissionToCheck = Manifest.permission.ACCESS_COARSE_LOCATION;
      if (!ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permissionToCheck)) {
         return false;
      }
      final boolean hasPermission = checker.isGranted(permissionToCheck);
      if (hasPermission == false) {
         CacheService.log.warn("WIFIBOOSTSCAN: permission needed");
         Intent intent = new Intent(context, SimplePermissionRequestActivity.class);
         // getAndIncrement on the shared counter gives each request its own id, which travels with
         // the intent extras.
         int requestCode = RequestCodes.INSTANCE.requestIdCounter.getAndIncrement();
         intent.putExtra("permission", permissionToCheck);
         intent.putExtra("requestId", requestCode);

         context.startActivity(intent);
      }

      return true;
   }

   /**
    * Maps each of the three promptable permissions to its prompted flag. Any other permission
    * counts as never prompted and returns true.
    */
   public static boolean hasNeverPromptedPermission(String permission, Preferences settingsStore) {
      PreferenceKey found = null;
      if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
         found = PreferenceKey.READ_PHONE_STATE_PROMPTED;
      } else if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
         found = PreferenceKey.ACCESS_COARSE_LOCATION_PROMPTED;
      } else if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
         found = PreferenceKey.ACCESS_FINE_LOCATION_PROMPTED;
      }
      return found == null || !settingsStore.getBoolean(found);
   }

   /**
    * Below Android O this does nothing. From O on, the check runs before the loader service is
    * started, because the checker is handed to startServiceCompat.
    */
   public static void handleBackgroundExecutionLimits(ServiceStateChecker checker, Context context, NetworkProbe moboProbe) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         checker.performCheck();
         Intent serviceStarter = new Intent(context, moboProbe.getLoaderClass());
         ServiceStarter.startServiceCompat(context, serviceStarter, checker);
      }
   }

   public static boolean hasSystemPermissions(Context context) {
      // True only when both permissions are granted to the caller or to this process.
      return context.checkCallingOrSelfPermission(Manifest.permission.WRITE_APN_SETTINGS) == PackageManager.PERMISSION_GRANTED && context.checkCallingOrSelfPermission("android.permission.CONNECTIVITY_INTERNAL") == PackageManager.PERMISSION_GRANTED;
   }
}
