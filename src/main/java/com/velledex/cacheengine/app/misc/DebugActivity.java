package com.velledex.cacheengine.app.misc;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.velledex.accountstore.AccountManager;
import com.velledex.accountstore.PreferencesStore;
import com.velledex.cache4.CacheAllocator;
import com.velledex.cacheengine.CacheEngineComponent;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheStatsReporter;
import com.velledex.cacheengine.DirectoryReaderFactory;
import com.velledex.common.cache3.CacheStoreProvider2;
import com.velledex.common.cache3.StoreFactory;
import com.velledex.common.storage.base.StorageManager;
import com.velledex.core.Preferences;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.proxyserver.ProxyRequestListener;

import java.util.List;

import org.slf4j.Logger;

/**
 * Developer screen opened from the debug menu item: it shows the cache statistics report (the
 * same lines a problem report attaches as cfStats.txt), built off the UI thread.
 */
public class DebugActivity extends AppCompatActivity {

    private static final Logger LOG = LoggerFactory2.INSTANCE.getLogger(DebugActivity.class.getSimpleName());

    /**
     * These fields are filled by inject in onCreate. They are null until then.
     */
    StoreFactory storeFactory;
    CacheStoreProvider2 cacheStore;
    StorageManager storageManager;
    ProxyRequestListener proxyRequestListener;
    Preferences preferences;
    CacheAllocator cacheAllocator;

    private TextView reportView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CacheEngineComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).inject(this);

        // The report view sits in a ScrollView because the report can run to many lines.
        reportView = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(reportView);
        setContentView(scroll);

        // Building the report reads the stores, so it runs on a plain thread. Only setText runs on
        // the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> lines = buildReport();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        reportView.setText(TextUtils.join("\n", lines));
                    }
                });
            }
        }).start();
    }

    private List<String> buildReport() {
        // Both stay null when the account store is not initialized, and the reporter receives the
        // nulls.
        AccountManager accounts = null;
        PreferencesStore preferencesStore = null;
        // Without an initialized account store the report is built without accounts.
        try {
            // Only the account store lookups are inside the try, so failures of the other stores
            // are not caught here.
            accounts = storageManager.getAccountManager();
            preferencesStore = storageManager.getPreferencesManager();
        } catch (IllegalStateException e) {
            LOG.warn("Account store not initialized");
        }
        CacheStatsReporter reporter = new CacheStatsReporter(storeFactory.getTrafficDao(), storeFactory.getMonthlyTrafficDao(),
                storeFactory.getFileDao(), storeFactory.getAccountDao(), storeFactory.getResponseHashStore(), cacheStore.getStore(),
                preferencesStore, accounts, new DirectoryReaderFactory(), preferences, this, cacheAllocator);
        // This activity serves as the context for the report.
        return reporter.buildReport(this, proxyRequestListener, LOG);
    }
}
