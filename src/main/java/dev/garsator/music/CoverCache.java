/*
 * Keeps MusicInfo results by item id in an access-ordered map and drops the least recently used
 * entries once a running byte total passes a limit. put adds each entry's measured size to that
 * total and then trims from the oldest end, while clear resets both the map and the total.
 */
package dev.garsator.music;

import dev.garsator.music.API.MusicInfo;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class CoverCache {

    private static final String TAG = "CoverCache";

    /**
     * The third constructor argument true makes each get move its entry to the end, which the
     * eviction loop in checkSize relies on.
     */
    private Map<String, MusicInfo> cache = Collections.synchronizedMap(
            new LinkedHashMap<String, MusicInfo>(10, 1.5f, true));
    private long size = 0;
    private long limit = 1000000;

    public CoverCache() {
        setLimit(Runtime.getRuntime().maxMemory() / 4);
    }

    public void setLimit(long new_limit) {
        limit = new_limit;
        android.util.Log.i(TAG, "MemoryCache will use up to " + limit / 1024. / 1024. + "MB");
    }

    public synchronized MusicInfo get(String id) {
        MusicInfo info = null;
        try {
            if (!cache.containsKey(id))
                return null;
            info = cache.get(id);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        return info;
    }

    public synchronized void put(String id, MusicInfo info) {

        try {
            // Subtracting the replaced value first keeps size equal to the sum over current
            // entries when an id is stored twice.
            if (cache.containsKey(id))
                size -= getSizeInBytes(cache.get(id));
            cache.put(id, info);
            size += getSizeInBytes(info);
            checkSize();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    private void checkSize() {
        android.util.Log.i(TAG, "cache size=" + size + " length=" + cache.size());
        if (size > limit) {
            // Access-ordered map: iteration starts at the least recently used entries
            Iterator<Map.Entry<String, MusicInfo>> iter = cache.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, MusicInfo> entry = iter.next();
                size -= getSizeInBytes(entry.getValue());
                iter.remove();
                // Eviction stops as soon as the total fits: with limit 100, size 120 and an oldest
                // entry of 30, one removal leaves 90. The newest entry sits last and is reached
                // only if removing all the others was not enough.
                if (size <= limit)
                    break;
            }
            android.util.Log.i(TAG, "Clean cache. New size " + cache.size());
        }
    }

    public synchronized void clear() {
        try {

            cache.clear();
            size = 0;
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    long getSizeInBytes(MusicInfo audioInfo) {

        if(audioInfo == null)
            return 0;

        if (audioInfo == null)
            return 0;
        // This measures only the item id's bytes in the default charset, not any cover or audio
        // data, and a null info counts as zero.
        return audioInfo.itemId.getBytes().length;
    }
}
