// Stand-in for ExoPlayer 1.x's DefaultAllocator: MediaPlayer buffers by itself.
package com.google.android.exoplayer.upstream;

public class DefaultAllocator implements Allocator {

    /**
     * The size is ignored.
     */
    public DefaultAllocator(int individualAllocationSize) {
    }
}
