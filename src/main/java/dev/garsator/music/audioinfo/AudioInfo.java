package dev.garsator.music.audioinfo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import dev.garsator.music.audioinfo.mp3.ID3v2DataInput;
import dev.garsator.music.audioinfo.mp3.ID3v2Exception;
import dev.garsator.music.audioinfo.mp3.MP3Exception;
import dev.garsator.music.audioinfo.mp3.MP3Input;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Title, artist and cover from the ID3v2 (2.3/2.4) tag and the duration from the first MPEG frame
 * of an MP3, read from a file or a url. Tagged with the item id so a caller can check it still
 * matches.
 */
public class AudioInfo {

  /**
   * readDuration picks the row by version and layer and the column by the 4-bit index. Index 0
   * (free) and 15 (bad) are skipped before any lookup.
   */
  private static final int[][] BITRATES = {
      {0, 32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG1 layer I
      {0, 32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG1 layer II
      {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG1 layer III
      {0, 32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG2/2.5 layer I
      {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}          // MPEG2/2.5 layer II, III
  };
  /**
   * Indexed by the 2-bit version field: 0 is MPEG 2.5, 1 is reserved (all zeros, skipped), 2 is
   * MPEG 2 and 3 is MPEG 1.
   */
  private static final int[][] SAMPLE_RATES = {{11025, 12000, 8000}, {0, 0, 0}, {22050, 24000, 16000}, {44100, 48000, 32000}};

  private String itemId;
  private long size;
  private long duration;
  private String title;
  private String artist;
  private Bitmap cover;

  /**
   * Any failure returns null, a missing file included.
   */
  public static AudioInfo getAudioInfo(File file, String itemId) {
    try {
      InputStream in = new FileInputStream(file);
      try {
        return read(in, file.length(), itemId);
      } finally {
        in.close();
      }
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * One plain GET; only the tag and the first frame are read, the size comes from Content-Length.
   */
  public static AudioInfo getAudioInfo(String url, String itemId) {
    HttpURLConnection connection = null;
    try {
      connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(14000);
      connection.setReadTimeout(20000);
      connection.connect();
      // getContentLength is -1 when the server sends no length. The size is then negative, and
      // without a Xing/Info frame the duration stays 0.
      return read(connection.getInputStream(), connection.getContentLength(), itemId);
    } catch (Throwable e) {
      return null;
    } finally {
      if (connection != null)
        connection.disconnect();
    }
  }

  private static AudioInfo read(InputStream stream, long size, String itemId) throws Exception {
    AudioInfo info = new AudioInfo();
    info.itemId = itemId;
    info.size = size;
    MP3Input input = new MP3Input(new BufferedInputStream(stream));
    ID3v2DataInput data = new ID3v2DataInput(input);

    // The mark lets reset undo the three bytes peeked when there is no tag.
    input.mark(3);
    byte[] id = new byte[3];
    data.readFully(id, 0, 3);
    if (id[0] == 'I' && id[1] == 'D' && id[2] == '3') {
      int version = data.readByte();
      data.readByte(); // revision
      int flags = data.readByte();
      // The syncsafe size counts the tag body only, without the 10-byte header and footer.
      byte[] body = data.readFully(data.readSyncsafeInt());
      // The footer is skipped so that readDuration starts right after the tag.
      if (version == 4 && (flags & 0x10) != 0)
        data.skipFully(10); // footer
      // Version 3 unsynchronises the whole tag. Version 4 does it per frame, below.
      if (version == 3 && (flags & 0x80) != 0)
        body = unsync(body);
      if (version == 3 || version == 4) {
        try {
          // Flag 0x40 marks an extended header. A frame error keeps what was read earlier, and the
          // duration is still looked for.
          info.readFrames(body, version, (flags & 0x40) != 0);
        } catch (Exception ignored) { } // keeps what was read before a bad frame
      }
    } else {
      input.reset();
    }

    try {
      // Only MP3Exception is ignored here; a read error fails the whole call, and the public
      // methods return null.
      info.readDuration(input);
    } catch (MP3Exception ignored) { }
    return info;
  }

  private void readFrames(byte[] body, int version, boolean extHeader) throws Exception {
    ID3v2DataInput data = new ID3v2DataInput(new ByteArrayInputStream(body));
    int left = body.length;
    if (extHeader) {
      // 2.3 counts the size without its own 4 bytes, 2.4 (syncsafe) with them.
      int ext = version == 3 ? data.readInt() : data.readSyncsafeInt() - 4;
      data.skipFully(ext);
      // left counts the bytes of the body still unread.
      left -= ext + 4;
    }
    byte[] picture = null;
    int pictureType = -1;
    // A frame needs more than its 10-byte header.
    while (left > 10) {
      byte[] id = new byte[4];
      data.readFully(id, 0, 4);
      if (id[0] == 0)
        break; // padding
      String frameId = new String(id, "ISO-8859-1");
      // Version 4 sizes are syncsafe; version 3 sizes are plain 32-bit.
      int length = version == 4 ? data.readSyncsafeInt() : data.readInt();
      data.readByte();
      int format = data.readByte();
      left -= 10 + length;
      // Titles already read stay, but the cover is decoded only after the loop, so a bad frame
      // after APIC loses it.
      if (length <= 0 || left < 0)
        throw new ID3v2Exception("Bad frame " + frameId + " of " + length + " bytes");
      if (!frameId.equals("TIT2") && !frameId.equals("TPE1") && !frameId.equals("APIC")
          || (version == 3 ? (format & 0xc0) : (format & 0x0c)) != 0) { // compressed or encrypted
        data.skipFully(length);
        continue;
      }
      byte[] frame = data.readFully(length);
      int start = 0;
      if (version == 4) {
        // In version 4 format flags, 0x02 is frame unsynchronisation and 0x01 adds a 4-byte data
        // length before the data.
        if ((format & 0x02) != 0)
          frame = unsync(frame);
        if ((format & 0x01) != 0)
          start = 4; // data length indicator
      }
      if (frameId.equals("APIC")) {
        int encoding = frame[start];
        // The MIME type is always a one-byte string, hence encoding 0.
        int pos = end(frame, start + 1, 0) + 1; // after the MIME type
        int type = frame[pos];
        // A UTF-16 description ends in two zero bytes, other encodings in one.
        pos = end(frame, pos + 1, encoding) + (encoding == 1 || encoding == 2 ? 2 : 1); // after the description
        // The first picture is kept, unless a later one is a front cover (type 3) and the kept one
        // is not.
        if (picture == null || type == 3 && pictureType != 3) {
          picture = new byte[frame.length - pos];
          System.arraycopy(frame, pos, picture, 0, picture.length);
          pictureType = type;
        }
      } else {
        String text = text(frame, start);
        if (frameId.equals("TIT2"))
          title = text;
        else
          artist = text;
      }
    }
    if (picture != null)
      cover = BitmapFactory.decodeByteArray(picture, 0, picture.length);
  }

  /**
   * Finds the first MPEG frame after the tag: the Xing/Info frame count gives the duration of a VBR
   * file, otherwise the bytes of audio divided by the bitrate.
   */
  private void readDuration(MP3Input input) throws Exception {
    long start = input.getPosition();
    // Only the first 16 KiB after the tag are searched for a frame.
    byte[] b = new byte[16 * 1024];
    int n = 0;
    int count;
    while (n < b.length && (count = input.read(b, n, b.length - n)) > 0)
      n += count;
    for (int i = 0; i + 4 <= n; i++) {
      // An MPEG frame starts with 11 set bits.
      if ((b[i] & 0xff) != 0xff || (b[i + 1] & 0xe0) != 0xe0)
        continue;
      int version = (b[i + 1] >> 3) & 3;
      int layer = (b[i + 1] >> 1) & 3;
      int bitrateIndex = (b[i + 2] >> 4) & 0x0f;
      int rateIndex = (b[i + 2] >> 2) & 3;
      // Skips the reserved version, the reserved layer, free or bad bitrates and the reserved
      // sample rate.
      if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3)
        continue;
      // The layer field is 3 for I, 2 for II and 1 for III. So for MPEG 1 the row is 3 - layer,
      // e.g. layer III gives row 2.
      int kbps = BITRATES[version == 3 ? 3 - layer : (layer == 3 ? 3 : 4)][bitrateIndex];
      int sampleRate = SAMPLE_RATES[version][rateIndex];
      // Samples per frame are 384 for layer I, 576 for layer III of MPEG 2/2.5, and 1152
      // otherwise.
      int samples = layer == 3 ? 384 : (layer == 1 && version != 3 ? 576 : 1152);
      boolean mono = ((b[i + 3] >> 6) & 3) == 3;
      // The Xing tag follows the 4-byte header and the side info, e.g. MPEG 1 stereo gives 4 + 32
      // = 36.
      int xing = i + (version == 3 ? (mono ? 21 : 36) : (mono ? 13 : 21));
      // Bit 0 of the flags means a frame count follows at offset 8.
      if (xing + 12 <= n && (tag(b, xing, "Xing") || tag(b, xing, "Info")) && (b[xing + 7] & 1) != 0) {
        long frames = int32(b, xing + 8) & 0xffffffffL;
        // E.g. 10000 frames × 1152 × 1000 / 44100 = 261224 ms.
        duration = frames * samples * 1000 / sampleRate;
      } else if (size > 0) {
        // kbps is bits per millisecond, so 4,000,000 bytes at 128 kbps give 250000 ms. Bytes after
        // the audio, such as a trailing tag, are counted too.
        duration = (size - start - i) * 8 / kbps;
      }
      return;
    }
    // Thrown so read keeps the tag fields with a duration of 0.
    throw new MP3Exception("No frame in the first " + n + " bytes");
  }

  private static boolean tag(byte[] b, int pos, String tag) {
    for (int i = 0; i < 4; i++)
      if (b[pos + i] != tag.charAt(i))
        return false;
    return true;
  }

  private static int int32(byte[] b, int pos) {
    return ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
  }

  /**
   * Index of the terminator of a string starting at pos: one zero byte, or two on a two-byte
   * boundary for UTF-16 (encodings 1 and 2). Returns the array length when there is none.
   */
  private static int end(byte[] b, int pos, int encoding) {
    boolean wide = encoding == 1 || encoding == 2;
    for (int i = pos; i < b.length; i += wide ? 2 : 1)
      if (b[i] == 0 && (!wide || i + 1 < b.length && b[i + 1] == 0))
        return i;
    return b.length;
  }

  /**
   * A text frame: the encoding byte, then the text; only the first of several values is kept.
   */
  private static String text(byte[] b, int pos) throws Exception {
    // Encoding 1 is decoded as "UTF-16", which reads the byte order mark. The other encodings use
    // a fixed order.
    String[] charsets = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
    int encoding = b[pos];
    // Only the text up to the first terminator is taken, so later values of a multi-value frame
    // are dropped.
    String text = new String(b, pos + 1, end(b, pos + 1, encoding) - pos - 1, charsets[encoding & 3]);
    return text.trim();
  }

  /**
   * Undoes the unsynchronisation: every 0xFF 0x00 pair loses its 0x00.
   */
  private static byte[] unsync(byte[] b) {
    byte[] out = new byte[b.length];
    int n = 0;
    for (int i = 0; i < b.length; i++) {
      out[n++] = b[i];
      // A final 0xFF with nothing after it is kept as it is.
      if ((b[i] & 0xff) == 0xff && i + 1 < b.length && b[i + 1] == 0)
        i++;
    }
    // The copy is cut to the bytes actually kept.
    byte[] result = new byte[n];
    System.arraycopy(out, 0, result, 0, n);
    return result;
  }

  public String getItemId() {
    return itemId;
  }

  public long getSize() {
    return size;
  }

  public long getDuration() {
    return duration;
  }

  public String getTitle() {
    return title;
  }

  public String getArtist() {
    return artist;
  }

  public Bitmap getCover() {
    return cover;
  }

}
