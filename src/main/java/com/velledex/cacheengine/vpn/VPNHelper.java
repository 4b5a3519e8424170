package com.velledex.cacheengine.vpn;

import java.nio.ByteBuffer;

public class VPNHelper
{
    static {
        // The native library is loaded when the class is first initialised; both native methods
        // below need it.
        System.loadLibrary("vpnhelper");
    }
    
    /**
     * Checks whether the given file descriptor is readable.
     */
    public native static int isReadable(int fd);
    
    /**
     * Adds a range of the buffer to a ones'-complement sum.
     * 
     * @param initial the sum to continue from
     * @param buf the buffer to read from
     * @param offset the index in the buffer to start at
     * @param len the number of bytes to add
     * @return the new intermediate sum
     */
    public native static long onesSum(long initial,
            ByteBuffer buf,
            int offset,
            int len);

}
