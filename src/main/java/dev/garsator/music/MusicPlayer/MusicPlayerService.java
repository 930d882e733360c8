/*
 * Runs as a foreground service while the queue plays. Each start command may apply a notification
 * button action to the MusicPlayer singleton, then posts the notification through startForeground.
 * Between commands, each musicPlayerUpdate event rebuilds the notification under the same id, so
 * the shown track and the play state follow the player. The observer is added in onCreate and
 * removed in onDestroy.
 */
package dev.garsator.music.MusicPlayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.NotificationCenter;

/**
 * Keeps playback in the foreground while the queue plays. Its notification shows the active track
 * with previous, play/pause and next; the buttons come back here as actions and go to
 * MusicPlayer. Started by MusicPlayer.setPlayer, stopped by finishPlayer.
 */
public class MusicPlayerService extends Service implements NotificationCenter.NotificationCenterDelegate {

    /**
     * The same id is used by startForeground and notify, so every update replaces the single
     * player notification.
     */
    private static final int NOTIFICATION_ID = 5;
    private static final String CHANNEL = "player";
    private static final String ACTION_PREV = "dev.garsator.blackpla.player.prev";
    private static final String ACTION_PLAY = "dev.garsator.blackpla.player.play";
    private static final String ACTION_NEXT = "dev.garsator.blackpla.player.next";

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created on Android O and later before any notification uses it;
            // IMPORTANCE_LOW posts it without a sound.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, "Плеер", NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCenter.getInstance().addObserver(this, NotificationCenter.musicPlayerUpdate);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start with no intent or with an unknown action changes nothing in the player, but
        // still refreshes the notification below.
        String action = intent == null ? null : intent.getAction();
        MusicPlayer player = MusicPlayer.getInstance();
        if (ACTION_PREV.equals(action)) {
            player.prev();
        } else if (ACTION_NEXT.equals(action)) {
            player.next();
        } else if (ACTION_PLAY.equals(action) && MusicPlayer.activeAudio != null) {
            int status = player.getStatusAudio(MusicPlayer.activeAudio.getItemId());
            if (status == MusicPlayer.STATUS_PLAY) {
                player.pause();
            } else if (status == MusicPlayer.STATUS_PAUSE) {
                player.play();
            }
        }
        // Called on every command, so each start, button presses included, leaves the service in
        // the foreground with an up-to-date notification.
        startForeground(NOTIFICATION_ID, build());
        // Nothing to resume after the system kills the process: the queue lives in memory.
        return START_NOT_STICKY;
    }

    @Override
    public void didReceivedNotification(int id, Object... args) {
        if (id == NotificationCenter.musicPlayerUpdate && notificationManager != null) {
            // notify with the foreground id replaces the existing notification in place.
            notificationManager.notify(NOTIFICATION_ID, build());
        }
    }

    private Notification build() {
        AudioVK audio = MusicPlayer.activeAudio;
        // playing is true only when an active track exists and the player reports STATUS_PLAY for
        // it.
        boolean playing = audio != null
                && MusicPlayer.getInstance().getStatusAudio(audio.getItemId()) == MusicPlayer.STATUS_PLAY;

        // NEW_TASK is needed to start an activity from a non-activity context; the custom action
        // tells BaseActivity to open the player.
        Intent open = new Intent(this, BaseActivity.class)
                .setAction("dev.garsator.blackpla.openplayer")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL)
                : new Notification.Builder(this);
        // The small icon shows the current state, while the middle action shows what tapping it
        // will do, so the two are swapped.
        builder.setSmallIcon(playing ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(audio == null ? "Загрузка..." : audio.title)
                .setContentText(audio == null ? "" : audio.artist)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .addAction(android.R.drawable.ic_media_previous, "Назад", action(ACTION_PREV))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Пауза" : "Играть", action(ACTION_PLAY))
                .addAction(android.R.drawable.ic_media_next, "Вперед", action(ACTION_NEXT));
        return builder.build();
    }

    private PendingIntent action(String action) {
        // All three intents use request code 0 but differ in action; PendingIntent matching
        // compares actions, so each button keeps its own PendingIntent.
        return PendingIntent.getService(this, 0, new Intent(this, MusicPlayerService.class).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeObserver(this, NotificationCenter.musicPlayerUpdate);
        // Passing true also removes the notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
