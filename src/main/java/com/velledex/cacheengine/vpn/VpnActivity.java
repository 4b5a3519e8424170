/*
 * A screen that hands its work to a presenter. onCreate sets the layout, injects the preferences,
 * builds a VpnActivityPresenter around a view that wraps this activity, and starts it; each resume
 * is forwarded to the presenter.
 */
package com.velledex.cacheengine.vpn;

import android.app.Activity;
import android.os.Bundle;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.core.Preferences;
import com.velledex.vpn.swf.R;

import javax.inject.Inject;

public class VpnActivity extends Activity {
    @Inject
    protected Preferences moboSharedPrefs;
    private VpnPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vpn_activity);
        ((VpnComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectVpnActivity(this);
        // Injection has to come first, because the presenter receives moboSharedPrefs, which stays
        // null until the component has injected this activity.
        presenter = new VpnActivityPresenter(new VpnActivityView(this), moboSharedPrefs);
        presenter.start();
    }
    
    @Override public void onResume() {
        // presenter.resume runs before super.onResume.
        presenter.resume();
        super.onResume();
    }

    public interface VpnView {
        void setPresenter(VpnPresenter presenter);
        void init();
    }

    public interface VpnPresenter {
        void start();
        void resume();
        void stop();

    }
}
