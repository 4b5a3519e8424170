package com.velledex.cacheengine;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.velledex.cache4.BillingSettings;
import com.velledex.cacheengine.manager.PermissionListener;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.error.WrappedException;
import com.velledex.util.ConnectivityUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * The phone's identity and SIM details, read from the TelephonyManager, and the signal level of
 * the cellular network.
 */
public final class SignalLevels implements BillingSettings {
    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(SignalLevels.class.getSimpleName());

    private final Context context;
    private final TelephonyManager telephonyManager;
    private final Preferences preferences;
    private final PermissionListener permissionListener;
    private String phoneNumber;

    public SignalLevels(Context context, TelephonyManager telephonyManager, Preferences preferences,
            PermissionListener permissionListener) {
        this.context = context;
        this.telephonyManager = telephonyManager;
        this.preferences = preferences;
        this.permissionListener = permissionListener;
    }

    @Override
    public List<String> getRequiredPermissions() {
        return Collections.singletonList(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * An unregistered agent waits for the phone-state permission, so it registers with the phone
     * number.
     */
    @Override
    public boolean needsPhoneStatePermission(String agentGuid) {
        // A registered agent (non-empty guid) never needs it; with a null or empty guid, only a
        // missing grant makes this true.
        return (agentGuid == null || agentGuid.isEmpty()) && !hasPhoneStatePermission();
    }

    @Override
    public boolean isMissing(String value) {
        // "unknown" in any letter case counts as missing, as do null and blank strings.
        return value == null || value.trim().isEmpty() || "unknown".equalsIgnoreCase(value);
    }

    @Override
    public String getPhoneNumber() {
        return getPhoneNumber(false);
    }

    @Override
    public String getPhoneNumber(boolean refresh) {
        // The first non-null number is kept. A null result is not kept, so each call reads again
        // until a number comes back or refresh is asked for.
        if (refresh || phoneNumber == null) {
            phoneNumber = readLine1Number();
        }
        return phoneNumber;
    }

    @Override
    public String getMdn(boolean refresh) {
        // The MDN is the same line-1 number, cached the same way.
        return getPhoneNumber(refresh);
    }

    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getAccountName() {
        // The account name is the phone number, so it is null while the permission is missing.
        return getPhoneNumber();
    }

    @Override
    public String getAgentBuild() {
        return Build.VERSION.RELEASE;
    }

    /**
     * The first billing method of the global config, or null when none is configured.
     */
    @Override
    public String getBillingMethod() {
        final List<String> methods = configuredBillingMethods();
        // The first value in the config map's iteration order.
        return methods.isEmpty() ? null : methods.get(0);
    }

    @Override
    public String getSupportedBillingMethods() {
        final List<String> methods = configuredBillingMethods();
        final StringBuilder result = new StringBuilder();
        // Example: configured values "card" and "carrier" give "card,carrier"; no config gives an
        // empty string.
        for (String method : methods) {
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(method);
        }
        return result.toString();
    }

    @Override
    public String getSimCarrier() {
        return ConnectivityUtils.resolveCarrierName(context, telephonyManager, permissionListener, false);
    }

    @Override
    public List<String> getSimMccMncs() {
        return ConnectivityUtils.getActiveMccMncs(context, telephonyManager, permissionListener);
    }

    private boolean hasPhoneStatePermission() {
        return context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    @SuppressWarnings("MissingPermission")
    private String readLine1Number() {
        // Without a TelephonyManager there is no number; the null result means the next call tries
        // again.
        if (telephonyManager == null) {
            return null;
        }
        try {
            return telephonyManager.getLine1Number();
        } catch (SecurityException e) {
            if (permissionListener != null) {
                permissionListener.notifyPermissionNeeded(Manifest.permission.READ_PHONE_STATE);
            }
            LOG.warn("getPhoneNumber: no phone state permission");
            return null;
        }
    }

    private static List<String> configuredBillingMethods() {
        final List<String> methods = new ArrayList<String>();
        // Read from the global config on each call, so a config change shows up on the next call.
        final Map<String, String> configured = MoboConfigInstance.get().getGlobal().getSupportedBillingMethods();
        if (configured != null) {
            methods.addAll(configured.values());
        } else {
            LOG.warn("No config for the billing methods");
        }
        return methods;
    }

    /**
     * The cellular signal in dBm where the platform reports it (API 29 and later), else as the
     * 0..4 level.
     */
    public static SignalLevelInfo getSignalLevelInfo(Context context, SignalStrength signalStrength) {
        // getCellSignalStrengths needs API 29; older devices and a null signalStrength go to the
        // level path.
        if (signalStrength != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            for (CellSignalStrength cell : signalStrength.getCellSignalStrengths()) {
                final int dbm = cell.getDbm();
                // Integer.MAX_VALUE marks an unavailable reading; the first cell with a real dBm
                // value wins, and the others are not looked at.
                if (dbm != Integer.MAX_VALUE) {
                    return new SignalLevelInfo(SignalLevelInfo.SignalUnit.DBM, dbm, SignalLevelInfo.DBM_LIMIT);
                }
            }
        }
        // Stays 0 when reading the level fails with a WrappedException, so the caller always gets
        // a reading.
        int level = 0;
        try {
            level = ConnectivityUtils.getSignalLevel(signalStrength);
        } catch (WrappedException e) {
            LOG.warn("No signal level: " + e.getMessage());
        }
        return new SignalLevelInfo(SignalLevelInfo.SignalUnit.LEVEL, level, SignalLevelInfo.LEVEL_LIMIT);
    }

    /**
     * A signal reading: its unit, its value and the value of the weakest (dBm) or strongest
     * (level) signal.
     */
    public static final class SignalLevelInfo {
        static final int DBM_LIMIT = -120;
        static final int LEVEL_LIMIT = 4;

        public enum SignalUnit {
            DBM,
            LEVEL
        }

        public final SignalUnit unit;
        public final int value;
        public final int limit;

        SignalLevelInfo(SignalUnit unit, int value, int limit) {
            this.unit = unit;
            this.value = value;
            this.limit = limit;
        }

        @Override
        public String toString() {
            // Example: "-95 dBm" for a dBm reading, or "level 3/4" for a level reading.
            return unit == SignalUnit.DBM ? value + " dBm" : "level " + value + "/" + limit;
        }
    }
}
