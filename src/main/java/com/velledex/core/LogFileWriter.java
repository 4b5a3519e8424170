package com.velledex.core;

import org.apache.commons.io.IOUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements the logic for writing batches of log lines into a file. Calls are serialized by a
 * lock, and at most 250 lines are written per call.
 */
public final class LogFileWriter {
  public File file;
  public final Lock lock = new ReentrantLock();

  public final void writeLines(Queue<String> lines) throws IOException {
    // An empty queue returns before the lock is taken, so no file is opened.
    if (lines == null || lines.isEmpty()) {
      return;
    }

    lock.lock();
    BufferedWriter writer;
    try {
      if (file != null) {
        // The writer opens in append mode, so existing content is kept.
        writer = new BufferedWriter(new FileWriter(file, true));
      } else {
        // Without a destination, lines cannot be persisted.
        return;
      }

      try {
        // Lines beyond 250 stay in the queue for the next call.
        int maxLines = 250;
        int count = 0;
        while (count < maxLines) {
          // poll removes each line before it is written, so a write failure loses that line.
          String line = lines.poll();
          if (line == null) {
            break;
          }

          writer.write(line);
          writer.newLine();
          count++;
        }
      } finally {
        IOUtils.closeQuietly(writer);
      }
    } finally {
      lock.unlock();
    }
  }
}
