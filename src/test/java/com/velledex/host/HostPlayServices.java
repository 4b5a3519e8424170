package com.velledex.host;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.zaag;
import com.google.android.gms.internal.location.zzaz;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stands in for the phone's Google Play services, which the host lacks, in the part the app uses:
 * activity recognition. The library's GoogleApiClient.Builder builds a client that connects as
 * Play services answers (its callbacks on the main looper); the library's activity-update requests
 * and removals run against its location client, whose calls to Play services register and drop
 * the app's PendingIntent here; the host, as the phone's sensors, sends a detection it is given to
 * each PendingIntent registered.
 */
public final class HostPlayServices {

    /** The extra that ActivityRecognitionResult.hasResult and extractResult read. */
    static final String EXTRA_ACTIVITY_RESULT = "com.google.android.location.internal.EXTRA_ACTIVITY_RESULT";

    /** The PendingIntents that activity updates are requested for. */
    public static final Set<PendingIntent> registered = new CopyOnWriteArraySet<>();

    private HostPlayServices() {
    }

    /** The phone's sensors detected these activities: each registered PendingIntent is sent them. */
    public static void detect(Context context, DetectedActivity... activities) throws PendingIntent.CanceledException {
        Intent detection = new Intent().putExtra(EXTRA_ACTIVITY_RESULT, new ActivityRecognitionResult(
                Arrays.asList(activities), System.currentTimeMillis(), SystemClock.elapsedRealtime()));
        // The copy-on-write set sends to a snapshot, so a PendingIntent registered or removed
        // during a send does not disturb the loop. A PendingIntent added twice gets one send.
        for (PendingIntent pendingIntent : registered) {
            pendingIntent.send(context, 0, detection);
        }
    }

    @Implements(GoogleApiClient.Builder.class)
    public static class BuilderShadow {
        /**
         * The builder itself is returned from each call, so chained calls keep working.
         */
        @RealObject
        private GoogleApiClient.Builder builder;
        private GoogleApiClient.ConnectionCallbacks callbacks;
        private GoogleApiClient.OnConnectionFailedListener failedListener;

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callbacks) {
            // Only the last callbacks and listener given are kept.
            this.callbacks = callbacks;
            return builder;
        }

        @Implementation
        protected GoogleApiClient.Builder addOnConnectionFailedListener(
                GoogleApiClient.OnConnectionFailedListener listener) {
            failedListener = listener;
            return builder;
        }

        @Implementation
        protected GoogleApiClient build() {
            // The builder's other settings are ignored; every client is built the same way.
            return new Client(callbacks, failedListener);
        }
    }

    /** The library's location client: its calls to Play services for activity updates. */
    @Implements(zzaz.class)
    public static class LocationClientShadow {
        /**
         * The interval is ignored. Each detection goes out only when detect is called.
         */
        @Implementation
        protected void zza(long intervalMillis, PendingIntent pendingIntent) {
            registered.add(pendingIntent);
        }

        @Implementation
        protected void zzb(PendingIntent pendingIntent) {
            // Removing a PendingIntent that is not registered changes nothing.
            registered.remove(pendingIntent);
        }
    }

    /** A client Play services connects; the library's calls run against its location client. */
    private static final class Client extends zaag {
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private final zzaz locationClient;

        Client(GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener failedListener) {
            super("Google Play services on the host gives activity recognition only");
            this.callbacks = callbacks;
            // Built on the main looper with the app's own callbacks and listener.
            locationClient = new zzaz(RuntimeEnvironment.getApplication(), getLooper(), callbacks, failedListener,
                    "activity_recognition");
        }

        @Override
        public Looper getLooper() {
            return Looper.getMainLooper();
        }

        @Override
        public void connect() {
            // Posted rather than called, so onConnected runs on the main looper after connect
            // returns, once that looper is idled. There is no connection hint.
            new Handler(getLooper()).post(() -> callbacks.onConnected(null));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>>
                T execute(T call) {
            try {
                call.run((A) locationClient);
            } catch (DeadObjectException e) {
                // execute declares no checked exception, so the failure is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return call;
        }
    }
}
