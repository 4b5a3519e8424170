/*
 * Presenter that registers itself with its view on start, and calls the view's init on resume only
 * when the stored EULA_NAVIGATED flag is true. stop sets that flag to true before calling init, so
 * every later resume also reaches init.
 */
package com.velledex.cacheengine.vpn;

import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

/**
 * Presenter for the VpnActivity, gated on the EULA having been navigated
 */
public final class VpnActivityPresenter implements VpnActivity.VpnPresenter {
    private final VpnActivity.VpnView navigator;
    private final Preferences prefs;

    public VpnActivityPresenter(VpnActivity.VpnView navigator, Preferences prefs) {
        this.navigator = navigator;
        this.prefs = prefs;
    }

    @Override
    public void start() {
        navigator.setPresenter(this);
    }

    @Override
    public void resume() {
        if (prefs.getBoolean(PreferenceKey.EULA_NAVIGATED)) {
            navigator.init();
        }
    }

    @Override
    public void stop() {
        prefs.setBoolean(PreferenceKey.EULA_NAVIGATED, true);
        navigator.init();
    }
}
