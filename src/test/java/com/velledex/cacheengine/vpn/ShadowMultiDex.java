package com.velledex.cacheengine.vpn;

import androidx.multidex.MultiDex;

import java.io.File;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in for the device's dex class loader: on the JVM the secondary dex's classes are
 * already on the class path, so installing it adds nothing.
 */
@Implements(MultiDex.class)
public class ShadowMultiDex {
    @Implementation
    protected static void installSecondaryDexes(ClassLoader loader, File dexDir, List<? extends File> files) {
    }
}
