/*
 * Wraps a native directory handle as a NameReader: the constructor opens the directory through
 * native code, readName asks the native side for a name under that directory plus a timestamp, and
 * close releases the handle, which is reused by every read until then.
 */
package com.velledex.cacheengine;

import com.velledex.q.transfer.NameReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AndroidDirectoryReader implements NameReader {

    static {
        // Runs once when the class is initialized, so the library is loaded before any native
        // method below is called.
        System.loadLibrary("mobo_prochelper_v1");
    }

    private final long directoryHandle;
    private final File directory;
    private final long maxAge;

    public AndroidDirectoryReader(File file, Long maxAge) throws IOException {
        if (file == null) {
            throw new IOException("No directory specified");
        }
        directoryHandle = openDirectory(file.getAbsolutePath());
        directory = file;
        this.maxAge = maxAge == null ? -1 : maxAge;
        // A native result of -1 means the open failed, so a FileNotFoundException is thrown
        // instead of returning a reader with an unusable handle.
        if (directoryHandle == -1) throw new FileNotFoundException("Unable to read " + file);
    }

    @Override
    public final String readName(long[] stamp) {
        final long[] t1 = {0};

        String result = readDirectory(directoryHandle, directory.getAbsolutePath(), maxAge, t1);
        if (stamp != null && stamp.length > 0) {
            // The native call writes its timestamp into t1[0]; it is scaled by 1000, so 42 becomes
            // 42000, and copied out only when the caller's array has room.
            stamp[0] = t1[0] * 1000L;
        }
        return result;
    }

    /**
     * All three native methods are static synchronized, so they share the class lock and calls
     * from different readers never overlap.
     */
    private native static synchronized long openDirectory(String path);

    private native static synchronized String readDirectory(long handle,
                                                            String basePath,
                                                            long maxAge,
                                                            long[] timestamp);

    private synchronized static native void closeDirectory(long handle);

    @Override
    public final void close() {
        closeDirectory(directoryHandle);
    }

}
