/*
 * Stream decoder that copies bytes unchanged and returns the number copied, closing both streams
 * afterwards whether the copy succeeds or throws.
 */
package com.velledex.f.blacklist;

import com.velledex.q.transfer.StreamDecoder;
import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Copies a stream without decoding it. */
final class PlainFileCopier implements StreamDecoder {
  @Override
  public long decode(InputStream stream, OutputStream local)
      throws IOException {
    try {
      return IOUtils.copyLarge(stream, local);
    } finally {
      // Quiet closing means an error on close never replaces the copy's result or exception.
      IOUtils.closeQuietly((Closeable) stream);
      IOUtils.closeQuietly(local);
    }
  }
}
