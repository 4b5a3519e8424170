/*
 * Opens each requested file as a new AndroidDirectoryReader carrying the given tag, one reader per
 * call.
 */
package com.velledex.cacheengine;

import com.velledex.q.transfer.NameReader;
import com.velledex.q.transfer.ReaderFactory;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

public final class DirectoryReaderFactory implements ReaderFactory {

  @Inject
  public DirectoryReaderFactory() {
    super();
  }

  /**
   * Any IOException raised while building the reader reaches the caller unwrapped.
   */
  @Override
  public NameReader open(File file, Long tag) throws IOException {
    return new AndroidDirectoryReader(file, tag);
  }
}
