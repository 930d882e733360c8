// Stand-in for ExoPlayer 1.x's MediaCodecSelector: MediaPlayer picks its own decoder.
package com.google.android.exoplayer;

public interface MediaCodecSelector {
    MediaCodecSelector DEFAULT = new MediaCodecSelector() {
    };
}
