/*
 * The front screen of the VPN variant. It starts VpnCacheService on create and on every resume,
 * and while the service is enabled it asks the system for VPN permission. checkVpn either starts
 * the VPN at once or launches the system consent screen, and onActivityResultImpl records the
 * answer and starts the VPN on approval. The showVpnDialog flag links these steps, so a refusal is
 * not asked again until the activity has paused. The helpers are static and take the activity and
 * preferences as arguments, so they depend on no state of this class.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.velledex.cacheengine.app.cachefront.CacheFrontActivity;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.compat.R;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.ServiceState2;
import com.velledex.util.ServiceStarter;

public class VpnCacheFrontActivity extends CacheFrontActivity {

    /**
     * Filled from the configured OEM list the first time OEMCompatability runs, then reused.
     */
    private String [] oems = null;
    /**
     * Stays true until a consent result comes back cancelled, and is reset to true on every pause.
     */
    private boolean showVpnDialog = true;
    
    @Override
    public void startCacheService() {
        ServiceStarter.startServiceCompat(this,
                new Intent(this,
                        VpnCacheService.class),
                platformRestrictions);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Turned off on every create of this screen.
        moboSharedPrefs.setBoolean(PreferenceKey.ALLOW_DISABLE, false);
    }

    /**
     * There is no super call; only the stored intent is replaced, so the enable_and_close extra
     * read later comes from the newest intent.
     */
    @Override
    public void onNewIntent(Intent newIntent) {
        setIntent(newIntent);
    }
    
    @Override
    public void onPause() { 
        showVpnDialog = true;
        LOGGER.warn("onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        LOGGER.warn("onResume()");
        ServiceStarter.startServiceCompat(this,
                new Intent(getApplicationContext(),
                        VpnCacheService.class),
                platformRestrictions);
        // Example: the user refuses consent, onActivityResult sets the flag to false, and the
        // resume that follows skips checkVpn. After the next pause the flag is true again, and the
        // next resume asks again.
        if (moboSharedPrefs.getBoolean(PreferenceKey.ENABLED) && showVpnDialog) {
            checkVpn(this, moboSharedPrefs, serviceManagerState.getState());
        }
        super.onResume();
    }

    @Override
    public void onStateChanged(final Context context, int state) {
        super.onStateChanged(context, state);
    }

    public static void checkVpn(final Activity context, final Preferences moboSharedPrefs, ServiceState2 serviceManagerState) {
        checkVpn(context, moboSharedPrefs, serviceManagerState, false);
    }
    
    public static void checkVpn(final Activity context, final Preferences moboSharedPrefs, ServiceState2 serviceManagerState, boolean checkOn) {
        Intent vpnCheck;
        try {
            // A null result is treated as ready and starts the VPN; a non-null intent is launched
            // for the user to answer. A VpnException is logged and ends the check without changing
            // HASVPN.
            vpnCheck = BaseVpnCacheService.prepareVpn(context, serviceManagerState, checkOn);
        } catch (VpnException e) {
            LOGGER.error("error " + e);
            return;
        }
        if (vpnCheck == null) {
            LOGGER.warn("startVpn()");
            moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, true);
            startVpn(context);
        } 
        else {
            LOGGER.warn("startActivityForResult()");
            moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, false);
            // Uses request code 0. The answer comes back through onActivityResult, and
            // onActivityResultImpl ignores the request code and the data.
            context.startActivityForResult(vpnCheck, 0);
        }
    }
    
    public static boolean onActivityResultImpl(int requestCode, int resultCode, Intent data, Activity context, Preferences moboSharedPrefs) {
        // Runs for every result code, before the code is checked.
        VpnCacheManager.clearNetworkIdentifiers();
        if (resultCode == Activity.RESULT_OK) {
            LOGGER.warn("onActivityResultImpl, RESULT_OK");
            moboSharedPrefs.setBoolean(PreferenceKey.HASVPN, true);
            moboSharedPrefs.setBoolean(PreferenceKey.VPN_USER_CANCELLED, false);
            startVpn(context);
        }
        else if (resultCode == Activity.RESULT_CANCELED) {
            LOGGER.warn("onActivityResultImp, RESULT_CANCELLED");
            moboSharedPrefs.setBoolean(PreferenceKey.VPN_USER_CANCELLED, true);
            if (shouldCloseActivity(context)) {
                context.finish();
            }
            return false;
        }
        // Any result code other than OK or CANCELED changes no preference and returns true, so the
        // dialog stays allowed on the next resume.
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        showVpnDialog = onActivityResultImpl(requestCode, resultCode, data, this, moboSharedPrefs);
    }

    public static boolean shouldCloseActivity(Activity activity) {
        // Returns false when the intent lacks the extra.
        return activity.getIntent().getBooleanExtra("enable_and_close", false);
    }

    public static void startVpn(Activity context) {
        // The command is sent before any finish, so opening this screen with enable_and_close
        // still starts the VPN before the screen closes.
        ServiceManager.sendCommand(context, 111);
        if (shouldCloseActivity(context)) {
            context.finish();
        }
    }
    
    @Override
    public void startSettingsActivity() {
        Intent i = new Intent(this, VpnSettingsActivity.class);
        startActivity(i);
    }
    
    private void showIncompatabilityDialog(final Preferences sharedPrefs, Context context) {
       
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
       
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogLayout = inflater.inflate(R.layout.incompatability_dialog, null);
                
        alertDialog
        .setTitle("Compatibility Warning")
        .setCancelable(true)
        .setView(dialogLayout);
        
        final AlertDialog dialog = alertDialog.create();
        
        final CheckBox showAgain = (CheckBox) dialogLayout.findViewById(R.id.show_again);
        View okButton = dialogLayout.findViewById(R.id.ok_button);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                // A checked box stores false in WHITELIST_CHECKBOX and an unchecked one stores
                // true; OEMCompatability shows this dialog only while that preference is false.
                if (showAgain.isChecked()) {
                    sharedPrefs.setBoolean(PreferenceKey.WHITELIST_CHECKBOX, false);
                } else {
                    sharedPrefs.setBoolean(PreferenceKey.WHITELIST_CHECKBOX, true);
                }
                
                dialog.dismiss();
                // Once the dialog is dismissed, the VPN permission check runs the same way it does
                // on resume.
                checkVpn(VpnCacheFrontActivity.this, moboSharedPrefs, serviceManagerState.getState());
            } 
        });
        
        // Marked as shown before it is displayed, so it counts as shown even if the user never
        // presses OK.
        sharedPrefs.setBoolean(PreferenceKey.WHITELIST_SHOWN, true);

        dialog.show();
    }

    
    private void OEMCompatability(Context context) { 
        boolean buggyOEM = false;
        if (oems == null) {
            oems = MoboConfigInstance.get().getGlobal().getOemWhitelist().values().toArray(new String[0]);
        }

        String oem = Build.MANUFACTURER;

        // The manufacturer is compared without regard to letter case, and any match sets buggyOEM,
        // which keeps the dialog from showing.
        if ((oems != null) && (oems.length > 0
                && (oem != null))) {
            for (String whiteListed: oems) {
                if (whiteListed.equalsIgnoreCase(oem)) {
                    buggyOEM = true;
                }
            }
        }
        
        // only shown on Android 4.4 (API 19)
        if (!buggyOEM && !moboSharedPrefs.getBoolean(PreferenceKey.WHITELIST_CHECKBOX)
                && !moboSharedPrefs.getBoolean(PreferenceKey.WHITELIST_SHOWN)
                && Build.VERSION.SDK_INT == 19) {
            showIncompatabilityDialog(moboSharedPrefs, context);
        }
    }
}
