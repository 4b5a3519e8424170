/*
 * Maps a package name to the uid of its installed application through PackageManager, reading only
 * applicationInfo.uid from the package info.
 */
package com.velledex.cacheengine;

import android.content.pm.PackageManager;

import com.velledex.cache.HandleResolver;
import com.velledex.q.error.WrappedException;

public final class PackageUidResolver implements HandleResolver {

    private final PackageManager packageManager;

    public PackageUidResolver(PackageManager packageManager) {
        this.packageManager = packageManager;
    }

    @Override
    public final int resolveId(String packageName) throws WrappedException {
        try {
            return packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed surfaces as a WrappedException built around the
            // NameNotFoundException.
            throw new WrappedException(e);
        }
    }

}
