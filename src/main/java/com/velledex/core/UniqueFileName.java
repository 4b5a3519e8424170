package com.velledex.core;

import com.velledex.q.error.LoadException;

import java.io.File;

/**
 * Wrapper class to turn a relative or absolute path into a unique path
 * name. If a file already exists at the path then an index is appended
 * to the filename.
 */
public class UniqueFileName {

    /**
     * The string representation of the unique filename.
     */
    private final String path;

    /**
     * Uses the provided argument as a basis to generate a unique file name.
     * Does not actually create a file; only looks for a name that is not
     * taken by an existing file.
     *
     * @param basepath A string representing the relative or absolute
     * file path to make unique.
     *
     * @throws LoadException - if unable to generate unique filename
     */
    private UniqueFileName( final String basepath ) throws LoadException {
        assert basepath != null;

        this.path = makeUnique(basepath);
    }

    /**
     * Public constructor. Simply includes a discriminator parameter and
     * calls the private constructor.
     *
     * @param basepath
     *            string representing the file path to make unique
     * @param discriminator
     *            unused, simply discriminates between other constructor
     */
    public UniqueFileName(String basepath, byte discriminator)
            throws LoadException {
        this(basepath);
    }

    /**
     * @return - the string representation of this unique filename.
     */
    public String toString() {
        return this.path;
    }

    /**
     * Splits a file name into the part before the last '.' and the
     * extension after it.
     */
    private static String[] splitFileName(final String basename) {
        assert basename != null;

        String[] result = new String[2];

        // Splits at the last dot. For example, "a.b.txt" gives ["a.b", "txt"]. The whole path is
        // split, so a dot in a directory name with no file extension produces a misplaced index.
        final int i = basename.lastIndexOf('.');
        if (i != -1) {
            try {
                result[0] = basename.substring(0, i);
                result[1] = basename.substring(i+1);
            } catch (IndexOutOfBoundsException ex) {
                assert false;
                result = null;
            }
        } else {
            // With no dot, result[1] stays null, and IndexedName then omits the extension.
            result[0] = basename;
        }

        return result;
    }

    /**
     * Returns a unique name. If basepath doesn't exist as a file, this will
     * return it, otherwise it will insert [n] before the extension until it
     * finds a name that does not exist. This does not actually create a file,
     * and only returns the name.
     */
    private static String makeUnique(final String basepath)
            throws LoadException {

        assert basepath != null;

        final int MAX_CTR = 1000;

        File f = new File(basepath);

        // Existing directories are not renamed. The path is returned as is.
        if (f.exists() && f.isFile()) {
            final String[] basename = splitFileName(basepath);
            if (basename != null) {
                // Tries indexes 1 to 999. For example, "log.txt" becomes "log[1].txt", then
                // "log[2].txt", and so on.
                for (int ctr = 1; ctr < MAX_CTR; ctr++) {
                    f = new File(new IndexedName(basename, ctr).toString());
                    // This stops at any existing path, not only files. The name is not reserved,
                    // so another process can still create it before the caller does.
                    if (!f.exists()) {
                        break;
                    }
                }
            }
        }

        // If all 999 indexed names exist as files, the last candidate still exists and this
        // throws.
        if (f.exists() && f.isFile()) {
            /* Unable to construct a unique name. */
            throw new LoadException("Unable to construct unique filename for " + basepath);
        }
        return f.toString();
    }

    static final class IndexedName {

        public IndexedName(final String[] basename, final int i) {
            assert basename != null;
            this.indexedName = basename[0]
                    + "["  + String.valueOf(i) + "]"
                    + (basename[1] == null ? "" : "." + basename[1]);
        }

        public final String toString() {
            return this.indexedName;
        }
        private final String indexedName;
    }
}
