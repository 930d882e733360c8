// Stand-in for ExoPlayer 1.x's MediaCodecAudioTrackRenderer: carries its source to the player.
package com.google.android.exoplayer;

public class MediaCodecAudioTrackRenderer extends TrackRenderer {
    public final SampleSource source;

    /**
     * The selector is ignored here; the real renderer uses it to choose a decoder.
     */
    public MediaCodecAudioTrackRenderer(SampleSource source, MediaCodecSelector mediaCodecSelector) {
        this.source = source;
    }
}
