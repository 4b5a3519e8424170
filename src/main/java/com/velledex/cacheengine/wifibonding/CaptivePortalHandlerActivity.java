package com.velledex.cacheengine.wifibonding;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;

/**
 * Opens the captive portal's login page (the intent's data) in the browser and closes itself.
 */
public class CaptivePortalHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);
        if (getIntent() != null && getIntent().getData() != null) {
            // NEW_TASK opens the browser in its own task, since this activity finishes at once.
            startActivity(new Intent(Intent.ACTION_VIEW, getIntent().getData()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // The activity finishes with or without a URL, so it never stays on screen.
        finish();
    }
}
