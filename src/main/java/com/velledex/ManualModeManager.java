/*
 * Decides whether protection should pause when the network changes, while the AUTO_SECURE_WIFIS
 * preference is off. It keeps a stored value and a connect time in the session store. Connection
 * events and mode switches write that value from getHost, or clear it, and zero the connect time.
 * shouldPause compares the incoming name with getUserName and checks an elapsed-time threshold.
 * stateProvider must be assigned before setAutoProtection(false) is called.
 */
package com.velledex;

import com.velledex.cache4.AgentSettings;
import com.velledex.core.Preferences;
import com.velledex.core.PreferenceKey;
import com.velledex.core.ServiceState2;
import com.velledex.core.Transformer;
import com.velledex.core.TextUtils2;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

public class ManualModeManager {

    protected static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ManualModeManager.class.getName());

    private Preferences settings;
    private AgentSettings sessionStore;

    /**
     * Supplies the current service state; it is called with null input when switching to manual
     * mode.
     */
    public Transformer<Void, ServiceState2> stateProvider;

    public ManualModeManager(Preferences settings, AgentSettings sessionStore) {
        this.settings = settings;
        this.sessionStore = sessionStore;
    }

    /**
     * Manual mode is the inverse of the preference and is read fresh on every call, so a mode
     * switch takes effect immediately.
     */
    public final boolean isManualMode() {
        return !settings.getBoolean(PreferenceKey.AUTO_SECURE_WIFIS);
    }

    public final void onConnectionChanged(boolean connected) {
        if (isManualMode()) {
          if (connected) {
        	  saveCurrentSsid();
          } else {
        	  clearSsid();
          }
        }
    }

    /**
     * Enabling auto mode forgets the stored value. Disabling it stores the current host only when
     * the service is not STOPPED.
     */
    public final void setAutoProtection(boolean auto) {
        if (auto) {
            logger.warn("ManualMode: activate autoProtection");
            settings.setBoolean(PreferenceKey.AUTO_SECURE_WIFIS, true);
            clearSsid();
        } else {
            logger.warn("ManualMode: switching to manualProtection");
            settings.setBoolean(PreferenceKey.AUTO_SECURE_WIFIS, false);
            ServiceState2 serviceState = stateProvider.func(null);
            logger.warn("ManualMode: switching to manualProtection current state: {}", serviceState.name());
            if (serviceState != ServiceState2.STOPPED) {
                saveCurrentSsid();
            }
        }
    }

    /**
     * Outside manual mode the caller's flag is returned unchanged. In manual mode, an empty stored
     * name pauses. A case-insensitive mismatch, with null read as empty, also pauses and clears
     * the store unless newSsid is null. A match pauses and clears once now minus getLastSyncTime
     * exceeds getLastUpdateMillis: sync 1000, threshold 500 and now 1600 give 600 > 500, so it
     * pauses. Otherwise the caller's flag is returned.
     */
    public final boolean shouldPause(boolean shouldPause, String newSsid) {
        if(isManualMode()) {
           String currentSsid = sessionStore.getUserName();

           if (currentSsid.length() == 0) {
        	   return true;
           }
           if (!TextUtils2.nullToEmpty(newSsid).equalsIgnoreCase(TextUtils2.nullToEmpty(currentSsid))) {
                logger.warn("ManualMode: pausing due to different SSID previous: {}, new: {}", sessionStore.getUserName(), newSsid);
                if (newSsid != null) {
                    logger.warn("ManualMode: clearing ssid");
                    clearSsid();
                }
                return true;
            }
            // A zero sync time skips the threshold check entirely, so the session never ages out
            // here.
            if (sessionStore.getLastSyncTime() > 0) {
              if (System.currentTimeMillis() - sessionStore.getLastSyncTime() > sessionStore.getLastUpdateMillis()) {
                  logger.warn("ManualMode: pausing due to exceeding threshold, reset SSID");
                  clearSsid();
                  return true;
              }
          }
          logger.warn("ManualMode: do not pause due to logical session period not exceeded");
        }

        return  shouldPause;
    }

    /**
     * Writes the current time only when getLastSyncTime reports zero and manual mode is on.
     */
    public final void onDisconnect() {
        logger.warn("ManualMode: disconnect");
        if (isManualMode()) {
          if (sessionStore.getLastSyncTime() == 0) {
            logger.debug("ManualMode: disconnect set disconnect time to : {}", System.currentTimeMillis());
            sessionStore.setLastConnectTime(System.currentTimeMillis());
          }
        }
    }

    /**
     * Copies getHost into setProxy and zeroes the connect time.
     */
    private void saveCurrentSsid() {
    	String host = sessionStore.getHost();

    	logger.warn("ManualMode: adding {}", host);
        sessionStore.setProxy(host);
        sessionStore.setLastConnectTime(0);
    }

    /**
     * Empties the stored proxy and zeroes the connect time.
     */
    private void clearSsid() {
      sessionStore.setProxy("");
      sessionStore.setLastConnectTime(0);
    }
}
