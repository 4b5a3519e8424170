/*
 * IntentService that relays activity recognition results to the app's own package. For each intent
 * carrying a result, it copies the probable activities into an ArrayList extra on a new broadcast
 * and sends it through BroadcastHelper. Intents without a result are dropped.
 */
package com.velledex.user.activity;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.platform.BroadcastHelper;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class ActivityRecognizedIntentService extends IntentService {
	private static final String TAG = ActivityRecognizedIntentService.class.getName();
	private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(TAG);

	/**
	 * IntentService needs a name for its worker thread; the class name is used.
	 */
	public ActivityRecognizedIntentService() {
        super(TAG);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ActivityRecognitionResult.hasResult(intent)) {
			
			ActivityRecognitionResult result =
					ActivityRecognitionResult.extractResult(intent);

			List<DetectedActivity> detectedActivities = result.getProbableActivities();
			Intent i = new Intent("com.velledex.cacheengine.ACTIVITY_RECOGNITION_RESULT");
			i.putExtra("activity_recognized_intent_service_extra",
					new ArrayList<>(detectedActivities));
			BroadcastHelper.broadcastToPackage(getApplicationContext(), i);

		}
	}

}
