/*
 * Closes streams while ignoring IOException, and copies one stream into another in 8 KB chunks.
 */
package com.weltazo.wflibrary.support;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

  private IoUtils() {
  }

  public static void close(Closeable closeable) {
    closeQuietly(closeable);
  }

  public static void closeQuietly(Closeable closeable) {
    if (closeable == null) return;
    try {
      closeable.close();
    } catch (IOException ignored) {
    }
  }

  /**
   * Neither stream is closed or flushed here; the caller still owns both.
   */
  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[8192];
    int read;
    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
  }
}
