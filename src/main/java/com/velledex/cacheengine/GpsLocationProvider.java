/*
 * Requests Android location updates for a network access point id and stores each fix, with the
 * current Wi-Fi connection JSON and the supplied callback, in an event store that is this object
 * itself. removeById chooses fine (GPS) or coarse (network) accuracy from the granted permissions
 * and enabled providers, stops any earlier request, then calls requestLocation, which registers
 * the listener and schedules a timeout check. The listener counts fixes and calls stop once the
 * configured maximum is reached. stop unregisters only while a request is active, and it clears
 * lastRequestTime so that any pending timeout check does nothing.
 */
package com.velledex.cacheengine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import com.velledex.cacheengine.permissions.GpsSettingsPromptActivity;
import com.velledex.common.cache3.StatisticDao;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.LatLng;
import com.velledex.core.EventStore;
import com.velledex.core.logging.LoggerFactory2;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Handles GPS/network location using Android LocationManager.
 */
public class GpsLocationProvider extends GpsLocationHandler {
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(GpsLocationProvider.class.getName());

    private final String coarseLocationPermission = android.Manifest.permission.ACCESS_COARSE_LOCATION;
    private final String fineLocationPermission = android.Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Ten minutes expressed in nanoseconds: 10 * 60 * 1,000,000,000 = 600,000,000,000.
     */
    private final long maxRequestDurationNs = 10 * 60 * 1_000_000_000L;
    /**
     * Read once from the global config when the object is built; fine lookups wait this long,
     * coarse lookups twice as long.
     */
    private final long locationTimeoutMs = MoboConfigInstance.get().getGlobal().getLocationRequestTimeoutMS();
    private final Context context;
    private long networkAccessPointId;
    private StatisticDao requestCallback;
    /**
     * Zero means no request is active; the delayed timeout check skips its stop call when it sees
     * zero.
     */
    private long lastRequestTime = 0;
    /**
     * Guards removeUpdates in stop, so stop may be called any number of times.
     */
    private boolean updatesRequested = false;
    private int updateCount = 0;
    /**
     * Assigned in removeById before any request is registered, so it is set whenever the listener
     * can receive fixes.
     */
    private EventStore locationEventSink = null;

    private LocationManager locationManager = null;
    private LocationListener locationListener = new LocationListener() {
        // updateCount counts the fixes of the current request; requestLocation resets it, so each
        // lookup gets up to maxUpdates fixes.
        private final int maxUpdates = MoboConfigInstance.get().getGlobal().getLocationRequestMaxUpdates();

        @Override
        public void onLocationChanged(Location location) {
            // The pre-increment counts this fix before it is logged, so the first fix logs
            // updates=1.
            logger.warn("AndroidGpsLocation - onLocationChanged, updates={}", ++updateCount);

            // Each fix is stored under the access point id and callback given to the latest
            // removeById call; the Wi-Fi JSON is null when no connection info is available.
            locationEventSink.addEvent(new LatLng(location.getLatitude(), location.getLongitude()), networkAccessPointId,
                    WifiSecurityUtils.getWifiInfoJson(context), requestCallback);

            // With maxUpdates = 3, the third fix brings updateCount to 3 and stops updates; a new
            // request resets the count to zero.
            if (updateCount >= maxUpdates) {
                stop();
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            logger.warn("AndroidGpsLocation - onStatusChanged");
        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    GpsLocationProvider(Context context) {
        this.context = context;
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns a list holding the fine location permission only when the GPS provider is enabled.
     * Otherwise the list is empty, and if the config flag is set, the GPS settings prompt activity
     * is started. FLAG_ACTIVITY_NEW_TASK is required to start an activity from a context that is
     * not an Activity.
     */
    @Override
    public List<String> getKeys() {
        List<String> perms = new ArrayList<>();
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            perms.add(fineLocationPermission);
        } else if (MoboConfigInstance.get().getGlobal().isPromptAccessFineLocation()) {
            logger.warn("Prompted for fine location, launch GPS settings only if needed");
            context.startActivity(new Intent(context, GpsSettingsPromptActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        return perms;
    }

    @Override
    public void removeById(long id, StatisticDao dao) {
        Context context = this.context;
        logger.warn("AndroidGpsLocation - networkAccessPointId={}", id);

        // This object itself acts as the event store that the listener writes each fix to.
        this.locationEventSink = this;
        this.networkAccessPointId = id;
        this.requestCallback = dao;

        final boolean hasFineLocationPermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context, fineLocationPermission);
        final boolean hasCoarseLocationPermission = PackageManager.PERMISSION_GRANTED ==
                ContextCompat.checkSelfPermission(context, coarseLocationPermission);
        final boolean gpsLocationEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        final boolean networkLocationEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        Criteria criteria = new Criteria();
        // The fine branch needs both the fine permission and GPS. The coarse branch accepts either
        // permission, because the fine location permission also covers network-based location.
        if (hasFineLocationPermission && gpsLocationEnabled) {
            logger.warn("AndroidGpsLocation - ACCESS_FINE_LOCATION permission={}",
                    ContextCompat.checkSelfPermission(context, fineLocationPermission));
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            // Removing any earlier registration first means only one listener registration is
            // active, and it resets the flag that is then set again.
            stop();
            // Set before the request so that stop, when called by the listener or by the timeout,
            // really removes the updates.
            updatesRequested = true;
            requestLocation(criteria, locationTimeoutMs);
        } else if (networkLocationEnabled && (hasCoarseLocationPermission || hasFineLocationPermission)) {
            logger.warn("AndroidGpsLocation - ACCESS_COARSE_LOCATION permission={}",
                    ContextCompat.checkSelfPermission(context, coarseLocationPermission));
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            stop();
            updatesRequested = true;
            // Coarse lookups get twice the timeout.
            requestLocation(criteria, 2 * locationTimeoutMs);
        } else {
            // Neither condition holds, so no request is made, although the id, callback and event
            // store fields above have already been replaced.
            logger.warn("AndroidGpsLocation: ACCESS_FINE_LOCATION={}, ACCESS_COARSE_LOCATION={}, " +
                            "gpsEnabled={}, networkLocationEnabled={}", hasFineLocationPermission,
                    hasCoarseLocationPermission, gpsLocationEnabled, networkLocationEnabled);
        }
    }

    /**
     * Helper procedure to lookup GPS/network location with given criteria.
     * Requests location updates every second and not less than 1 meter,
     * and cancels them once the timeout has passed.
     */
    @SuppressLint("MissingPermission")
    private void requestLocation(Criteria criteria, final long timeoutMs) {
        // A new request replaces the start time and fix count, so a timeout check left over from
        // an earlier request measures from this start.
        lastRequestTime = System.currentTimeMillis();
        updateCount = 0;
        // Asks for fixes at most every 1000 ms and at least 1 m apart. The null looper delivers
        // callbacks on the calling thread's looper, and new Handler() also needs one, so this must
        // run on a thread that has a Looper.
        locationManager.requestLocationUpdates(1000, 1, criteria, locationListener, null);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                // The check runs timeoutMs + 1000 ms after the request. For example, with a 30000
                // ms timeout it runs at about 31000 ms, where the elapsed time exceeds 30000, so
                // stop is called. If a newer request started in the meantime, the elapsed time is
                // shorter and the check does nothing.
                if (lastRequestTime > 0 && (System.currentTimeMillis() - lastRequestTime) > timeoutMs) {
                    logger.warn("Location lookup started at {}, cancelling", lastRequestTime);
                    stop();
                }
            }
        }, timeoutMs + 1000);
    }

    /**
     * Stop location updates.
     */
    public void stop() {
        if (updatesRequested) {
            logger.warn("AndroidGpsLocation - removeUpdates");
            locationManager.removeUpdates(locationListener);
            updatesRequested = false;
            lastRequestTime = 0;
        }
    }
}
