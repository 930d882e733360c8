// Stand-in for ExoPlayer 1.x's ExtractorSampleSource: the Uri to play and the DataSource to read it with.
package com.google.android.exoplayer.extractor;

import android.net.Uri;

import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;

public class ExtractorSampleSource implements SampleSource {
    public final Uri uri;
    public final DataSource dataSource;

    /**
     * The allocator and the buffer size are ignored, unlike in ExoPlayer.
     */
    public ExtractorSampleSource(Uri uri, DataSource dataSource, Allocator allocator, int requestedBufferSize) {
        this.uri = uri;
        this.dataSource = dataSource;
    }
}
