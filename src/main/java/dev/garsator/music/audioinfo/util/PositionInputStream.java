/*
 * Wraps a stream and counts the bytes that read and skip actually consume, so a caller can ask how
 * far into the data it is. The count starts at 0 or at a given offset. mark saves the count next
 * to the wrapped stream's mark, and reset restores both together.
 */
package dev.garsator.music.audioinfo.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read or skipped; reset() goes back to the position of the last mark().
 */
public class PositionInputStream extends FilterInputStream {

  private long position;
  private long positionMark;

  public PositionInputStream(InputStream delegate) {
    this(delegate, 0L);
  }

  public PositionInputStream(InputStream delegate, long position) {
    super(delegate);
    this.position = position;
  }

  @Override
  public synchronized void mark(int readlimit) {
    super.mark(readlimit);
    positionMark = position;
  }

  @Override
  public synchronized void reset() throws IOException {
    super.reset();
    position = positionMark;
  }

  @Override
  public int read() throws IOException {
    int data = super.read();
    // A return of -1 means end of stream, so nothing was consumed and the count stays put.
    if (data >= 0)
      position++;
    return data;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    int count = super.read(b, off, len);
    if (count > 0)
      position += count;
    return count;
  }

  @Override
  public long skip(long n) throws IOException {
    long count = super.skip(n);
    // skip may move fewer bytes than asked, or none, so only the returned count is added.
    if (count > 0)
      position += count;
    return count;
  }

  public long getPosition() {
    return position;
  }

}
