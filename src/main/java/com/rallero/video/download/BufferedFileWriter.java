/*
 * Collects small writes in a 128 KiB in-memory buffer and passes them to a FileOutputStream from
 * FileStreamFactory, telling an optional listener how many bytes each real stream write carried. A
 * write at least as large as the buffer pushes out pending bytes and then goes straight to the
 * stream. The public methods are synchronized on the writer, and close writes what is still
 * pending before closing the stream.
 */
package com.rallero.video.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import com.rallero.video.file.FileStreamFactory;

public final class BufferedFileWriter
{
  protected byte[] buffer;
  protected int bufferPos;
  private FileOutputStream stream = null;
  
  private byte[] scratch = new byte[8];
  private WriteListener listener;
  
  public BufferedFileWriter(File file, long seekPos, WriteListener listener)
    throws FileNotFoundException
  {
    // Start over, resume at seekPos, or append, depending on what is already on disk
    if ((seekPos == 0L) || (file.length() == 0L)) {
      this.stream = FileStreamFactory.open(file, false);
    } else if (file.length() > seekPos) {
      this.stream = FileStreamFactory.open(file, seekPos);
    } else {
      this.stream = FileStreamFactory.open(file, true);
    }
    this.buffer = new byte[131072];
    this.listener = listener;
  }
  
  public final synchronized void write(byte[] buffer, int length)
    throws IOException
  {
    ensureOpen();
    // Pending bytes are flushed before the large write, so the file keeps the caller's byte order.
    if (length >= this.buffer.length)
    {
      flushBuffer();
      
      this.stream.write(buffer, 0, length);
      if (this.listener != null) {
        this.listener.onBytesWritten(length);
      }
    }
    else
    {
      int off = 0;
      if (131072 - length < 0) {
        throw new ArrayIndexOutOfBoundsException("Offset out of bounds: " + off);
      }
      if (length < 0) {
        throw new ArrayIndexOutOfBoundsException("Length out of bounds: " + length);
      }
      // The flush happens even when the chunk exactly fills the remaining space: with bufferPos
      // 131000 and length 72, the buffer is flushed and the chunk is copied to position 0.
      if (length >= this.buffer.length - this.bufferPos) {
        flushBuffer();
      }
      System.arraycopy(buffer, off, this.buffer, this.bufferPos, length);
      // Bytes copied here are reported to the listener only when flushBuffer later writes them
      // out.
      this.bufferPos += length;
    }
  }
  
  private void flushBuffer()
    throws IOException
  {
    if (this.bufferPos > 0)
    {
      this.stream.write(this.buffer, 0, this.bufferPos);
      if (this.listener != null) {
        this.listener.onBytesWritten(this.bufferPos);
      }
      this.bufferPos = 0;
    }
  }
  
  private void ensureOpen()
    throws IOException
  {
    if (this.buffer == null) {
      throw new IOException("RandomAccessFile is closed");
    }
  }
  
  public final synchronized void flush()
    throws IOException
  {
    ensureOpen();
    flushBuffer();
  }
  
  public final synchronized void close()
    throws IOException
  {
    // Pending bytes are written before the stream is closed, which happens even when that fails.
    try {
      flushBuffer();
    } finally {
      this.stream.close();
    }
  }
  
  public static abstract interface WriteListener
  {
    public abstract void onBytesWritten(int byteCount);
  }
}
