/*
 * Tracks which wifi SSID the device is on and decides when a connection starts a new session, for
 * unsecured-network warnings. clearAll handles joining a network and setConnectionType handles
 * leaving one. Both are synchronized and share currentSsid and connectionType, and together they
 * persist the last SSID and its connect time in preferences. isEnabledFor compares against that
 * stored pair. hasPendingItem, lookupCount and getPendingItems combine it with per-SSID counts
 * from the subclass and with thresholds from the global config. The recorder receives the count
 * and boost events.
 */
package com.velledex.cacheengine.manager;

import com.velledex.agent.messaging.model.ConnectionType;
import com.velledex.cache4.AgentSettings;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.Callback;
import com.velledex.core.Diagnostics;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.core.SecurityState;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Tracks wifi sessions and per-ssid connection counts used for unsecured network warnings.
 */
public abstract class WifiWarningTracker implements AgentSettings {
    protected static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(WifiWarningTracker.class.getSimpleName());
    protected String ssid = null;
    protected ConnectionType connectionType = null;
    private String currentSsid = null;
    protected final SsidCountRecorder recorder;
    protected final Preferences prefs;
    /**
     * Gap in milliseconds after which reconnecting counts as a new session; getLastUpdateMillis
     * also returns it.
     */
    private final long newSessionMillis;

    protected WifiWarningTracker(SsidCountRecorder recorder, Preferences prefs) {
        this.recorder = recorder;
        this.prefs = prefs;
        // Multiplying by 1000L does the math in long, so large second values don't overflow int;
        // for example, 300 seconds gives 300000 ms.
        this.newSessionMillis = MoboConfigInstance.get().getGlobal().getSecondsBeforeNewWifiSession() * 1000L;
    }

    @Override
    public final int getPort() {
        // Takes the larger of the two proceed-without thresholds; for example, 3 and 5 give 5.
        return Math.max(insecureProceedWithoutTimes(), secureProceedWithoutTimes());
    }

    public static int insecureProceedWithoutTimes() {
        return MoboConfigInstance.get().getGlobal().getNotifications().getAddSecurityInsecureNetworkProceedWithoutTimes();
    }

    public static int secureProceedWithoutTimes() {
        return MoboConfigInstance.get().getGlobal().getNotifications().getAddSecuritySecureNetworkProceedWithoutTimes();
    }

    @Override
    public final List<String> getPendingItems() {
        Map<String,?> resultMap = getSsidCounts();
        List<String> ssids = new ArrayList<>();
        // Reserved setting keys share the map with SSID entries and are skipped. Every other value
        // must be an Integer: the cast below throws ClassCastException otherwise, and a null value
        // throws NullPointerException on unboxing.
        for (String ssid:resultMap.keySet()) {
            if (ssid == null ||
                    ssid.equalsIgnoreCase("warn_unsecured_network") ||
                    ssid.equalsIgnoreCase("number_secured_connections") ||
                    ssid.equalsIgnoreCase("number_unsecured_connections") ||
                    ssid.equalsIgnoreCase("manually_secured_ssid_disconnect_time") ||
                    ssid.equalsIgnoreCase("manually_secured_ssid"))
                continue;
            // Example: with an insecure threshold of 3, an SSID counted 3 or more times is listed
            // and one counted 2 times is not.
            if ((Integer) resultMap.get(ssid) >= insecureProceedWithoutTimes()) {
                ssids.add(ssid);
            }
        }
        return ssids;
    }

    @Override
    public final void setEnabled(boolean isAutoWhitelistSecureWifis) {
        // The value is applied only while auto-whitelisting of secure wifis is off; otherwise the
        // call is ignored.
        if (!prefs.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS))
            applyEnabled(isAutoWhitelistSecureWifis);
    }

    @Override
    public final boolean isRegistered() {
        return isWarningEnabled();
    }

    /*
     * Detects a new wifi session by comparing the ssid with the last one and by checking
     * the time since the last connection.
     */
    @Override
    public final boolean isEnabledFor(String ssid) {
        // Checks in order: a null SSID is never a new session; no stored last SSID counts as a
        // clean install; a non-empty SSID that differs from the stored one is new; otherwise the
        // stored connect time decides. An empty SSID skips the name comparison and relies on the
        // time check alone.
        if (ssid == null) return false;
        String lastSsid = null;
        try {
        	lastSsid = prefs.getString(PreferenceKey.LAST_CONNECTED_WIFI_SSID);
        	// A null stored SSID is turned into the exception so it shares the clean-install path
        	// with a lookup that itself throws WrappedException.
        	if(lastSsid == null) throw new WrappedException("last ssid not set");
        } catch (WrappedException e) {
        	// assume clean install
        	LOG.info("no last ssid, assume clean install and new session");
        	return true;
        }
        if (ssid.length() > 0 && !lastSsid.equals(ssid)) {
            LOG.info("isNewWifiSession true: {} != {}", lastSsid, ssid);
            return true;
        }
        long diff = -1;
        // A stored time of 0 or less skips the check and diff stays -1 in the log. Example:
        // newSessionMillis 300000 with the last connect 600000 ms ago is a new session; 120000 ms
        // ago is not.
        if(lastConnectTime() > 0 && (diff = System.currentTimeMillis() - lastConnectTime()) > newSessionMillis) {
            LOG.info("isNewWifiSession true: {} > {} diff={}", lastSsid, ssid, diff);
            return true;
        }
        LOG.info("ShouldWarn false: {} > {} diff={}", lastSsid, ssid, diff);
        return false;
    }

    @Override
    public final boolean hasPendingItem(String ssid) {
        // Warns only when warnings are enabled, this is a new session, auto-whitelisting is off,
        // and the SSID count is below the insecure threshold; for example, threshold 3 and count 2
        // return true.
        if (!isWarningEnabled())
            return false;
        if (!isEnabledFor(ssid))
            return false;
        if (prefs.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS))
            return false;
        return getCount(ssid) < insecureProceedWithoutTimes();

    }

    @Override
    public final int lookupCount(String ssid, boolean hasPass, int numberOfPreviousDays) {
        // With auto-whitelisting on, nothing is recorded and 0 is returned.
        if (prefs.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS))
            return 0;

        if (ssid != null)
            recordCount(ssid, hasPass, numberOfPreviousDays);

        // getCount runs even for a null ssid, since only recording is skipped. The hasPendingItem
        // call in the log reads preferences again and reruns the session check.
        int count = getCount(ssid);
        LOG.warn("SSID count: SSID={}, count={}, shouldWarn={}", ssid, count, hasPendingItem(ssid));

        return count;    
    }

    @Override
    public final void setRealm(String ssid) {
        recorder.addCount(ssid, false, false);
    }

    @Override
    public final void setFilter(String ssid) {
        recorder.addCount(ssid, true, false);
    }

    /**
     * A boosted (double-tapped) connection on the SSID: counts its current session once as a
     * boosted protected or unprotected session.
     */
    @Override
    public final void markDoubleTapped(String ssid) {
        // isAutoSecured decides whether the boosted session is recorded as protected or
        // unprotected.
        recorder.addBoosted(ssid, isAutoSecured(ssid));
    }

    @Override
    public final void removeKey(String ssid) {
        recorder.addCount(ssid, null, true);
    }

    @Override
    public final boolean hasFlag(String host, boolean isSecureConnection) {
        if (LOG.isDebugEnabled()) LOG.debug("autosecured={}, secureConnectionType={}", isAutoSecured(host), isSecureConnection);
        // True when auto-whitelisting is on, the connection is not secure, or the host is
        // auto-secured. || short-circuits, so isAutoSecured is consulted only when the first two
        // are false.
        return prefs.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS) || !isSecureConnection || isAutoSecured(host);
    }

    @Override
    public final void setCredentials(String ssid, String value, boolean autoSecure) {
        LOG.warn("setAutoSecure, ssid: {}, autoSecure: {}, connectionSubType: {}", ssid ,autoSecure, value);
        // Nothing changes while auto-whitelisting is on or when value does not match the SECURED
        // state name, ignoring case. value must be non-null because equalsIgnoreCase is called on
        // it.
        if (!prefs.getBoolean(PreferenceKey.AUTO_WHITELIST_SECURE_WIFIS)) {
            if (value.equalsIgnoreCase(SecurityState.SECURED.toString())) {
                if (autoSecure)
                    markSecured(ssid, value);
                else
                    clearSecured(ssid);
            }
        }
    }

    @Override
    public final Callback<String> getFilters() {
        // Each callback argument is counted through setFilter.
        return new Callback<String>() {

            @Override
            public void callback(String arg) {
                setFilter(arg);
            }

        };
    }

    @Override
    public synchronized final void clearAll() {
        // Rejoining the same non-empty SSID refreshes its stored time. A different SSID first goes
        // through setConnectionType(WIFI), which saves the previous SSID if it was on wifi and
        // clears currentSsid, before the new SSID is taken.
        String ssid = getHost();
        LOG.warn("SSIDPref Callback: joining wifi={}", ssid);
        if (currentSsid != null) {
            if (currentSsid.equals(ssid)) {
                if (ssid != null && ssid.length() > 0) persistCurrentSsid();
            } else {
                // The nested call already holds this object's monitor; synchronized methods are
                // reentrant, so it does not block.
                setConnectionType(ConnectionType.WIFI);
                // force leaving wifi
            }
        }

        // A null host leaves currentSsid null, which makes the next setConnectionType return
        // without changes.
        currentSsid = ssid;
        connectionType = ConnectionType.WIFI;
    }

    @Override
    public synchronized final void setConnectionType(ConnectionType type) {
        // With no current SSID the method returns early and connectionType keeps its previous
        // value.
        if (currentSsid != null) { // we left wifi
            LOG.warn("SSIDPref Callback: leaving wifi last={} > {}", currentSsid, type);
            // The SSID being left and the current time are saved only when the type being left was
            // WIFI; isEnabledFor later compares against them.
            if (connectionType != null && connectionType.equals(ConnectionType.WIFI)) {
                Diagnostics.check(currentSsid != null);
                persistCurrentSsid();
            }
            currentSsid = null;
        } else return;

        connectionType = type;
    }

    @Override
    public final long getLastUpdateMillis() {
        // Returns the session gap threshold, not a timestamp.
        return newSessionMillis;
    }

    private void saveLastConnectTime(long millis) {
        prefs.setLong(PreferenceKey.LAST_CONNECTED_WIFI_TIME, millis);
    }

    private long lastConnectTime() {
        return prefs.getLong(PreferenceKey.LAST_CONNECTED_WIFI_TIME);
    }

    private void saveLastSsid(String ssid) {
        prefs.setString(PreferenceKey.LAST_CONNECTED_WIFI_SSID, ssid);
    }

    /**
     * Saves the SSID and the current time together, so isEnabledFor compares a matching pair.
     */
    private void persistCurrentSsid() {
        if (currentSsid != null) {
            saveLastSsid(currentSsid);
            saveLastConnectTime(System.currentTimeMillis());
        }
    }

    protected abstract boolean isWarningEnabled();

    protected abstract int getCount(String host);

    protected abstract void recordCount(String ssid, boolean hasUserAccount, int numberOfPreviousDays);

    protected abstract Map<String, ?> getSsidCounts();

    protected abstract boolean isAutoSecured(String host);

    protected abstract void applyEnabled(boolean isAutosecure);

    protected abstract void markSecured(String ssid, String value);

    protected abstract void clearSecured(String ssid);
}
