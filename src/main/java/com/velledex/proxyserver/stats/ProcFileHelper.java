/*
 * Native uid lookups for sockets, bound to a library loaded when the class initializes.
 */
package com.velledex.proxyserver.stats;

public class ProcFileHelper {

    static {
        System.loadLibrary("mobo_prochelper_v1");
    }

    public static native int readFile(String filename, int port, int importantColumn, int spaceCount);

    public static native int findUid(int port);
}
