package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.content.Intent;

/**
 * The view of VpnActivity: once the presenter lets it through (EULA navigated), it opens the front
 * screen and closes the activity.
 */
public final class VpnActivityView implements VpnActivity.VpnView {
    private final Activity activity;
    private VpnActivity.VpnPresenter presenter;

    public VpnActivityView(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setPresenter(VpnActivity.VpnPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void init() {
        // The front screen is started before finish(), so this activity does not stay on the back
        // stack.
        activity.startActivity(new Intent(activity, VpnSimpleCacheFrontActivity.class));
        activity.finish();
    }
}
