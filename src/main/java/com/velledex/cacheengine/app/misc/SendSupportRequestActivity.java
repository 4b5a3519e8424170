/*
 * Collects a name, email, description and extra details, then submits them either as a problem
 * report or, when the launching intent carries an "action" extra, as a CCPA request with a fixed
 * description. onCreate injects dependencies, picks the mode, and fills fields from config
 * defaults and saved SharedPreferences. It also wires the submit button to validate the input,
 * save name and email, and start SubmitReportTask. The task builds the report params, optionally
 * with a zip of debug files, then broadcasts them to a started service (ASYNC) or posts them
 * directly. Results go to ProblemReportNotifier, which keeps a pending result when the activity is
 * gone and replays it in onResume.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.velledex.cache4.CacheAllocator;
import com.velledex.cache4.ProblemReporter;
import com.velledex.cache4.ReportFileSource;
import com.velledex.cache4.TaskStatuses.Status2;
import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheStatsReporter;
import com.velledex.cacheengine.DirectoryReaderFactory;
import com.velledex.cacheengine.ProblemReportNotifier;
import com.velledex.cacheengine.manager.ServiceManagerDelegate;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.config.ProblemReportConfig;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.common.cache3.AccountDao;
import com.velledex.common.cache3.CacheStore;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.ResponseHashStore;
import com.velledex.common.cache3.FileDao;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.cache3.TrafficDao;
import com.velledex.core.AbstractStatsCollector;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.json.JsonParser2;
import com.velledex.net.UrlUtil;
import com.velledex.platform.BroadcastHelper;
import com.velledex.proxyserver.ProxyRequestListener;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;

public class SendSupportRequestActivity extends Activity {

   
   /**
    * Static, so the inner task logs under the activity's simple name as well.
    */
   static final Logger x = LoggerFactory2.INSTANCE.getLogger(SendSupportRequestActivity.class.getSimpleName());
   
   SharedPreferences prefs;
   
   EditText nameEdit;
   EditText emailEdit;
   EditText descriptionEdit;
   EditText moreInfoEdit;
   CheckBox attachExtraCheckBox;
   Button submitButton;
   Button cancelButton;
   
   @Inject protected StoreFactory deviceInfo;
   @Inject protected CacheStoreProvider2 appInfoProvider;
   @Inject protected StorageManager accountProvider;
   @Inject protected ProxyRequestListener proxyServer;
   @Inject protected Preferences identityStore;
   @Inject protected CacheAllocator sessionComponent;
   @Inject protected ReportFileSource serviceProvider;
   @Inject ServiceManagerDelegate serviceManager;
   @Inject JsonParser2 serializer;
   
   /**
    * Preference file and keys under which the last submitted name and email are saved on submit
    * and read back in onCreate.
    */
   private final String prefsName = "MoboPrefs";
   private final String nameKey = "problemRptName";
   private final String emailKey = "problemRptEmail";
   protected String problemName = null;
   protected String problemEmail = null;
   String problemDescription = null;
   String problemMoreInfo = null;
   String errorMessage = null;
   /**
    * Set from the checkbox on submit and read by buildReport on the background thread; buildReport
    * clears it when the zip cannot be built.
    */
   protected boolean attachDebugFiles = true;
   /**
    * True unless the intent extras contain an "action" string; it selects titles, messages,
    * required fields and the moreInfo text.
    */
   boolean problemReportMode = true;

   /**
    * Created by each SubmitReportTask constructor, then shown in onPreExecute and dismissed in
    * onPostExecute.
    */
   private ProgressDialog progressDialog = null;

   @Override protected void onCreate(final Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

      // The injected fields are filled by the inject call above, so the layout and all later steps
      // can rely on them.
      setContentView(AppResources.Layout.activity_support_request);

      final View view = findViewById(AppResources.Id.SuportRequestLayout);
      // Any touch on the layout hides the soft keyboard for the focused view; returning false
      // leaves the event unconsumed.
      view.setOnTouchListener(new View.OnTouchListener(){
         public boolean onTouch(final View v, final MotionEvent motionEvent) {
            final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getCurrentFocus() != null) {
               imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
            return false;
         }
      });
      
      // Null extras or no "action" string means problem-report mode. Otherwise the form becomes a
      // request with a prefilled description, and the notifier's reporting flag is switched off.
      if(getIntent().getExtras() == null || getIntent().getExtras().getString("action") == null)
      {
         ProblemReportNotifier.INSTANCE.reportingEnabled = true;
      }else{
         x.warn("PR: extra action: {}", getIntent().getExtras().getString("action"));
         problemReportMode = false;
         ProblemReportNotifier.INSTANCE.reportingEnabled = false;
      }

      submitButton = (Button)findViewById(AppResources.Id.btnSubmit);
      cancelButton = (Button)findViewById(AppResources.Id.btnCancel);
      nameEdit = (EditText)findViewById(AppResources.Id.editName);
      emailEdit = (EditText)findViewById(AppResources.Id.editEmail);
      descriptionEdit = (EditText)findViewById(AppResources.Id.editDescription);
      moreInfoEdit = (EditText)findViewById(AppResources.Id.editMoreInfo);
      attachExtraCheckBox = (CheckBox)findViewById(AppResources.Id.chkAttachExtra);
      // Mode 0 is Context.MODE_PRIVATE.
      prefs = getSharedPreferences(prefsName, 0);
      problemName = prefs.getString(nameKey, null);
      problemEmail = prefs.getString(emailKey, null);

      // A config field's default replaces the saved value, and the saved value is used only when
      // that default is null. For example, saved "Ann" with default null gives "Ann", while
      // default "Guest" gives "Guest".
      if(problemReportMode){

         ProblemReportConfig problemReportConfig = MoboConfigInstance.get().getGlobal().getProblemReportConfig();

         ProblemReportConfig.ProblemReportFieldConfig fieldConfig = problemReportConfig.getNameField();
         if(fieldConfig != null) {
            problemName = fieldConfig.getDefaultValue();
            // isShow controls both the input and its label view together.
            nameEdit.setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
            findViewById(AppResources.Id.viewName).setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
         }
         if(problemName == null)
            problemName = prefs.getString(nameKey, null);

         fieldConfig = problemReportConfig.getEmailField();
         if(fieldConfig != null) {
            problemEmail = fieldConfig.getDefaultValue();
            emailEdit.setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
            findViewById(AppResources.Id.viewEmail).setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
         }
         if(problemEmail == null)
            problemEmail = prefs.getString(emailKey, null);

         fieldConfig = problemReportConfig.getDescriptionField();
         if(fieldConfig != null) {
            problemDescription = fieldConfig.getDefaultValue();
            descriptionEdit.setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
            findViewById(AppResources.Id.viewDescription).setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
         }


         fieldConfig = problemReportConfig.getBodyField();
         if(fieldConfig != null) {
            problemMoreInfo = fieldConfig.getDefaultValue();
            moreInfoEdit.setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
            findViewById(AppResources.Id.viewMoreInfo).setVisibility(fieldConfig.isShow()?TextView.VISIBLE:TextView.GONE);
         }

         // Description and more-info have no saved fallback, so they show the config default or
         // else a hint.
         if(problemDescription != null)
            descriptionEdit.setText(problemDescription);
         else
         descriptionEdit.setHint(AppResources.Strings.hint_problem_desc);

         if(problemMoreInfo != null)
            moreInfoEdit.setText(problemMoreInfo);
         else
            moreInfoEdit.setHint(AppResources.Strings.hint_problem_more_info);
      }else{

         // Request mode: the more-info input and label are hidden. Extras are known to be non-null
         // here, because this branch is only reached when "action" was found.
         setTitle(getString(AppResources.Strings.ccpa_request_toolbar_title));

         // hide some other items
         TextView txtView = (TextView) findViewById(AppResources.Id.viewMoreInfo);
         txtView.setVisibility(View.GONE);

         // edit description
         final String description = getIntent().getExtras().getString("description");
         moreInfoEdit.setVisibility(View.GONE);
         // A non-empty description from the intent is locked: it is disabled, and its text is
         // forced to opaque black so it stays readable.
         if(description != null && description.isEmpty() == false) {
            descriptionEdit.setText(description);
            descriptionEdit.setEnabled(false);
            descriptionEdit.setTextColor(0xFF000000);
         }

         moreInfoEdit.setVisibility(EditText.INVISIBLE);
         attachExtraCheckBox = (CheckBox)findViewById(AppResources.Id.chkAttachExtra);
         // The checkbox is forced on and hidden, so submit always sets attachDebugFiles to true in
         // this mode.
         attachExtraCheckBox.setChecked(true);
         attachExtraCheckBox.setVisibility(View.GONE);
      }

      // Applies in both modes: saved or default text if present, otherwise a hint.
      if (problemName != null)
         nameEdit.setText(problemName);
      else
         nameEdit.setHint(AppResources.Strings.hint_problem_name);

      if (problemEmail != null)
         emailEdit.setText(problemEmail);
      else
         emailEdit.setHint(AppResources.Strings.hint_problem_email);

      submitButton.setOnClickListener(new View.OnClickListener(){

         @Override public void onClick(View v) {
            problemName = nameEdit.getText().toString();
            problemEmail = emailEdit.getText().toString();
            problemDescription = descriptionEdit.getText().toString();
            problemMoreInfo = moreInfoEdit.getText().toString();
            // Reset on each click so messages from an earlier attempt do not carry over.
            errorMessage = null;

            // Each failed check appends its message on a new line. An empty name plus an invalid
            // email gives "<name error>\n<invalid email>" in one dialog.
            if(problemName.length() == 0){
               errorMessage = (errorMessage == null)?getString(AppResources.Strings.problem_name_error):
                  errorMessage + "\n" + getString(AppResources.Strings.problem_name_error);

            }

            if(problemEmail.length() == 0){
               errorMessage = (errorMessage == null)?getString(AppResources.Strings.problem_email_error_empty):
                  errorMessage + "\n" + getString(AppResources.Strings.problem_email_error_empty);
            }
            if(UrlUtil.isValidEmail(problemEmail) == false){
               errorMessage = (errorMessage == null)?getString(AppResources.Strings.problem_email_error_invalid):
                  errorMessage + "\n" + getString(AppResources.Strings.problem_email_error_invalid);
            }

            if(problemDescription.length() == 0){
               errorMessage = (errorMessage == null)?getString(AppResources.Strings.problem_desc_error):
                  errorMessage + "\n" + getString(AppResources.Strings.problem_desc_error);
            }

            // More-info is required only in problem-report mode, since it is hidden in request
            // mode.
            if(problemMoreInfo.length() == 0 && problemReportMode) {
               errorMessage = (errorMessage == null) ? getString(AppResources.Strings.problem_more_info_error) :
                  errorMessage + "\n" + getString(AppResources.Strings.problem_more_info_error);
            }

            // Any message blocks submission; nothing is saved and no task starts.
            if(errorMessage != null) {
               NotificationOverlayManager.showErrorDialog(SendSupportRequestActivity.this,
                  getString(AppResources.Strings.missing_data), errorMessage,
                          AppResources.Strings.ok, false);

            }else{

               if(x.isDebugEnabled())
                  x.debug("Send Problem report: " + problemName + " email: " + problemEmail + " Desc: " +
                          problemDescription + " Info: " + problemMoreInfo);


               if(attachExtraCheckBox.isChecked())
                  attachDebugFiles = true;
               else
                  attachDebugFiles = false;

               // Name and email are committed synchronously before the task is started below, so
               // the next visit reloads them even if sending fails.
               prefs.edit().putString(nameKey, problemName).commit();
               prefs.edit().putString(emailKey, problemEmail).commit();

               // send data to server in background with progress dialog
               new SubmitReportTask(SendSupportRequestActivity.this).execute("");
            }
         }
      });

      cancelButton.setOnClickListener(new View.OnClickListener(){
         @Override
         public void onClick(final View v) {
            SendSupportRequestActivity.this.finish();
         }
      });
   }

   @Override
   public void onResume() {
      super.onResume();

      // Shows a result that an earlier task stored because its activity had been destroyed before
      // it finished.
      ProblemReportNotifier.INSTANCE.dispatchPendingResult(this, identityStore);
   }

   @Override
   public void onPause() {
      super.onPause();
   }

   /**
    * Inner class: the background step reads the activity's problem fields directly, so they must
    * stay unchanged while a task runs.
    */
   final class SubmitReportTask extends AsyncTask<String, String, Status2>
   {
      private final Activity activity;

      public SubmitReportTask(Activity activity) {

         this.activity = activity;
         // Created on the calling UI thread; it replaces the activity's shared dialog field for
         // this submission.
         progressDialog = new ProgressDialog(activity);
      }

      @Override
      protected final void onPreExecute() {

         // Runs on the UI thread before doInBackground; the message depends on the mode.
         if(x.isDebugEnabled())
            x.debug("Show progress dialog");
         //progress dialog
         if(problemReportMode)
            progressDialog.setMessage(getString(AppResources.Strings.sending_problem_report));
         else
            progressDialog.setMessage(getString(AppResources.Strings.ccpa_sending));

         progressDialog.show();
      }

      @Override
      protected final Status2 doInBackground(String... args) {
         // Runs off the UI thread; the single "" argument is ignored.
         return buildReport();
      }

      @Override
      protected final void onPostExecute(final Status2 result) {

         // stop progress dialog

         // A destroyed activity (e.g. recreated on rotation) can neither dismiss nor show a
         // dialog; its result is left to the next screen's onResume instead.
         if(!activity.isDestroyed()) {
            progressDialog.dismiss();

            ProblemReportNotifier.INSTANCE.showResultDialog(activity, result, true);
         } else if(result != Status2.ASYNC)
            ProblemReportNotifier.INSTANCE.setPendingResult(result);
         // For ASYNC the real outcome arrives later. INPROGRESS is stored as pending whether or
         // not the activity survived, so a later onResume can report that the request is still
         // being handled.
         if(result == Status2.SUCCESS || result == Status2.ASYNC) {

            if(result == Status2.ASYNC)
               ProblemReportNotifier.INSTANCE.setPendingResult(Status2.INPROGRESS);

         }
      }

      /**
       * Returns SUCCESS or another status from postReport, ASYNC when the request was handed to
       * the running service, or null when the direct post threw.
       */
      private Status2 buildReport() {

         ProblemReporter.ReportParams params = new ProblemReporter.ReportParams();
         params.userName = problemName;
         params.email = problemEmail;
         params.description = problemDescription;
         params.moreInfo = problemMoreInfo;

         // The more-info field is hidden in request mode, so fixed text replaces whatever it held.
         if(!problemReportMode)
            params.moreInfo = "CCPA Request moreinfo";

         if (attachDebugFiles) {

            AccountManager account = null;
            PreferencesStore preferences = null;
            // If the managers are unavailable the exception is swallowed, leaving account and
            // preferences null for the stats reporter below.
            try {
               account = accountProvider.getAccountManager();
               preferences = accountProvider.getPreferencesManager();
            } catch (IllegalStateException e) {
            }

            // update cfStats.txt
            if (x.isDebugEnabled()) {
               // Only with debug logging on, a stats report is written to logs/cfStats.txt under
               // the user directory before the report zip is created.
               final TrafficDao trafficStats = deviceInfo.getTrafficDao();
               final TrafficDao appTrafficStats = deviceInfo.getMonthlyTrafficDao();
               final FileDao fileDao = deviceInfo.getFileDao();
               final AccountDao accountDao = deviceInfo.getAccountDao();
               final ResponseHashStore dbSchema = deviceInfo.getResponseHashStore();
               final CacheStore appStats = appInfoProvider.getStore();
               DirectoryReaderFactory factory = new DirectoryReaderFactory();

               final CacheStatsReporter statsReporter =
                  new CacheStatsReporter(trafficStats, appTrafficStats, fileDao, accountDao, dbSchema, appStats,
                          preferences, account, factory, identityStore, SendSupportRequestActivity.this, sessionComponent);
               File file = new File(AppDirectory.USER_DIR.getDir() + "/logs");
               List<String> sb = statsReporter.buildReport(SendSupportRequestActivity.this, proxyServer, x);

               AbstractStatsCollector.writeLines(file, "cfStats.txt", sb, x);
            }

            // A null zip disables attachment, leaves errorZip unset, and the report is still sent
            // without it.
            File zipReport = ProblemReporter.createReportFile(accountProvider, serviceProvider, identityStore);
            if(zipReport == null){
               x.error("Error creating Problem Report Zip File!");

               if(problemReportMode) {
                  final String errormassage = "Unable to attach debugging files.";
                  x.error("Error creating Problem Report Zip File!");

                  NotificationOverlayManager.showErrorDialog(activity, "Creating Problem Report Zip File", errormassage,
                          AppResources.Strings.ok, false);

                  attachDebugFiles = false;
               }
               attachDebugFiles = false;
            }
            else
               params.errorZip = zipReport;

         } // if attchDebugFies

         // Identifiers passed to the direct post below.
         final String deviceId = identityStore.getString(PreferenceKey.MMC_OWNER_GUID);
         final String installId = identityStore.getString(PreferenceKey.MMC_AGENT_GUID);

         // When the service is started, the params are serialized to JSON and broadcast as command
         // 512 to the package. The method returns ASYNC without waiting for delivery.
         if(serviceManager.getState() == ServiceState2.STARTED)
         {
            final Intent intent = new Intent("com.velledex.cacheengine.ACTION_COMMAND").putExtra("command", 512).putExtra("string", serializer.toJson(params));
            BroadcastHelper.broadcastToPackage(getApplicationContext(), intent);
            return Status2.ASYNC;
         }
         else
         {
            try {
               // Synchronous network post on this background thread; its status goes straight to
               // onPostExecute.
               return ProblemReporter.postReport(params, deviceId, installId, identityStore, null, null, true);
            } catch (final Throwable ex) {
               // Any Throwable is logged by mode and falls through to return null.
               if(problemReportMode)
                  x.error("Error sending problem report", ex);
               else
                  x.error("Error sending CCPA request", ex );
            }
         }

         // Null reaches onPostExecute; if the activity was destroyed, it is stored as the pending
         // result.
         return null;
      }


   }

}
