/*
 * Keeps one process-wide audio player that plays a queue of AudioVK items through either Android's
 * MediaPlayer or ExoPlayer, chosen by the isOldPlayer flag. setPlayer fills the queue and the
 * parallel indexs id list on a worker thread, then calls go() on the UI thread. go() releases the
 * previous engine, resolves the item at activeIndex to a uri and builds a new engine; when there
 * is no uri or playback fails, getUrl refetches the item from the API and calls go() again.
 * Completion, next, prev, delete and most error paths lead back into go(), and a Timer publishes
 * the position in seconds while playing. Results reach the UI as NotificationCenter posts rather
 * than return values, and MusicPlayerService is started with the first track and stopped by
 * finishPlayer.
 */
package dev.garsator.music.MusicPlayer;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecSelector;
import com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.google.android.exoplayer.upstream.Allocator;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.APIGet;
import dev.garsator.music.AppLog;
import dev.garsator.music.AppSettings;
import dev.garsator.music.Application;
import dev.garsator.music.Helper;
import dev.garsator.music.Log;
import dev.garsator.music.NotificationCenter;
import dev.garsator.music.audioinfo.AudioInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance is shared through getInstance. It registers itself as the listener of both engines,
 * so callbacks from whichever engine is in use arrive in the methods below and drive the same
 * queue state.
 */
public class MusicPlayer implements ExoPlayer.Listener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    public static final String LOG = "MusicPlayer";

    /**
     * Each progress-timer tick holds this lock only while it posts its runnable to the UI thread,
     * not while the runnable runs.
     */
    private final Object sync = new Object();

    /**
     * Values returned by togglePlayPause and getStatusAudio. QUEUE marks an item that is in the
     * queue but is not the active one.
     */
    public static final int STATUS_NOT_PLAY = 1;
    public static final int STATUS_PLAY = 2;
    public static final int STATUS_PAUSE = 3;
    public static final int STATUS_LOADING = 4;
    public static final int STATUS_QUEUE = 5;

    /**
     * Item ids in the same order as audios, used by getStatusAudio for membership by id.
     * setPlayer, addAudio, delete and updateItem insert or remove here at the same index as in
     * audios.
     */
    private static ArrayList<String> indexs = new ArrayList<>();
    /**
     * Static, so the queue and the active item are shared with other classes. finishPlayer sets
     * audios to null, and the methods below check for that before using it.
     */
    public static ArrayList<AudioVK> audios = new ArrayList<>();
    public static AudioVK activeAudio = null;
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile MusicPlayer Instance = null;

    private boolean isReplay = false;
    private boolean isShuffle = false;
    /**
     * Playback position in whole seconds. The progress timer refreshes it and go() resets it to 0.
     */
    public int currentDuration = 0;
    /**
     * Set by go() and getUrl, and cleared when the engine reports ready or prepared. While it is
     * set, togglePlayPause does nothing and getStatusAudio reports LOADING for the active item.
     */
    private boolean isLoading = false;
    /**
     * Url refetches already made for the active track. A play error goes on counting from here, so
     * a refreshed url that still fails is given up after 5; a track change starts again at 0.
     */
    private int urlAttempts = 0;
    private MediaPlayer mediaPlayerOld = null;

    /**
     * -1 means there is no queue. Otherwise it is the position in audios that go() plays.
     */
    public int activeIndex = -1;
    /**
     * Tag and cover data for the active track, filled by getCover. It is cleared on each go() and
     * on every track change.
     */
    private AudioInfo audioInfo = null;


    private ExoPlayer exoPlayer = null;
    /**
     * Allocation segments of 4096 bytes. 256 of them give ExtractorSampleSource a requested buffer
     * of 1,048,576 bytes.
     */
    private static final int BUFFER_SEGMENT_SIZE = 64 * 64;
    private static final int BUFFER_SEGMENT_COUNT = 256;

    /**
     * Read once, when the instance is built. checkOldPlayer compares it with the current setting,
     * and go() sets it to true when ExoPlayer setup fails.
     */
    private boolean isOldPlayer = !AppSettings.getInstance().isNewPlayer();


    /**
     * Re-reads the engine setting. On a change, finishPlayer runs before the flag is updated,
     * because stop() picks which engine to release by the current flag. The running engine is
     * therefore released by its own branch.
     */
    public void checkOldPlayer() {
        boolean isOld_new = false;
        if (!AppSettings.getInstance().isNewPlayer()) {
            isOld_new = true;
        }
        if (isOld_new != isOldPlayer) {
            finishPlayer();
        }
        isOldPlayer = isOld_new;
    }

    /**
     * Replaces the queue with _items and moves activeIndex to the entry whose id matches the
     * active item, taking that entry as activeAudio. If nothing matches, activeIndex keeps its old
     * value. With activeAudio null, the comparison throws into the catch-all after the queue has
     * already been replaced.
     */
    public void move(ArrayList<AudioVK> _items) {
        try {
            if (_items == null || _items.size() == 0) { return; }
            audios = _items;
            if (audios.size() == 0) {return;}
            AudioVK _audio = null;
            for (int i = 0; i < audios.size(); i++) {
                _audio = audios.get(i);
                if (_audio.getItemId().equals(activeAudio.getItemId())) {
                    activeIndex = i;
                    activeAudio = _audio;
                    break;
                }
            }
            // _audio is non-null whenever the list had an element, so updatePlayList is posted
            // with the new queue. If audios is reassigned to an empty list during the post, the
            // saved reference is put back.
            if (_audio != null) {
                ArrayList<AudioVK> list = audios;
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updatePlayList, audios);
                if (audios.size() == 0) {
                    audios = list;
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * A null queue, as after finishPlayer, counts as 0.
     */
    public int getSize() {
        Log.e(LOG, "getSize");
        return audios == null ? 0 : audios.size();
    }

    public AudioInfo getAudioInfo() {
        Log.e(LOG, "getAudioInfo");
        return audioInfo;
    }

    /**
     * Toggles replay. The flag is read when a track ends, in onCompletion and in the ExoPlayer
     * ENDED state, to play the same item again instead of advancing.
     */
    public void setReplay() {
        Log.e(LOG, "setReplay");
        isReplay = !isReplay;
        if (activeAudio != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
        }
    }

    /**
     * Toggles shuffle. next() then picks random indexes, while prev() ignores the flag.
     */
    public void setShuffle() {
        Log.e(LOG, "setShuffle");
        isShuffle = !isShuffle;
        if (activeAudio != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
        }
    }

    public boolean isReplay() {
        Log.e(LOG, "isReplay");
        return isReplay;
    }

    public boolean isShuffle() {
        Log.e(LOG, "isShuffle");
        return isShuffle;
    }

    /**
     * Starts a new queue from _items and plays clickItem. Anything that isn't an AudioVK is
     * ignored, both as clickItem and among _items. An empty or null list posts errorLoad and ends
     * playback.
     */
    public void setPlayer(final ArrayList _items, Object clickItem) {
        if (clickItem == null || !(clickItem instanceof AudioVK)) { return; }
        final AudioVK _audioVK = (AudioVK) clickItem;

        Log.e(LOG, "setPlayer");
        if (_items == null || _items.size() == 0) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, "");
            finishPlayer();
            return;
        }

        Application.applicationContext.startService(
                new Intent(Application.applicationContext, MusicPlayerService.class)
        );
        // Posted before activeAudio is cleared, so listeners receive the item that was playing.
        if (activeAudio != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
        }

        activeAudio = null;
        activeIndex = 0;
        audios = new ArrayList<>();
        indexs = new ArrayList<>();

        // The queue is rebuilt off the UI thread. activeIndex stays 0 from above unless a matching
        // id is found, so a clicked item that isn't in the list leaves the first item to play.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    audios = new ArrayList<>();
                    indexs = new ArrayList<>();
                    for (int i = 0; i < _items.size(); i++) {
                        if ((_items.get(i)) instanceof AudioVK) {
                            AudioVK audioVK = (AudioVK) _items.get(i);
                            try {
                                audios.add(audioVK);
                                indexs.add(audioVK.getItemId());
                                if (audioVK.getItemId().equals(_audioVK.getItemId())) {
                                    activeAudio = _audioVK;
                                    // Index of the entry just added: the third AudioVK added makes
                                    // size 3 and index 2. Non-AudioVK entries are skipped, so the
                                    // index counts only queue entries.
                                    activeIndex = Math.abs(audios.size() - 1);
                                }
                            } catch (Throwable ignored) {}
                        }
                    }
                } catch (Throwable ignored) {
                }

                if (audios == null) {
                    audios = _items;
                }
                // Keeps an item to show when the click was not found in the list. The UI step
                // below still replaces it with audios.get(activeIndex).
                if (activeAudio == null) {
                    activeAudio = _audioVK;
                }

                // Playback starts on the UI thread after a delay from Helper.rand(100, 200)
                // milliseconds.
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {

                        Application.applicationContext.startService(
                                new Intent(Application.applicationContext, MusicPlayerService.class)
                        );

                        // urlAttempts restarts at 0 for a new queue, so url refetches get their
                        // full allowance of five.
                        isLoading = true;
                        urlAttempts = 0;
                        try {
                            // If the queue came out empty this throws and is logged. go() then
                            // finds the empty queue and calls finishPlayer.
                            activeAudio = audios.get(activeIndex);
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showPlayer, activeAudio);
                        } catch (Throwable e) {
                            AppLog.addLog(LOG, "setPlayer#3", String.valueOf(e));
                        }

                        go();

                        Application.applicationContext.startService(
                                new Intent(Application.applicationContext, MusicPlayerService.class)
                        );

                    }
                }, Helper.rand(100, 200));

            }
        }).start();

    }

    /**
     * Plays the queue item at activeIndex from the start. Callers that change track set
     * activeIndex, or replace the queue entry, before calling. Calling it again without changes
     * restarts the same item, which is how replay works.
     */
    private void go() {
        try {

            currentDuration = 0;
            Log.e(LOG, "go");

            if (audios == null || audios.size() == 0) {
                finishPlayer();
                return;
            }

            // stop() releases the previous engine and clears activeAudio, so the active item is
            // taken from the queue only after that call.
            stop();
            isLoading = true;
            audioInfo = null;
            activeAudio = audios.get(activeIndex);
            // Posted with the item id, while most posts here pass the AudioVK itself.
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio.getItemId());

            // A remote item with no url is skipped, moving on to the following one.
            if (!activeAudio.fromPhone && TextUtils.isEmpty(activeAudio.url)) {
                next();
                return;
            }
            // A downloaded copy known to Application replaces the queue item as activeAudio, so
            // its getUri() is the one used below.
            AudioVK audioVK = Application.getFile(activeAudio.getItemId());
            if (audioVK != null) {
                activeAudio = audioVK;
            }
            else {
                // Helper.checkFile runs on a worker and swaps activeAudio when it returns an item.
                // The uri below is read from activeAudio as it stands when that line runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        AudioVK item = Helper.checkFile(activeAudio);
                        if (item != null) { activeAudio = item; }
                    }
                }).start();
            }

            final Uri uri = activeAudio.getUri();
            // No uri means the url must be fetched. getUrl starts its count at 0 and calls go()
            // again once it has a fresh item.
            if (uri == null) {
                getUrl(0);
                return;
            }

            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
                }
            }, 100);

            // MediaPlayer path: the data source is set here, and the listeners and prepareAsync
            // run on the UI thread. onPrepared then starts playback.
            if (isOldPlayer) {

                try {
                    mediaPlayerOld = new MediaPlayer();
                    mediaPlayerOld.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayerOld.setDataSource(Application.applicationContext, uri);
                } catch (Throwable e) {
                    Log.e(LOG, "error2: " + e);
                    // A data source that can't be set is handled like a stale url, continuing the
                    // current attempt count.
                    getUrl(urlAttempts);
                    return;
                }

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mediaPlayerOld.setOnInfoListener(MusicPlayer.this);
                            mediaPlayerOld.setOnErrorListener(MusicPlayer.this);
                            mediaPlayerOld.setOnPreparedListener(MusicPlayer.this);
                            mediaPlayerOld.setOnCompletionListener(MusicPlayer.this);

                            mediaPlayerOld.prepareAsync();
                        } catch (Throwable ignored) { }
                    }
                });
            }
            else {

                try {

                    // One renderer slot, filled by the audio renderer that the worker builds
                    // below.
                    exoPlayer = ExoPlayer.Factory.newInstance(1);

                    // Building the source and preparing run on a worker. A failure there switches
                    // this instance to MediaPlayer and replays through go() on the UI thread. The
                    // flag stays set until checkOldPlayer resets it from the settings.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // The allocator hands out 4096-byte segments, and the sample
                                // source may buffer up to 256 of them.
                                Allocator allocator = new DefaultAllocator(BUFFER_SEGMENT_SIZE);
                                DataSource dataSource = new DefaultUriDataSource(Application.applicationContext, null, API.USER_AGENT);
                                ExtractorSampleSource sampleSource = new ExtractorSampleSource(
                                        uri, dataSource, allocator, BUFFER_SEGMENT_COUNT * BUFFER_SEGMENT_SIZE);

                                MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(sampleSource, MediaCodecSelector.DEFAULT);

                                exoPlayer.prepare(audioRenderer);

                            } catch (Throwable e) {
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        isOldPlayer = true;
                                        go();
                                    }
                                });
                            }
                        }
                    }).start();

                    // The current state is pushed to onPlayerStateChanged at once, before the
                    // listener is added. The UI therefore reflects IDLE or PREPARING without
                    // waiting for the first engine callback.
                    exoPlayer.setPlayWhenReady(true);
                    onPlayerStateChanged(
                            exoPlayer.getPlayWhenReady(),
                            exoPlayer.getPlaybackState()
                    );
                    exoPlayer.addListener(this);

                } catch (Throwable e) {
                    Log.e(LOG, "error1: " + e);
                    AppLog.addLog(LOG, "go#3", String.valueOf(e));
                    // Any setup failure on this thread falls back to MediaPlayer for the same
                    // item.
                    isOldPlayer = true;
                    go();
                    return;
                }
            }
        } catch (Throwable e) {
            Log.e(LOG, "error: " + e);
            // Any other failure in go() posts showAds and moves on to the next item.
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            next();
        }
    }

    /**
     * Switches on the engine's own current state rather than on the playbackState argument, which
     * is only logged in the default branch. ExoPlayer also calls this when playWhenReady changes,
     * so play, pause and togglePlayPause reach the READY branch.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        Log.e("ExoPlayer", "playWhenReady: " + playWhenReady);
        switch (exoPlayer.getPlaybackState()) {
            case ExoPlayer.STATE_IDLE:
                Log.e("ExoPlayer", "idle");
                break;
            case ExoPlayer.STATE_PREPARING:
                // PREPARING marks the item as loading and starts loading its cover early.
                isLoading = true;
                getCover();
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                Log.e("ExoPlayer", "preparing");
                break;
            case ExoPlayer.STATE_BUFFERING:
                isLoading = true;
                Log.e("ExoPlayer", "buffering");
                break;
            case ExoPlayer.STATE_READY:
                Log.e("ExoPlayer", "ready");
                isLoading = false;
                // Ready while paused stops the timer, so the position stops updating until
                // playback resumes.
                if (playWhenReady) {
                    startProgressTimer();
                } else {
                    stopProgressTimer();
                }
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                    }
                }, 250L);
                break;
            case ExoPlayer.STATE_ENDED:
                Log.e("ExoPlayer", "ended");
                // Replay plays the finished item again through go(). Otherwise the queue advances.
                if (isReplay()) {
                    go();
                } else {
                    next();
                }
                break;
            default:
                Log.e("ExoPlayer", "onPlayerStateChanged: playWhenReady = " + playWhenReady + ", playbackState = " + playbackState);
                break;
        }
    }

    @Override
    public void onPlayWhenReadyCommitted() {
        Log.e("ExoPlayer", "onPlayWhenReadyCommitted");
    }

    /**
     * Any ExoPlayer error is treated as a stale url, and retries go on from the attempts already
     * made for this track.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        getUrl(urlAttempts);
        Log.e("ExoPlayer", "onPlayerError: " + error);
    }

    /**
     * The engine is released on a worker thread while activeAudio is cleared here. The engines and
     * the engine flag are taken here, so the worker stops the engine that played even when the
     * flag changes first, and never the ones go() makes next.
     */
    private void stop() {
        Log.e(LOG, "stop");
        try {
            stopProgressTimer();
            final MediaPlayer oldPlayer = mediaPlayerOld;
            final ExoPlayer exo = exoPlayer;
            final boolean old = isOldPlayer;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (old) {
                            if (oldPlayer != null) {
                                oldPlayer.stop();
                                oldPlayer.release();
                                if (mediaPlayerOld == oldPlayer) mediaPlayerOld = null;
                            }
                        }
                        else {
                            if (exo != null) {
                                exo.stop();
                                exo.release();
                            }
                        }
                    }
                    catch (Throwable ignored) {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                    }
                }
            }).start();

            // isLoading is cleared before the release thread finishes. go() sets it again right
            // after calling stop().
            isLoading = false;

        } catch (Throwable e) { AppLog.addLog(LOG, "stop", String.valueOf(e)); }

        // Posted before activeAudio is cleared, so listeners refresh the row of the item that just
        // stopped.
        if (activeAudio != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
        }
        activeAudio = null;
    }

    /**
     * Ends playback and drops the queue. activeAudio is cleared before stop(), so stop() posts no
     * per-item update. The UI instead gets finishPlayer, an empty updatePlayList and two
     * updateAllList posts, the second one 100 ms later.
     */
    public void finishPlayer() {
        Log.e(LOG, "finishPlayer");
        activeAudio = null;
        activeIndex = -1;
        audios = null;
        stop();

        // The service is stopped and the final posts are made on the UI thread.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Application.applicationContext.stopService(
                            new Intent(Application.applicationContext, MusicPlayerService.class)
                    );
                } catch (Throwable e) { AppLog.addLog(LOG, "finishPlayer", String.valueOf(e)); }
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.finishPlayer, 0);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updatePlayList, new ArrayList<Object>());
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
            }
        });
        audios = null;
        audioInfo = null;
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
            }
        }, 100);
    }

    /**
     * Flips the engine in use between playing and paused and returns the new status. It returns
     * LOADING, with a toast, while isLoading is set, and NOT_PLAY when that engine's object is
     * null.
     */
    public int togglePlayPause() {
        Log.e(LOG, "\u0441h");
        if (isLoading) {
            Toast.makeText(Application.applicationContext, "Песня загружается", Toast.LENGTH_LONG).show();
            return STATUS_LOADING;
        }
        int status;
        if (isOldPlayer) {

            if (mediaPlayerOld == null) {
                return STATUS_NOT_PLAY;
            }

            if (mediaPlayerOld.isPlaying()) {
                status = STATUS_PAUSE;
                mediaPlayerOld.pause();
            } else {
                status = STATUS_PLAY;
                mediaPlayerOld.start();
            }
        }
        else {
            if (exoPlayer == null) {
                return STATUS_NOT_PLAY;
            }

            // For ExoPlayer, the playWhenReady flag stands for playing. The state callback then
            // starts or stops the progress timer.
            if (exoPlayer.getPlayWhenReady()) {
                exoPlayer.setPlayWhenReady(false);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                status = STATUS_PAUSE;
            } else {
                exoPlayer.setPlayWhenReady(true);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                status = STATUS_PLAY;
            }
        }

        if (activeAudio != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
        }
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
            }
        }, 100);

        return status;
    }

    /**
     * Serialises replacing and cancelling progressTimer between startProgressTimer and
     * stopProgressTimer.
     */
    private final Object progressTimerSync = new Object();
    private Timer progressTimer = null;

    /**
     * Cancels any running timer and schedules a new one with no delay and a 17 ms period. Each
     * tick posts to the UI thread, which reads the position from the engine in use and posts
     * updateDuration with the item id and currentDuration.
     */
    private void startProgressTimer() {
        Log.e(LOG, "startProgressTimer");
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) { AppLog.addLog(LOG, "startProgressTimer#1", String.valueOf(e)); }
            }
            progressTimer = new Timer();
            progressTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    synchronized (sync) {
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // A tick does nothing when there is no active item or no
                                    // object for the engine in use.
                                    if (activeAudio == null || (
                                                isOldPlayer ? mediaPlayerOld == null : exoPlayer == null)
                                            ) { return; }

                                    boolean isPlaying = false;
                                    if (isOldPlayer && mediaPlayerOld != null) {
                                        isPlaying = mediaPlayerOld.isPlaying();
                                    } else if (exoPlayer != null){
                                        isPlaying = exoPlayer.getPlayWhenReady();
                                    }

                                    // No position is posted while paused, so currentDuration holds
                                    // its last value.
                                    if (isPlaying) {
                                        try {
                                            if (isOldPlayer) {
                                                if (mediaPlayerOld != null) {
                                                    // Milliseconds become whole seconds: 83,450 ms gives
                                                    // 83.
                                                    currentDuration = mediaPlayerOld.getCurrentPosition() / 1000;
                                                }
                                            } else {
                                                if (exoPlayer != null) {
                                                    // ExoPlayer reports -1 for an unknown duration, and
                                                    // the last value is kept until the duration is
                                                    // known. The cast applies to the position before the
                                                    // division.
                                                    currentDuration = (exoPlayer.getDuration() == -1) ? currentDuration : (int) exoPlayer.getCurrentPosition() / 1000;
                                                }
                                            }
                                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateDuration, activeAudio.getItemId(), currentDuration);
                                        } catch (Exception e) { AppLog.addLog(LOG, "startProgressTimer#2", String.valueOf(e)); }
                                    }
                                } catch (Throwable ignored) {}
                            }
                        });
                    }
                }
            }, 0, 17);
        }
    }

    /**
     * Track length in milliseconds. It returns 0 while MediaPlayer is still loading, while
     * ExoPlayer's duration is unknown (-1), or when the engine object is null and the call throws
     * into the catch.
     */
    public int getDuration() {
        Log.e(LOG, "getDuration");
        int d = 0;
        try {
            if (isOldPlayer) {
                if (!isLoading) {
                    d = mediaPlayerOld.getDuration();
                }
            }
            else {
                if (exoPlayer.getDuration() != -1) {
                    d = (int) exoPlayer.getDuration();
                }
            }
        } catch (Throwable e) {
            AppLog.addLog(LOG, "getDuration", String.valueOf(e));
        }
        return d;
    }

    /**
     * Does nothing when no timer is running.
     */
    private void stopProgressTimer() {
        Log.e(LOG, "stopProgressTimer");
        synchronized (progressTimerSync) {
            if (progressTimer != null) {
                try {
                    progressTimer.cancel();
                    progressTimer = null;
                } catch (Exception e) { AppLog.addLog(LOG, "stopProgressTimer", String.valueOf(e)); }
            }
        }
    }

    /**
     * Fetches a fresh copy of the active item and replays it. att is the number of refetches
     * already made. At 5 or more it gives up with a toast and moves to the next item. A null
     * result retries with att + 1. A success stores the copy and sets urlAttempts to att + 1
     * before go(). Phone files can't be refetched, so they only get a not-found toast.
     */
    private void getUrl(final int att) {
        Log.e(LOG, "getUrl");
        isLoading = true;
        try {
            // An engine that is still running is stopped, because the item is replayed on a new
            // engine after the fetch.
            if (mediaPlayerOld != null && mediaPlayerOld.isPlaying()) {
                mediaPlayerOld.stop();
                mediaPlayerOld.release();
            }
        } catch (Throwable ignored) {}

        try {
            if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
                exoPlayer.stop();
                exoPlayer.release();
            }
        } catch (Throwable ignored) {}

        if (activeAudio == null) {
            AppLog.addLog(LOG, "getUrl#1", "audio null");
            return;
        }
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);

        if (activeAudio.fromPhone) {
            Toast.makeText(Application.applicationContext, "Файл не найден", Toast.LENGTH_SHORT).show();
            return;
        }

        // Trace for an item whose refreshed url keeps failing: getUrl(0), then (1) through (4),
        // each success feeding go() and each failure returning here. The call with 5 stops at this
        // point.
        if (att >= 5) {
            Toast.makeText(
                    Application.applicationContext,
                    "Попробуйте позже",
                    Toast.LENGTH_SHORT
            ).show();

            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    next();
                }
            });
            return;
        }

        // The API call runs on a worker thread, and its result is handled on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // activeAudio may have been cleared before this thread ran, in which case the
                // queue advances.
                if (activeAudio == null) {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            next();
                        }
                    });
                    return;
                }
                try {
                    // Looked up by the current item's owner, id and access key. An exception here
                    // ends the refetch with nothing posted.
                    final AudioVK audioVK = APIGet.getInstance().getAudio(
                            activeAudio.ownerId,
                            activeAudio.id,
                            activeAudio.access_key
                    );
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            // A null result counts as an attempt and tries again on the UI thread.
                            if (audioVK == null) {
                                AppLog.addLog(LOG, "getUrl#2", "audioVK null");
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        getUrl(att + 1);
                                    }
                                });
                            }
                            else if (audios != null) {
                                // go() plays from the queue, so the fresh copy takes the stale one's
                                // place; a player finished meanwhile has no queue and plays nothing.
                                audios.set(activeIndex, audioVK);
                                urlAttempts = att + 1;
                                go();
                            }


                        }
                    });
                }
                catch (Throwable ignored) {}
            }
        }).start();

    }

    /**
     * Advances to the following item, or to a random one under shuffle.
     */
    public void next() {
        Log.e(LOG, "next");
        next(-1);
    }

    /**
     * index -1 advances from activeIndex, and any other index jumps to that index. Under shuffle,
     * both pick Helper.rand(0, size - 1). An index past the end wraps to 0: with 4 items,
     * advancing from 3 gives 4 and then 0. urlAttempts restarts so the new item gets its own
     * refetch allowance.
     */
    public void next(int index) {
        Log.e(LOG, "next()");
        urlAttempts = 0;
        try {
            audioInfo = null;
            if (index == -1) {
                AudioVK _audio = activeAudio;
                if (isShuffle) {
                    activeIndex = Helper.rand(0, Math.abs(audios.size() - 1));
                } else {
                    activeIndex++;
                }
                if (activeIndex >= audios.size()) {
                    activeIndex = 0;
                }
                activeAudio = null;
                go();
                // Posted after go(), with the previous item, so its row leaves the playing state.
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, _audio);
            } else {
                if (isShuffle) {
                    activeIndex = Helper.rand(0, Math.abs(audios.size() - 1));
                }
                else {
                    // delete() passes the removed item's index, so the item that slid into that
                    // slot plays next.
                    activeIndex = index;
                }
                if (activeIndex >= audios.size()) {
                    activeIndex = 0;
                }
                activeAudio = null;
                go();
            }
        }
        catch (Throwable ignored) {}
    }

    /**
     * Steps back one item, wrapping from the first to the last: index 0 becomes -1 and then size -
     * 1, which is 3 for 4 items. Shuffle is not consulted. On a failure it still replays through
     * go() with activeAudio cleared.
     */
    public void prev() {
        Log.e(LOG, "prev");
        audioInfo = null;
        urlAttempts = 0;
        try {
            AudioVK _audio = activeAudio;
            activeIndex--;
            if (activeIndex == 0) {
                activeIndex = 0;
            } else if (activeIndex < 0) {
                activeIndex = Math.abs(audios.size() - 1);
            }
            activeAudio = null;
            go();
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, _audio);
        } catch (Throwable e) {
            AppLog.addLog(LOG, "prev", String.valueOf(e));
            activeAudio = null;
            go();
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }
    }

    /**
     * Inserts at position in both audios and indexs, so the two lists keep lining up. If the
     * insert fails, the queue is replaced by this single item and it plays.
     */
    public void addAudio(AudioVK audioVK, int position) {
        Log.e(LOG, "addAudio");
        try {
            // A position outside 0 to size throws, which leads to the single-item fallback below.
            audios.add(position, audioVK);
            indexs.add(position, audioVK.getItemId());
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
        }
        catch (Throwable e) {
            try {
                AppLog.addLog(LOG, "addAudio#1", String.valueOf(e));
                audios = new ArrayList<>();
                audios.add(audioVK);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                go();
            } catch (Throwable e1) {
                AppLog.addLog(LOG, "addAudio#2", String.valueOf(e1));
                go();
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            }
        }
    }

    /**
     * Seeks to a position given in seconds. For ExoPlayer the target is clamped between 0 and
     * getDuration(): 90 becomes 90,000 ms, and on a 75,000 ms track it seeks to 75,000. An unknown
     * duration seeks to 0. MediaPlayer receives the unclamped value.
     */
    public void setDuration(int duration) {
        Log.e(LOG, "setDuration");
        duration *= 1000;
        try {
            if (isOldPlayer) {
                if (mediaPlayerOld != null) {
                    mediaPlayerOld.seekTo(duration);
                }
            }
            else {
                if (exoPlayer != null) {
                    long duration_lng = exoPlayer.getDuration() == -1 ? 0 : Math.min(Math.max(0, duration), getDuration());
                    exoPlayer.seekTo(duration_lng);
                }
            }
        }
        catch (Throwable e) {
            AppLog.addLog(LOG, "setDuration", "duration: " + duration);
            AppLog.addLog(LOG, "setDuration", String.valueOf(e));
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }
    }

    /**
     * Removes the item with itemId from both queue lists, then calls next(index). That plays
     * whatever now sits at the same index, or advances normally when the id was not found (index
     * -1). This happens whether or not the removed item was the active one.
     */
    public void delete(String itemId) {
        Log.e(LOG, "delete");
        try {
            if (audios == null) { return; }
            int index = -1;
            // The loop has no break, so with duplicate ids the last match is the one removed.
            for (int i = 0; i < audios.size(); i++) {
                if (audios.get(i).getItemId().equals(itemId)) {
                    index = i;
                }
            }

            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, itemId);
            if (index != -1) {
                audios.remove(index);
                indexs.remove(index);
            }
            next(index);
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, itemId);
        }
        catch (Throwable e) {
            AppLog.addLog(LOG, "delete", String.valueOf(itemId));
            AppLog.addLog(LOG, "delete", String.valueOf(e));
        }
        // The queue is posted even after a failure, and it may be null.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.updatePlayList, audios);
    }

    /**
     * The active item reports LOADING, PLAY or PAUSE from the engine in use, and PAUSE when that
     * engine's object is null. Other ids report QUEUE if indexs holds them, else NOT_PLAY. No
     * active item, or any exception, gives NOT_PLAY.
     */
    public int getStatusAudio(String itemId) {
        Log.e(LOG, "getStatus");
        int status = STATUS_PAUSE;
        try {

            if (activeAudio == null) {
                return STATUS_NOT_PLAY;
            }

            if (activeAudio.getItemId().equals(itemId)) {

                if (isLoading) {
                    status = STATUS_LOADING;
                } else if (isOldPlayer) {
                    if (mediaPlayerOld != null) {
                        status = !mediaPlayerOld.isPlaying()?STATUS_PAUSE:STATUS_PLAY;
                    }
                } else if(exoPlayer != null) {
                    status = !exoPlayer.getPlayWhenReady()?STATUS_PAUSE:STATUS_PLAY;
                }

            }
            else {
                status = indexs.indexOf(itemId) != -1 ? STATUS_QUEUE : STATUS_NOT_PLAY;
            }

        } catch (Throwable e) {
            AppLog.addLog(LOG, "getStatus", String.valueOf(itemId));
            AppLog.addLog(LOG, "getStatus", String.valueOf(e));
            status = STATUS_NOT_PLAY;
        }

        return status;
    }

    /**
     * Double-checked locking: the unlocked read serves the common case, and the re-read under the
     * class lock prevents two instances when threads race on first use.
     */
    public static MusicPlayer getInstance() {
        MusicPlayer localInstance = Instance;
        if (localInstance == null) {
            synchronized (MusicPlayer.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new MusicPlayer();
                }
            }
        }
        return localInstance;
    }

    /**
     * MediaPlayer buffering start and end toggle isLoading and refresh the active item. Every code
     * returns true, marking it as handled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        Log.e(LOG, "onInfo");
        Log.e(LOG + "Info", "what: " + what + ", i1: " + extra);

        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                isLoading = true;
                if (activeAudio != null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                }
                return true;

            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                isLoading = false;
                if (activeAudio != null) {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeAudio);
                }
                return true;

            default:
                return true;
        }
    }

    /**
     * what is compared by its absolute value. Server-died and unknown errors skip to the next
     * item. For a what of 38, and for phone files, it waits one second and resumes if the item
     * then reports PAUSE. A remote item without a url is skipped; one with a url is refetched from
     * the current attempt count.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(LOG, "onError");
        int whatNum = Math.abs(what);

        if (whatNum == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            next();
        } else if (whatNum == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            next();
        } else if (whatNum == 38) {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getStatusAudio(activeAudio.getItemId()) == STATUS_PAUSE) {
                            play();
                        }
                    }
                    catch (Throwable ignored) {}
                }
            }, 1000);
        }
        else if (activeAudio == null) {
            next();
        }
        else if (activeAudio.fromPhone) {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (getStatusAudio(activeAudio.getItemId()) == STATUS_PAUSE) {
                            play();
                        }
                    }
                    catch (Throwable ignored) {}
                }
            }, 1000);
        }
        else if (TextUtils.isEmpty(activeAudio.url)) {
            next();
        }
        else {
            getUrl(urlAttempts);
        }

        // Returning true tells MediaPlayer the error was handled, so it does not go on to call
        // onCompletion.
        return true;
    }

    /**
     * Swaps in a new copy of an item by id on a worker thread. The first match is replaced in both
     * lists at the same index, then move(audios) re-finds the active item and posts
     * updatePlayList. An update for the item is posted on the UI thread either way, and with an
     * empty or null queue it is posted at once.
     */
    public void updateItem(final AudioVK audioVK) {
        Log.e(LOG, "updateItem");
        if (audios != null && audios.size() != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int index = -1;
                    AudioVK queued;
                    for (int i = 0; i < audios.size(); i++) {
                        queued = audios.get(i);
                        if (queued.getItemId().equals(audioVK.getItemId())) {
                            index = i;
                            break;
                        }
                    }

                    if (index != -1) {
                        try {
                            indexs.remove(index);
                            audios.remove(index);
                            audios.add(index, audioVK);
                            indexs.add(index, audioVK.getItemId());
                            move(audios);
                        } catch (Throwable ignored) {}
                    }

                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
                        }
                    });
                }
            }).start();
        } else if (audioVK != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
        }
    }

    /**
     * Resumes the engine in use. For MediaPlayer the progress timer is restarted here; for
     * ExoPlayer its READY callback does that.
     */
    public void play() {
        Log.e(LOG, "play");
        if (isOldPlayer) {
            try {
                startProgressTimer();
                if (mediaPlayerOld != null && !mediaPlayerOld.isPlaying()) {
                    mediaPlayerOld.start();
                }
            } catch (Throwable e) {
                AppLog.addLog(LOG, "play", String.valueOf(e));
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            }
        }
        else {
            try {
                if (exoPlayer != null) {
                    Log.e("ExoPlayer", "setPlayWhenReady(true)");
                    exoPlayer.setPlayWhenReady(true);
                }
            } catch (Throwable e) {
                AppLog.addLog(LOG, "play", String.valueOf(e));
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            }
        }
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
            }
        }, 100);
    }

    /**
     * Pauses the engine in use. For MediaPlayer the timer is stopped here; for ExoPlayer it is
     * stopped through the state callback.
     */
    public void pause() {
        Log.e(LOG, "pause");
        if (isOldPlayer) {
            try {
                stopProgressTimer();
                if (mediaPlayerOld != null && mediaPlayerOld.isPlaying()) {
                    mediaPlayerOld.pause();
                }
            } catch (Throwable e) {
                AppLog.addLog(LOG, "pause", String.valueOf(e));
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            }
        }
        else {
            try {
                if (exoPlayer != null) {
                    Log.e("ExoPlayer", "setPlayWhenReady(false)");
                    exoPlayer.setPlayWhenReady(false);
                }
            } catch (Throwable e) {
                AppLog.addLog(LOG, "pause", String.valueOf(e));
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            }
        }
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
            }
        }, 100);
    }

    /**
     * Runs after prepareAsync in go(). It clears loading, starts playback and loads the cover. A
     * null activeAudio, as after stop() or finishPlayer, leaves the prepared player idle.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Log.e(LOG, "onPrepared");
        audioInfo = null;
        isLoading = false;

        if (activeAudio == null) {
            AppLog.addLog(LOG, "onPrepared", "audio null");
            return;
        }

        play();
        mp.seekTo(-1);
        getCover();
    }

    /**
     * Posts the cover at once when audioInfo already belongs to the active item. Otherwise it
     * reads tags on a worker: from the local file when the item has one that APIGet confirms, else
     * from the url. The url result is kept only if the same item is still active.
     */
    private void getCover() {
        if (audioInfo != null && activeAudio != null && audioInfo.getItemId().equals(activeAudio.getItemId())) {
            coverLoad();
        } else {
            try {

                final AudioVK _audio = activeAudio;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (_audio.isFile() && APIGet.getInstance().isFile(_audio.file)) {
                                // The local-file branch assigns audioInfo from the worker without
                                // checking that the item is still current; the info carries
                                // _audio's id, which readers compare with their item.
                                audioInfo = AudioInfo.getAudioInfo(
                                        new File(_audio.file),
                                        _audio.getItemId()
                                );

                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        coverLoad();
                                    }
                                });
                            }
                            else {
                                final AudioInfo _audioInfo = AudioInfo.getAudioInfo(_audio.url, _audio.getItemId());

                                if (activeAudio != null && _audio.getItemId().equals(activeAudio.getItemId())) {
                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            audioInfo = _audioInfo;
                                            coverLoad();
                                        }
                                    });
                                    return;
                                }
                            }
                        }
                        catch (Throwable e) {
                            AppLog.addLog(LOG, "onPrepared#1", String.valueOf(e));
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                        }

                    }
                }).start();
            } catch (Throwable e) {
                AppLog.addLog(LOG, "onPrepared#2", String.valueOf(e));
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
            }
        }
    }

    /**
     * Only announces that cover data is ready. Listeners read it through getAudioInfo.
     */
    private void coverLoad() {
        Log.e(LOG, "coverLoad");
        if (audioInfo != null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicCoverLoadet, 0);
        }
    }

    /**
     * MediaPlayer finished the track: under replay the same index restarts, otherwise the queue
     * advances.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Log.e(LOG, "onCompletion");
        if (isReplay()) {
            go();
        } else {
            next();
        }
    }

}
