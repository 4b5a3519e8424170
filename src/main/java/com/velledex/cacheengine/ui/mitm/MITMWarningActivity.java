/*
 * Shows a blocking warning dialog for a suspected man-in-the-middle on a Wi-Fi network and passes
 * the user's choice to the injected detector. onCreate reads the network name, builds the dialog
 * from configured texts and registers a connectivity receiver. onResume shows the dialog and
 * onStop dismisses it, so it reappears whenever the activity comes back to the foreground. Either
 * button, or a connectivity change to a different network, goes through finishWarning, which
 * unregisters the receiver and closes the activity. The ssid field is shared by the dialog text,
 * the dismiss button and the receiver, and keeps the value read in onCreate.
 */
package com.velledex.cacheengine.ui.mitm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velledex.ProductLicense;
import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.agent.messaging.model.ProductForClient;
import com.velledex.cache4.AgentSettings;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.UIHelper;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.contracts.Marker;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.f.mitm.MitmDetector;
import com.velledex.resources.AppResources;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Shows a warning dialog for a possible man-in-the-middle on the current Wi-Fi network
 * and lets the user either disconnect or continue.
 */
public class MITMWarningActivity extends AppCompatActivity
{
    static final Logger LOGGER = LoggerFactory2.INSTANCE.getLogger(MITMWarningActivity.class.getSimpleName());
    
    private ProductForClient product = null;
    private ArrayList<ProductLicense> pendingItems = null;
    
    /**
     * Created once in onCreate and reused afterwards; onResume and onStop call it without a null
     * check, so it must exist before the first resume.
     */
    AlertDialog dialog;
    /**
     * The network the warning was raised for; set only in onCreate, and later compared by the
     * receiver against the current host.
     */
    String ssid = null;
    
    /**
     * Registered at the end of onCreate and unregistered only in finishWarning, so any exit that
     * should stop listening has to go through that method.
     */
    private BroadcastReceiver connectionReceiver;
    
    @Inject
    protected AgentSettings wifiInfo;

    @Inject
    protected Preferences sharedPrefs;
    
    @Inject
    protected ConnectionStateManager connectionMonitor;
    
    @Inject
    Marker appHelper;
    
    @Inject
    MitmDetector mitmController;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        ((CacheEngineComponent)CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

        setContentView(AppResources.Layout.mitm_warning_activity);

        // When the launching intent has extras, the name comes only from the SSID_KEY entry and is
        // null if that key is absent; the settings host is used only when the intent has no extras
        // at all.
        Bundle extra = getIntent().getExtras();
        if (extra != null)
        {
            ssid = extra.getString(MmcCommunications.SSID_KEY);
        }
        else
        {
            ssid = wifiInfo.getHost();
        }
        
        LOGGER.warn("MITM from SSID: {}", ssid);
        
        LOGGER.warn("showing MITMWarningDialog");
            
        LayoutInflater inflater = LayoutInflater.from(this);
        View title = inflater.inflate(AppResources.Layout.mitm_warning_dialog_title, null);
        TextView titleText = (TextView)title.findViewById(AppResources.Id.mitm_warning_dialog_title_text);
        titleText.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogHeading());

        View layout = inflater.inflate(AppResources.Layout.mitm_warning_dialog, null);
        // String.valueOf turns a null name into the text "null", which is not blank. An empty name
        // is blank, so the bold part then reads " Wi-Fi" and is followed by the configured body.
        TextView description = (TextView) layout.findViewById(AppResources.Id.mitm_warning_dialog_description);
        // the SSID comes from the network itself, so it is escaped before being put into the HTML
        description.setText(Html.fromHtml("<b>" + TextUtils.htmlEncode(String.valueOf(ssid)) + (UIHelper.isBlank(String.valueOf(ssid)) ? " Wi-Fi</b> " : "</b> ") + 
        		MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogBody()));
        
        Button disconnectButton = (Button) layout.findViewById(AppResources.Id.mitm_warning_dialog_disconnect_button);
        disconnectButton.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogDisconnect());
        TextView cancelButton = (TextView) layout.findViewById(AppResources.Id.mitm_warning_dialog_cancel_button);
        cancelButton.setText(MoboConfigInstance.get().getGlobal().getMitmConfig().getMitmDialogDismiss());

        disconnectButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                LOGGER.warn("user choose to disconnect from MITM");

                // Disconnect tells the detector to disallow the connection; unlike the dismiss
                // path, it passes no network name.
                mitmController.disallowMitm();
                finishWarning();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            public final void onClick(View v)
            {
                LOGGER.warn("user cancelled MITM dialog for: {} allowing possible MITM", ssid);
                // Dismissing passes the stored name to the detector; it may be null when the
                // intent had extras but no SSID_KEY.
                mitmController.allowMitm(ssid);
                finishWarning();
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, AppResources.Style.myDialog));
        // The dialog is not cancelable, so the back key and touches outside it do not close it;
        // the user has to press one of the two buttons.
        builder.setCancelable(false);
        dialog = builder.setView(layout).setCustomTitle(title).create();
        
        connectionReceiver = new BroadcastReceiver()
        {
            //detecting connectivity change
            @Override
            public final void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                // The filter below registers only CONNECTIVITY_ACTION, so this check normally
                // passes; any other action is ignored.
                if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
                {
                    LOGGER.warn("MITMActivity detected connection change MITM notify SSID: {}, current SSID: {} ", ssid, wifiInfo.getHost());
                    // Any connectivity broadcast for a different network closes the warning, since
                    // the warning applies only to the SSID it was raised for. A null ssid is
                    // compared without throwing.
                    if (( ! TextUtils.equals(ssid, wifiInfo.getHost())) )
                    {
                        // Marks the connection as not connected before closing, then logs the
                        // monitor's updated state.
                        connectionMonitor.updateConnection(false);
                        LOGGER.warn("MITM activity onConnectionChange isConnected: {} isCelluar: {}", connectionMonitor.isConnected(), connectionMonitor.getConnectionType().equals(ConnectionType.CELLULAR)); 
                        finishWarning();
                    }
                    else // current SSID is same as notify SSID
                    {
                        LOGGER.warn("MITM activity, CONNECTIVITY_ACTION received for same SSID");
                    }
                }
            }

        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, filter);
    }
    

    @Override
    public void onResume()
    {
        super.onResume();
        LOGGER.warn("MITM onResume");
        // The guard avoids calling show again on a dialog that is already on screen, for example
        // on a resume that was not preceded by a stop.
        if (!dialog.isShowing())
        {
            LOGGER.warn("MITM alert dialog box not showing: SHOW!!!");
            dialog.show();
        }

        getClass().getSimpleName();
    }
    
    @Override
    public void onStop()
    {
        // Dismissed on every stop. The dialog object is kept, and onResume shows it again when the
        // activity returns.
        dialog.dismiss();
        super.onStop();
        LOGGER.warn("MITM Dialog: onStop()");
    }
    
    /**
     * Shared exit for both buttons and the receiver. It may run more than once, because the
     * receiver reference is not cleared after unregistering.
     */
    final void finishWarning()
    {
        LOGGER.warn("doFinish");

        if (connectionReceiver != null)
        {
            try
            {
                // If unregistering reports the receiver as not registered with
                // IllegalArgumentException, the exception is only logged and the activity still
                // finishes.
                CacheUtilities.safeUnregisterReceiver(this, connectionReceiver);
                LOGGER.warn("MITM connectionReceiver unRegistered");
            }
            catch (IllegalArgumentException e)
            {
                LOGGER.warn("MITM receiver not registered");
            }
        }

        // On API 21 and later the task is also removed from the recent-apps list; older versions
        // only finish this activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
        	finishAndRemoveTask();
        }
        else
        {
        	finish();
        }
    }
    
    @Override
	public void onNewIntent(Intent newIntent)
	{
	    // Only replaces the stored intent. The ssid and the dialog text were set in onCreate and
	    // are not refreshed from the new intent.
	    super.onNewIntent(newIntent);
	    setIntent(newIntent);
	}
}
