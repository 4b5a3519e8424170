package com.velledex.cacheengine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.velledex.cache4.ReportCallback;
import com.velledex.core.SettingValue;

/**
 * Receives app installs and removals (ACTION_PACKAGE_ADDED / REMOVED with the "package" scheme),
 * posts each on the event bus as a SettingValue (name = package, enabled = installed, priority =
 * uid) for the bandwidth and restriction handlers, and hands it to the subclass.
 */
public abstract class PackageStateListener extends BroadcastReceiver {
    private final ReportCallback eventBus;

    protected PackageStateListener(ReportCallback eventBus) {
        this.eventBus = eventBus;
    }

    public abstract void onPackageAdded(String packageName);

    public abstract void onPackageRemoved(int uid);

    @Override
    public void onReceive(Context context, Intent intent) {
        final Uri data = intent.getData();
        // A broadcast without a data URI gives a null package name, which is still posted and
        // passed to onPackageAdded.
        final String packageName = data == null ? null : data.getSchemeSpecificPart();
        // -1 when the broadcast carries no uid; onPackageRemoved then receives -1.
        final int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
        final boolean installed = Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction());
        // Any other action is ignored and nothing is posted.
        if (!installed && !Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
            return;
        }
        // Posted before the subclass callback runs, so the bus handlers see the change first.
        eventBus.onCancel(new SettingValue(packageName, installed, uid));
        if (installed) {
            onPackageAdded(packageName);
        } else {
            onPackageRemoved(uid);
        }
    }
}
