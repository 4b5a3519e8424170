/*
 * Shows a dialog about the current unsecured Wi-Fi network, offering to open the handler activity
 * from configStore to add security, or to decline. When launched with extras it takes two
 * product/license lists and an SSID, and passes them on to whatever activity it opens. Without
 * extras it reads the SSID from secureWifiPrefs and the security flag from the current connection.
 * A per-SSID warning count is kept through secureWifiPrefs.lookupCount: declining, cancelling or
 * leaving adds to it. Once the count reaches secureWifiPrefs.getPort(), a second dialog links to
 * DoNotWarnListActivity. While resumed, a connectivity receiver rechecks the network and closes
 * the activity once the connection is secure.
 */
package com.velledex.cacheengine.app.wifisecurity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.velledex.ProductLicense;
import com.velledex.cache2.ConnectionContext;
import com.velledex.cache2.ConnectionStateManager;
import com.velledex.cache4.AgentSettings;
import org.apache.commons.lang3.StringUtils;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.WifiSecurityUtils;
import com.velledex.common.billing.mmc.MmcCommunications;
import com.velledex.common.config.BillingConfig;
import com.velledex.common.config.BrandingConfig;
import com.velledex.common.config.GlobalConfig;
import com.velledex.common.config.LocalizedTextConfig;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.common.contracts.Marker;
import com.velledex.common.logging.NetworkProbe;
import com.velledex.common.util.LicenseFeatures;
import com.velledex.core.ConnectionTypeInfo;
import com.velledex.core.Feature;
import com.velledex.core.Preferences;
import com.velledex.resources.AppResources;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.util.NotificationOverlayManager;
import com.velledex.vpn.swf.R;

import java.util.ArrayList;

import javax.inject.Inject;

import org.slf4j.Logger;

public class UnsecuredWifiNetworkActivity extends AppCompatActivity {

  private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(UnsecuredWifiNetworkActivity.class.getSimpleName());

  /**
   * Read from the PRODUCTS_KEY and LICENSES_KEY extras and forwarded unchanged; they stay null on
   * a test launch or a launch without extras, and then no list extras are sent on.
   */
  ArrayList<ProductLicense> networkList = null;
  ArrayList<ProductLicense> secondaryNetworkList = null;

  // SSID of the corresponding network user is interested in
  String ssid = null;

  /**
   * Passed to lookupCount with the SSID; it is set only on a launch without extras and stays false
   * otherwise.
   */
  private boolean isConnectionSecured;

  /**
   * True when the SSID extra is "TEST"; it stops a secure connection from closing the activity.
   */
  private boolean testMode = false;
  /**
   * Gates the checkbox, all warning counting and the auto-close on a secure connection; set from
   * background location access in onCreate.
   */
  boolean warningsEnabled;

  /**
   * The injected fields are filled by inject(this) in onCreate and are null before that call.
   */
  @Inject
  protected Preferences featureStore;

  @Inject
  protected ConnectionStateManager connectionMonitor;

  @Inject
  protected AgentSettings secureWifiPrefs;

  @Inject
  protected ConnectionContext connectionInfoProvider;

  @Inject
  protected NetworkProbe configStore;

  @Inject
  protected Marker eventTracker;

  /**
   * Every subscribe intent here targets the class returned by configStore.
   */
  protected final Class<?> getTargetActivityClass() {
    return configStore.getHandlerClass();
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ((CacheEngineComponent)CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

    // Without background location access the checkbox row is hidden and declines, cancels and
    // connectivity changes do no counting or auto-close.
    warningsEnabled = WifiSecurityUtils.hasBackgroundLocationAccess(this);

    setContentView(
        AppResources.Layout.unsecured_wifi_network_activity);

    // Use a string extra to re-populate networkList.
    Bundle bundle = getIntent().getExtras();
    if (null != bundle) {
      // A test launch skips reading the lists and the SSID, so ssid stays null and
      // incrementWarningCount always returns 0.
      if ("TEST".equals(bundle.getString(MmcCommunications.SSID_KEY))) {
        testMode = true;
      } else {
        networkList = (ArrayList<ProductLicense>)bundle
            .getSerializable(MmcCommunications.PRODUCTS_KEY);
        secondaryNetworkList = (ArrayList<ProductLicense>)bundle
            .getSerializable(MmcCommunications.LICENSES_KEY);
        ssid = bundle.getString(MmcCommunications.SSID_KEY);
      }
    }
    else {
      // Without extras the SSID and security flag come from the current state rather than from the
      // launcher.
      ssid = secureWifiPrefs.getHost();
      isConnectionSecured = connectionInfoProvider.getCurrentConnectionInfo().isSecure();
    }
    logger.warn("Showing addSecurityDialog SSID: {}", ssid);

    LayoutInflater inflater = LayoutInflater.from(UnsecuredWifiNetworkActivity.this);
    View dialogTitleView = inflater
          .inflate(AppResources.Layout.add_security_dialog_title, null);
    ImageView dialogTitleIcon = (ImageView) dialogTitleView.
        findViewById(AppResources.Id.add_security_dialog_title_icon);
    dialogTitleIcon.setImageResource(R.drawable.secure_wifi);

    View dialogView = inflater
          .inflate(AppResources.Layout.add_security_dialog, null);

    TextView description = (TextView) dialogView.findViewById(
          AppResources.Id.add_security_dialog_description);
    description
        .setText(NotificationOverlayManager
            .replaceTemplateVars(LocalizedTextConfig
            .get(LocalizedTextConfig.CustomizableStrings.joinedUnsecuredNetwork.name()), getApplicationContext(), featureStore));
    TextView warnings = (TextView) dialogView.findViewById(
            AppResources.Id.add_security_dialog_warnings_for_unsecured);
    Button mainButton = (Button) dialogView
          .findViewById(AppResources.Id.add_security_dialog_add_button);
    TextView declineButton = (TextView) dialogView
          .findViewById(AppResources.Id.add_security_dialog_decline_button);
    LinearLayout checkBoxParent = (LinearLayout) dialogView.findViewById(
            AppResources.Id.add_security_dialog_checkbox_parent);
    final CheckBox checkBox = (CheckBox)dialogView.findViewById(
            AppResources.Id.add_security_dialog_checkbox);
    // Hiding the row stops the user from changing the checkbox, but the decline handler skips it
    // anyway when warnings are off.
    if (!warningsEnabled) {
      checkBoxParent.setVisibility(View.GONE);
    } else {
      checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
          @Override
          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          }
      });
    }

    GlobalConfig config = MoboConfigInstance.get().getGlobal();
    BillingConfig billingConfig = config.getBillingConfig();
    BrandingConfig brandingConfig = config.getBrandingConfig();

    // If billing config exists and the SECUREWIFI feature is not enabled, the main button becomes
    // a subscribe button and the warning text is hidden. Otherwise the button counts the checkbox
    // and the warning text carries a subscribe link.
    if(null != billingConfig && !LicenseFeatures.isFeatureEnabled(featureStore, Feature.SECUREWIFI)) {
      if (!StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonText())) {
        mainButton.setText(billingConfig.getSubscribeButtonText());
      } else {
        mainButton.setText(AppResources.Strings.add_security);
      }
      if (!StringUtils.isEmpty((CharSequence) billingConfig.getSubscribeButtonColorHexOverride())) {
        mainButton.setBackgroundColor(
            Color.parseColor(billingConfig.getSubscribeButtonColorHexOverride()));
        mainButton.setTextColor(
            Color.parseColor(billingConfig.getSubscribeButtonTextColorHexOverride()));
      } else if (!StringUtils.isEmpty((CharSequence) brandingConfig.getButtonEnabledTextColorHex())) {
        mainButton.setBackgroundColor(
            Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
        mainButton.setTextColor(
            Color.parseColor(brandingConfig.getButtonEnabledTextColorHex()));
      }
      mainButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(UnsecuredWifiNetworkActivity.this, getTargetActivityClass());
            intent.putExtra("action", "subscribe");
            // With CLEAR_TOP and SINGLE_TOP an existing instance of the target in the task is
            // brought forward and gets the intent through onNewIntent, instead of being stacked
            // again.
            intent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

            // Add the networkList.
            if ((null != networkList) && (null != secondaryNetworkList) && ( null != ssid)) {
              // List extras go out only when all three values came in, so a test launch or a
              // launch without extras sends just the action and analytics tag.
              intent.putExtra(MmcCommunications.PRODUCTS_KEY, new ArrayList<>(networkList));
              intent.putExtra(MmcCommunications.LICENSES_KEY, secondaryNetworkList);
              intent.putExtra(MmcCommunications.SSID_KEY, ssid);
            }
            intent.putExtra("analytics_flow_tag", "unsecured_dialog");
            startActivity(intent);
            // Finishing removes this dialog activity from the stack once the target has started.
            finish();
        }
      });
      warnings.setVisibility(View.GONE);
    } else {
      mainButton.setBackgroundColor(Color.parseColor(brandingConfig.getButtonEnabledBackgroundColorHex()));
      mainButton.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          if (checkBox.isChecked()) {
            int port = secureWifiPrefs.getPort();
            // In this branch a checked box adds getPort() to the stored count before leaving, the
            // same amount the decline button adds.
            incrementWarningCount(port);
          }
          Intent intent = new Intent(v.getContext(), getTargetActivityClass());
          intent.putExtra("action", "subscribe");
          intent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));

          // Add the networkList.
          if ((null != networkList) && (null != secondaryNetworkList) && ( null != ssid)) {
            intent.putExtra(MmcCommunications.PRODUCTS_KEY, new ArrayList<>(networkList));
            intent.putExtra(MmcCommunications.LICENSES_KEY, secondaryNetworkList);
            intent.putExtra(MmcCommunications.SSID_KEY, ssid);
          }
          intent.putExtra("analytics_flow_tag", "unsecured_dialog");
          startActivity(intent);
          finish();
        }
      });

      String warningText = getResources().getString(AppResources.Strings.warning_unsecured_network);
      SpannableString ss = new SpannableString(warningText);
      ClickableSpan clickableSpan = new ClickableSpan() {
      @Override
        public void onClick(View widget) {
          Intent intent = new Intent(widget.getContext(), getTargetActivityClass());
          intent.putExtra("action", "subscribe");
          // The open_options extra is what sets the link apart from the main button; both
          // otherwise build the same intent.
          intent.putExtra("open_options", true);
          intent.addFlags((Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
          // Add the networkList.
          if ((null != networkList) && (null != secondaryNetworkList) && ( null != ssid)) {
            intent.putExtra(MmcCommunications.PRODUCTS_KEY, new ArrayList<>(networkList));
            intent.putExtra(MmcCommunications.LICENSES_KEY, secondaryNetworkList);
            intent.putExtra(MmcCommunications.SSID_KEY, ssid);
          }
          intent.putExtra("analytics_flow_tag", "unsecured_dialog");
          startActivity(intent);
          finish();
        }
      };
      // The span covers characters 78 through 92 of the string resource, so the text must stay at
      // least 93 characters long or setSpan throws.
      ss.setSpan(clickableSpan, 78, 93, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

      warnings.setVisibility(View.VISIBLE);
      warnings.setText(ss);
      // LinkMovementMethod is needed for taps on the ClickableSpan to reach its onClick.
      warnings.setMovementMethod(LinkMovementMethod.getInstance());
    }

    declineButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // With warnings disabled, declining just closes the activity and records nothing.
        if (warningsEnabled) {
          int newCount;
          if (checkBox.isChecked()) {
            // A checked box adds getPort() and an unchecked one adds 1; e.g. with getPort()
            // returning 3 and a stored count of 1, an unchecked decline gives 2 and closes, and
            // the next gives 3, which meets the threshold.
            newCount = incrementWarningCount(secureWifiPrefs.getPort());
          } else {
            newCount = incrementWarningCount(1);
          }
          // If the warning count has reached the threshold, the check box is
          // unchecked and the prompt is not hidden, display a warning confirmation
          // dialog. User can either dismiss the warning or choose to view the
          // DoNotWarnListActivity.
          if( newCount >= secureWifiPrefs.getPort() &&
              !checkBox.isChecked() &&
              !MoboConfigInstance.get().getGlobal().getFeatureUI()
              .getSecureWifiFeatureUI().isHideDoNotWarnListPrompt() ) {
            LayoutInflater inflater =
              LayoutInflater.from(UnsecuredWifiNetworkActivity.this);
            View dialogTitleView = inflater.inflate(AppResources.Layout.dialog_title, null);
            View view = inflater.inflate(AppResources.Layout.remove_warnings_dialog, null);
            TextView description = (TextView)view
              .findViewById(AppResources.Id.remove_warnings_dialog_description);

            String dialogTextTemplate = getResources().getString(
              AppResources.Strings.warning_disabled_detailed);
            String ssidString = (ssid != null) ? ssid : "";
            // String.replace swaps every "?" in the template for the SSID, or for nothing when the
            // SSID is null.
            dialogTextTemplate = dialogTextTemplate.replace("?", ssidString);

            SpannableString ss = new SpannableString(dialogTextTemplate);
            ClickableSpan clickableSpan = new ClickableSpan() {
              @Override
              public void onClick(View widget) {
                Intent intent = new Intent(widget.getContext(), DoNotWarnListActivity.class);
               // Add the networkList.
                if ((null != networkList) && (null != secondaryNetworkList) && ( null != ssid)) {
                  intent.putExtra(MmcCommunications.PRODUCTS_KEY, new ArrayList<>(networkList));
                  intent.putExtra(MmcCommunications.LICENSES_KEY, secondaryNetworkList);
                  intent.putExtra(MmcCommunications.SSID_KEY, ssid);
                }
                intent.putExtra("analytics_flow_tag", "unsecured_dialog");
                startActivity(intent);
              }
            };
            // The last 16 characters of the filled-in text become the link to
            // DoNotWarnListActivity, so the template's ending must stay that length or longer.
            ss.setSpan(clickableSpan, ss.length() - 16, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            description.setText(ss);
            description.setMovementMethod(LinkMovementMethod.getInstance());

            Button button =
              (Button)view.findViewById(AppResources.Id.remove_warnings_dialog_gotit_button);
            button.setText(AppResources.Strings.gotit);

            TextView titleText = (TextView) dialogTitleView.findViewById(
              AppResources.Id.dialog_title_text);
            titleText.setText(AppResources.Strings.warning_disabled);

            AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(UnsecuredWifiNetworkActivity.this,
                    AppResources.Style.myDialog))
                .setView(view)
                .setCustomTitle(dialogTitleView)
                .setCancelable(true);
            // The dialog is shown here and dismissed from the button below.
            final AlertDialog dialog = builder.show();

            button.setOnClickListener(new OnClickListener() {
              @Override
              public void onClick(View v) {
                dialog.dismiss();
                // Dismissing first closes the follow-up dialog before the activity and its task go
                // away.
                finishActivity();
              }
            });
          } else {
            finishActivity();
          }
        } else {
          finishActivity();
        }
      }
    });

    // Back or an outside tap cancels this dialog, which counts as one dismissal through
    // onWarningDismissed.
    new AlertDialog.Builder(
          new ContextThemeWrapper(UnsecuredWifiNetworkActivity.this,
                AppResources.Style.myDialog))
          .setView(dialogView)
          .setCustomTitle(dialogTitleView)
          .setCancelable(true)
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              onWarningDismissed();
            }
          })
          .show();

    // Built here, registered in onResume and unregistered in onPause, so connectivity changes are
    // only seen while the activity is in the foreground.
    connectivityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if  (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
          onConnectionChanged();
        }
      }
    };

    connectivityFilter = new IntentFilter();
    connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
  }

  /**
   * Called whenever the activity is re-launched while at the top of the activity stack instead of a
   * new instance of the activity being started.
   */
  @Override
  public void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only onCreate reads extras, so a new intent changes what getIntent returns but does not
    // refill the lists or the SSID.
    setIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();

    getClass().getSimpleName();

    if (connectivityReceiver != null) {
      registerReceiver(connectivityReceiver, connectivityFilter);
    }

    // The receiver was unregistered while paused and missed any broadcasts then, so the connection
    // is checked right away on resume.
    onConnectionChanged();
  }

  @Override
  public void onPause() {
    super.onPause();

    if (connectivityReceiver != null) {
      // Unregistering goes through CacheUtilities.safeUnregisterReceiver rather than
      // unregisterReceiver directly.
      CacheUtilities.safeUnregisterReceiver(this, connectivityReceiver);
    }
  }

  /**
   * Adds 1 to the count only when warnings are enabled, then always closes the activity; cancel
   * and onUserLeaveHint both land here.
   */
  final void onWarningDismissed() {
    if (warningsEnabled) {
      // Increment warning count.
      incrementWarningCount(1);
    }
    finishActivity();
  }

  @Override
  public void onUserLeaveHint() {
    // Dismiss dialog if another activity comes in view first.
    onWarningDismissed();
  }


  private BroadcastReceiver connectivityReceiver;
  private IntentFilter connectivityFilter;

  private void onConnectionChanged() {
    // The monitor is refreshed before the current connection info is read.
    connectionMonitor.updateConnection(false);
    if (warningsEnabled) {
      ConnectionTypeInfo info = connectionInfoProvider.getCurrentConnectionInfo();
      logger.warn("onConnectionChanged: connectionType={} isSecured={}", info.connectionType,
          info.isSecure());
      // Outside test mode, a secure connection means the warning no longer applies, so the
      // activity closes.
      if (!testMode && info.isSecure()) {
        logger.warn("onConnectionChanged: connectionType={}, isSecured={}",
            info.connectionType, info.isSecure());
        finishActivity();
      }
    }
  }

  /**
   * Adds incrementBy to the stored count for the SSID and returns the new value; with a null SSID
   * nothing is stored and it returns 0.
   */
  final int incrementWarningCount(int incrementBy) {
    int warningCount = 0;
    if (ssid != null) {
      warningCount =
          secureWifiPrefs.lookupCount(ssid, isConnectionSecured, incrementBy);
    }
    return warningCount;
  }

  final void finishActivity() {
    // finishAndRemoveTask, available from Lollipop, also removes the task from recents; older
    // versions can only finish.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      finishAndRemoveTask();
    } else {
      finish();
    }
  }
}
