/*
 * Builds and sends problem reports. sendReportSilently and sendReportInBackground first gather
 * ReportParams: the OS user name, the host name in the email field, the description and a report
 * zip from the ReportFileSource. doSendReport then reads the agent and owner GUIDs from
 * preferences and calls postReport. postReport assembles the form fields and the endpoint URL and
 * hands them to ProblemReportUploader.upload. The background variant still builds the zip on the
 * caller's thread; only the send runs on a new thread.
 */
package com.velledex.cache4;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.mmcclient.DeferralPolicy;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Callback;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

public final class ProblemReporter {
	private static final Logger log = LoggerFactory2.INSTANCE.getLogger(ProblemReporter.class.getName());

	private ProblemReporter() {}

	/**
	 * Posts a problem report.
	 *
	 * @param postArgs general problem report information.
	 * @param serverURL owner GUID appended to the report URL; the default owner GUID is used when empty.
	 * @param urlArgs agent GUID appended to the report URL.
	 *
	 * @return success or failure.
	 */
	public static TaskStatuses.Status2 postReport(
		ReportParams postArgs,
		String serverURL,
		String urlArgs,
		Preferences prefs,
		DeferralPolicy deferralPolicy,
		Callback<Socket> socketCallback,
		boolean shouldAppendLog){
		// LinkedHashMap keeps the fields in insertion order in the multipart body, and
		// defaultString turns each null field into "".
		final Map<String, Object> postMap = new LinkedHashMap<String, Object>();
		postMap.put( "name", StringUtils.defaultString( postArgs.userName ) );
		postMap.put( "email", StringUtils.defaultString( postArgs.email ) );
		postMap.put("requestingUser", StringUtils.defaultString(postArgs.requestingUser));
		postMap.put( "username", StringUtils.defaultString(System.getProperty("user.name")) );
		postMap.put( "desc", StringUtils.defaultString( postArgs.description) );
		postMap.put( "moreinfo", StringUtils.defaultString( postArgs.moreInfo ) );
		if( !prefs.getString( PreferenceKey.PR_EMAIL ).isEmpty() ){
			postMap.put( "pr_email", prefs.getString(PreferenceKey.PR_EMAIL) );
			log.warn( "prEmail: {} added to email key: {}", prefs.getString(PreferenceKey.PR_EMAIL), "pr_email" );		}
		// errorZip is a File, so it is sent as the binary "errorzip" part.
		if (postArgs.errorZip != null) {
			postMap.put( "errorzip", postArgs.errorZip);
		}

		boolean useSSL = prefs.getBoolean(PreferenceKey.PROBLEM_REPORT_SSL);
		String serverEndPoint = (useSSL ? ("http" + "s") : "http") + "://";
		serverEndPoint += prefs.getString(PreferenceKey.ADMIN_URL);
		if( useSSL ){
			serverEndPoint += ":" + MoboConfigInstance.get().getGlobal().getProblemReportServerPort();
		}
		serverEndPoint += MoboConfigInstance.get().getGlobal().getProblemReportServerPostHandler();
		// serverURL holds the owner GUID. An empty or null value falls back to the configured
		// default, and if that is empty too, the segment is left out.
		if (serverURL == null || serverURL.length() == 0) {
			serverURL = MoboConfigInstance.get().getGlobal().getManagementConsoleOwnerGuid();
			log.warn("Device not yet registered, using default MCOG: " + serverURL);
		}
		if (serverURL != null && serverURL.length() > 0) {
			serverEndPoint += '/' + serverURL;
		}
		if (urlArgs != null && urlArgs.length() > 0) {
			serverEndPoint += '/' + urlArgs;
		}

		log.warn( "prEmail: Sending support request to {}", serverEndPoint );
		// The guard skips building the debug string when debug logging is off.
		if (log.isDebugEnabled()) {
			final String nameArg = String.valueOf( postMap.get( "name" ) );
			final String emailArg = String.valueOf( postMap.get( "email" ) );
			final String requestingUserArg = String.valueOf(postMap.get( "requestingUser" ));
			final String usernameArg = String.valueOf( postMap.get( "username" ) );
			final String descArg = String.valueOf( postMap.get( "desc" ) );
			final String moreinfoArg = String.valueOf( postMap.get( "moreinfo" ) );
			log.debug("Owner GUID: " + serverURL + "  Agent GUID: " + urlArgs + "\n" +
						 "name: " + nameArg + "\n" +
						 "email: " + emailArg + "\n" +
						 "requestingUser: " + requestingUserArg + "\n" +
						 "username: " + usernameArg + "\n" +
						 "desc: " + descArg + "\n" +
						 "moreinfo: " + moreinfoArg + "\n");
		}
		return ProblemReportUploader.upload(serverEndPoint, postMap,deferralPolicy, socketCallback, shouldAppendLog);
	}

	public static String getCurrentUserName() {
		return System.getProperty("user.name");
	}

	/**
	 * Returns "" when the config disables posting the address or when the local host lookup fails.
	 * Otherwise returns the local host name.
	 */
	public static String getLocalHostName() {
		if(!MoboConfigInstance.get().getGlobal().isPostIpAddressToMmc() ) {
			return "";
		}
		InetAddress addr = null;
		try {
			addr = InetAddress.getLocalHost();
		} catch (UnknownHostException e) { /* ignored */ }

		String hostName  = null;
		if (addr != null) {
			return addr.getHostName();
		} else {
			hostName = "";
		}
		return hostName;
	}

	public static File createReportFile(final StorageManager manager, ReportFileSource reportFileSource, final Preferences prefs) {
		return collectReportFile(manager, reportFileSource, prefs, true);
	}

	/**
	 * Each manager is fetched in its own try block, so a failure getting one does not prevent
	 * getting the other. Both stay null when storageManager is null. The source must return a
	 * non-null File, and null is returned when that file does not exist.
	 */
	public static File collectReportFile(final StorageManager storageManager, ReportFileSource reportFileSource, final Preferences prefs, boolean createLogs) {
		AccountManager am = null;
		try {
			if (storageManager != null ) {
				am = storageManager.getAccountManager();
			}
		} catch (Exception ignored) {
		}
		PreferencesStore pm = null;
		try {
			if (storageManager != null ) {
				pm = storageManager.getPreferencesManager();
			}
		} catch (Exception ignored) {
		}

		File ziplog = reportFileSource.generateReport(storageManager, am, pm, prefs, createLogs);
		return ziplog.exists() ? ziplog : null;
	}

	/**
	 * Returns true only when the upload reports SUCCESS. Exceptions are caught and logged, so a
	 * failed send shows up only as false. It passes no socket callback and false for
	 * shouldAppendLog.
	 */
	private static boolean doSendReport(final ReportParams args, Preferences preference, DeferralPolicy deferralPolicy) {
		final String agentGuid = preference.getString(PreferenceKey.MMC_AGENT_GUID);
		final String ownerGuid = preference.getString(PreferenceKey.MMC_OWNER_GUID);
		log.warn("sendSilentPR params username={}, email={}, description={}, agentGuid={}, ownersGuid={}",
			      args.userName, args.email, args.description, agentGuid, ownerGuid);
		boolean valReturned = false;
		try {
			TaskStatuses.Status2 result = postReport(args, ownerGuid, agentGuid, preference, deferralPolicy, null, false);
			if (result.equals(TaskStatuses.Status2.SUCCESS)) {
				log.warn("sendSilentPR: PR sent on completion");
				valReturned = true;
			} else {
				log.warn("sendSilentPR: PR failed on completion");
			}
		} catch (Exception e) {
			log.error("sendSilentPR: Unable to send PR: " + e.getMessage());
		}
		return valReturned;
	}

	private static ReportParams buildReportParams(String description, Preferences prefs, StorageManager manager, ReportFileSource reporter) {
		final ReportParams args = new ReportParams();
		args.userName = System.getProperty( "user.name" );
		// The local host name goes into the email field, so the form's "email" value is a host
		// name, or "" when that is disabled.
		args.email = getLocalHostName();
		args.description = description;
		log.warn("buildParams params username={}, email={}, description={}", args.userName, args.email, args.description );
		args.errorZip = collectReportFile(manager, reporter, prefs, true);
		return args;
	}

	public static boolean sendReportSilently(
		String description,
		Preferences prefs,
		StorageManager manager,
		ReportFileSource reportFileSource,
		DeferralPolicy deferrable
	) {
		final ReportParams args = buildReportParams(description, prefs, manager, reportFileSource);
		return doSendReport(args, prefs, deferrable);
	}

	public static void sendReportInBackground(
		String description,
		final Preferences prefs,
		StorageManager objectManager,
		ReportFileSource reportFileSource,
		final DeferralPolicy deferrable
	) {
		final ReportParams args = buildReportParams(description, prefs, objectManager, reportFileSource);
		final Runnable doSend = new Runnable() {
		@Override
		public void run() {
			doSendReport(args, prefs, deferrable);
		}
		};
		// Sends on a new unnamed thread, and the boolean result of doSendReport is discarded.
		new Thread(doSend).start();
	}

	/**
	 * Mutable holder for report fields. postReport turns null strings into "" and omits the file
	 * part when errorZip is null.
	 */
	public static class ReportParams {
		public String userName;
		public String requestingUser;
		public String email;
		public String description;
		public String moreInfo;
		public File   errorZip;
	}

}
