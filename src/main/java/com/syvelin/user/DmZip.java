/*
 * Copies streams and compresses or expands byte arrays in memory with zlib via the Deflater and
 * Inflater streams, so deflate output is the input format inflate expects. The copy helpers leave
 * both streams open for the caller to close.
 */
package com.syvelin.user;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class DmZip {
  public static int copy(InputStream input, OutputStream output) throws IOException {
    long count = copyLarge(input, output);
    // Every byte is still copied; only the returned count turns into -1 once it exceeds
    // Integer.MAX_VALUE.
    if (count > Integer.MAX_VALUE) {
      return -1;
    }
    return (int) count;
  }

  public static long copyLarge(InputStream input, OutputStream output) throws IOException {
    byte[] buffer = new byte[4096];
    long count = 0;
    int n = 0;
    // Only -1 ends the loop, so a read of zero bytes simply reads again.
    while (-1 != (n = input.read(buffer))) {
      output.write(buffer, 0, n);
      count += n;
    }
    return count;
  }

  public static byte[] deflate(byte[] input) {
    ByteArrayOutputStream ba = new ByteArrayOutputStream();
    DeflaterOutputStream out = new DeflaterOutputStream(ba);
    try {
      out.write(input);
      out.flush();
    } catch (IOException e) {
    } finally {
      try {
        // close finishes the deflate stream and writes its trailer; flush alone does not, which is
        // why the array is taken only after close.
        out.close();
      } catch (IOException e) {
      }
    }
    return ba.toByteArray();
  }

  /**
   * Returns null when the data cannot be inflated, dropping any bytes already expanded.
   */
  public static byte[] inflate(byte[] input) {
    ByteArrayInputStream ba = new ByteArrayInputStream(input);
    InflaterInputStream in = new InflaterInputStream(ba);
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      copy(in, baos);
    } catch (IOException e) {
      // corrupt or truncated data
      return null;
    } finally {
      try {
        in.close();
      } catch (IOException e) {
      }
    }
    return baos.toByteArray();
  }
  /**
   * Reads the source to its end but does not close it.
   */
  public static byte[] toByteArray(final InputStream source) throws IOException {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    copy(source, output);
    return output.toByteArray();
  }
}
