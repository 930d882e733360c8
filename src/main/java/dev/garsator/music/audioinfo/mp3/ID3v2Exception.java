/*
 * Checked exception carrying a message for failed ID3v2 tag parsing.
 */
package dev.garsator.music.audioinfo.mp3;

public class ID3v2Exception extends Exception {

  private static final long serialVersionUID = 1L;

  public ID3v2Exception(String msg) {
    super(msg);
  }

}
