/*
 * A dialog preference for choosing a DNS provider, with an enable check box, a spinner of provider
 * names from the global config, and two address fields. Picking a listed provider fills in its
 * fixed addresses as read-only; a position past the address lists means a custom provider, which
 * makes the fields editable and restores the saved addresses. The check box controls whether every
 * other control is enabled. Nothing is saved automatically: after the dialog shows, the OK button
 * is given a new listener that validates both addresses and saves all four settings together,
 * keeping the dialog open on error.
 */
package com.velledex.cacheengine.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceValue;
import com.velledex.core.PreferenceKey;
import com.velledex.resources.AppResources;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class DnsPreference extends DialogPreference {

    @Inject
    protected Preferences settings;

    private CheckBox enableCheckBox;
    private Spinner providerSpinner;
    private EditText primaryIpEditText;
    private EditText secondaryIpEditText;
    private TextView primaryIpLabel;
    private TextView secondaryIpLabel;
    private TextView dnsLevelLabel;

    public DnsPreference(Context context) {
        this(context, null);
    }

    public DnsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDialogLayoutResource(AppResources.Layout.dns_preference);
        // Automatic persistence is off because the values are written through the injected
        // Preferences on OK.
        setPersistent(false);
    }

    @Override
    public void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // inject dependency component
        CacheEngineComponent component = (CacheEngineComponent)
                CacheHolder.INSTANCE.getCache(getContext().getApplicationContext()).load();

        // settings stays null until this injection runs, so it must come before any code below
        // that reads it.
        component.inject(this);

        enableCheckBox = (CheckBox) view.findViewById(AppResources.Id.dns_checkBox_enable);
        providerSpinner = (Spinner) view.findViewById(AppResources.Id.dns_spinner);
        primaryIpEditText = (EditText) view.findViewById(AppResources.Id.dns_primary_ip_editText);
        secondaryIpEditText = (EditText) view.findViewById(AppResources.Id.dns_secondary_ip_editText);
        primaryIpLabel = (TextView) view.findViewById(AppResources.Id.dns_textView1);
        secondaryIpLabel = (TextView) view.findViewById(AppResources.Id.dns_textView2);
        dnsLevelLabel = (TextView)view.findViewById(AppResources.Id.dns_textView3);

        // The spinner position is the key shared with the address arrays and the saved level:
        // position i uses primary and secondary address i.
        final String[] providerNames = MoboConfigInstance.get().getGlobal().getCustomDNSProviderNames();

        ArrayAdapter<String> customSpinnerAdapter = new ArrayAdapter<String>(view.getContext(),
                android.R.layout.simple_spinner_item, providerNames);
        customSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        providerSpinner.setAdapter(customSpinnerAdapter);

        final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                final String[] primaryIPs = MoboConfigInstance.get().getGlobal().getCustomDNSProviderPrimaryIPs();
                final String[] secondaryIPs = MoboConfigInstance.get().getGlobal().getCustomDNSProviderSecondaryIPs();
                // A position is custom only when it lies past the end of both address arrays. For
                // example, with three addresses each, positions 0 to 2 are fixed and 3 is custom.
                boolean custom =
                        !(position < primaryIPs.length || position < secondaryIPs.length);

                if (!custom) {
                    primaryIpEditText.setText(primaryIPs[position]);
                    secondaryIpEditText.setText(secondaryIPs[position]);

                    // A fixed provider locks both fields; only the primary label stays enabled,
                    // and only while the check box is on.
                    primaryIpEditText.setEnabled(false);
                    secondaryIpEditText.setEnabled(false);
                    enableIfChecked(primaryIpLabel);
                    secondaryIpLabel.setEnabled(false);
                    dnsLevelLabel.setEnabled(false);
                } else { // custom provider: restore the saved addresses only if the saved selection was custom too
                    // The saved level is parsed again on every selection, so a stored value that
                    // is not a number throws NumberFormatException here.
                    int dns_safe_dns_level = Integer.parseInt(settings.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
                    // Only primaryIPs decides this. For example, with three primary addresses, a
                    // saved level of 3 or more counts as custom.
                    boolean lastIndex = dns_safe_dns_level >= primaryIPs.length;
                    if (lastIndex) {
                        primaryIpEditText.setText(settings.getString(PreferenceKey.DNS_PRIMARY_DNS_IP));
                    } else {
                        primaryIpEditText.setText("");
                    }
                    // This also runs during binding while the box may be unchecked, so the field
                    // is enabled only when the box is checked.
                    enableIfChecked(primaryIpEditText);
                    // request focus
                    primaryIpEditText.requestFocus();
                    if (lastIndex) {
                        secondaryIpEditText.setText(settings.getString(PreferenceKey.DNS_SECONDARY_DNS_IP));
                    } else {
                        secondaryIpEditText.setText("");
                    }
                    enableIfChecked(secondaryIpEditText);
                    enableIfChecked(primaryIpLabel);
                    enableIfChecked(secondaryIpLabel);
                    enableIfChecked(dnsLevelLabel);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        providerSpinner.setOnItemSelectedListener(itemSelectedListener);

        final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    enableIfChecked(providerSpinner);
                    // Running the selection handler again restores the enabled states and
                    // addresses for the current provider, which the unchecked branch below had
                    // disabled. It ignores the null parent and view.
                    itemSelectedListener.onItemSelected(null, null, providerSpinner.getSelectedItemPosition(), 0);
                } else {
                    providerSpinner.setEnabled(false);
                    primaryIpEditText.setEnabled(false);
                    secondaryIpEditText.setEnabled(false);
                    primaryIpLabel.setEnabled(false);
                    secondaryIpLabel.setEnabled(false);
                    dnsLevelLabel.setEnabled(false);
                }
            }
        };
        enableCheckBox.setOnCheckedChangeListener(checkedListener);

        // The selection is set before the check box is touched. The listener is then called
        // directly because setChecked fires no callback when the checked state does not change.
        int level = Integer.parseInt(settings.getString(PreferenceKey.DNS_SAFE_DNS_LEVEL));
        providerSpinner.setSelection(level);
        boolean useSafeDns = settings.getBoolean(PreferenceKey.DNS_USE_SAFE_DNS);
        enableCheckBox.setChecked(useSafeDns);
        checkedListener.onCheckedChanged(null, useSafeDns);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        builder.setPositiveButton(getContext().getString(android.R.string.ok), this);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);

        final AlertDialog dialog = (AlertDialog) getDialog();
        final View positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Giving the shown button its own click listener skips AlertDialog's automatic dismiss, so
        // the dialog closes only through dismiss() after valid input.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                boolean isValid = true;
                // The addresses are checked only while DNS is enabled; when it is off, whatever is
                // in the fields is saved unchecked.
                if (enableCheckBox.isChecked()) {
                    if (!isValidIpAddress(primaryIpEditText.getText().toString())) {
                        primaryIpEditText.setError(getContext().getString(AppResources.Text.dns_error_invalid_ip_address));
                        isValid = false;
                    }
                    if (!isValidIpAddress(secondaryIpEditText.getText().toString())) {
                        secondaryIpEditText.setError(getContext().getString(AppResources.Text.dns_error_invalid_ip_address));
                        isValid = false;
                    }
                }

                if (isValid) {
                    Map<PreferenceKey, PreferenceValue> map = new HashMap<>();
                    map.put(PreferenceKey.DNS_USE_SAFE_DNS, new PreferenceValue(enableCheckBox.isChecked()));
                    // The spinner position is saved as a decimal string, the same form that
                    // onBindDialogView parses back.
                    map.put(PreferenceKey.DNS_SAFE_DNS_LEVEL, new PreferenceValue(providerSpinner.getSelectedItemPosition() + ""));
                    map.put(PreferenceKey.DNS_PRIMARY_DNS_IP, new PreferenceValue(primaryIpEditText.getText().toString()));
                    map.put(PreferenceKey.DNS_SECONDARY_DNS_IP, new PreferenceValue(secondaryIpEditText.getText().toString()));
                    settings.setAll(map);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Never disables a view; callers that need one disabled call setEnabled(false) themselves.
     */
    protected final void enableIfChecked(View view) {
        if (enableCheckBox.isChecked()) {
            view.setEnabled(true);
        }
    }

    /**
     * Null or empty text is rejected before getByName is called.
     */
    protected static boolean isValidIpAddress(String value) {
        if (value == null || value.length() == 0)
            return false;

        try {
            // Any text getByName accepts passes, including host names it can resolve, not only
            // numeric addresses. Any exception counts as invalid.
            InetAddress.getByName(value);
        } catch (UnknownHostException ex) {
            return false;
        } catch (Exception ex) {
            return false;
        }
        return true;
    }
}
