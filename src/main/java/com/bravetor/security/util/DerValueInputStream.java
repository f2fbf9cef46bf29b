package com.bravetor.security.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Utility class that keeps track of how many bytes it has consumed.
 */
public class DerValueInputStream extends FilterInputStream {
	
  /* The number of bytes remaining in the current DER value */
  protected int remainingBytes = Integer.MAX_VALUE;
  protected final int tag;
  private boolean streamEnded;

  public DerValueInputStream(InputStream in) throws IOException, DerFormatException {
    super(in);
    // Tag and length are read through this stream while remainingBytes is still Integer.MAX_VALUE,
    // so the limit does not stop them; the length then replaces the counter, and the header bytes
    // do not count against it. onDataRead already fires for these header bytes during
    // construction.
    tag = read();
    remainingBytes = DerInputStreamHelper.readDERLength(this);
  }

  // Override close as a no-op, to avoid closing the wrapped stream.
  @Override
  public void close() {}
  
  /**
   * Override this method to get callback when this stream has ended
   *
   * @throws IOException
   * @throws RuntimeException
   */
  protected void onStreamEnd() throws IOException, RuntimeException {}

  /**
   * Callback for each buffer of data read
   * @param data
   * @param off
   * @param len
   * @throws RuntimeException
   */
  protected void onDataRead(byte[] data, int off, int len) throws RuntimeException {}
  /**
   * Callback for each single byte read
   * @param b
   * @throws RuntimeException
   */
  protected void onDataRead(byte b) throws RuntimeException  {}
  
  @Override
  public int available() throws IOException {
    // must not report greater value than bytes remaining in this value as we do not want the wrapped
    // stream to be consumed as well
    return Math.min(super.available(), this.remainingBytes);
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    try {
      if (remainingBytes <= 0)
        return -1;
      // Clamped so the wrapped stream is never read past the end of this value.
      len = Math.min(remainingBytes, len);
      int result = in.read(b, off, len);
      if (result != -1) {
        remainingBytes -= result;
        onDataRead(b, off, result);
      }
      return result;
    } finally {
      // In finally, so the end callback also runs when the value ends or has ended, whatever this
      // call returns.
      if (remainingBytes <= 0)
        checkStreamEnd();
    }
  }

  @Override
  public int read() throws IOException {
    try {
      if (remainingBytes <= 0)
        return -1;
      int ch = in.read();
      if (ch != -1) {
        --remainingBytes;
        onDataRead((byte) ch);
      }
      return ch;
    } finally {
      if (remainingBytes <= 0)
        checkStreamEnd();
    }
  }

  /**
   * Calls {@link #onStreamEnd()} the first time the end of this value is reached.
   *
   * @throws IOException
   * @throws RuntimeException
   */
  protected void checkStreamEnd() throws IOException, RuntimeException {
    // streamEnded makes onStreamEnd run at most once, however many reads follow the end.
    if (!streamEnded) {
      streamEnded = true;
      onStreamEnd();
    }
  }

  @Override
  public long skip(long n) throws IOException {
    long skippedBytes = 0;
    // Skips byte by byte through read(), so the counter, the data callbacks and the end check all
    // see the skipped bytes.
    for (long i = 0; i < n; i++) {
      if (read() == -1)
        break;
      skippedBytes++;
    }
    return skippedBytes;
  }

  /**
   * Returns the number of bytes remaining in this DER value.
   */
  public int remainingLength() {
    return remainingBytes;
  }

  /**
   * Returns the tag that was read from the stream.
   */
  public int getTag() {
    return tag;
  }

}
