/*
 * Shows a non-cancelable yes/no dialog asking whether to clear data. "No" finishes the activity.
 * "Yes" runs `ClearDataTask`, which shows a progress dialog, sets the cache-clear flag in
 * preferences on a background thread, reports the outcome in a toast and finishes the activity.
 * The inner task reads the outer activity's injected `prefs`, so injection in `onCreate` must come
 * first.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;

import javax.inject.Inject;

/**
 * Simple activity to prompt for clear data.
 */
public class ManageSpaceActivity extends AppCompatActivity {

    @Inject
    protected Preferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent)CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

        setContentView(AppResources.Layout.manage_space_activity);

        androidx.appcompat.app.AlertDialog.Builder alertDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(
                new ContextThemeWrapper(this, AppResources.Style.myDialog));

        // Because the dialog can't be cancelled, the user must choose yes or no to leave it.
        alertDialogBuilder.setMessage(AppResources.String.clear_data)
                .setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ClearDataTask(ManageSpaceActivity.this).execute();
                    }
                });

        alertDialogBuilder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });

        alertDialogBuilder.show();
    }

    /**
     * Not static, so it reads `prefs` from the enclosing activity. `onPreExecute` and
     * `onPostExecute` run on the UI thread; `clearData` runs on a worker thread.
     */
    public final class ClearDataTask extends AsyncTask<Void, Void, Boolean> {

        private Activity activity;
        private Dialog progressDialog;

        /**
         * Sets the cache clear flag in the background while a progress dialog is shown
         * @param activity the context to create the progress dialog
         */
        public ClearDataTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected void onPreExecute() {
            // Non-cancelable, so the user can't dismiss it before `onPostExecute` closes it.
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(activity,
                    AppResources.Style.myDialog));
            alertDialogBuilder.setMessage("Loading...");
            alertDialogBuilder.setCancelable(false);
            progressDialog = alertDialogBuilder.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return clearData();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The dialog is dismissed only if it is still showing. The reference is then dropped
            // before the toast and `finish()`.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if (!result) {
                Toast.makeText(activity.getApplicationContext(),
                        "There was a problem clearing the data. Please try again later.", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(activity.getApplicationContext(), "Data was cleared", Toast.LENGTH_SHORT).show();
            }

            // The activity finishes whether or not the flag was set.
            activity.finish();
        }

        /**
         * Perform the actual work
         * @returns boolean, true if successful, false otherwise
         */
        private Boolean clearData() {
            // If injection didn't happen, the task reports failure instead of throwing.
            if (prefs == null) {
                return false;
            }

            try {
                // Keeps the progress dialog visible for at least about 500 ms. An interrupted or
                // failed sleep is ignored and the flag is still set.
                Thread.sleep(500);
            }
            catch (Exception e) { }

            // Only the flag is written here; nothing is deleted in this method.
            prefs.setBoolean(PreferenceKey.CACHE_CLEAR_FLAG, true);

            return true;
        }
    }

}
