/*
 * Shows a one-time warning dialog over a plain layout and ends the screen when the user picks
 * either button. onResume builds the dialog from protected hooks for the message, the two button
 * labels and the two click listeners, so a subclass can change them without touching the layout
 * code. Proceed just exits. Disconnect first asks WifiManager to disable the network the device is
 * connected to and logs whether that worked. Both paths end in dismissAndExit, which resets the
 * service state and cancels a notification before finishing.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.resources.AppResources;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class SecureWifiDownNotificationActivity extends Activity {

    protected static final Logger log = LoggerFactory2.INSTANCE.getLogger(SecureWifiDownNotificationActivity.class.getName());
    /**
     * Set once the dialog has been shown, so later resumes of the same instance, e.g. after the
     * screen is covered and uncovered, do not stack a second dialog.
     */
    private boolean dialogShown = false;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(AppResources.Layout.secure_wifi_down_notification);
    }

    protected CharSequence getDialogMessage() {
        // The string resource is parsed as HTML, so any markup in it is rendered in the dialog
        // text.
        return Html.fromHtml(getResources().getString(AppResources.StringRes.secure_wifi_down_dlg_msg));
    }

    protected int getProceedButtonText() {
        return AppResources.StringRes.proceed;
    }

    protected int getDisconnectButtonText() {
        return AppResources.StringRes.disconnect;
    }

    protected View.OnClickListener createProceedListener() {
        return new View.OnClickListener() {
            public void onClick(View view) {
                dismissAndExit();
            }
        };
    }

    protected View.OnClickListener createDisconnectListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The current connection is read at click time, not when the dialog opened, so the
                // network id disabled is whichever one is active on the click.
                WifiInfo connectionInfo = wm.getConnectionInfo();
                // Disable network
                if (wm.disableNetwork(connectionInfo.getNetworkId())) {
                    log.debug("disableNetwork sucessfully" + ", id: " + connectionInfo.getNetworkId() + ", SSID:" + connectionInfo.getSSID());
                } else {
                    log.warn("disaleNetwork was NOT sucessfull, could not disable network" + ", id: " + connectionInfo.getNetworkId() + ", SSID: " + connectionInfo.getSSID());
                }
                dismissAndExit();
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!dialogShown) {
            LayoutInflater inflater = LayoutInflater.from(this);

            View title = inflater.inflate(AppResources.Layout.dialog_title, null);
            TextView titleText = (TextView) title.findViewById(AppResources.Id.dialog_title_text);
            ImageView icon = (ImageView) title.findViewById(AppResources.Id.dialog_title_icon);
            icon.setVisibility(View.VISIBLE);
            titleText.setText(AppResources.StringRes.warning);

            View message = inflater.inflate(AppResources.Layout.two_button_dialog, null);
            TextView messageText = (TextView) message.findViewById(AppResources.Id.dialog_description);
            messageText.setText(getDialogMessage());
            Button proceed = (Button) message.findViewById(AppResources.Id.button1);
            proceed.setText(getProceedButtonText());
            Button disconnect = (Button) message.findViewById(AppResources.Id.button2);
            disconnect.setText(getDisconnectButtonText());

            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, AppResources.StyleRes.myDialog));
            // Not cancelable, so the dialog can only be left through the two buttons, and both of
            // them finish the activity.
            builder.setCustomTitle(title).setView(message).setCancelable(false);
            builder.show();

            proceed.setOnClickListener(createProceedListener());
            disconnect.setOnClickListener(createDisconnectListener());
            dialogShown = true;
        }
    }

    /**
     * Final, so subclasses that override the listeners still exit the same way: the
     * service-started flag is cleared, notification 3 is cancelled and the activity finishes.
     */
    protected final void dismissAndExit() {
        ServiceManager.clearServiceStarted();
        ServiceManager.cancelNotification(this, 3);
        finish();
    }
}
