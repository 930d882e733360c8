/*
 * Reads exact byte counts and big-endian integers from a stream for ID3v2 tag parsing, and turns
 * any short read or skip into an EOFException.
 */
package dev.garsator.music.audioinfo.mp3;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The source of data for ID3v2 parser.
 */
public class ID3v2DataInput {

  private final InputStream input;

  public ID3v2DataInput(InputStream in) {
    input = in;
  }

  public final void readFully(byte[] b, int off, int len) throws IOException {
    int n = 0;
    // Loops because read may return fewer bytes than asked for; a zero or negative count ends the
    // read with EOFException.
    while (n < len) {
      int count = input.read(b, off + n, len - n);
      if (count <= 0)
        throw new EOFException();
      n += count;
    }
  }
  
  /**
   * A bad len or a short stream throws to the caller, so no tag is parsed from a partial read.
   */
  public byte[] readFully(int len) throws IOException {
	    byte[] b = new byte[len];
	    readFully(b, 0, len);
	    return b;
  }

  public void skipFully(long ln) throws IOException {
    long n = 0;
    while (n < ln) {
      long count = input.skip(ln - n);
      if (count <= 0)
    	  throw new EOFException();
      n += count;
    }
  }

  public byte readByte() throws IOException {
    int ch = input.read();
    if (ch < 0)
      throw new EOFException();
    return (byte)ch;
  }

  /**
   * Big-endian: the first byte read is the most significant.
   */
  public int readInt() throws IOException {
    return ((readByte() &0xff) << 24)
         | ((readByte() &0xff) << 16)
         | ((readByte() &0xff) << 8)
         | (readByte() &0xff);
  }

  /**
   * Keeps only the low seven bits of each of four bytes, giving a 28-bit value; for example, bytes
   * 00 00 02 01 yield (2 << 7) | 1 = 257.
   */
  public int readSyncsafeInt() throws IOException {
    return ((readByte() &0x7f) << 21)
         | ((readByte() &0x7f) << 14)
         | ((readByte() &0x7f) << 7)
         | (readByte() &0x7f);
  }
  
  
}
