/*
 * Downloads blacklist files into a download directory and later replays them line by line into the
 * blacklist store. Both jobs run as tasks on one single-thread executor, so queued downloads and
 * processing passes run one after another in submission order. applyEntries picks a decoder by URL
 * suffix and writes each file under a name derived from its URL. start lists that directory, sorts
 * the names, turns each "+ " or "- " line into an add or update action, records progress through a
 * StorageCursor, and deletes each fully read file. Both entry points return at once when the store
 * reports the feature unavailable.
 */
package com.velledex.f.blacklist;

import com.velledex.common.util.NamedThreadFactory;
import com.velledex.core.Callback;
import com.velledex.core.FileHelper;
import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.transfer.FileLister;
import com.velledex.q.transfer.GzipDecoder;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.q.transfer.StreamDecoder;
import com.velledex.q.transfer.UrlFetcher;
import com.velledex.q.transfer.ZipDecoder;
import com.velledex.device.BlacklistStore;
import com.velledex.device.Synchronizer;
import com.velledex.core.ResourceNames;
import org.apache.commons.io.IOUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.inject.Inject;

import org.slf4j.Logger;

/**
 * Downloads blacklist files and applies them to the blacklist database.
 */
public class BlacklistUpdater implements Synchronizer {
    /** Log tag. */
    private static final Logger logger = LoggerFactory2.INSTANCE.getLogger(
            BlacklistUpdater.class.getName());

    /** Download storage. */
    private final DownloadDir storage;

     /** True if currently processing the blacklist files. */
    private boolean running = false;

    /** Managed database. */
    private final BlacklistStore blacklistDb;

    /** Thread used to process blacklists. */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("BlacklistUpdater"));

    /**
     * Creates a new synchronizer for the blacklist database.
     * @param fileSource Source of the downloaded files
     * @param db App database
     */
    @Inject
    public BlacklistUpdater(ReaderFactory fileSource, BlacklistStore db) {
        this.blacklistDb = db;
        // Building the DownloadDir here creates the download directory on disk before any task
        // uses it.
        storage = new DownloadDir(fileSource);
    }

    @Override
    public final boolean isRunning() {
        // The flag is written by the executor thread; it is true only while a start() task is
        // actually running, not while it waits in the queue.
        return running;
    }

    /** Download a list of blacklist files. */
    @Override
    public final void applyEntries(final List<String> entries) {
        // Availability is checked on the calling thread when the call is made, so a list passed
        // while the feature is unavailable is dropped rather than queued.
        if (!blacklistDb.isEnabled()) {
            logger.warn("Skipping blacklist processing, feature unavailable");
            return;
        }

        logger.warn("Enqueuing blacklist file downloads");

        // A start() call made after this one runs only after every download in this list has
        // finished or failed.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    new UrlFetcher();
                    for (String url : entries) {
                        // The decoder is chosen by suffix: "a.gzip" gets GzipDecoder, "a.zip" gets
                        // ZipDecoder, and anything else, such as "a.gz", is copied raw. "gzip" is
                        // tested first because it also ends with "zip".
                        final String lcaseExt = url.toLowerCase();
                        StreamDecoder decoder = (lcaseExt.endsWith("gzip")) ? new GzipDecoder() :
                                (lcaseExt.endsWith("zip")) ? new ZipDecoder() : new PlainFileCopier();
                        try {
                            // The file is named by the hex digest of the URL, so downloading the
                            // same URL again overwrites the earlier file.
                            final File download = storage.fileFor(url);
                            final long bytesDownloaded = UrlFetcher.download(
                                    url, decoder, new BufferedOutputStream(
                                            new FileOutputStream(download)));
                            logger.warn("Downloaded url=" + url + " uncompressed size="
                                    + bytesDownloaded);
                        } catch (IOException e) {
                            // A failed download removes that URL's file so no partial content is
                            // left for start() to pick up; the loop then goes on to the next URL.
                            logger.warn("Error downloading url: " + url, e);
                            File toRemove = storage.fileFor(url);
                            if (!toRemove.delete()) {
                                storage.logger.warn("Unable to remove " + toRemove.toString());
                            } else {
                                storage.logger.warn("Removed " + toRemove.toString());
                            }
                        }
                    }
                } catch (Exception e) {
                    // Exceptions other than IOException end the whole batch; the remaining URLs
                    // are not tried.
                    logger.warn("Error downloading blacklist file", e);
                }
                logger.warn("Done downloading blacklist files");
            }
        });
    }

    /** Scan a directory to process the blacklist. */
    @Override
    public final void start() {
        if (!blacklistDb.isEnabled()) {
            logger.warn("Skipping blacklist processing, feature unavailable");
            return;
        }

        logger.warn("Enqueuing blacklist file processing");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Set inside the task rather than in start(), so the flag covers only the time
                    // the pass is executing.
                    running = true;
                    // Each pass gets a new StorageCursor wrapping the store; it carries the resume
                    // text, offset and line count shared by the per-file callback below.
                    final ListProcessor processor = new ListProcessor(new StorageCursor(blacklistDb), blacklistDb);
                    Callback<File> fileProcessor = new Callback<File>() {
                        @Override
                        public void callback(File entry) {
                            try {
                                Reader fileSource = new InputStreamReader(new FileInputStream(entry));
                                // Resume case: if the recorded progress names this same file and
                                // has a positive offset, that many characters are skipped. If the
                                // skip fails, progress is reset and reading continues from where
                                // the reader is.
                                if (processor.progress.getText().equals(entry.toString())
                                        && processor.progress.getOffset() > 0) {
                                    try {
                                        fileSource.skip(processor.progress.getOffset());
                                    } catch (IOException e) {
                                        processor.progress.reset();
                                        processor.logger.warn(
                                                "Error seeking in file " + entry, e);
                                    }
                                }
                                // The file's path is passed to the cursor's markUsed before any
                                // line is read.
                                processor.progress.cursor.markUsed(entry.toString());
                                // determine the line separator
                                final String lineSeparator = FileHelper.readLineSeparator(entry);
                                // read the file line by line.
                                BufferedReader reader = new BufferedReader(fileSource);
                                try {
                                    String line;
                                    // readLine strips the separator, so its length is added back
                                    // per line to keep offsets in file characters; a "\r\n" file
                                    // adds 2 per line, and a null separator adds 0.
                                    int skipLength = (null == lineSeparator ? 0 : lineSeparator.length());
                                    long pendingLength = 0;
                                    while ((line = reader.readLine()) != null) {
                                        BlacklistStore db = processor.database;
                                        int entryType = 0;
                                        // Only lines starting with "+ " or "- " are entries; any
                                        // other line keeps type 0 and produces no action, though
                                        // it still counts toward progress.
                                        if (line.startsWith("+ ")) {
                                            entryType = BlacklistParser.EntryType.ADD;
                                        } else if (line.startsWith("- ")) {
                                            entryType = BlacklistParser.EntryType.REMOVE;
                                        }
                                        BlacklistParser.ParsedEntry parsed = null;
                                        if (entryType != 0) {
                                            // The text after the two-character marker must split
                                            // into exactly two fields: "+ ab12,ads" gives hash
                                            // "ab12" and category "ads", while "+ ab12", "+ a,b,c"
                                            // or "+ ab12," (split drops the empty tail) are
                                            // skipped.
                                            String[] tmp = line.substring(2).split(",");
                                            if (tmp.length == 2) {
                                                parsed = new BlacklistParser.ParsedEntry(entryType, tmp[0], tmp[1]);
                                            }
                                        }
                                        ListProcessor.EntryAction action = null;
                                        if (parsed != null) {
                                            if (parsed.type == BlacklistParser.EntryType.ADD) {
                                                action = new ListProcessor
                                                        .AddEntryAction(db, parsed);
                                            } else {
                                                // REMOVE lines become RemoveEntryAction, whose apply
                                                // calls the store's updateEntry with the hash and
                                                // category.
                                                action = new ListProcessor
                                                        .RemoveEntryAction(db, parsed);
                                            }
                                        }
                                        if (action != null) {
                                            // An SQLException here stops reading the rest of the
                                            // file; it is caught below, so the file is neither
                                            // reset nor deleted.
                                            action.apply();
                                        }
                                        StorageCursor progress = processor.progress;
                                        // Pending length accumulates the characters consumed since
                                        // the last progress write.
                                        pendingLength += line.length() + skipLength;
                                        // record progress every 100 lines
                                        if (progress.lineCount++ % 100 == 0) {
                                            progress.cursor.setLastCleanup(pendingLength + progress.getOffset());
                                            pendingLength = 0;
                                        }
                                    }
                                    // delete the last applied hash, as we are done processing
                                    // this entire file
                                    String hash = ResourceNames.toHexString(ResourceNames.digest(processor.progress.getText()));
                                    // Only the first 8 hex characters of the digest are used; a
                                    // null or shorter digest skips the delete.
                                    String lastHash = null;
                                    if (hash != null && hash.length() >= 8) {
                                        lastHash = hash.substring(0, 8);
                                    }
                                    if (lastHash != null && !lastHash.isEmpty()) {
                                        processor.progress.cursor.deleteEntry(lastHash);
                                    }
                                    // Reset and deletion happen only after the whole file was read
                                    // without error, so a failed file stays on disk for a later
                                    // pass.
                                    processor.progress.reset();
                                    entry.delete();
                                } catch (IOException e) {
                                    processor.logger.warn("Error reading file " + entry,
                                            e);
                                } catch (SQLException e) {
                                    processor.logger.warn("Error updating database", e);
                                } finally {
                                    // Closing the BufferedReader also closes the underlying
                                    // FileInputStream.
                                    IOUtils.closeQuietly(reader);
                                }
                            } catch (IOException e) {
                                // Reached when FileInputStream cannot open the file, which throws
                                // FileNotFoundException, an IOException.
                                processor.logger.warn("Unable to open file " + entry);
                            } catch (SQLException e) {
                                processor.logger.warn(
                                        "Error accessing database", e);
                            }
                        }
                    };
                    // The names are gathered as a side effect of ListingFilter, which rejects
                    // every file, so the result of listFiles is not used.
                    List<String> names = new ArrayList<>();
                    new FileLister(storage.dir, storage.fileSource).listFiles(new ListingFilter(storage, names));
                    // Sorting gives a lexical order of the digest file names, which is not the
                    // order the URLs were downloaded in.
                    Collections.sort(names);
                    for (String name : names) {
                        DownloadDir.logger.warn("Processing file " + name);
                        fileProcessor.callback(new File(storage.dir, name));
                    }
                    logger.warn("Done processing blacklist files");
                } catch (Exception e) {
                    logger.error("Error processing file", e);
                } finally {
                    // Cleared in finally so isRunning returns false even after an exception ends
                    // the pass.
                    running = false;
                }
            }
        });
    }
}
