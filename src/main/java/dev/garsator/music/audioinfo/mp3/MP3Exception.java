package dev.garsator.music.audioinfo.mp3;

/**
 * General exception class for MP3 format.
 */
public class MP3Exception extends Exception {

  private static final long serialVersionUID = 1L;

  public MP3Exception(String msg) {
    super(msg);
  }

}
