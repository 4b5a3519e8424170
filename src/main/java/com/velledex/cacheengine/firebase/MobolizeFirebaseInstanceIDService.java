package com.velledex.cacheengine.firebase;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.cacheengine.manager.ServiceManager;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;

import javax.inject.Inject;

/**
 * Receives the push messaging token and hands it to the service manager (command 505), which sends
 * it to the management console. The push SDK that would call onTokenRefresh is not part of this
 * build.
 */
public class MobolizeFirebaseInstanceIDService extends Service {
    /**
     * Filled in onCreate by the injection component.
     */
    @Inject Preferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        ((InjectionComponent) CacheHolder.INSTANCE.getCache(getApplicationContext()).load()).injectFirebaseInstanceIdService(this);
    }

    public void onTokenRefresh(String token) {
        // Only a non-null token that differs from the stored FCM_TOKEN is sent; a repeat of the
        // stored token sends nothing.
        if (token != null && !token.equals(preferences.getString(PreferenceKey.FCM_TOKEN))) {
            ServiceManager.sendCommandWithExtra(getApplicationContext(), 505, PreferenceKey.FCM_TOKEN.key, token);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This service cannot be bound; it is only started.
        return null;
    }
}
