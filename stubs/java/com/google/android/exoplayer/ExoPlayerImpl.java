// Stand-in for ExoPlayer 1.x's player implementation: plays the prepared source's Uri with
// android.media.MediaPlayer and reports states and errors to the listeners on the main thread.
package com.google.android.exoplayer;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

final class ExoPlayerImpl implements ExoPlayer, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    // The MediaPlayer is created, driven and released on the main thread only.
    private volatile MediaPlayer player;
    private volatile boolean prepared, released, playWhenReady;
    private volatile int state = STATE_IDLE;
    private volatile long duration = -1;

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void prepare(TrackRenderer... renderers) {
        // Only the first renderer is read, and it must be a MediaCodecAudioTrackRenderer over an
        // ExtractorSampleSource with a DefaultUriDataSource; any other setup throws
        // ClassCastException here, where ExoPlayer accepts any TrackRenderer.
        final ExtractorSampleSource source = (ExtractorSampleSource) ((MediaCodecAudioTrackRenderer) renderers[0]).source;
        final DefaultUriDataSource data = (DefaultUriDataSource) source.dataSource;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (released) {
                    return;
                }
                releasePlayer();
                setState(STATE_PREPARING);
                try {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("User-Agent", data.userAgent);
                    player = new MediaPlayer();
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setOnPreparedListener(ExoPlayerImpl.this);
                    player.setOnCompletionListener(ExoPlayerImpl.this);
                    player.setOnErrorListener(ExoPlayerImpl.this);
                    player.setOnInfoListener(ExoPlayerImpl.this);
                    player.setDataSource(data.context, source.uri, headers);
                    player.prepareAsync();
                } catch (Throwable e) {
                    fail(e);
                }
            }
        });
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp != player) {
            return;
        }
        prepared = true;
        duration = mp.getDuration() > 0 ? mp.getDuration() : -1;
        if (playWhenReady) {
            mp.start();
        }
        // STATE_BUFFERING is reported only when MediaPlayer signals buffering, so this usually
        // goes straight from PREPARING to READY, unlike ExoPlayer, which passes through BUFFERING.
        setState(STATE_READY);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (mp == player) {
            setState(STATE_ENDED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (mp == player) {
            fail(new IOException("MediaPlayer error " + what + ", " + extra));
        }
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        if (mp == player && what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            setState(STATE_BUFFERING);
        } else if (mp == player && what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            setState(STATE_READY);
        }
        return false;
    }

    /** As in ExoPlayer, an error is reported first and the player then falls back to idle. */
    private void fail(Throwable e) {
        final ExoPlaybackException error = new ExoPlaybackException(e);
        final Listener[] targets = listeners.toArray(new Listener[0]);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : targets) {
                    listener.onPlayerError(error);
                }
            }
        });
        releasePlayer();
        setState(STATE_IDLE);
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
            notifyState();
        }
    }

    /** Only the listeners registered at the change hear of it. */
    private void notifyState() {
        final boolean playWhenReady = this.playWhenReady;
        final int state = this.state;
        final Listener[] targets = listeners.toArray(new Listener[0]);
        main.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : targets) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void releasePlayer() {
        MediaPlayer mp = player;
        player = null;
        prepared = false;
        duration = -1;
        if (mp != null) {
            mp.release();
        }
    }

    /**
     * onPlayWhenReadyCommitted is never called here, unlike ExoPlayer, which calls it once the
     * change takes effect.
     */
    @Override
    public void setPlayWhenReady(final boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        main.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = player;
                if (mp != null && prepared && state != STATE_ENDED) {
                    if (playWhenReady) {
                        mp.start();
                    } else {
                        mp.pause();
                    }
                }
            }
        });
        notifyState();
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    /**
     * A seek made before MediaPlayer is prepared is dropped here, whereas ExoPlayer keeps it and
     * starts from that position.
     */
    @Override
    public void seekTo(final long positionMs) {
        main.post(new Runnable() {
            @Override
            public void run() {
                MediaPlayer mp = player;
                if (mp != null && prepared) {
                    mp.seekTo((int) positionMs);
                }
            }
        });
    }

    @Override
    public void stop() {
        main.post(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
                setState(STATE_IDLE);
            }
        });
    }

    @Override
    public void release() {
        released = true;
        listeners.clear();
        main.post(new Runnable() {
            @Override
            public void run() {
                releasePlayer();
            }
        });
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public long getCurrentPosition() {
        MediaPlayer mp = player;
        return mp != null && prepared ? mp.getCurrentPosition() : 0;
    }
}
