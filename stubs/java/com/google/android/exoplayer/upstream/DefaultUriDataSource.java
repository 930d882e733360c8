// Stand-in for ExoPlayer 1.x's DefaultUriDataSource: the context and User-Agent MediaPlayer opens the Uri with.
package com.google.android.exoplayer.upstream;

import android.content.Context;

public class DefaultUriDataSource implements DataSource {
    public final Context context;
    public final String userAgent;

    /**
     * The listener is dropped and is never told of any transfer.
     */
    public DefaultUriDataSource(Context context, TransferListener listener, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }
}
