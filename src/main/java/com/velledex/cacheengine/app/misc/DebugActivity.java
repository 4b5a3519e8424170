package com.velledex.cacheengine.app.misc;

import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.cache4.CacheAllocator;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.proxyserver.ProxyRequestListener;

/**
 * Developer screen opened from the debug menu item: it shows the device's registration id and
 * developer-mode state from the settings store.
 */
public class DebugActivity extends AppCompatActivity {

    StoreFactory storeFactory;
    CacheStoreProvider2 cacheStore;
    StorageManager storageManager;
    ProxyRequestListener proxyRequestListener;
    Preferences preferences;
    CacheAllocator cacheAllocator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

        TextView text = new TextView(this);
        text.setText("AOID: " + preferences.getLong(PreferenceKey.AOID)
                + "\nDeveloper mode: " + preferences.isDeveloperMode());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(text);
        setContentView(scroll);
    }
}
