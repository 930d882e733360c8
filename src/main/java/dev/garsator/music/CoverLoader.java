/*
 * Fills a size and a bitrate TextView for an audio item, using CoverCache when it holds the item's
 * MusicInfo and a background fetch otherwise. displayCover records which item the size view now
 * shows. A CoversLoader on the five-thread pool then reads the file or URL info, caches it and
 * posts an InfoDisplayer through the handler. Each of the three reuse checks compares the size
 * view's recorded id with the job's id, so results for rows that have moved on are dropped.
 */
package dev.garsator.music;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.MusicInfo;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CoverLoader {
    CoverCache memoryCache = new CoverCache();
    /**
     * The item each size view was last asked to show, keyed by that view; weak keys let entries go
     * with their rows. A fetch whose view has moved on to another item is dropped.
     */
    private Map<View, String> viewItemIds=Collections.synchronizedMap(new WeakHashMap<View, String>());
    ExecutorService executorService;
    Handler handler;

    public CoverLoader(Context context) {
        try {
            // Bound to the constructing thread's Looper, so construct on the main thread for
            // InfoDisplayer to run there.
            handler = new Handler();
            executorService = Executors.newFixedThreadPool(5);
        } catch (Throwable th) {

        }
    }

    public void displayCover(AudioVK audioVK, TextView sizeView, TextView bitrateView) {

        sizeView.setTag(audioVK.getItemId());
        bitrateView.setTag(audioVK.getItemId());

        View[] views =  new View[]{sizeView, bitrateView};

        // Only the size view is recorded, and viewsReused reads views[0], so this entry decides
        // whether later results for both views are shown.
        viewItemIds.put(sizeView, audioVK.getItemId());
        MusicInfo info = memoryCache.get(audioVK.getItemId());
        Log.e("MusicInfo", String.valueOf(info));
        // Cached values are shown only when the entry's own itemId matches the requested one; a
        // null entry or any mismatch starts a fetch.
        if (info != null && info.itemId != null && info.itemId.equals(audioVK.getItemId())) {
            sizeView.setText(Helper.size(info.size));
            bitrateView.setText(Helper.bitrate(audioVK.duration, info.size)+" kbps");
        } else {
            // The fields are blanked so a reused row does not keep the previous item's numbers
            // while the fetch runs.
            queueInfo(audioVK, views);
            sizeView.setText("");
            bitrateView.setText("");
        }
    }

    private void queueInfo(AudioVK audioVK, View[] views) {
        CoverToLoad coverToLoad = new CoverToLoad(audioVK, views);
        executorService.submit(new CoversLoader(coverToLoad));
    }

    private MusicInfo getAudioInfo(AudioVK audioVK) {
        MusicInfo info;
        try {
            info = audioVK.isFile() ? MusicInfo.getFileInfo(new File(audioVK.file), audioVK.getItemId())
                    : MusicInfo.getUrlInfo(audioVK.url, audioVK.getItemId());
        } catch (Throwable ex) {
            info = null;
            // On OutOfMemoryError the whole cache is dropped to free its entries, and any failure
            // yields null.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }

        return info;
    }

    boolean viewsReused(CoverToLoad coverToLoad) {
        String tag = viewItemIds.get(coverToLoad.views[0]);

        // A missing entry also counts as reused, so nothing is shown for it.
        return (tag == null || !tag.equals(coverToLoad.audioVK.getItemId()));
    }

    public void clearCache() {
        memoryCache.clear();

    }

    class CoversLoader implements Runnable {
        CoverToLoad coverToLoad;

        CoversLoader(CoverToLoad coverToLoad) {
            this.coverToLoad = coverToLoad;
        }

        @Override
        public void run() {
            try {
                // Checking before the fetch skips disk or network work for rows already bound to
                // another item.
                if (viewsReused(coverToLoad))
                    return;

                MusicInfo info = getAudioInfo(coverToLoad.audioVK);
                // A null result is cached too, but CoverCache.get returns it as null, so the next
                // displayCover for this id fetches again.
                memoryCache.put(coverToLoad.audioVK.getItemId(), info);

                if (viewsReused(coverToLoad))
                    return;

                InfoDisplayer displayer = new InfoDisplayer(info, coverToLoad);
                handler.post(displayer);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

    }

    private class CoverToLoad {
        public AudioVK audioVK;
        public View[] views;

        public CoverToLoad(AudioVK audioVK, View[] views) {
            this.audioVK = audioVK;
            this.views = views;
        }
    }

    class InfoDisplayer implements Runnable {
        MusicInfo info;
        CoverToLoad coverToLoad;

        public InfoDisplayer(MusicInfo info, CoverToLoad coverToLoad) {
            super();
            this.info = info;
            this.coverToLoad = coverToLoad;
        }

        public void run() {
            // The check is repeated on the main thread because the row can be rebound between the
            // post and this run.
            if (viewsReused(coverToLoad))
                return;

            View[] views =  coverToLoad.views;

            // With no info, the views keep the blank text set by displayCover.
            if (info != null) {
                ((TextView)views[0]).setText(Helper.size(info.size));
                ((TextView)views[1]).setText(Helper.bitrate(coverToLoad.audioVK.duration, info.size)+" kbps");
            }
        }
    }
}
