/*
 * Computes a CRC32 over a zip archive's central directory, which acts as a fingerprint of the
 * entry listing. getZipCrc opens the file read-only and calls readCentralDirectory, which scans
 * backwards for the End Of Central Directory record and returns the directory's size and offset.
 * computeCrc then hashes exactly that byte range, and the file is closed in finally.
 */
package com.velledex.multidex;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

final class ZipCrcReader {


    static long getZipCrc(File archive)
            throws IOException {
        RandomAccessFile raf = new RandomAccessFile(archive, "r");
        try {
            CentralDirectoryInfo zip = readCentralDirectory(raf);
            return computeCrc(raf, zip);
        } finally {
            raf.close();
        }
    }


    private static CentralDirectoryInfo readCentralDirectory(RandomAccessFile raf)
            throws IOException, ZipException {
        // 22 bytes is the smallest End Of Central Directory record, so scanning starts there; for
        // example, a 100-byte file starts at offset 78, and anything under 22 bytes is rejected.
        long scanOffset = raf.length() - 22;
        if (scanOffset < 0) {
            throw new ZipException("File too short to be a zip file: "
                    + raf.length());
        }

        // The window allows for a trailing archive comment of up to 65535 bytes; for the 100-byte
        // file the stop offset clamps to 0.
        long stopOffset = scanOffset - 65536;
        if (stopOffset < 0) {
            stopOffset = 0;
        }

        // readInt reads big-endian while zip stores little-endian, so the signature is
        // byte-reversed before comparing.
        final int endSigAsInt = Integer.reverseBytes(101010256);

        while (true) {
            raf.seek(scanOffset);
            if (raf.readInt() == endSigAsInt) {
                break;
            }
            scanOffset--;
            if (scanOffset < stopOffset) {
                throw new ZipException("End Of Central Directory"
                        + " signature not found");
            }
        }

        // These skip the four 2-byte disk-number and entry-count fields that sit between the
        // signature and the directory size.
        raf.skipBytes(2);
        raf.skipBytes(2);
        raf.skipBytes(2);
        raf.skipBytes(2);
        CentralDirectoryInfo info = new CentralDirectoryInfo();
        // The mask makes the value unsigned, so sizes and offsets of 2^31 or more stay positive.
        info.centralDirectorySize = Integer.reverseBytes(raf.readInt())
                & 0xFFFFFFFFL;
        info.centralDirectoryOffset = Integer.reverseBytes(raf.readInt())
                & 0xFFFFFFFFL;
        return info;
    }


    private static long computeCrc(RandomAccessFile raf,
                                   CentralDirectoryInfo dirInfo) throws IOException {
        CRC32 crc = new CRC32();
        long size = dirInfo.centralDirectorySize;
        raf.seek(dirInfo.centralDirectoryOffset);
        // Reads go in 16 KB chunks; a 40000-byte directory is read as 16384, 16384 and 7232 bytes.
        int togo = (int) Math.min(16384, size);
        byte[] buffer = new byte[16384];
        int read = raf.read(buffer, 0, togo);
        // End of file stops the loop early, so a truncated directory yields the CRC of the bytes
        // actually read; a zero size reads 0 bytes and breaks at once.
        while (read != -1) {
            crc.update(buffer, 0, read);
            size -= read;
            if (size == 0) {
                break;
            }
            read = raf.read(buffer, 0, (int) Math.min(buffer.length, size));
        }

        return crc.getValue();
    }


    /**
     * A mutable holder filled only by readCentralDirectory, with both fields already converted to
     * unsigned values.
     */
    static final class CentralDirectoryInfo {
        long centralDirectorySize;
        long centralDirectoryOffset;
    }


}
