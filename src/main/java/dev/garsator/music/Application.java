/*
 * Sets up the app process and keeps a shared in-memory registry of downloaded audio files.
 * onCreate starts crash reporting and image loading, stores the application context and a
 * main-thread handler in static fields, logs the signing certificate fingerprints, and then loads
 * the theme, the file list and the ad setting on a background thread. The registry maps item id to
 * AudioVK and keeps a running byte total. addFile and deleteCache change it and post size and
 * player notifications on the UI thread.
 */
package dev.garsator.music;

import android.content.Context;
import android.os.Handler;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.facebook.drawee.backends.pipeline.Fresco;

import dev.garsator.music.API.AudioVK;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;

public class Application extends android.app.Application {
    /**
     * Set once in onCreate and volatile, so other threads can read them after startup.
     */
    public static volatile Context applicationContext;
    public static volatile Handler applicationHandler;

    /**
     * Keyed by AudioVK item id. It is only created in onCreate, so every static accessor below
     * depends on onCreate having run first.
     */
    private static ArrayMap<String, AudioVK> files;
    public static boolean showAds = true;
    /**
     * Sum of size over the registry entries. It grows only when a new id is added and shrinks when
     * an entry is deleted.
     */
    public static long fileSizes;
    public static boolean isDownload = true;

    @Override
    public void onCreate() {
        super.onCreate();
        Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
        Fresco.initialize(this);
        applicationContext = getApplicationContext();
        applicationHandler = new Handler(applicationContext.getMainLooper());
        try {
            // Each fingerprint is logged. A null result or any exception is ignored, so startup
            // never stops here.
            String[] fing = Helper.getCertificateFingerprint(applicationContext, getPackageName());
            if (fing != null) {
                for (String aFing : fing)
                    Log.e("fingerprint", String.valueOf(aFing));
            }
        } catch (Throwable e) {
        }

        files = new ArrayMap<>();
        fileSizes = 0;
        // Theme, file list and ad settings are set up off the main thread; any failure is
        // logged and startup goes on.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AppTheme.getInstance();
                    APIGet.getInstance().getFiles();
                    AppSettings.getInstance().showAds(showAds);
                } catch (Throwable e) {
                    Log.e("Application", String.valueOf(e));
                }
            }
        }).start();
    }

    /**
     * Removes the entry and lowers the total. For an unknown id, remove returns null and reading
     * size throws; the catch swallows this, so the total stays unchanged and nothing is posted.
     * Otherwise, after 100 ms on the UI thread, it posts the new total and a player update
     * carrying the removed item.
     */
    public static void deleteCache(String itemId) {
        try {
            final AudioVK audioVK = files.remove(itemId);
            // The total is clamped at zero if it has drifted, e.g. 100 - 150 gives 0.
            fileSizes = Math.max(0, fileSizes - audioVK.size);
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.sizes, fileSizes);
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
                }
            }, 100);
        } catch (Throwable e) {

        }
    }

    public static AudioVK getFile(String itemId) {
        // Returns null for ids that are not in the registry.
        return (files.containsKey(itemId)) ? files.get(itemId) : null;
    }

    /**
     * Runs on the UI thread. The size is counted only for an id not seen before, so re-adding an
     * id replaces the entry without counting it twice. For example, adding a 5 MB file twice
     * raises the total by 5 MB. The sizes notification carries 0, not the total.
     */
    public static void addFile(final AudioVK audioVK) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!files.containsKey(audioVK.getItemId())) {
                    fileSizes += audioVK.size;
                }
                files.put(audioVK.getItemId(), audioVK);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.sizes, 0);
            }
        });
    }

    /**
     * Returns a new list, so callers can change it without touching the registry. The order
     * follows the map's values.
     */
    public static ArrayList<AudioVK> getAudios() {
        ArrayList<AudioVK> items = new ArrayList<>();
        for (AudioVK audioVK : files.values()) {
            items.add(audioVK);
        }
        return items;
    }
}
