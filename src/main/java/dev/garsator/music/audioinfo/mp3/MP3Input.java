/*
 * Wraps a stream in PositionInputStream and adds exact-length read and skip helpers that throw
 * EOFException when the stream ends early.
 */
package dev.garsator.music.audioinfo.mp3;

import dev.garsator.music.audioinfo.util.PositionInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MP3Input extends PositionInputStream {

  public MP3Input(InputStream delegate) throws IOException {
    super(delegate);
  }

  public MP3Input(InputStream delegate, long pos) {
    super(delegate, pos);
  }

  public final void readFully(byte[] b, int off, int len) throws IOException {
    int n = 0;
    while (n < len) {
      // Calls the inherited read rather than the delegate, so every read goes through
      // PositionInputStream; a zero or negative count throws EOFException.
      int count = read(b, off + n, len - n);
      if (count <= 0)
        throw new EOFException();
      n += count;
    }
  }

  public void skipFully(long ln) throws IOException {
    long n = 0;
    while (n < ln) {
      long count = skip(ln - n);
      if (count <= 0)
        throw new EOFException();
      n += count;
    }
  }

  @Override
  public String toString() {
    // Reports the value of getPosition.
    return "mp3[pos=" + getPosition() + "]";
  }

  
}
