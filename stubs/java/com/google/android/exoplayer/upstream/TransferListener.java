// Stand-in for ExoPlayer 1.x's TransferListener: the stand-in reports no transfers.
package com.google.android.exoplayer.upstream;

public interface TransferListener {
}
