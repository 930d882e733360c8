/*
 * Builds an item id plus byte size, taken either from a local file's length or from the
 * Content-Length a URL reports, and renders the pair as a small JSON string.
 */
package dev.garsator.music.API;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class MusicInfo {
    public long size = 0;
    public String itemId = null;

    public static MusicInfo getFileInfo(File f, String itemId) {
        MusicInfo info = new MusicInfo();
        info.itemId = itemId;
        info.size = f.length();
        return info;
    }

    public static MusicInfo getUrlInfo(String url, String itemId) {
        MusicInfo info = new MusicInfo();
        info.itemId = itemId;
        try {
            URL u = new URL(url);
            HttpURLConnection httpConnection = (HttpURLConnection) u.openConnection();
            httpConnection.setConnectTimeout(14000);
            httpConnection.setReadTimeout(20000);
            httpConnection.connect();
            // getContentLength yields -1 when the header is absent. Any failure while connecting
            // leaves size at its initial 0 because the Throwable is swallowed.
            info.size = httpConnection.getContentLength();
            httpConnection.disconnect();
        } catch (Throwable ignore) { }
        return info;
    }

    @Override
    public String toString() {
        // itemId is concatenated without escaping, and a null id prints as "null" inside the
        // quotes.
        return "{\"size\":" + size + ",\"item_id\":\"" + itemId + "\"}";
    }
}
