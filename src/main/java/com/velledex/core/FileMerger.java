package com.velledex.core;

import java.io.File;
import java.io.IOException;

/** Utility class to merge files on the disk. */
public interface FileMerger {

  /**
   * Merges all the files defined by {@code rawFilePaths} into a single file at {@code
   * mergedFilePath}.
   *
   * @param mergedFilePath Full path of merged file on the disk.
   * @param rawFilePaths Paths of files to merge.
   * @return the File object of merged file.
   */
  File mergeToFile(String mergedFilePath, String[] rawFilePaths) throws IOException;
}
