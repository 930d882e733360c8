// Stand-in for ExoPlayer 1.x's DataSource: how the player reads a source.
package com.google.android.exoplayer.upstream;

public interface DataSource {
}
