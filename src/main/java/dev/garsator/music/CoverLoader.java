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

/**
 * Fills two TextViews with an item's file size and bitrate, fetching the info on worker threads
 * when it is not cached.
 */
public class CoverLoader {
    CoverCache memoryCache = new CoverCache();
    /**
     * The item each size view was last asked to show, keyed by that view; weak keys let entries go
     * with their rows. A fetch whose view has moved on to another item is dropped.
     */
    private Map<View, String> imageViews=Collections.synchronizedMap(new WeakHashMap<View, String>());
    ExecutorService executorService;
    Handler handler;

    public CoverLoader(Context context) {
        try {
            // Bound to the constructing thread's Looper, so construct on the main thread for
            // BitmapDisplayer to run there.
            handler = new Handler();
            executorService = Executors.newFixedThreadPool(5);
        } catch (Throwable th) {

        }
    }

    public void displayCover(AudioVK AudioVK, TextView txt1, TextView txt2) {

        txt1.setTag(AudioVK.getItemId());
        txt2.setTag(AudioVK.getItemId());

        View[] views =  new View[]{txt1, txt2};

        imageViews.put(txt1, AudioVK.getItemId());
        MusicInfo bitmap = memoryCache.get(AudioVK.getItemId());
        Log.e("MusicInfo", String.valueOf(bitmap));
        // Cached info is used only if its id matches this item.
        if (bitmap != null && bitmap.itemId != null && bitmap.itemId.equals(AudioVK.getItemId())) {
            txt1.setText(Helper.size(bitmap.size));
            txt2.setText(Helper.bitrate(AudioVK.duration, bitmap.size)+" kbps");
        } else {
            queuePhoto(AudioVK, views);
            // Blank the fields so a recycled row shows no stale values while loading.
            txt1.setText("");
            txt2.setText("");
        }
    }

    private void queuePhoto(AudioVK AudioVK, View[] views) {
        CoverToLoad coverToLoad = new CoverToLoad(AudioVK, views);
        executorService.submit(new CoversLoader(coverToLoad));
    }

    private MusicInfo getAudioInfo(AudioVK AudioVK) {
        MusicInfo bitmap;
        try {
            bitmap = AudioVK.isFile() ? MusicInfo.getFileInfo(new File(AudioVK.file), AudioVK.getItemId())
                    : MusicInfo.getUrlInfo(AudioVK.url, AudioVK.getItemId());
        } catch (Throwable ex) {
            bitmap = null;
            // On OutOfMemoryError the whole cache is dropped to free memory; the result stays
            // null.
            if (ex instanceof OutOfMemoryError)
                memoryCache.clear();
        }

        return bitmap;
    }

    boolean imageViewReused(CoverToLoad coverToLoad) {
        String tag = imageViews.get(coverToLoad.imageView[0]);

        return (tag == null || !tag.equals(coverToLoad.audioVK.getItemId()));
    }

    public void clearCache() {
        memoryCache.clear();

    }

    class CoversLoader implements Runnable {
        CoverToLoad coverToLoad;

        CoversLoader(CoverToLoad photoToLoad) {
            this.coverToLoad = photoToLoad;
        }

        @Override
        public void run() {
            try {
                if (imageViewReused(coverToLoad))
                    return;

                MusicInfo bmp = getAudioInfo(coverToLoad.audioVK);
                // Stored even when null or when the views were reused, so a finished fetch is
                // still cached.
                memoryCache.put(coverToLoad.audioVK.getItemId(), bmp);

                // Checked again because the fetch above can be slow.
                if (imageViewReused(coverToLoad))
                    return;

                BitmapDisplayer bd = new BitmapDisplayer(bmp, coverToLoad);
                // Views may only be touched on the Handler's thread.
                handler.post(bd);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }

    }

    private class CoverToLoad {
        public AudioVK audioVK;
        public View[] imageView;

        public CoverToLoad(AudioVK AudioVK, View[] imageView) {
            this.audioVK = AudioVK;
            this.imageView = imageView;
        }
    }

    class BitmapDisplayer implements Runnable {
        MusicInfo bitmap;
        CoverToLoad photoToLoad;

        public BitmapDisplayer(MusicInfo bitmap, CoverToLoad photoToLoad) {
            super();
            this.bitmap = bitmap;
            this.photoToLoad = photoToLoad;
        }

        public void run() {
            // Checked once more on the main thread, since a rebind can happen while this task
            // waits.
            if (imageViewReused(photoToLoad))
                return;

            View[] views =  photoToLoad.imageView;

            // Index 0 gets the size and index 1 the bitrate, the order displayCover builds; null
            // info leaves both blank.
            if (bitmap != null) {
                ((TextView)views[0]).setText(Helper.size(bitmap.size));
                ((TextView)views[1]).setText(Helper.bitrate(photoToLoad.audioVK.duration, bitmap.size)+" kbps");
            }
        }
    }
}
