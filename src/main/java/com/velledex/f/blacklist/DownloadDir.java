package com.velledex.f.blacklist;

import com.velledex.core.logging.LoggerFactory2;
import com.velledex.q.paths.AppDirectory;
import com.velledex.q.transfer.ReaderFactory;
import com.velledex.core.ResourceNames;

import java.io.File;

import org.slf4j.Logger;

/** Directory for storing downloaded blacklist files. */
public class DownloadDir {
  /**
   * Other classes in the package log through this logger directly.
   */
  static final Logger logger = LoggerFactory2.INSTANCE.getLogger(DownloadDir.class.getName());

  /** Directory for downloaded files. */
  final File dir = new File(AppDirectory.USER_DIR.toString() + File.separator + "blacklist_downloads");
  final ReaderFactory fileSource;


  /**
   * Creates a new download directory using the given file system provider.
   * @param provider File system provider
   */
  public DownloadDir(ReaderFactory provider) {
    // The result is ignored; if the directory cannot be made, later file writes fail instead.
    dir.mkdirs();
    this.fileSource = provider;
  }

  /**
   * Determines the storage file for a particular url.
   * @param url URL to generate a file name for
   * @return The storage file for the url, named by the url's hash
   */
  final File fileFor(String url) {
    // The same URL always maps to the same file, so a new download of that URL replaces the old
    // file.
    return new File(dir, ResourceNames.toHexString(ResourceNames.digest(url)));
  }

}
