package com.velledex.q.transfer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

/** Blacklist files are fetched by URL and unpacked by the decoder their name asks for. */
public class UrlFetcherTest {

    private static final String LIST = "+ ads.example,ads\n- old.example,ads\n";

    @Test
    public void gzipDownloadIsUnpackedAndCounted() throws Exception {
        // A file: URI lets the download run without a network.
        File gz = File.createTempFile("list", ".gzip");
        try (GZIPOutputStream out = new GZIPOutputStream(new FileOutputStream(gz))) {
            out.write(LIST.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        long bytes = UrlFetcher.download(gz.toURI().toString(), new GzipDecoder(), local);
        assertEquals(LIST, local.toString("UTF-8"));
        // The count is of decoded bytes. LIST is plain ASCII, so its length equals its UTF-8 byte
        // count.
        assertEquals(LIST.length(), bytes);
    }

    @Test
    public void zipDownloadKeepsOnlyTheFirstEntry() throws Exception {
        File zip = File.createTempFile("list", ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("first.txt"));
            out.write(LIST.getBytes(StandardCharsets.UTF_8));
            // This second entry must not show up in the output.
            out.putNextEntry(new ZipEntry("second.txt"));
            out.write("+ other.example,x\n".getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        assertEquals(LIST.length(), UrlFetcher.download(zip.toURI().toString(), new ZipDecoder(), local));
        assertEquals(LIST, local.toString("UTF-8"));
    }

    @Test
    public void emptyZipGivesNothing() throws Exception {
        File zip = File.createTempFile("empty", ".zip");
        // An archive with no entries at all: zero bytes counted and nothing written.
        new ZipOutputStream(new FileOutputStream(zip)).close();
        ByteArrayOutputStream local = new ByteArrayOutputStream();
        assertEquals(0, UrlFetcher.download(zip.toURI().toString(), new ZipDecoder(), local));
        assertEquals(0, local.size());
        Files.delete(zip.toPath());
    }
}
