package com.velledex.cacheengine;

import static org.junit.Assert.assertEquals;

import com.velledex.q.transfer.FileLister;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The cache directory walk: FileLister reads the names through the native directory reader.
 */
public class DirectoryReaderFactoryTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsEveryEntryOfTheDirectory() throws Exception {
        folder.newFile("a.hdr");
        folder.newFile("b.body");
        folder.newFolder("account");
        final List<String> names = new ArrayList<String>();
        // The filter accepts every name, so the subdirectory is listed along with the files.
        for (File file : new FileLister(folder.getRoot(), new DirectoryReaderFactory()).listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return true;
            }
        })) {
            names.add(file.getName());
        }
        // The names are sorted so the check does not depend on the order the directory is read in.
        Collections.sort(names);
        assertEquals(java.util.Arrays.asList("a.hdr", "account", "b.body"), names);
    }

    @Test
    public void aMissingDirectoryGivesNoEntries() {
        // A directory that does not exist gives an empty list, not null or an exception.
        assertEquals(0, new FileLister(new File(folder.getRoot(), "gone"), new DirectoryReaderFactory())
                .listFiles((FilenameFilter) (dir, name) -> true).size());
    }
}
