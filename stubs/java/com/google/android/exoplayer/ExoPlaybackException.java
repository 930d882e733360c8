// Stand-in for ExoPlayer 1.x's ExoPlaybackException: wraps the playback error.
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
