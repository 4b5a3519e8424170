package com.velledex.notify;

import android.content.Context;
import android.content.Intent;

import com.velledex.cacheengine.manager.blocktraffic.CacheEventNotifier;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.platform.BroadcastHelper;

import org.slf4j.Logger;

/**
 * Sends notifications about an application and a domain through an
 * "Intent" broadcast.
 * 
 */
public class BroadcastNotifier implements CacheEventNotifier
{
	private static final Logger log = LoggerFactory2.INSTANCE
			.getLogger(BroadcastNotifier.class.getSimpleName());

	/** A reference to the context of the running application. */
	private final Context context;

	/**
	 * Create a new BroadcastNotifier that will use the provided {@link Context}
	 * to send intents to.
	 * 
	 * @param context
	 *            The running application {@link Context} to send broadcast
	 *            intents to.
	 */
	public BroadcastNotifier(Context context)
	{
		this.context = context;
	}

	@Override
	public final void notify(String action, AppIdentity ia)
	{
		Intent intent = new Intent(action);

		// Add extras for the reason code, domain, app name and package name.
		intent.putExtra("notification_reason", 0)
				.putExtra("domain", ia.domain)
				.putExtra("app", ia.appName)
				.putExtra("package", ia.packageName);

		// Send the intent.
		BroadcastHelper.broadcastToPackage(context, intent);

		log.warn("Sent notification to " + action + " notification="
				+ ia.toString());
	}
};
