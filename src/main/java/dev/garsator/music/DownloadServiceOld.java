package dev.garsator.music;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.SSLException;

public class DownloadServiceOld extends Service {

    /**
     * Id of the single progress notification. createNotification, updateNotification and done
     * rewrite it through mBuilder, and go(), its failure catches and onDestroy cancel it.
     */
    private static final int    nid                 = 1;
    /**
     * Size of the read buffer in download(), although each read there asks for at most 1024 bytes
     * of it.
     */
    private static final int    BUFFER_SIZE         = 1024 * 128;
    /**
     * Minimum gap in milliseconds between progress notifications in the read loop, so a fast link
     * posts about one update per second.
     */
    private static final long   MIN_UPDATE_TIME     = 1000;
    /**
     * Result codes of download(), read by the retry loop in go(). DOWNLOAD_DONE ends the loop
     * through done(), and DOWNLOAD_NAME_ERROR retries under a plain file name. The VK, ARI and X3
     * codes fetch a fresh link and retry. PERMISSION, FOLDER_ERROR and NO_FILE wait and retry with
     * the same track. NO_URL, STOP, ATTEMPS and NO_SPACE end the loop.
     */
    public  static final int    DOWNLOAD_DONE       = 1;
    public  static final int    DOWNLOAD_NO_URL     = 2;
    public  static final int    DOWNLOAD_STOP       = 3;
    public  static final int    DOWNLOAD_NO_FILE    = 4;
    public  static final int    DOWNLOAD_NO_SPACE   = 5;
    public  static final int    DOWNLOAD_NAME_ERROR = 6;
    public  static final int    DOWNLOAD_PERMISSION = 7;
    public  static final int    DOWNLOAD_VK_ERROR   = 8;
    public  static final int    DOWNLOAD_ERROR_ARI  = 9;
    public  static final int    DOWNLOAD_X3_ERROR   = 10;
    public  static final int    DOWNLOAD_ATTEMPS    = 11;
    public  static final int    DOWNLOAD_FOLDER_ERROR = 12;
    /**
     * Values isStatus returns for one item id: saved on the device, downloading now, waiting in
     * the queue, or none of these.
     */
    public  static final int    STATUS_ACTIVE       = 1;
    public  static final int    STATUS_NOT_ACTIVE   = 2;
    public  static final int    STATUS_QUEUE        = 3;
    public  static final int    STATUS_SAVE         = 4;

    /**
     * Last percent passed to updateNotification. download() sets it back to 0 when a transfer
     * finishes or when its file check fails.
     */
    public  static       int    progress            = 0;
    public  static final String LOG                 = "DownloadService";
    /**
     * Set once in onCreate and reused throughout. Because one builder keeps its icon, ongoing flag
     * and intent between calls, each notify with nid changes only the fields set just before.
     */
    private static NotificationManager mNotifyManager;
    private static NotificationCompat.Builder mBuilder;

    /**
     * Set by stop(), by deleteFile() on the active track, or by a start intent with "stop".
     * download() returns DOWNLOAD_STOP when it sees the flag after a read, and the retry loop in
     * go() breaks on it before each pass. Each background run of go() clears it before its first
     * pass.
     */
    private static boolean isStop                   = false;
    private static boolean isPause                  = false;

    /**
     * Counts start commands that carry a usable track, including remove and stop requests. Once it
     * passes 20, the next enqueue posts showAds and resets it to 0.
     */
    private static int adsCount                    = 0;

    /**
     * Item ids of the queued tracks, in the same order as files. Every add, head removal and
     * removal by id changes both lists, and isStatus answers queue membership from this list
     * alone.
     */
    private static ArrayList<String> indexs         = new ArrayList<>();
    /**
     * Waiting tracks, head first; go() always takes index 0. stop() sets this to null, and
     * onStartCommand builds a new list before the next add.
     */
    private static ArrayList<AudioVK> files           = new ArrayList<>();
    /**
     * Track being transferred now, or null between transfers. getSize counts it and getFiles puts
     * it first, and the retry loop may swap it for a copy fetched with a fresh link.
     */
    private static AudioVK              activeFile      = null;

    /**
     * True from the moment go() takes a track until the UI-thread cleanup after that track. While
     * it is set, further go() calls only post the count and return.
     */
    private static boolean isDownloads              = false;
    private PendingIntent contentIntent;

    /**
     * Background queue that receives each transfer run from go(), keeping network and file work
     * off the UI thread.
     */
    private DispatchQueue thread = new DispatchQueue("download");

    @Override
    public void onCreate() {
        super.onCreate();

        // Both shared notification objects are created here, once per service instance. Every
        // later notification call relies on mNotifyManager and mBuilder already being set.
        mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);

        Intent notificationIntent = new Intent(this, BaseActivity.class);
        // The notification opens BaseActivity in a new task. This PendingIntent is reused by every
        // progress and done update.
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);

        // The shared builder keeps the ongoing flag and the download icon for all progress updates
        // and for the finished state.
        mBuilder.setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download);

        Intent intent = new Intent(this, BaseActivity.class);
        intent.setAction("dev.garsator.objpl.download.pause");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent.getActivity(this, 0, intent, 0);
    }

    /**
     * Returns a new list, so callers can keep or change it without touching the queue. The active
     * track comes first, then the queued ones in order. Example: activeFile A with files [B, C]
     * gives [A, B, C], and nothing active with an empty queue gives an empty list.
     */
    public static ArrayList<AudioVK> getFiles() {
        ArrayList<AudioVK> items = new ArrayList<>();

        if(files != null && files.size() != 0) {
            items.addAll(files);
        }

        if(activeFile != null) {
            items.add(0, activeFile);
        }
        return items;
    }

    /**
     * Removes one track by item id. For the active track it only sets isStop and returns; the
     * running transfer then ends with DOWNLOAD_STOP and go() clears it. A queued track is taken
     * out of both files and indexs.
     */
    public void deleteFile(final AudioVK audioVK) {
        try {
            if(activeFile != null && activeFile.getItemId().equals(audioVK.getItemId())) {
                isStop = true;
                return;
            }
            if(files != null && files.size() != 0) {
                for (AudioVK audio : files) {
                    if(audio.getItemId().equals(audioVK.getItemId())) {
                        // The method returns right after this removal, so the for-each never
                        // advances over the changed list; ArrayList would reject that with a
                        // ConcurrentModificationException.
                        files.remove(audio);
                        indexs.remove(audio.getItemId());
                        return;
                    }
                }
            }
        } catch (Throwable e) {
            AppLog.addLog(LOG, "deleteFile", String.valueOf(e));
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
        }
        // Reached only when the id was neither active nor queued, or after an exception.
        // Helper.runOnUIThread is given 200 as a delay before the count and the item refresh are
        // posted.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
            }
        }, 200);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.e(LOG, "onStartCommand: "+intent);

        // Posted on the calling thread before the worker starts, so listeners get the current
        // count for every start command.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (intent != null && intent.hasExtra("audio")) {
                    // The track comes as a string extra and AudioVK.newInstance turns it back into
                    // a model. A null result, a track marked fromPhone, or an ownerId of 0 makes
                    // the intent do nothing more.
                    final AudioVK fileModel = AudioVK.newInstance(intent.getStringExtra("audio"));
                    Log.e(LOG, "fileModel: "+fileModel);

                    if (fileModel != null && !fileModel.fromPhone && fileModel.ownerId != 0) {
                        adsCount++;

                        if (intent.hasExtra("remove")) {
                            deleteFile(fileModel);
                        } else if (intent.hasExtra("stop")) {
                            // Only the active transfer reacts to this. Queued tracks stay in
                            // files, and go() moves on to the next one once the stop ends the
                            // current transfer.
                            isStop = true;
                        } else {
                            // stop() leaves files null, so the list is rebuilt here before the
                            // first add that follows a stop.
                            if (files == null) {
                                files = new ArrayList<>();
                            }

                            Helper.checkFile(fileModel);

                            // The track and its id go in together, so isStatus reports
                            // STATUS_QUEUE as soon as both adds are done.
                            files.add(fileModel);
                            indexs.add(fileModel.getItemId());
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, fileModel.getItemId());

                                    // Read on the UI thread after the worker's increment, so the
                                    // first enqueue after the count passes 20 posts the ad.
                                    if(adsCount > 20) {
                                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                                        adsCount = 0;
                                    }
                                }
                            });

                            // go() runs on the UI thread. If a transfer is already running, its
                            // isDownloads guard makes this call return, and the new track waits in
                            // the queue.
                            if (ContextCompat.checkSelfPermission(Application.applicationContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        go();
                                    }
                                });
                            } else {
                                // Without the write permission, the track stays queued and only a
                                // permission request is posted. A later start command made with
                                // the permission granted resumes it.
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.requestPermission, 0);
                                    }
                                });
                            }
                        }
                    }
                } else if (intent != null && intent.hasExtra("stop")) {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            stop();
                        }
                    });
                } else {
                    // This branch also covers a null intent, which START_STICKY can deliver when
                    // the system restarts the service. A restarted service therefore resumes any
                    // queue still held in the static fields.
                    if (ContextCompat.checkSelfPermission(Application.applicationContext, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                go();
                            }
                        });
                    } else {
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                stop();
                            }
                        });
                    }
                }
            }
        }).start();
        // START_STICKY asks the system to recreate the service after it is killed and to call this
        // method again with a null intent.
        return START_STICKY;
    }

    /**
     * Number of tracks still to finish: the queued ones plus one for an active track. Example: two
     * queued and one active gives 3, and an empty queue with nothing active gives 0.
     */
    private int getSize() {
        int s = 0;

        if(files != null) {
            s = files.size();
        }

        if(activeFile != null) {
            s++;
        }

        return s;
    }

    /**
     * Clears the whole queue. isStop tells the active transfer to stop, files is dropped, indexs
     * is replaced and activeFile is cleared. A copy of the queued tracks is kept first, so each
     * one's row can be refreshed on the UI thread afterwards. If files is already null, the copy
     * loop throws, and the catch logs it and posts a list refresh and showAds instead.
     */
    private void stop() {
        try {
            // The active transfer sees this and returns DOWNLOAD_STOP.
            isStop = true;
            final ArrayList<AudioVK> _files = new ArrayList<>();
            for (AudioVK audio : files) {
                _files.add(audio);
            }
            indexs  = new ArrayList<>();
            // With files null, the next go() cancels the progress notification and returns. The
            // next enqueue in onStartCommand builds a new list.
            files   = null;
            activeFile = null;

            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (AudioVK audio : _files) {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audio.getItemId());
                    }
                    _files.clear();
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                }
            });

        } catch (Throwable e) {
            AppLog.addLog(LOG, "stop", String.valueOf(e));
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }
    }

    /**
     * Shows a separate error notification that names the track. It is posted under an id from
     * Helper.rand() rather than nid, the id the progress notification uses. If audioVK is null,
     * building the name throws, the catch logs it, and the fallback text set just before stays.
     */
    private void errorVK(final AudioVK audioVK) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                String trackName = "ВКонтакте плохо работает";
                try {
                    trackName = audioVK.artist + " - "+audioVK.title;
                } catch (Throwable e) {
                    AppLog.addLog(LOG, "errorVK", String.valueOf(e));
                }
                Intent notificationIntent = new Intent(DownloadServiceOld.this, BaseActivity.class);
                // Each error notification builds its own PendingIntent to BaseActivity, with the
                // same target and flags as the one made in onCreate.
                PendingIntent contentIntent = PendingIntent.getActivity (DownloadServiceOld.this, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);

                NotificationCompat.Builder dBuilder = new NotificationCompat.Builder(DownloadServiceOld.this);
                dBuilder.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText(trackName)
                        .setContentIntent(contentIntent)
                        .setContentTitle("Вконтакте виснет, попробуйте позже");

                mNotifyManager.notify(Helper.rand(), dBuilder.build());
            }
        });
    }
    /**
     * Refreshes the track's row, or the whole list when audioVK is null, on the calling thread. It
     * then posts a try-later error notification on the UI thread under a random id. go() calls it
     * when download() reports DOWNLOAD_ATTEMPS.
     */
    public void errorAttemps(final AudioVK audioVK) {
        if(audioVK == null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
        } else {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK.getItemId());
        }
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(DownloadServiceOld.this, BaseActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity (DownloadServiceOld.this, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder dBuilder = new NotificationCompat.Builder(DownloadServiceOld.this);
                dBuilder.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("Не можем скачать файл")
                        .setContentIntent(contentIntent)
                        .setContentTitle("Попробуйте позже");

                mNotifyManager.notify(Helper.rand(), dBuilder.build());
            }
        });
    }
    /**
     * Same pattern as errorAttemps, with a low-storage message. go() calls it for
     * DOWNLOAD_NO_SPACE, the one result that leaves the queue parked.
     */
    public void errorSpace(final AudioVK audioVK) {
        if(audioVK == null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
        } else {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK.getItemId());
        }
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(DownloadServiceOld.this, BaseActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity (DownloadServiceOld.this, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder dBuilder = new NotificationCompat.Builder(DownloadServiceOld.this);
                dBuilder.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("Недостаточно памяти")
                        .setContentIntent(contentIntent)
                        .setContentTitle("На устройстве мало памяти.");

                mNotifyManager.notify(Helper.rand(), dBuilder.build());
            }
        });
    }
    /**
     * Same pattern as errorAttemps, with a message asking the user to allow file access in the
     * settings.
     */
    public void errorPermission(final AudioVK audioVK) {
        if(audioVK == null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
        } else {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK.getItemId());
        }
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent notificationIntent = new Intent(DownloadServiceOld.this, BaseActivity.class);
                PendingIntent contentIntent = PendingIntent.getActivity (DownloadServiceOld.this, 0, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
                NotificationCompat.Builder dBuilder = new NotificationCompat.Builder(DownloadServiceOld.this);
                dBuilder.setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("Телефон запретил доступ")
                        .setContentIntent(contentIntent)
                        .setContentTitle("Разрешите приложению доступ к файлам (в настройках).");

                mNotifyManager.notify(Helper.rand(), dBuilder.build());
            }
        });
    }

    /**
     * Starts the next transfer if none is running. Every call in this class comes through
     * Helper.runOnUIThread, so the queue is read and changed on the UI thread while the network
     * work goes to the DispatchQueue. Each finished transfer posts another go(), and the queue
     * drains one track at a time until files is empty, when the progress notification is
     * cancelled.
     */
    public void go() {
        Log.e(LOG, "go");
        try {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());

            // A null or empty queue ends the chain here. The notification is removed and no other
            // state changes.
            if(files == null || files.size() == 0) {
                mNotifyManager.cancel(nid);
                return;
            }
            // The flag is checked and set on the UI thread, so two go() calls posted close
            // together still start only one transfer.
            if(isDownloads) {
                return;
            } else {
                isDownloads = true;
            }

            // The head track moves into activeFile and the head id leaves indexs in the same step,
            // which keeps the two lists aligned.
            activeFile  = files.remove(0);
            indexs.remove(0);
            createNotification();

            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeFile.getItemId());
                    } catch (Throwable e) {
                        AppLog.addLog(LOG, "go#1", String.valueOf(e));
                        Log.e(LOG, String.valueOf(e));
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
                    }
                }
            });

            if(thread == null) {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
                thread = new DispatchQueue("download");
            }
            thread.postRunnable(new Runnable() {
                @Override
                public void run() {
                    // When API.isFakeDownload is set, no network is used. The notification steps
                    // from 0 to 99 percent with random pauses, then the same UI cleanup as a real
                    // transfer runs and go() moves on.
                    if (API.isFakeDownload) {
                        for (int incr = 0; incr < 100; incr++) {
                            updateNotification(incr, activeFile.artist + " - " + activeFile.title, incr + "%");
                            try {
                                // Helper.rand(0, 4) times 500 gives the pause between steps in
                                // milliseconds.
                                Thread.sleep(Helper.rand(0, 4) * 500);
                            } catch (InterruptedException e) {
                            }
                        }
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (activeFile != null) {

                                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeFile.getItemId());
                                    }
                                    activeFile = null;
                                    isDownloads = false;

                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                                } catch (Throwable e) {
                                    AppLog.addLog(LOG, "go#4", String.valueOf(e));
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
                                }
                                go();
                            }
                        });
                        return;
                    }
                    try {
                        // Cleared at the start of each real transfer, so a flag left over from an
                        // earlier stop does not end this track at once.
                        isStop      = false;
                        // Read once, before the passes. A folder that download() stores through
                        // setFolder during a pass takes effect when go() reads it for the next
                        // track.
                        String folder = AppSettings.getInstance().getFolder();
                        String trackName = "No Name";
                        if(activeFile != null) {
                            try {
                                trackName = activeFile.artist + " - "+activeFile.title;
                            } catch (Throwable e2) {
                                AppLog.addLog(LOG, "go#2", String.valueOf(e2));
                                Log.e(LOG, String.valueOf(e2));
                            }
                        }
                        boolean nextDownload = true;
                        // Up to ten passes, each after a 1234 ms pause, with the pass number
                        // passed to download() as attempt. download() returns DOWNLOAD_ATTEMPS
                        // once attempt reaches 5, so pass 5 ends the loop through the ATTEMPS
                        // branch at the latest, unless a stop or another ending code comes first.
                        code:
                        for (int a = 0; a < 10; a++) {
                            // A stop ends the loop with nextDownload true, so the UI cleanup runs
                            // and go() continues with the next queued track.
                            if(isStop) {
                                nextDownload = true;
                                break code;
                            }
                            try {
                                Thread.sleep(1234);
                            } catch (InterruptedException e2) { }


                            int code = download(activeFile, folder, a);

                            if(code == DOWNLOAD_DONE) {
                                done(activeFile);
                                nextDownload = true;
                                break;
                            }
                            if(code == DOWNLOAD_NAME_ERROR) {
                                // The name is rebuilt from the ids alone. Example: ownerId -123
                                // and id 456 give 123_456.mp3, because Math.abs drops the minus
                                // sign of a negative owner id.
                                activeFile.fileName = Math.abs(activeFile.ownerId) + "_" + activeFile.id + ".mp3";
                                String str = "Ошибка имени. Пробуем заново";
                                if(a > 0) {
                                    str += " (Попытка "+a+")";
                                }
                                updateNotification(0, trackName, str);
                                continue;
                            }
                            // These codes mean the link or the server failed. After a 1.5 second
                            // pause and a five-step countdown, the track is fetched again with a
                            // fresh link, and the next pass downloads from that.
                            if(code == DOWNLOAD_X3_ERROR || code == DOWNLOAD_ERROR_ARI || code == DOWNLOAD_VK_ERROR) {
                                String str = "ВКонтакте виснет. Попробуем получить ссылку на mp3";
                                if(a > 0) {
                                    str += " (Попытка "+a+")";
                                }
                                updateNotification(0, trackName, str);

                                try {
                                    Thread.sleep(1500);
                                } catch (InterruptedException e2) { }

                                for (int o = 0; o < 5; o++) {
                                    // Helper.declOfNum gets the countdown number and three Russian
                                    // noun forms. The number shown climbs from 1 to 5 while the
                                    // one-second pauses run.
                                    updateNotification(0, trackName, str + "Новая попытка через: "+ Helper.declOfNum(o+1, new String[]{"секунду", "секунды", "секунд"}));
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e2) { }
                                }

                                // Request a fresh mp3 link for the track
                                final AudioVK audioVK = APIGet.getInstance().getAudio(activeFile.ownerId, activeFile.id, activeFile.access_key);
                                // Without a fresh track, the loop ends. activeFile is set to null
                                // first, so the UI cleanup skips the row refresh for it.
                                if(audioVK == null) {
                                    str = "Ошибка ВК. Ссылка НЕполучена";
                                    if(a > 0) {
                                        str += " (Попытка "+a+")";
                                    }
                                    updateNotification(0, trackName, str);
                                    activeFile = null;
                                    nextDownload = true;
                                    break;
                                }
                                // A track that came back without a url also ends the loop, and
                                // activeFile is left as the old track.
                                if(TextUtils.isEmpty(audioVK.url)) {
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
                                    nextDownload = true;
                                    break;
                                }
                                str = "Ссылка получена, пробуем скачивать";
                                if(a > 0) {
                                    str += " (Попытка "+a+")";
                                }
                                updateNotification(0, trackName, str);
                                // From here on the retries use the fetched track, and the UI
                                // cleanup later refreshes that track's item id.
                                activeFile = audioVK;
                                Helper.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, audioVK);
                                        } catch (Throwable e) {
                                            AppLog.addLog(LOG, "go#3", String.valueOf(e));
                                        }
                                    }
                                });
                            } else if(code == DOWNLOAD_NO_URL) {
                                // Ends the loop and adds a separate error notification that names
                                // the track.
                                String str = "Ошибка ВК. Ссылка НЕполучена";
                                if(a > 0) {
                                    str += " (Попытка "+a+")";
                                }
                                updateNotification(0, trackName, str);
                                errorVK(activeFile);
                                nextDownload = true;
                                break;
                            } else if(code == DOWNLOAD_STOP) {
                                updateNotification(0, trackName, "Остановка загрузки");
                                nextDownload = true;
                                break;
                            } else if(code == DOWNLOAD_ATTEMPS || code == DOWNLOAD_X3_ERROR) {
                                String str = "ВКонтакте лагает. Мы не можем скачать песню";
                                if(a > 0) {
                                    str += " (Попытка "+a+")";
                                }
                                updateNotification(0, trackName, str);
                                // errorAttemps refreshes the row and shows a try-later
                                // notification. The loop then ends and go() takes the next track.
                                errorAttemps(activeFile);
                                nextDownload = true;
                                break;
                            } else if(code == DOWNLOAD_NO_SPACE) {
                                updateNotification(0, trackName, "Недосточно памяти на устройстве");
                                errorSpace(activeFile);
                                // Only a lack of space calls go() no further. The queue stays
                                // parked until the next start command calls go() again.
                                nextDownload = false;
                                break;
                            } else if(code == DOWNLOAD_PERMISSION || code == DOWNLOAD_FOLDER_ERROR || code == DOWNLOAD_NO_FILE) {
                                // From Android 5.0 the platform can grant a storage tree, so a
                                // permission failure there also posts selectFolder for the user to
                                // pick one.
                                if(code == DOWNLOAD_PERMISSION && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.selectFolder, 0);
                                        }
                                    });
                                }
                                // The toast is shown only on the first pass, not on every retry.
                                if(a == 0) {
                                    Helper.runOnUIThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(Application.applicationContext, "Телефон запретил доступ. Если музыку не скачает, перезагрузите телефон.", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                String string = "Проблема доступа к папке на телефоне";
                                if(a > 0) {
                                    string += " (Попытка "+a+")";
                                }
                                updateNotification(0, trackName, string);

                                // These three codes do not break the loop. After about six seconds
                                // of waiting, it moves on to its next pass with the same track.
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e2) { }

                                for (int o = 0; o < 5; o++) {
                                    updateNotification(0, trackName, "Новая попытка через: "+ Helper.declOfNum(o+1, new String[]{"секунду", "секунды", "секунд"})+" (Попытка "+a+")");
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e2) { }
                                }
                            } else {
                                // An unlisted code lets the loop go on to its next pass, with
                                // nextDownload already true.
                                nextDownload = true;
                            }
                        }
                        // On the UI thread, the active track's row is refreshed, activeFile and
                        // isDownloads are cleared, and go() starts the next track. Clearing
                        // isDownloads first is what lets that go() call past its guard.
                        if(nextDownload) {
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(API.isFakeDownload) {
                                        try {
                                            // With fake downloads, the file recorded on activeFile
                                            // is deleted here.
                                            File file = new File (activeFile.file);
                                            file.delete();
                                        } catch (Throwable ignore) {

                                        }
                                    } else {
                                        try {
                                            if (activeFile != null) {
                                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, activeFile.getItemId());
                                            }
                                            activeFile = null;
                                            isDownloads = false;

                                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                                        } catch (Throwable e) {
                                            AppLog.addLog(LOG, "go#4", String.valueOf(e));
                                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
                                        }
                                    }
                                    go();
                                }
                            });
                        } else {
                            // After a lack of space, the state is cleared the same way, but go()
                            // is not called and the count posted is 0 rather than getSize().
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    activeFile = null;
                                    isDownloads = false;
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, 0);
                                }
                            });
                        }
                    } catch (Throwable e2) {
                        // An unexpected failure in the run removes the progress notification and
                        // asks listeners to refresh the whole list.
                        AppLog.addLog(LOG, "go#5", String.valueOf(e2));
                        mNotifyManager.cancel(nid);
                        Log.e(LOG, String.valueOf(e2));
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
                    }
                }
            });
        } catch (Throwable e) {
            // Failures in the UI-thread part of go() are handled the same way.
            AppLog.addLog(LOG, "go#6", String.valueOf(e));
            mNotifyManager.cancel(nid);
            Log.e(LOG, String.valueOf(e));
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
        }
    }

    /**
     * Shows the progress notification for the active track in its starting, indeterminate state.
     * With no active track, it only posts a list refresh.
     */
    public void createNotification() {
        if(activeFile == null) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
        } else {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String trackName = activeFile.artist + " - "+activeFile.title;

                        // The indeterminate flag shows a moving bar until the first
                        // updateNotification call sets a real percent.
                        mBuilder.setProgress(100, 0, true)
                                .setContentTitle (trackName)
                                .setContentText("Начинаю загрузку")
                                .setContentIntent(contentIntent);

                        mNotifyManager.notify(nid, mBuilder.build());
                    } catch (Throwable e) {
                        AppLog.addLog(LOG, "createNotification", String.valueOf(e));
                        Log.e(LOG, String.valueOf(e));
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");
                    }
                }
            });
        }
    }

    /**
     * Marks a track as finished: the player updates its copy, the row is refreshed, and the shared
     * notification shows the done text. The notification stays under nid until the next track
     * replaces it, or until go() finds the queue empty and cancels it.
     */
    public void done(final AudioVK fileModel) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (fileModel == null) {
                    return;
                }
                MusicPlayer.getInstance().updateItem(fileModel);
                String trackName = fileModel.artist + " - " + fileModel.title;
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, fileModel.getItemId());

                mBuilder.setProgress(0, 0, true)
                        .setContentTitle(trackName)
                        .setContentText("Загружено")
                        .setContentIntent(contentIntent);

                mNotifyManager.notify(nid, mBuilder.build());
            }
        });
    }

    /**
     * Opens a GET request with redirects turned off, so download() can read the Location header of
     * a redirect response itself. The identity encoding asks for an uncompressed body, so byte
     * counts line up with getContentLength. A Range header from offset to contentLength is sent
     * only for a nonzero offset, and both timeouts are five seconds.
     */
    private HttpURLConnection createHttpConnection(String path, long offset, long contentLength) throws Throwable {
        URL url = new URL(path);
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setUseCaches(false);
        httpConnection.setInstanceFollowRedirects(false);
        httpConnection.setRequestMethod("GET");
        httpConnection.setDoInput(true);
        httpConnection.setRequestProperty("Accept", "*/*");
        httpConnection.setRequestProperty("Accept-Encoding", "identity;q=1, *;q=0");
        httpConnection.addRequestProperty("User-Agent", API.USER_AGENT);
        httpConnection.setRequestProperty("Connection", "Keep-Alive");
        httpConnection.setRequestProperty("Cache-Control", "max-age=0");
        httpConnection.setRequestProperty("Origin", "https://vk.com");
        httpConnection.setRequestProperty("Referer", "https://vk.com/");
        if (offset != 0) {
            httpConnection.setRequestProperty("Range", "bytes=" + offset + "-" + contentLength);
        }
        httpConnection.setConnectTimeout(5000);
        httpConnection.setReadTimeout(5000);
        httpConnection.connect();
        return httpConnection;
    }

    private int download(AudioVK fileModel, String directory, int attempt) {
        // An empty url ends the retry loop at once through DOWNLOAD_ATTEMPS, and so does any
        // attempt number of 5 or more.
        if (TextUtils.isEmpty(fileModel.url)) {
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorVK);
            return DOWNLOAD_ATTEMPS;
        } else {
            if(attempt >= 5) {
                return DOWNLOAD_ATTEMPS;
            }
        }
        if (fileModel == null) {
            return DOWNLOAD_NO_URL;
        } else if (TextUtils.isEmpty(fileModel.url))

            return DOWNLOAD_NO_URL;
        if (directory == null) {
            return DOWNLOAD_PERMISSION;
        }

        RandomAccessFile output = null;
        OutputStream out = null;
        BufferedInputStream input = null;
        try {
            HttpURLConnection connection;
            long downloadedSize = 0;
            connection = createHttpConnection(fileModel.url, 0, 0);

            try {
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    location = connection.getHeaderField("location");
                }
                // Because redirects are not followed, a Location that contains 404 counts as a
                // dead link. If neither header is present, location is null, the call throws, and
                // the empty catch lets the transfer go on.
                if (location.contains("404")) {
                    return DOWNLOAD_ERROR_ARI;
                }
            } catch (Throwable e) {

            }
            // downloadedSize is still 0 here, so fileLength is the Content-Length, or -1 when the
            // server sends none.
            long fileLength = connection.getContentLength() + downloadedSize;
            InputStream is = connection.getInputStream();
            fileModel.size = fileLength;
            input = new BufferedInputStream(is);

            String FilePath;
            boolean toDocumentTree = false;

            if (directory.startsWith("content://")) {
                DocumentFile pickerDir = DocumentFile.fromTreeUri(Application.applicationContext, Uri.parse(directory));
                DocumentFile newFile = pickerDir.createFile("audio/mp3", fileModel.getFileName());
                out = getContentResolver().openOutputStream(newFile.getUri());
                FilePath = String.valueOf(newFile.getUri());
                toDocumentTree = true;
            } else {
                File targetDir = new File(directory);
                boolean setDefault = false;
                // A folder that cannot be written, or cannot be created, switches to the fallback
                // below. A folder that mkdir creates here is used as it is.
                if (!targetDir.canWrite()) {
                    setDefault = true;
                }
                if (!targetDir.exists()) {
                    setDefault = !targetDir.mkdir();
                }
                // Fall back to a "VK Music" folder on external storage when the chosen one is unusable
                if (setDefault && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String state = Environment.getExternalStorageState();
                    if (Environment.MEDIA_MOUNTED.equals(state)) {
                        File root = Environment.getExternalStorageDirectory();
                        File defaultDir = new File(root.getAbsolutePath() + "/VK Music");
                        if (!defaultDir.exists()) {
                            if (defaultDir.mkdir()) {
                                // Only a newly made fallback folder is saved as the setting; an
                                // existing writable one is used for this file only. If the
                                // fallback cannot be made or written, targetDir stays the chosen
                                // folder.
                                AppSettings.getInstance().setFolder(defaultDir.getAbsolutePath());
                                targetDir = defaultDir;
                            }
                        } else if (defaultDir.canWrite()) {
                            targetDir = defaultDir;
                        }
                    }
                }
                File outputFile = new File(targetDir, fileModel.getFileName());
                try {
                    // Any old file with the same name is removed, so the write starts on a fresh
                    // file.
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                } catch (Throwable e) {
                    AppLog.addLog(LOG, "download", "fileModel = " + fileModel);
                    AppLog.addLog(LOG, "download", "folder = " + directory);
                    AppLog.addLog(LOG, "download", "attempt = " + attempt);
                    AppLog.addLog(LOG, "download", "code = 1");
                    AppLog.addLog(LOG, "download", String.valueOf(e));
                    Log.e(LOG, String.valueOf(e));
                }
                String contentRange = connection.getHeaderField("content-range");
                if (contentRange != null) {
                    // Parsed by skipping six characters and taking the number before the first
                    // dash. Example: "bytes 1000-4999/5000" leaves "1000-4999/5000", so the start
                    // offset becomes 1000.
                    String[] bytes = contentRange.substring("bytes=".length()).split("-");
                    downloadedSize = Long.valueOf(bytes[0]);

                }
                if (contentRange == null) {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                }
                // Opened for random access and placed at downloadedSize, which is 0 unless a
                // content-range start was read above.
                output = new RandomAccessFile(outputFile, "rw");
                output.seek(downloadedSize);
                FilePath = outputFile.getAbsolutePath();
            }
            byte data[] = new byte[BUFFER_SIZE];
            // Both counters start at 1 rather than 0. That keeps receivedBytes, the time-left
            // divisor, above zero on the first update.
            int totalProgress = 1, bytesSinceUpdate = 1;
            long receivedBytes = 1;
            long lastUpdateTime = System.currentTimeMillis();
            long nowTime = System.currentTimeMillis();
            long startTime = System.currentTimeMillis();
            int count;

            download:
            while (true) {
                // Each read takes at most 1024 bytes into the buffer.
                count = input.read(data, 0, 1024);
                // Ends at the end of the stream, or once the percent computed on the previous pass
                // reaches 100.
                if (count == -1 || totalProgress == 100) {
                    break download;
                }
                // Checked after each read, so a stop takes effect within one chunk of 1024 bytes
                // or fewer.
                if (isStop) {
                    return DOWNLOAD_STOP;
                }
                // While offline the loop sleeps 2 seconds, then keeps the bytes just read.
                if (!API.getInstance().isInternet) {
                    Thread.sleep(2000);
                }
                downloadedSize += count;
                bytesSinceUpdate += count;
                receivedBytes += count;
                try {
                    nowTime = System.currentTimeMillis();

                    if (nowTime - lastUpdateTime > MIN_UPDATE_TIME) {
                        // Example: 2,500,000 of 5,000,000 bytes gives 50.
                        int percent     = (int) ((downloadedSize * 100) / fileLength);
                        // Bytes times 8 over milliseconds gives bits per millisecond, the same
                        // number as kilobits per second. Example: 250,000 bytes in 1,000 ms gives
                        // 2000.
                        int mBs         = (int) ((bytesSinceUpdate * 8) / (nowTime - lastUpdateTime));
                        // The remaining bytes times the ms taken since the start, over the bytes
                        // received since then, give the ms left, and / 1000 gives seconds. For
                        // example, 3,000,000 bytes left at 500 bytes/ms gives 6 seconds; a line
                        // slower than one byte per ms still gives a time.
                        int sec         = (int) ((fileLength - downloadedSize) * (nowTime - startTime) / receivedBytes / 1000);

                        // Helper.size formats the total length for the status line, and duration
                        // turns the remaining seconds into words.
                        String mB       = Helper.size(fileLength);
                        String ETA      = duration(sec);

                        String status = percent + "% | "+mB+" | Осталось " + ETA;
                        updateNotification(percent, fileModel.artist + " - " + fileModel.title, status);
                        lastUpdateTime = nowTime;
                        bytesSinceUpdate = 0;
                    }
                    if (toDocumentTree) {
                        out.write(data, 0, count);
                    } else {
                        output.write(data, 0, count);
                    }
                    // This value also drives the exit test at the top of the loop. A
                    // Content-Length of 0 makes this division throw ArithmeticException, which the
                    // inner catch rethrows. The outer catch then returns DOWNLOAD_ERROR_ARI, and
                    // go() answers by fetching a fresh link.
                    totalProgress = (int) ((downloadedSize * 100) / fileLength);
                } catch (Throwable e) {
                    Log.e("DownloadServiceOld", "error#1: "+e);

                    // On TLS, protocol or socket errors, a new connection asks for a Range
                    // starting at downloadedSize, and the loop continues with the new stream.
                    // Any other error, such as a failed write, ends the transfer in the outer catch.
                    if(e instanceof SSLException || e instanceof ProtocolException || e instanceof SocketException) {
                        // The new connection's stream replaces input, and the next read continues
                        // from it. Without internet, it waits two seconds and reads the old stream
                        // again.
                        if (API.getInstance().isInternet) {
                            HttpURLConnection connect = createHttpConnection(fileModel.url, downloadedSize, fileLength);
                            InputStream newStream = connect.getInputStream();
                            fileModel.size = fileLength;
                            input = new BufferedInputStream(newStream);
                        } else {
                            Thread.sleep(2000);
                        }
                    } else if(e instanceof ArrayIndexOutOfBoundsException) {
                        if (API.getInstance().isInternet) {

                        } else {

                        }
                    } else {
                        throw e;
                    }
                }
            }

            // FilePath is an absolute path for a folder, or the document's URI string for a
            // storage tree.
            fileModel.file = FilePath;
            Log.e("FilePathDownl", String.valueOf(fileModel.file));

            // Only a plain file is checked to exist after the transfer. A missing one returns
            // DOWNLOAD_VK_ERROR, which go() answers by fetching a fresh link.
            if(!toDocumentTree && !APIGet.getInstance().isFile(fileModel.file)) {
                isDownloads = false;
                progress = 0;
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, fileModel);
                        } catch (Throwable e) {
                            AppLog.addLog(LOG, "download", "fileModel = " + fileModel);
                            AppLog.addLog(LOG, "download", "folder = " + directory);
                            AppLog.addLog(LOG, "download", "attempt = " + attempt);
                            AppLog.addLog(LOG, "download", "code = 2");
                            AppLog.addLog(LOG, "download", String.valueOf(e));
                        }
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                    }
                });
                return DOWNLOAD_VK_ERROR;
            }

            // Helper.getUnix stamps when the download finished, and isDownloads and progress are
            // reset before the streams close.
            fileModel.date = Helper.getUnix();
            isDownloads   = false;
            progress    = 0;
            Log.e("download", String.valueOf(fileModel));

            if (toDocumentTree) {
                out.close();
            } else {
                output.close();
            }
            input.close();

            // fileModel.isFile() decides whether the new file is registered with APIGet and
            // scanned. The method returns DOWNLOAD_DONE either way.
            if (fileModel.isFile()) {
                Log.e("FilePathDownl", String.valueOf(fileModel));
                APIGet.getInstance().addFile(fileModel);

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, fileModel.getItemId());
                        } catch (Throwable e) {
                            AppLog.addLog(LOG, "download", "fileModel = " + fileModel);
                            AppLog.addLog(LOG, "download", "folder = " + directory);
                            AppLog.addLog(LOG, "download", "attempt = " + attempt);
                            AppLog.addLog(LOG, "download", "code = 3");
                            AppLog.addLog(LOG, "download", String.valueOf(e));
                        }
                        try {
                            // The media scanner indexes the new file. If the scan call throws, the
                            // ACTION_MEDIA_SCANNER_SCAN_FILE broadcast with the file's URI is sent
                            // instead.
                            MediaScannerConnection.scanFile(DownloadServiceOld.this, new String[]{fileModel.file}, null, new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                }
                            });
                        } catch (Throwable e) {
                            AppLog.addLog(LOG, "download", "fileModel = " + fileModel);
                            AppLog.addLog(LOG, "download", "folder = " + directory);
                            AppLog.addLog(LOG, "download", "attempt = " + attempt);
                            AppLog.addLog(LOG, "download", "code = 4");
                            AppLog.addLog(LOG, "download", String.valueOf(e));
                            Log.e(LOG, String.valueOf(e));

                            Intent intent =  new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            intent.setData(fileModel.getUri());
                            Application.applicationContext.sendBroadcast(intent);
                        }
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.countDownload, getSize());
                    }
                });
            }
            return DOWNLOAD_DONE;
        } catch (Throwable e) {
            // Every failure in the transfer lands here. The streams that were opened are closed
            // one by one, each close ignoring its own error, before the failure is reported and
            // logged.
            Log.e("DownloadServiceOld", "error#2: "+e);
            FirebaseCrash.report(e);

            if(output != null) {
                try {
                    output.close();
                } catch (Throwable e2) {
                }
            }
            if(out != null) {
                try {
                    out.close();
                } catch (Throwable e2) {
                }
            }
            if(input != null) {
                try {
                    input.close();
                } catch (Throwable e2) {
                }
            }
            Log.e(LOG, Helper.getLineNumber() + " = " + e);
            AppLog.addLog(LOG, "download", "fileModel = " + fileModel);
            AppLog.addLog(LOG, "download", "folder = " + directory);
            AppLog.addLog(LOG, "download", "attempt = " + attempt);
            AppLog.addLog(LOG, "download", "code = 5");
            AppLog.addLog(LOG, "download", String.valueOf(e));
            Log.e(LOG, String.valueOf(e));
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, "list");

            // The exception text is matched in order, and the first match wins. Example:
            // "IOException: write failed: ENOSPC" contains both ENOSPC and IOException, and
            // becomes DOWNLOAD_NO_SPACE because that test comes first. Likewise
            // "FileNotFoundException: open failed: EACCES" becomes DOWNLOAD_PERMISSION.
            String s = e.toString();
            // A storage-tree write refused for lack of MANAGE_DOCUMENTS asks for a new folder on
            // Android 5.0 and later. On older versions it switches the setting to the app's files
            // directory. Both return DOWNLOAD_ERROR_ARI, so go() fetches a fresh link and tries
            // again.
            if (s.contains("MANAGE_DOCUMENTS")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.selectFolder, 0);
                            Toast.makeText(Application.applicationContext, "Нажмите \"Выбрат\"", Toast.LENGTH_LONG).show();
                        }
                    });
                } else {
                    AppSettings.getInstance().setFolder(Helper.getFilesDirFixed().getAbsolutePath());
                }
                return DOWNLOAD_ERROR_ARI;
            } else if (s.contains("ENOSPC") || s.contains("OutOfMemoryError")) {
                return DOWNLOAD_NO_SPACE;
            } else if (s.contains("EINVAL") || s.contains("ENOENT") || s.contains("ENAMETOOLONG")) {
                return DOWNLOAD_NAME_ERROR;
            } else if (s.contains("EACCES")) {
                return DOWNLOAD_PERMISSION;
            } else if (s.contains("404") || s.contains("NullPointerException") || s.contains("ArrayIndexOutOfBoundsException") || s.contains("IOException") || s.contains("EOFException") || s.contains("SSLException") || s.contains("SocketException") || s.contains("SSLHandshakeException") || s.contains("UnknownHostException") || s.contains("ProtocolException") || s.contains("SocketTimeoutException") || s.contains("ConnectException") || s.contains("EBADF") || s.contains("FileNotFoundException")) {
                return DOWNLOAD_VK_ERROR;
            } else if(s.contains("ArithmeticException")) {
                return DOWNLOAD_ERROR_ARI;
            } else if(s.contains("EDQUOT") || s.contains("EROFS")) {
                return DOWNLOAD_FOLDER_ERROR;
            } else {
                // An exception that no test matches is sent through AppLog.sendLog and returned as
                // DOWNLOAD_X3_ERROR, which go() treats like the other link errors.
                AppLog.sendLog(String.valueOf(e));
                return DOWNLOAD_X3_ERROR;
            }
        }
    }

    /**
     * Posts the percent and status text to the shared notification on the UI thread, and tells
     * listeners the progress for the active track's item id. The queue size goes into the
     * notification number. Its callers run on the download queue, so each change to mBuilder still
     * happens on the UI thread. If activeFile is null when the runnable runs, the catch logs it
     * and posts showAds instead.
     */
    private void updateNotification(final int progress, final String fileName, final String status) {
        try {
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        DownloadServiceOld.progress = progress;

                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicDownloadProgress, DownloadServiceOld.progress, activeFile.getItemId());


                        mBuilder.setNumber(getSize())
                                .setProgress(100, progress, false)
                                .setContentTitle(fileName)
                                .setContentText(status)
                                .setContentIntent(contentIntent);

                        mNotifyManager.notify(nid, mBuilder.build());
                    } catch (Throwable e) {
                        AppLog.addLog(LOG, "updateNotification#1", String.valueOf(e));
                        NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
                    }
                }
            });
        } catch (Throwable e) {
            AppLog.addLog(LOG, "updateNotification#2", String.valueOf(e));
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.showAds, 0);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // The service is driven by start intents only, and binding returns null.
        return null;
    }

    /**
     * Builds a Russian time phrase from seconds, largest unit first, each part from
     * Helper.declOfNum with three noun forms. A unit is added only above its threshold. Example:
     * 3725 gives 1 hour, 2 minutes and 5 seconds, since 3725 % 86400 / 3600 is 1, 3725 % 3600 / 60
     * is 2 and 3725 % 60 is 5. The tests are strict, so exactly 3600 skips the hour and gives 0
     * minutes and 0 seconds.
     */
    private String duration(int durationSeconds) {
        String rtn = "";

        if(durationSeconds > 86400) {
            int days = durationSeconds / 86400;
            rtn += Helper.declOfNum(days, new String[]{"день", "дня", "дней"})+" ";
        }
        if(durationSeconds > 3600) {
            try {
                int hour = durationSeconds % 86400 / 3600;
                rtn += Helper.declOfNum(hour, new String[]{"час", "часа", "часов"})+" ";
            } catch (Throwable ignore) {

            }
        }
        if(durationSeconds > 60) {
            int minute = durationSeconds % 3600 / 60;
            rtn += Helper.declOfNum(minute, new String[]{"минута", "минуты", "минут"})+" ";
        }
        int second = durationSeconds % 60;
        rtn += Helper.declOfNum(second, new String[]{"секунда", "секунды", "секунд"});
        return rtn;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the progress notification. The static queue and flags are not reset here.
        mNotifyManager.cancel(nid);
    }

    /**
     * Answers in priority order: a file that Application.getFile knows counts as saved, then the
     * active track, then membership in indexs. When files is null after stop(), or on any
     * exception, the answer is STATUS_NOT_ACTIVE.
     */
    public static int isStatus(String itemId) {
        try {
            if(Application.getFile(itemId) != null) {
                return STATUS_SAVE;
            } else if(activeFile != null && (activeFile.getItemId().equals(itemId))) {
                return STATUS_ACTIVE;
            } else if(files != null) {
                return indexs.indexOf(itemId) != -1 ? STATUS_QUEUE : STATUS_NOT_ACTIVE;
            }
        } catch (Throwable e) {
            AppLog.addLog(LOG, "isStatus", String.valueOf(e));
        }
        return STATUS_NOT_ACTIVE;
    }
}
