package com.velledex.cacheengine.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The tunnel's native helpers (libvpnhelper): packet checksums and the readiness of the tun fd.
 */
public class VPNHelperTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    /** An IPv4 header with its checksum field zeroed; its checksum is 0xb861. */
    private static final byte[] IP_HEADER = {
        0x45, 0x00, 0x00, 0x73, 0x00, 0x00, 0x40, 0x00, 0x40, 0x11, 0x00, 0x00,
        (byte) 0xc0, (byte) 0xa8, 0x00, 0x01, (byte) 0xc0, (byte) 0xa8, 0x00, (byte) 0xc7};

    @Test
    public void onesSumGivesTheIpChecksumForHeapAndDirectBuffers() {
        // After put the direct buffer's position is at its end, yet the sum still covers bytes 0
        // to 19. The sum reads by offset, not by position.
        final ByteBuffer direct = ByteBuffer.allocateDirect(IP_HEADER.length);
        direct.put(IP_HEADER);
        // Complementing the folded 16-bit sum gives the header checksum. The mask drops the upper
        // bits the complement sets in the long.
        assertEquals(0xb861, ~VPNHelper.onesSum(0, ByteBuffer.wrap(IP_HEADER), 0, IP_HEADER.length) & 0xffff);
        assertEquals(0xb861, ~VPNHelper.onesSum(0, direct, 0, IP_HEADER.length) & 0xffff);
    }

    @Test
    public void onesSumContinuesAcrossRangesAndPadsAnOddByte() {
        final ByteBuffer buf = ByteBuffer.wrap(IP_HEADER);
        // Feeding the first ten bytes' sum in as the start of the next ten must equal summing all
        // twenty at once.
        final long firstHalf = VPNHelper.onesSum(0, buf, 0, 10);
        assertEquals(VPNHelper.onesSum(0, buf, 0, IP_HEADER.length), VPNHelper.onesSum(firstHalf, buf, 10, 10));
        // Byte 12 is 0xc0. Alone it is padded with a zero low byte, giving 0xc000.
        assertEquals(0xc000, VPNHelper.onesSum(0, buf, 12, 1));
    }

    @Test
    public void isReadableTellsWhenTheDescriptorHasData() throws Exception {
        final File fifo = new File(folder.getRoot(), "tun");
        // Needs mkfifo and /proc on the host, so this test only runs on Linux-like systems.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        final int fd;
        // Opening the FIFO read-write keeps the open from blocking while waiting for a writer.
        try (RandomAccessFile channel = new RandomAccessFile(fifo, "rw")) {
            fd = fdOf(fifo);
            // 0 for an empty FIFO, 1 once a byte is waiting.
            assertEquals(0, VPNHelper.isReadable(fd));
            channel.write(1);
            assertEquals(1, VPNHelper.isReadable(fd));
        }
        // After the file is closed the descriptor is invalid, and the call returns a negative
        // value.
        assertTrue(VPNHelper.isReadable(fd) < 0);
    }

    /** The descriptor number this process has open on the file. */
    private static int fdOf(File file) throws Exception {
        // Each entry under /proc/self/fd links to the open file. The canonical path is compared so
        // that symlinks in the temp path still match.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (Files.readSymbolicLink(fd.toPath()).toString().equals(file.getCanonicalPath())) {
                return Integer.parseInt(fd.getName());
            }
        }
        throw new AssertionError("not open: " + file);
    }
}
