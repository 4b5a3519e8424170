/*
 * Collects every file name the listing offers into the given list while rejecting each file, so
 * callers read the names from the list instead of the listing result.
 */
package com.velledex.f.blacklist;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

final class ListingFilter implements FilenameFilter {
  final DownloadDir downloadDir;
  final List names;
  ListingFilter( DownloadDir downloadDir, List names) {
    this.downloadDir = downloadDir;
    this.names = names;
  }
  @Override
  public boolean accept(File file, String filename) {
    names.add(filename);
    // only collects the names; no file is accepted
    return false;
  }
}
