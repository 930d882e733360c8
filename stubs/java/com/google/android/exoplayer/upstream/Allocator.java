// Stand-in for ExoPlayer 1.x's Allocator: MediaPlayer buffers by itself.
package com.google.android.exoplayer.upstream;

public interface Allocator {
}
