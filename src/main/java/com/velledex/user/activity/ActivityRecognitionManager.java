/*
 * Wraps Google Play services activity recognition so callers can attach BroadcastReceivers to
 * periodic activity updates and read the results. The constructor injects preferences, builds a
 * GoogleApiClient and starts connecting. The connection callbacks keep a connected flag that
 * enableUpdates requires, so enabling before onConnected arrives just returns false. enableUpdates
 * registers the receiver for a broadcast action, requests updates against a PendingIntent for that
 * action and remembers the pair; disableUpdates reverses those steps. The static helpers turn a
 * delivered result intent into a confidence verdict or a text listing.
 */
package com.velledex.user.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velledex.cacheengine.CacheHolder;
import com.velledex.cacheengine.CacheUtilities;
import com.velledex.cacheengine.InjectionComponent;
import com.velledex.common.config.MoboConfigInstance;
import com.velledex.core.PreferenceKey;
import com.velledex.core.Preferences;
import com.velledex.q.error.WrappedException;
import com.velledex.core.logging.LoggerFactory2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import org.slf4j.Logger;

public class ActivityRecognitionManager implements
GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(ActivityRecognitionManager.class.getName());

	@Inject
	protected Preferences settings;
	
	@SuppressWarnings("unused")
	private PendingIntent pendingIntent;
	private static final String tag = ActivityRecognitionManager.class.getClass().toString();
	/**
	 * Set only by the connection callbacks: true after onConnected, false after suspension or
	 * failure; this class calls connect() only once, in the constructor.
	 */
	private boolean connected = false;
	private GoogleApiClient apiClient;
	/**
	 * Maps each enabled receiver to the PendingIntent its updates were requested with, so
	 * disableUpdates can find and release it.
	 */
	private Map<BroadcastReceiver, PendingIntent> receiverIntents = new HashMap<>();
	private Context context;

	/**
	 * Injection must run before enableUpdates reads settings; connect() is asynchronous, so
	 * connected stays false until onConnected is called.
	 */
	public ActivityRecognitionManager(Context context) {
		((InjectionComponent) CacheHolder.INSTANCE.getCache(context.getApplicationContext()).load())
				.injectUserActivityComponent(this);

		this.context = context;
		apiClient = new GoogleApiClient.Builder(context)
		.addApi(ActivityRecognition.API)
		.addConnectionCallbacks(this)
		.addOnConnectionFailedListener(this)
		.build();
		apiClient.connect();
	}

	public final boolean enableUpdates(Context ctx, BroadcastReceiver receiver, long intervalMillis) {
		if (connected == false)
			return false;

		// Updates are refused only when both the user preference and the global activity-detection
		// flag are off; either one being on is enough.
		if (!settings.getBoolean(PreferenceKey.DISPLAY_USER_ACTIVITY)
				&& !MoboConfigInstance.get().getGlobal().isEnableActivityDetection()) {

			return false;
		}

		
		// Check for the GMS ACTIVITY_RECOGNITION permission
		String permission = "com.google.android.gms.permission.ACTIVITY_RECOGNITION";    
        int res = ContextCompat.checkSelfPermission(ctx, permission);
        if (res != PackageManager.PERMISSION_GRANTED) {
            	logger.info("No permission: {}", permission);
            	return false;
        }
		
		// The receiver filters on the same action the PendingIntent below broadcasts; it is
		// registered on ctx, so the same Context must be passed to disableUpdates to unregister
		// it.
		ctx.registerReceiver(receiver, new IntentFilter(tag));
		logger.debug("Receiver {}", receiver);
		Intent intent = new Intent(tag);
		// Every call builds an intent with the same action and request code 0, so receivers
		// enabled one after another map to matching PendingIntents, and FLAG_UPDATE_CURRENT reuses
		// the existing one rather than replacing it.
		pendingIntent = PendingIntent.getBroadcast(ctx, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingResult<Status> result =
				ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(
						apiClient,
						intervalMillis,
						pendingIntent);
		receiverIntents.put(receiver, pendingIntent);
		// The PendingResult is not awaited, so a true return means the request was issued, not
		// that Play services accepted it.
		logger.debug("enable updates: interval={}, {}", intervalMillis, result.toString());
		return true;
	}

	/**
	 * Unknown receivers are ignored; the map entry is removed before any call that can throw, and
	 * any exception is logged at debug level and swallowed.
	 */
	public final void disableUpdates(Context ctx, BroadcastReceiver receiver) {
		PendingIntent pendingIntent = receiverIntents.get(receiver);
		if (pendingIntent == null) {
			return;
		}

		try {
			receiverIntents.remove(receiver);
			// Updates stay requested while another receiver still shares this intent.
			if (!receiverIntents.containsValue(pendingIntent)) {
				PendingResult<Status> result =
						ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(
								apiClient,
								pendingIntent);
				logger.debug("disable updates: {}", result.toString());
			}
			CacheUtilities.safeUnregisterReceiver(ctx, receiver);

		}
		catch(Exception e) {
			logger.debug("Error disabling: {}", receiver);
		}
	}

	@Override
	public final void onConnected(Bundle data) {
		logger.debug("connected");
		connected = true;
	}

	@Override
	public final void onConnectionSuspended(int cause) {
		logger.info("suspended");
		connected = false;
	}

	@Override
	public final void onConnectionFailed(ConnectionResult operation) {
		logger.warn("failed");
		connected = false;
	}

	/**
	 * Sums and maximizes confidence over vehicle and bicycle detections only, ignoring every other
	 * type, and returns true when one exceeds 75 or the sum exceeds 110. For example vehicle 60
	 * plus bicycle 55 sums to 115, so true; vehicle 70 alone gives max and sum 70, so false; an
	 * intent without a result gives false.
	 */
	public static boolean isHighConfidence(Intent intent) {
		boolean confident = false;

		if(ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
			List<DetectedActivity> detectedActivities = result.getProbableActivities();
			int probSum = 0;
			int maxProb = 0;

			for (DetectedActivity activity : detectedActivities) {
				int type = activity.getType();

				switch(type) {
				case DetectedActivity.IN_VEHICLE: 
				case DetectedActivity.ON_BICYCLE: {
					int confidence = activity.getConfidence();
					probSum = probSum + confidence;
					if (confidence > maxProb)
						maxProb = confidence;

				}
				}
			}

			if (maxProb > 75 || probSum > 110)
				confident = true;
		}

		return confident;
	}

	/**
	 * Writes one name/confidence line per probable activity, such as still/80 followed by
	 * walking/15; unmatched types print as other, an empty list yields an empty string, and a
	 * non-result intent throws.
	 */
	public static String describeActivities(Intent intent)
			throws WrappedException {
		if (!ActivityRecognitionResult.hasResult(intent))
			throw new WrappedException("Not an activity intent");

		List<DetectedActivity> detectedActivities =
				ActivityRecognitionResult.extractResult(intent).getProbableActivities();

		StringBuilder infoString = new StringBuilder();
		for (DetectedActivity activity : detectedActivities) {
			int type = activity.getType();
			String name;

			switch(type) {
			case DetectedActivity.ON_BICYCLE:
				name = "bicycle";
				break;
			case DetectedActivity.ON_FOOT:
				name = "foot";
				break;
			case DetectedActivity.RUNNING:
				name = "running";
				break;
			case DetectedActivity.STILL: 
				name = "still";
				break;
			case DetectedActivity.TILTING:
				name = "tilting";
				break;
			case DetectedActivity.UNKNOWN:
				name = "unknown";
				break;
			case DetectedActivity.WALKING: 
				name = "walking";
				break;
			case DetectedActivity.IN_VEHICLE: 
				name = "vehicle";
				break;
			default:
				name = "other";
				break;
			}

			infoString.append(name);
			infoString.append('/');
			infoString.append(activity.getConfidence());
			infoString.append('\n');
		}

		return infoString.toString();
	}
}
