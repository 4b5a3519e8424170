/*
 * Decides whether a newer build is published and manages the cached install files under a temp
 * directory derived from the WINDIR environment variable. The latest version is fetched as text
 * from the download URL held in preferences and compared with the running version. If the
 * published version is newer, the MD5 of each cached MSI and installer file is checked against a
 * checksum fetched from the server, and any file that doesn't match is deleted. If it isn't newer,
 * the whole temp directory is cleared. Helper methods build the upgrade, YAML and version URLs.
 */
package com.velledex.cache4;

import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.MoboConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.FileHelper;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.VersionNumber;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.ReaderFactory;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;

import org.slf4j.Logger;

/**
 * A single-value enum, so the current version is parsed once when the class is first used and
 * shared by every caller.
 */
public enum SoftwareUpdater {
	INSTANCE;

	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(SoftwareUpdater.class.getName());
	/**
	 * The installer, config and MSI paths below are all built from this directory, so a change
	 * here moves all three.
	 */
	public static final String TEMP_DIR = System.getenv( "WINDIR" ) + "/Temp/Examplesoft";

	public static final String INSTALLER_PATH = TEMP_DIR + "/examplesoft-install.exe";
	public static final String CONFIG_PATH = TEMP_DIR + "/examplesoft_config.yml";
	public static final String MSI_PATH = TEMP_DIR + "/examplesoft.msi";

	private final VersionNumber currentVersion;

	/**
	 * If the configured version string can't be parsed, this throws an IllegalStateException.
	 * Thrown from the constructor during enum initialisation, that surfaces as an
	 * ExceptionInInitializerError.
	 */
	public static VersionNumber getCurrentVersion() {
		try {
			return new VersionNumber( MoboConfig.getCurrentVersion() );
		} catch( ParseException e ) {
			throw new IllegalStateException( "Unexpected error parsing version", e );
		}
	}

	private SoftwareUpdater() {
		currentVersion = getCurrentVersion(); 
	}

	/**
	 * Returns true only when the server version is strictly newer. Failures fetching or parsing
	 * the version itself propagate to the caller, while checksum fetch failures are only logged.
	 */
	public final boolean checkForUpdate(String ownerGuid, ReaderFactory factory, Preferences prefs) throws IOException, ParseException {
		log.info( "Checking for new version..." );
		VersionNumber latest = getLatestVersion(ownerGuid, prefs);
		final boolean newer = latest.isNewerThan( currentVersion );
		log.info( "Version: current=" + currentVersion + " latest=" + latest + " isNew=" + newer );
		if( newer == true ) {
			log.warn( "New version available: " + latest );

			String msiLatestMd5 = fetchMsiMd5( latest.toString(), prefs );
			String msiMd5 = fileMd5( MSI_PATH );
			// A fetch failure yields "", which never equals a 32-character digest. A missing file
			// gives null, which equalsIgnoreCase treats as unequal. Either case leads to a delete
			// attempt, and File.delete simply returns false for an absent file.
			if( msiLatestMd5.equalsIgnoreCase( msiMd5 ) == false ) {
				try {
					new File( MSI_PATH ).delete();
				} catch( Exception e ) {
					log.error( "Unable to delete old download: " + MSI_PATH, e );
				}
			}

			String nsiLatestMd5 = fetchNsiMd5( prefs );
			String nsiMd5 = fileMd5( INSTALLER_PATH );
			if( nsiLatestMd5.equalsIgnoreCase( nsiMd5 ) == false ) {
				try {
					new File( INSTALLER_PATH ).delete();
				} catch( Exception e ) {
					log.error( "Unable to delete old download: " + INSTALLER_PATH, e );
				}
			}
		} else {
			log.warn("Current examplesoft version is equal to or newer than server, cleaning WINDIR/Temp/Examplesoft.");
			try {
				// Runs when the server is not newer, so cached downloads are no longer needed.
				// Failures are logged and do not change the returned result.
				FileHelper.deleteRecursively(TEMP_DIR, false, factory);
			} catch (Exception e) {
				log.error("Implementation version", e);
			}
		}
		return newer;
	}

	/**
	 * Assemble a "upgrade" url from the given args, checking to ensure correct
	 * "/" usage in joining the components.
	 *
	 * @param path Path relative to global upgrade URL.
	 * @return Complete URL with correct separator between components.
	 */
  public static String buildUpgradeUrl(String path) throws WrappedException {
		String root = MoboConfigInstance.get().getGlobal().getUpgradeDownloadUrl();

		if (root.endsWith("/") == false) {
			root += "/";
		}
		return root + path;
	}

  private static String getDownloadUrl(Preferences prefs) {
    return prefs.getString(PreferenceKey.DOWNLOAD_URL);
  }

  public static String buildYamlFileUrl(String yamlFileName, Preferences prefs) {
    GlobalConfig  gcfg = MoboConfigInstance.get().getGlobal();
    String baseUrl = ((gcfg.getUseSSL() ? "https://" : "http://") + prefs.getString(PreferenceKey.MMC_ADDRESS) +
        ":" + (gcfg.getUseSSL() ? gcfg.getManagementConsoleSSLPort() : gcfg.getManagementConsolePort()) + "/resourceGroupProperty/yamlFile/");
    return baseUrl + yamlFileName;
  }

  private static String buildLatestVersionUrl(String ownerGuid, Preferences prefs) {
	  log.warn("SoftwareUpdate: downloadURL: {}", prefs.getString(PreferenceKey.DOWNLOAD_URL));
    // "ver/" is appended with no separator check, so the stored download URL must end with "/".
    return getDownloadUrl(prefs) + "ver/"+ ownerGuid;
  }

  public static VersionNumber getLatestVersion(String ownerGuid, Preferences prefs) throws IOException, ParseException {
	  log.warn("SoftwareUpdate: getLatest ownerGuid: {}", ownerGuid);
    return fetchVersion(buildLatestVersionUrl(ownerGuid, prefs));
  }

  private static VersionNumber fetchVersion(String url) throws ParseException, IOException {
	  log.warn( "SoftwareUpdate: getLatest url: {} version: {} ", url, new VersionNumber( HttpUtils.fetchText( url ) ) );
    return new VersionNumber(HttpUtils.fetchText(url));
  }

  private static String fetchNsiMd5( Preferences prefs ) {
		try {
			return HttpUtils.fetchText( getDownloadUrl( prefs ) );
		} catch( IOException e ) {
			log.error( "Error fetching md5 for nsi", e );
			return "";
		}
	}

	/**
	 * The MSI checksum is looked up per version, for example download URL + "/msi/" + "2.1.0".
	 */
	private static String fetchMsiMd5( String currentVersion, Preferences prefs ) {
		try{
			return HttpUtils.fetchText( getDownloadUrl(prefs) + "/msi/" + currentVersion);
		} catch( IOException e ) {
			log.error( "Error fetching md5 for msi", e );
			return "";
		}
	}

	private static String fileMd5( String path ) throws IOException {
		File file = new File( path );
		// null marks an absent file, and callers compare it using the fetched checksum as the
		// receiver.
		if( file.exists() == false ) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance( "MD5" ).digest( Files.readAllBytes( file.toPath() ) );
			// BigInteger drops leading zero bytes, so "%032x" pads the value back to 32 hex
			// characters. This keeps digests that start with 0x00 comparable to the server's
			// string.
			return String.format( "%032x", new BigInteger( 1, digest ) );
		} catch( NoSuchAlgorithmException e ) {
			throw new IllegalStateException( "MD5 not available", e );
		}
	}
}
