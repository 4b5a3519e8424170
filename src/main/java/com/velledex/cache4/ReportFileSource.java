/*
 * Contract for producing problem-report files. ProblemReporter.collectReportFile calls
 * generateReport with stores that may be null and keeps the returned File only if it exists on
 * disk.
 */
package com.velledex.cache4;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;

import java.io.File;
import java.util.List;

public interface ReportFileSource {

	File generateReport(StorageManager objMgr, AccountManager acctMgr, PreferencesStore objPrefMgr, Preferences prefs, boolean isClick);

	boolean isAvailable();

	List<String> listReportFiles();
}
