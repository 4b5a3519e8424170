/*
 * Copies a dex file from the app's assets into a given directory and adds it to the context's
 * class loader by calling MultiDex's non-public installSecondaryDexes through reflection. The two
 * public entry points differ only in whether a missing asset counts as an error. Any other failure
 * is logged and rethrown as IllegalStateException, so callers get a runtime exception, and a
 * failure after the copy can leave the file extracted but not loaded.
 */
package com.velledex.cacheengine;

import android.content.Context;
import android.util.Log;

import androidx.multidex.MultiDex;
import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the necessary secondary dex files to the classloader.
 */
public class SecondaryDexInstaller {

    private static final String TAG = "com.velledex.cacheengine.v";


    /**
     * Optional variant: a missing asset makes it return without doing anything.
     */
    public static void installAssetDex(Context context, String assetDexFileName, String libraryDir) {
        extractAndInstallDex(context, assetDexFileName, libraryDir, false);
    }

    /**
     * Required variant: a missing asset throws IllegalStateException.
     */
    public static void installRequiredAssetDex(Context context, String assetDexFileName, String libraryDir) {
        extractAndInstallDex(context, assetDexFileName, libraryDir, true);
    }

    private static void extractAndInstallDex(Context context, String assetDexFileName, String libraryDir, boolean required) {
        final File dexDir = new File(libraryDir);

        // Open the file.
        final InputStream assetDex;
        try {
            assetDex = context.getAssets().open(assetDexFileName);
        } catch (FileNotFoundException e) {
            if (required) {
                Log.e(TAG, "Error opening " + assetDexFileName, e);
                throw new IllegalStateException(e);
            }
            // OK to not have the file.
            return;
        } catch (IOException e) {
            Log.e(TAG, "Error opening " + assetDexFileName, e);
            throw new IllegalStateException(e);
        }

        // Add the file to a list.
        final List<File> files = new ArrayList<>();
        // The extracted copy keeps the asset's name inside libraryDir, so a given asset always
        // maps to the same path.
        final File dexFile = new File(dexDir, assetDexFileName);
        files.add(dexFile);

        // A file already at that path is used as it is and the asset is not copied again.
        if (!dexFile.exists()) {
            // Extract the file.
            try {
                FileUtils.copyInputStreamToFile(assetDex, dexFile);
            } catch (IOException e) {
                Log.e(TAG, "Unable to copy to " + dexFile, e);
                throw new IllegalStateException(e);
            }
        }

        try {
            final ClassLoader classLoader = context.getClassLoader();

            // Reflection to call the multi-dex installer.
            final Method installSecondaryDexes = MultiDex.class.getDeclaredMethod("installSecondaryDexes", ClassLoader.class, File.class, List.class);
            installSecondaryDexes.setAccessible(true);
            // The method is static, so the receiver is null; it gets the directory and a
            // one-element list holding the extracted file.
            installSecondaryDexes.invoke(null /* static method */, classLoader, dexDir, files);

        } catch (Exception e) {
            Log.e(TAG, "Error invoking installSecondaryDexes", e);
            throw new IllegalStateException(e);
        }
    }
}
