/*
 * Builds and shows a two-button AlertDialog from a custom title layout and content layout, taking
 * its text, icon and button colours from the arguments and routing clicks to a DialogCallback. The
 * confirm button calls onConfirm. The underlined decline text calls onCancel, and so does any
 * cancel of the dialog itself, such as the back key or a touch outside it. Neither click listener
 * closes the dialog, so dismissing is left to the callback.
 */
package com.velledex.cacheengine.app.misc;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;
import com.velledex.util.NotificationOverlayManager;

/**
 * Builds the subscribe/unsubscribe dialog used by SubscriptionsActivity.
 */
public final class PurchaseDialogs {
    /**
     * Returns a dialog that is already showing, so it must be called on the UI thread with a
     * context that can host a window. The two colour arguments are packed ARGB ints, not resource
     * ids, while image_icon is a drawable resource id.
     */
    public static Dialog createDialog(
            Context context,
            String title_text,
            String description_text,
            int image_icon,
            String confirm_text,
            int confirmButtonBackgroundColor,
            int confirmButtonTextColor,
            String cancel_text,
            Preferences prefs,
            DialogCallback callback
    ) {

        LayoutInflater inflater = LayoutInflater.from(context);

        // Both layouts are inflated with a null parent, so they belong to no view until the
        // builder attaches them as the dialog's title and body.
        View titleView = inflater.inflate(AppResources.Layout.add_security_dialog_title, null);
        TextView titleTextView = (TextView) titleView.findViewById(AppResources.Id.add_security_dialog_title_text);
        ImageView titleImageView = (ImageView) titleView.findViewById(AppResources.Id.add_security_dialog_title_icon);

        View dialogContentView = inflater.inflate(AppResources.Layout.add_security_dialog, null);
        Button confirmButton = (Button) dialogContentView.findViewById(AppResources.Id.add_security_dialog_add_button);
        TextView descTextView = (TextView) dialogContentView.findViewById(AppResources.Id.add_security_dialog_description);
        TextView cancelButton = (TextView) dialogContentView.findViewById(AppResources.Id.add_security_dialog_decline_button);

        // Title, description and confirm label go through NotificationOverlayManager.fromHtml with
        // the preferences; the decline label instead goes through plain Html.fromHtml inside
        // underline tags.
        titleTextView.setText(NotificationOverlayManager.fromHtml(title_text, context, prefs));
        titleImageView.setImageResource(image_icon);

        descTextView.setText(NotificationOverlayManager.fromHtml(description_text, context, prefs));
        descTextView.setMovementMethod(LinkMovementMethod.getInstance());  // for hyperlinks
        confirmButton.setText(NotificationOverlayManager.fromHtml(confirm_text, context, prefs));
        confirmButton.setBackgroundColor(confirmButtonBackgroundColor);
        confirmButton.setTextColor(confirmButtonTextColor);
        cancelButton.setText(Html.fromHtml("<u>" + cancel_text + "</u>"));
        cancelButton.setTextColor(confirmButtonBackgroundColor);

        // The bottom padding of 20 is in raw pixels, which is the unit setPadding takes.
        cancelButton.setPadding(0,0,0,20);

        // hide the checkbox row.
        dialogContentView.findViewById(AppResources.Id.add_security_dialog_checkbox_parent).setVisibility(View.GONE);

        // Unused UI object
        dialogContentView.findViewById(AppResources.Id.add_security_dialog_warnings_for_unsecured).setVisibility(View.GONE);

        // The confirm button reports a confirm.
        confirmButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onConfirm();
                    }
                });

        cancelButton.setTextColor(ContextCompat.getColor(context, AppResources.Color.gray_margin_color));

        // The decline button reports a cancel.
        cancelButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        callback.onCancel();
                    }
                });

        // The dialog's theme comes from wrapping the context in the myDialog style.
        // setCancelable(true) is what lets the back key and outside touches cancel the dialog and
        // reach the cancel listener.
        Dialog addSecurityDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(context, AppResources.Style.myDialog))
                .setView(dialogContentView)
                .setCustomTitle(titleView)
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // If the user "Dismisses" the dialog another way, by the
                    // back key, or clicking outside the dialog rect (if it
                    // is "cancellable") then we treat the effect as if
                    // the user clicked "Cancel".
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        callback.onCancel();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Nothing to do on dismiss.
                    @Override
                    public void onDismiss(DialogInterface dialog) { }
                })
                .show();

        // Callers keep this reference so they can test isShowing or dismiss the dialog later.
        return addSecurityDialog;
    }
}
