package com.velledex.cacheengine.vpn;

import com.velledex.packet.ChecksumCalculator;
import com.velledex.packet.OnesComplementChecksum;

import java.nio.ByteBuffer;

/**
 * Process-wide setup for the VPN service: packets built after init() sum their checksums through
 * libvpnhelper (VPNHelper.onesSum) instead of the Java loop.
 */
final class VpnServiceSetup {
    private VpnServiceSetup() {
    }

    static void init() {
        // Repeat calls keep the native calculator already installed instead of replacing it.
        if (!(OnesComplementChecksum.INSTANCE instanceof NativeChecksum)) {
            // This replaces a process-wide static; only checksums summed after this call go
            // through the native code.
            OnesComplementChecksum.INSTANCE = new NativeChecksum();
        }
    }

    static final class NativeChecksum implements ChecksumCalculator {
        @Override
        public long accumulate(final long sum, final ByteBuffer buffer, final int offset, final int length) {
            return VPNHelper.onesSum(sum, buffer, offset, length);
        }
    }
}
