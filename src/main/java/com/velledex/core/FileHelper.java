package com.velledex.core;

import com.velledex.q.error.WrappedException;
import com.velledex.q.transfer.FileLister;
import com.velledex.q.transfer.ReaderFactory;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.nio.channels.FileChannel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Utility class for file-related logic like rotating files, deleting files, and copying files.
 */
public class FileHelper {

    private FileHelper() {
    }

    /**
     * Line reader that only returns lines fully matching a pattern. Returns no lines if the
     * pattern is invalid.
     */
    public static final class FilteredLineReader extends BufferedReader {
        public Pattern pattern;

        public FilteredLineReader(Reader r, String regex) {
            super(r);
            // An invalid pattern is stored as null, and readLine then always returns null.
            try {
                pattern = Pattern.compile(regex);
            } catch (PatternSyntaxException pse) {
                pattern = null;
            }
        }

        @Override
        public final String readLine() throws IOException {
            String line = null;

            if (pattern != null) {
                Matcher matcher = null;
                do {
                    line = super.readLine();
                    if (line != null) {
                        // One Matcher is reused across lines to avoid allocating one per line.
                        if (matcher == null) {
                            matcher = pattern.matcher(line);
                        } else {
                            matcher.reset(line);
                        }
                    }
                } while (line != null && !matcher.matches());
            }

            return line;
        }
    }



    public static String readFileText(String fileName) {
        String fileText = null;
        try {
            byte[] bytes = FileUtils.readFileToByteArray(new File(fileName));
            // Any IOException makes this method return null rather than throw.
            String encoded = ResourceNames.decode(bytes);
            fileText = ResourceNames.normalize(encoded);
        } catch (IOException e) {
            // file not readable
        }
        return fileText;
    }

    /**
     * Gets the base of a filename, stripping the extension.
     *
     * @param file The filename.
     * @return The filename without extension.
     */
    public static String getBaseName(File file){
        String fileName = file.getName();
        int i = fileName.lastIndexOf('.');
        // A leading dot such as ".bashrc", a trailing dot, or no dot leaves the name unchanged.
        if (i <= 0 || i >= fileName.length() - 1 || i <= fileName.lastIndexOf(File.separatorChar)) {
            return fileName;
        }
        return fileName.substring(0, i);
    }

    /**
     * Gets the extension of a filename.
     *
     * @param fileName The filename.
     * @return The extension without prepending dot.
     */
    public static String getExtension(String fileName) throws WrappedException {
        int i = fileName.lastIndexOf('.');
        // Throws for leading-dot names, trailing dots, and names with no dot.
        if (i <= 0 || i >= fileName.length() - 1) {
            throw new WrappedException("No extension found");
        }
        return fileName.substring(i + 1, fileName.length());
    }

    /**
     * Deletes all files in a directory, recursing into sub-directories, which are deleted too.
     *
     * <p>If {@code delDir} is true, the directory itself is deleted as well.
     *
     * @param directory the directory to delete files from
     * @param delDir whether to delete the directory itself
     * @param factory used to list the directory
     * @return count of files deleted, excluding directories
     * @throws WrappedException if the given path is not a directory
     * @throws SecurityException if a file may not be accessed
     */
    public static int deleteRecursively(String directory, final boolean delDir, final ReaderFactory factory)
            throws WrappedException, SecurityException {
        File file = new File(directory);
        if (!file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            throw new WrappedException("Not a dir: " + directory);
        }
        // An AtomicInteger is used because the anonymous filter cannot assign to a local counter.
        final AtomicInteger pulseClickCount = new AtomicInteger();
        FileLister lister = new FileLister(file, factory, Long.valueOf(0L), false);
        lister.listFiles(
                new FileFilter() {
                    @Override
                    public final boolean accept(File pathname) {
                        // Subdirectories are emptied and removed in passing; errors inside them
                        // are dropped, so the count stays partial.
                        if (pathname.isDirectory()) {
                            try {
                                pulseClickCount.addAndGet(deleteRecursively(pathname.toString(), true, factory));
                            } catch (WrappedException e) {
                                // ignored
                            }
                        } else {
                            if (pathname.delete()) {
                                pulseClickCount.getAndIncrement();
                            }
                        }
                        // Returning false keeps every entry out of the list; the filter is used
                        // only for its side effects.
                        return false;
                    }
                });
        if (delDir) {
            // The result of the delete is ignored; a directory that still has entries stays.
            file.delete();
        }
        return pulseClickCount.get();
    }

    /**
     * Copies all files locally from one directory to another when they match the regex.
     */
    public static int copyMatchingFiles(
            String src, String regexFileNames, String dst)  throws WrappedException {

        File srcDir = new File(src);
        File dstDir = new File(dst);

        if (!srcDir.exists() || !srcDir.canRead()) {
            throw new WrappedException("Invalid folder: " + src);
        }

        if (!dstDir.exists()) {
            throw new WrappedException("Invalid folder: " + dst);
        }

        // listFiles returns null on an I/O error, which is treated as nothing to copy.
        File listFiles[] = srcDir.listFiles();
        if (listFiles == null) {
            return 0;
        }

        int count = 0;
        // An invalid regex throws PatternSyntaxException here; a null regex throws
        // NullPointerException before the null check below.
        Pattern pattern = Pattern.compile(regexFileNames);
        for (File s : listFiles) {
            if (s.isFile()) {
                if (pattern == null || pattern.matcher(s.getName()).matches()) {
                    try {
                        // Files with the same name in the destination are overwritten, and a
                        // failed copy is skipped without counting.
                        copyFile(s, new File(dstDir, s.getName()));
                        count++;
                    } catch (IOException e) {
                        // do nothing
                    }
                }
            }
        }
        return count;
    }

    /** Returns true if the string is a safe path. Note that spaces are not considered unsafe. */
    public static boolean isSafeName(String name) {
        // A null name throws NullPointerException. Only these characters are rejected, so names
        // such as ".." pass.
        return (name.indexOf('<') == -1)
                && (name.indexOf('>') == -1)
                && (name.indexOf(':') == -1)
                && (name.indexOf('"') == -1)
                && (name.indexOf('/') == -1)
                && (name.indexOf('\\') == -1)
                && (name.indexOf('|') == -1)
                && (name.indexOf('?') == -1)
                && (name.indexOf('*') == -1);
    }

    /**
     * Rotates files as a -> a.1, a.1 -> a.2, etc., starting from the highest number. Falls back to
     * copying when a file cannot be renamed.
     *
     * @param file the base file name to rotate
     * @param rotations number of rotations including the base
     * @return The number of files successfully rotated
     */
    public static int rotateFiles(String file, int rotations) {
        int rotated = 0;
        String from;
        int toNumber;
        // Rotate down from the highest number so that no file is overwritten.
        while (rotations > 0) {
            // Example with rotations 3: a.2 moves to a.3, then a.1 to a.2, then a to a.1.
            from = rotations > 1 ? file + "." + (rotations - 1) : file;
            File fromFile = new File(from);
            if (fromFile.exists() && fromFile.isFile()) {
                toNumber = rotations;
                File toFile = new File(file + "." + toNumber);
                // When the rename fails, the source is copied instead, so the original file stays
                // in place.
                if ((toFile.exists() && !toFile.delete()) || !fromFile.renameTo(toFile)) {
                    try {
                        copyFile(fromFile.getAbsolutePath(), toFile.getAbsolutePath());
                        rotated++;
                    } catch (IOException ioe) {
                        // With assertions disabled, a failed copy is dropped without notice.
                        assert false;
                    }
                } else {
                    rotated++;
                }
            }
            --rotations;
        }
        return rotated;
    }

    /**
     * Gets the filename of a filename string with extension stripped. If no extension is found then
     * an empty string is returned.
     *
     * @param fileName The filename.
     * @return The filename without extension.
     */
    public static String stripExtension(String fileName){
        int i = fileName.lastIndexOf('.');
        // A name with no dot gives an empty string, unlike getFileStem, which returns the name
        // unchanged.
        if (i != -1) {
            fileName = fileName.substring(0, i);
        } else {
            fileName = "";
        }
        return fileName;
    }

    /**
     * Returns the stem of the File. For example, foo.txt --> foo
     *
     * @param file from which the stem string is returned
     */
    public static String getFileStem(File file) {
        assert file.isFile();
        String name = file.getName();
        int index = name.lastIndexOf('.');
        if (index != -1) {
            name = name.substring(0, index);
        }
        return name;
    }

    /**
     * Returns the line separator for the file or null if one was not found. This will search for the
     * first '\n' or '\r' and record that value, this *will* account for both "\r\n" patterns as well
     * as for simple "\n" patterns.
     */
    public static String readLineSeparator(File file) throws IOException {
        char c;
        String ending = "";
        BufferedInputStream fdis = new BufferedInputStream(new FileInputStream(file));
        try {
            // available() may return 0 before the end of a stream, so the search can stop early;
            // it is used here as the end-of-file test.
            while (fdis.available() > 0) {
                c = (char) fdis.read();
                if (c == '\n' || c == '\r') {
                    ending = ending + c;
                    if (fdis.available() > 0) {
                        char d = (char) fdis.read();
                        // Only a second character that differs from the first is kept, so "\n\n"
                        // gives "\n" while "\r\n" gives "\r\n".
                        if (d != c && (d == '\r' || d == '\n')) {
                            ending = ending + d;
                        }
                    }
                    break;
                }
            }
        } finally {
            IOUtils.closeQuietly((Closeable) fdis);
        }
        return (ending.isEmpty()) ? null : ending;
    }

    public static void copyFile(File src, File dest) throws IOException {
        if (!dest.exists()) {
            dest.createNewFile();
        }

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            // FileOutputStream truncates the destination, so no old bytes remain after a shorter
            // copy.
            outChannel = new FileOutputStream(dest).getChannel();
            // A single transferFrom call is not guaranteed to move every byte.
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null) {
                inChannel.close();
            }
            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    public static void copyFile(String src, String dest) throws IOException {
        final File srcFile = new File(src);
        final File destFile = new File(dest);
        copyFile(srcFile, destFile);
    }
}
