/*
 * JobService that, on N and later, watches wifi networks and feeds changes into
 * ConnectivityPoller. onStartJob registers one wifi-only NetworkCallback per service instance and
 * returns true so the job keeps running. onAvailable reports a connected network and records its
 * type in ConnectivityPoller.lastNetworkType, while onLost resets that type to -1 and reports no
 * network. onStopJob and onDestroy both release the callback through unregisterCallback, which
 * tolerates being called twice.
 */
package com.velledex.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.velledex.core.logging.LoggerFactory2;

import org.slf4j.Logger;

/**
 * Job that registers a wifi network callback and forwards changes to ConnectivityPoller.
 *
 */
@SuppressLint("NewApi")
public class ConnectivityJob extends JobService {
	static final Logger log = LoggerFactory2.INSTANCE.getLogger(ConnectivityJob.class.getSimpleName());

	ConnectivityManager connectivityManager;
	ConnectivityManager.NetworkCallback networkCallback;

	@Override
	@SuppressLint("MissingPermission")
	public final boolean onStartJob(JobParameters job) {
		log.warn("ConnJob starting: pid=" + android.os.Process.myPid());
		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// On N and above, only fire when on wifi.
		int curSdk = android.os.Build.VERSION.SDK_INT;
		// Running before N throws, so the job must only be scheduled on N or later.
		if (curSdk < Build.VERSION_CODES.N) {
			throw new IllegalStateException("Unneeded if pre-N");
		}

		// The null check keeps a restarted job in the same service instance from registering a
		// second callback.
		if (networkCallback == null) {
			NetworkRequest.Builder builder = new NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			final NetworkRequest request = builder.build();
			connectivityManager.registerNetworkCallback(request,
					networkCallback = new ConnectivityManager.NetworkCallback() {
						@Override
						public final void onAvailable(Network network) {
							super.onAvailable(network);
							NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
							// activeNetwork can be null when nothing is active, so it is checked
							// while building the log text.
							NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
							String msg = "Available: " +
									netInfo.getTypeName() + "(" + netInfo.getType() + ") / " + network +
									" lastType: " + ConnectivityPoller.lastNetworkType +
									" active: " + (activeNetwork != null ? activeNetwork.getTypeName() + "(" + activeNetwork.getType() +")" : null);

							log.warn("ConnJob: " + msg);
							// Only connected networks are forwarded; lastNetworkType is updated
							// after notifying, and ConnectivityPoller also reads it when deciding
							// whether a change happened.
							if (netInfo.isConnected()) {
								ConnectivityPoller.notifyNetworkChange(ConnectivityJob.this.getApplicationContext(),
										netInfo);
								ConnectivityPoller.lastNetworkType = netInfo.getType();
							}
						}

						@Override
						public final void onLost(Network network) {
							super.onLost(network);
							NetworkInfo netInfo = connectivityManager.getNetworkInfo(network);
							String msg = "Lost: " + (netInfo != null?netInfo.getTypeName():network);
							log.warn("ConnJob: " + msg);
							// If the system no longer has info for the lost network, nothing is
							// reported and the stored type is left unchanged.
							if (netInfo != null) {
								ConnectivityPoller.lastNetworkType = -1;
								ConnectivityPoller.notifyNetworkChange(ConnectivityJob.this.getApplicationContext(),
										null);
							}
						}
					});
		}

		NetworkInfo activeNet = connectivityManager.getActiveNetworkInfo();
		if (activeNet == null) {
			log.warn("ConnJob: No active network.");
		}
		else {
			log.warn("ConnJob: active network is " + activeNet.getTypeName());
		}
		log.debug("ConnJob: Done with onStartJob");
		// Returning true tells the dispatcher work is still ongoing, keeping the callback alive
		// until the job is stopped.
		return true;
	}

	@Override
	public final boolean onStopJob(JobParameters job) {
		log.warn("ConnJob stopping: pid=" + android.os.Process.myPid());
		unregisterCallback();
		// Returning false asks the dispatcher not to reschedule this job.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.warn("ConnJob destroy: pid=" + android.os.Process.myPid());
		unregisterCallback();
	}

	private void unregisterCallback() {
		if (networkCallback != null && connectivityManager != null) {
			connectivityManager.unregisterNetworkCallback(networkCallback);
			// Clearing the field turns the second call, from onStopJob followed by onDestroy, into
			// a no-op.
			networkCallback = null;
		}
	}
}
