package com.velledex.common.config;

import org.apache.commons.io.FileUtils;
import com.velledex.core.Callback;
import com.velledex.core.FileMerger;
import com.velledex.q.paths.AppDirectory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Process-wide holder for the loaded MoboConfig. Creation, reload and callback registration all
 * happen under OBJ_LOCK. config is volatile so that readers can see a swapped instance without
 * taking the lock.
 */
public class MoboConfigInstance
{
  private static final Logger LOGGER = Logger.getLogger("MoboConfig");
  protected static volatile MoboConfig config = null;
  private static final Object OBJ_LOCK = new Object();

  private static Set<Callback<MoboConfig>> callbacks = new HashSet<>();
  private static String filePath = null;
  private static MoboConfigParserFactory configParserFactory;
  
  /**
   * This must be called before any get(), create() or reload(). Otherwise getConfigParserFactory
   * throws IllegalStateException.
   */
  public static void setConfigParserFactory(MoboConfigParserFactory factory) {
	  configParserFactory = factory;
  }
  private static MoboConfigParserFactory getConfigParserFactory() {
	  if(configParserFactory==null)
		  throw new IllegalStateException("MoboConfigInstance must be provided a MoboConfigParserFactory via setConfigParserFactory() before calling get()");
	  
	  return configParserFactory;
  }
  
  /**
   * Clears the cached config, file path and all callbacks. The next get() therefore reloads from
   * disk.
   */
  public static void reset() {
    synchronized (OBJ_LOCK) {
      filePath = null;
      config = null;
      callbacks.clear();
    }
  }

  /**
   * Lazily creates the config on the first call and returns the cached instance after that. A
   * callback is only registered here; it fires on reload(), not on this call. The callbacks set is
   * a HashSet, so registering the same callback twice keeps only one entry.
   */
  public static MoboConfig get(String defaultConfigResourceName, String confFilepath, Callback<MoboConfig> callback) throws IllegalStateException {
	  MoboConfig config2;
	  synchronized (OBJ_LOCK) {
		  createMoboConfig(defaultConfigResourceName, confFilepath);
		  if (callback != null) {
			  callbacks.add(callback);
		  }
		  config2 = config;
	  }
	  return config2;
  }

  private static void createMoboConfig(String defaultConfigResourceName, String confFilepath) {
	  if (config == null) {

		  // if config file path is null, use the default config file name
		  if (confFilepath == null) {
			  // A null path falls back to getName(), which is "mobo_config.yml".
			  confFilepath = getName();

		  }
		  config = create(defaultConfigResourceName, confFilepath);
	  }
  }

  public static void unregister(Callback<MoboConfig> callback) {
    synchronized (OBJ_LOCK) {
      callbacks.remove(callback);
    }
  }

  public static MoboConfig get() throws IllegalStateException {
    
    // let the default param value be the name of the base configuration file
    return get("mobo_config_base.yml",null, null);
  }

  public static MoboConfig get(Callback<MoboConfig> callback) throws IllegalStateException {
    return get("mobo_config_base.yml",null, callback);
  }

  /**
   * The new config is built under the lock. If that fails, the previous config is put back and the
   * exception is rethrown, so callers never see null.
   */
  public static MoboConfig reload()
    throws RuntimeException
  {
    List<Callback<MoboConfig>> temp = new ArrayList<>();

    // need to synch here with the thread of creating MoboConfig
    synchronized (OBJ_LOCK) {

      MoboConfig prevConfig = config;
      config = null;

      try {
        get();
      } catch (RuntimeException e) {

        // put back the old config
        config = prevConfig;
        LOGGER.severe("Error reloading config, restoring: " + e.getMessage());
        throw e;
      }

      // Callbacks are copied under the lock and then invoked outside it. A callback can therefore
      // call get() or unregister() without deadlocking.
      temp.addAll(callbacks);
    }

    for (Callback<MoboConfig> callback : temp) {
      // This reads the volatile field again. A concurrent reset() or reload() could mean callbacks
      // see a different instance than the one built above.
      callback.callback(config);
    }
    return config;
  }

  protected MoboConfigInstance() {}

  /*
   * 
   * This function looks at both the user_dir and the bin_dir directories to try to find the appropriate YAML file.
   * 
   * We do this because sometimes a failed write to the bin_dir may occur due to permission problems.
   * 
   * Check logic, therefore, is that if the user_dir file is not older than the bin_dir file, then use the user_dir file
   * otherwise use bin_dir
   * 
   */
  private static File getConfigFile(String configFileName) throws IllegalStateException {
    File file=null;
    File binFile=null;
    File userFile=null;
    String filepath = null;

    // get both files
    userFile = new File(AppDirectory.USER_DIR + configFileName);
    binFile = new File(AppDirectory.BIN_DIR + configFileName);

    // if user file exists
    if (userFile.exists()) {

      // if user file time older than bin's then use bin's file
      if (userFile.lastModified() < binFile.lastModified()) {
        LOGGER.info("getConfigFilePath("+configFileName+") Config file in user dir is out of date, ignoring it: "+userFile.getAbsolutePath());
        filepath = binFile.getAbsolutePath();
        file = binFile;
      } else {
        LOGGER.info("getConfigFilePath("+configFileName+") Config file in user dir is most recent, using it: "+userFile.getAbsolutePath());
        filepath = userFile.getAbsolutePath();
        file=userFile;
      }
    } else {
      filepath = binFile.getAbsolutePath();
      file = binFile;
    }

    LOGGER.info("getConfigFile("+configFileName+") Config file path="+filepath);
    return file;
  }


  
  /*
   * Merges the partner config over the base config when needed, writes the merged file to bin_dir
   * (or user_dir if that fails) and loads the configuration from it.
   */

  public static MoboConfig create(String defaultConfigFileName, String confFilename) throws IllegalStateException {
   MoboConfig config=null;
    MoboConfigParser parser = getConfigParserFactory().create();

    // Default config file
    File baseConfigFile = getConfigFile(defaultConfigFileName);
    
    // Partner Config File
    File partnerConfigFile = getConfigFile(confFilename);
    boolean partnerConfigFileExists = partnerConfigFile.exists();

    // Merged file name
    String mergedFileName = "mobo_config_merged.yml";
    
    // Merged file, note: that it might exist in the bin_dir (typically) or might exist in user-dir as an 
    // alternative dir if the merged file was unable to be written to bin-dir
    File mergedConfigFile = new File(AppDirectory.BIN_DIR + File.separator + mergedFileName);
    // Prefers the merged file in BIN_DIR and otherwise looks in USER_DIR. If neither exists, its
    // lastModified is 0, which forces a merge below.
    if (!mergedConfigFile.exists()) {
      mergedConfigFile = new File(AppDirectory.USER_DIR + File.separator + mergedFileName);
    }

    // Check if the base config is newer than merged... then requires merge
    boolean baseRequiresMerge = false;
    // The comparison is by timestamp only. A base file with an older modification time than the
    // merged file is not re-merged, even if its content differs.
    if (mergedConfigFile.lastModified() < baseConfigFile.lastModified()) {
      baseRequiresMerge = true;
    }

    // Check if there is a new partnerConfig and that it's newer than merged, then requires merge
    boolean partnerRequiresMerge = false;
    if (partnerConfigFileExists) {
      if (mergedConfigFile.lastModified() < partnerConfigFile.lastModified()) {
        partnerRequiresMerge = true;
      }
    }

    // if base or partner config newer or no merged exists, then requires merge
    if (mergedConfigFile.exists() && !baseRequiresMerge && !partnerRequiresMerge) {
      LOGGER.warning("create() Already merged YML file found and no new base and/or partner YML found");
    } else {
      LOGGER.warning("create() Missing merged YML file="+(!mergedConfigFile.exists())+", or has a new base YML="+baseRequiresMerge+", or has a new partner YML="+partnerRequiresMerge);
      File tempMergedConfigFile = null;
      if (!partnerConfigFileExists) {
        LOGGER.log(Level.INFO, "create() Using base YML, no merge needed, because no partner YML found at: "+partnerConfigFile.getAbsolutePath());
        // Without a partner file, the base file itself is copied as the merged file. It is not
        // deleted afterwards, which is why the delete below is guarded by partnerConfigFileExists.
        tempMergedConfigFile = new File(baseConfigFile.getAbsolutePath());
      } else {
        LOGGER.log(Level.INFO, "create() Merging over base YML because partner YML found at: "+partnerConfigFile.getAbsolutePath());
        try {
          
          FileMerger fileMerger = getConfigParserFactory().getYmlMerger();
          tempMergedConfigFile = fileMerger.mergeToFile("mobo_config_merged_temp.yml", new String[] {baseConfigFile.getAbsolutePath(),partnerConfigFile.getAbsolutePath()});
       
          try {
            // The merged temp file is parsed and validated before it is copied into place. A bad
            // partner file therefore fails here and never replaces the existing merged file.
            config = parser.loadMoboConfig(tempMergedConfigFile.getAbsolutePath());
            LOGGER.info("create() Successful Yml merge to temp file: " + tempMergedConfigFile.getAbsolutePath());
            config.validate();
          } catch (FileNotFoundException e) {
            throw new IllegalStateException("create() Temporary merge YML file not found at " + tempMergedConfigFile.getAbsolutePath());
          } catch (Throwable t) {
            throw new IllegalStateException("create() Configuration file merge error: File=" + tempMergedConfigFile.getAbsolutePath(), t);
          }
        } catch (IOException e) {
          throw new IllegalStateException("create() Could not merge YMLs. Base: " + baseConfigFile.getAbsolutePath() + ", Client: " + partnerConfigFile.getAbsolutePath());
        }
      }
      // The write is always attempted in BIN_DIR first, even if the merged file was previously
      // found in USER_DIR. On failure it falls back to USER_DIR.
      mergedConfigFile = new File(AppDirectory.BIN_DIR + File.separator + mergedFileName);

      try {
        // this line writes out the merged file that will be used
        FileUtils.copyFile(tempMergedConfigFile, mergedConfigFile);
      } catch (IOException ee) {
		  // if writing fails, write it to the alternative directory

		  try {
			  mergedConfigFile = new File(AppDirectory.USER_DIR + File.separator + mergedFileName);
			  LOGGER.warning("Unable to write merged yaml file, retrying to " + mergedConfigFile.getAbsolutePath() + ", cause=" + ee.getMessage());
			  FileUtils.copyFile(tempMergedConfigFile, mergedConfigFile);
		  } catch (FileNotFoundException e3) {
			  String msg = "Error writing merged YML file: path=" + mergedConfigFile.getAbsolutePath() + ", err=" + e3.getMessage();
			  LOGGER.severe(msg);
			  throw new IllegalStateException(msg, e3);
		  } catch (IOException eee) {
			  String msg2 = "Error writing merged yml file, restoring it: path=" + mergedConfigFile.getAbsolutePath() + ", err=" + eee.getMessage();
			  LOGGER.log(Level.SEVERE, msg2, eee);
			  throw new IllegalStateException(msg2, eee);
		  }
	  }
      if (partnerConfigFileExists) {

        // delete temp merged file
        FileUtils.deleteQuietly(tempMergedConfigFile);
      }
    }

    // filePath records where the active merged file lives. getFilePath() returns null until the
    // first create().
    filePath = mergedConfigFile.getAbsolutePath();
    LOGGER.warning("Merged config file path={}" + filePath);

    try
    {
      config = parser.loadMoboConfig(mergedConfigFile.getAbsolutePath());
      LOGGER.warning("Loaded configuration: " + mergedConfigFile.getAbsolutePath());
      config.validate();

      return config;
    } catch (FileNotFoundException e) {
    	throw new IllegalStateException("Merged config file not found at " + mergedConfigFile.getAbsolutePath() + " or " + AppDirectory.USER_DIR+File.separator+mergedFileName);
    }
  }

  public static String getFilePath() {
    return filePath;
  }

  /**
   * Replaces the partner YAML and reloads. On a load failure the backup is restored and the config
   * reloaded again, then an IOException is thrown. That second reload can itself throw a
   * RuntimeException.
   */
  public static boolean applyYaml(byte[] yamlData) throws IOException {
    LOGGER.info("Applying new partner YML data, bytes=" + yamlData.length);

    File backupFile = null;
    try {
      if (new File(AppDirectory.BIN_DIR + getName()).exists()) {
        backupFile = backupYamlFile();
      }
    } catch (IOException ee) {
      String msg = "Unable to backup partner YML file: " + ee.getMessage();
      LOGGER.log(Level.WARNING, msg, ee);
      throw new IOException(msg, ee);
    }

    // The file is written to BIN_DIR first. If that fails, it is written to USER_DIR, where
    // getConfigFile prefers it when it is at least as new as the BIN_DIR copy.
    File yamlFile = new File(AppDirectory.BIN_DIR + getName());
    try {
      FileUtils.writeByteArrayToFile(yamlFile, yamlData);
    } catch (IOException e3) {
    	// if writing fails, write it to the alternative directory
        try {
		      yamlFile = new File(AppDirectory.USER_DIR + getName());
		      LOGGER.warning("Unable to overwrite partner yaml file, retrying to" + yamlFile + " cause="+e3.getMessage());
		      FileUtils.writeByteArrayToFile(yamlFile, yamlData);
		    } catch (FileNotFoundException ee) {
		      String msg = "Error overwriting partner YML file: path=" + yamlFile.getAbsolutePath() + ", err=" + ee.getMessage();
		      LOGGER.log(Level.SEVERE, msg);
		      throw new IOException(msg, ee);
		    } catch (IOException ee) {
		      String msg = "Error overwriting partner yml file, restoring it: path=" + yamlFile.getAbsolutePath() + ", err=" + ee.getMessage();
		      LOGGER.log(Level.SEVERE, msg, ee);
		      if (backupFile != null) {
		        restoreYamlFile(backupFile);
		      }
		      throw new IOException(msg, ee);
		    }
    }

    try {
      reload();
      LOGGER.info("Successfully loaded new partner YML configuration");
    } catch (RuntimeException e2) {
      String msg = "Error loading new partner YML: " + e2.getMessage();
      LOGGER.log(Level.WARNING, msg, e2);
      if (backupFile != null) {
        restoreYamlFile(backupFile);
      }
      if (backupFile == null || !yamlFile.equals(new File(AppDirectory.BIN_DIR + getName()))) {
        FileUtils.deleteQuietly(yamlFile);
      }
      reload();
      throw new IOException(msg, e2);
    }

    return true;
  }

  /**
   * Restore targets BIN_DIR only. Copy failures are logged and not rethrown.
   */
  public static void restoreYamlFile(File from) {
    File to = new File(AppDirectory.BIN_DIR + getName());
    try {
      FileUtils.copyFile(from, to);
    } catch (IOException e) {
      LOGGER.log(Level.SEVERE, "Unable to restore yaml file: from=" + from.getAbsolutePath() + ", to=" + to.getAbsolutePath(), e);
    }
  }

  /**
   * Creates the temp copy in USER_DIR. It throws if no partner file exists in BIN_DIR.
   */
  public static File backupYamlFile()
    throws IOException
  {
    File backup = File.createTempFile("mobo_config", ".yml", new File(AppDirectory.USER_DIR.toString()));

    FileUtils.copyFile(new File(AppDirectory.BIN_DIR + getName()), backup);

    return backup;
  }

  public static String getName() {
    return "mobo_config.yml";
  }
}
