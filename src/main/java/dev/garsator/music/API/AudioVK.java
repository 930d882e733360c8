/*
 * Models an audio track read from JSON, plus a local file path, a download size and a generated
 * file name. newInstance reads owner and id first and returns the track Application.getFile gives
 * for that item when there is one; otherwise it reads the rest of the JSON and blanks the URL for
 * blocked artists or titles. getUri picks a content URI, then an existing local file, then the
 * remote URL. toJSONObject writes only fields that differ from the constructor's defaults, and
 * newInstance accepts that output again.
 */
package dev.garsator.music.API;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import dev.garsator.music.AppLog;
import dev.garsator.music.Application;
import dev.garsator.music.BlockArtists;
import dev.garsator.music.Helper;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AudioVK extends VK {
    public String artist;
    public String title;
    public int duration;
    public Long date;
    public String url;
    public int lyrics_id;
    public int album_id;
    public int genre_id;
    public AlbumVK album;
    public String access_key;
    public long size;
    public String file;
    public boolean fromPhone;
    public String fileName;

    /**
     * The -1 and empty-string defaults mark fields as unset; toJSONObject checks these exact
     * values to decide what to leave out.
     */
    public AudioVK() {
        album = null;
        type = TYPE_AUDIO;
        url = "";
        lyrics_id = -1;
        album_id = -1;
        genre_id = -1;
        access_key = "";
        size = -1;
        fromPhone = false;
        fileName = null;
        file = "";
    }

    @Override
    public boolean isSearch(String q) {
        // Artist and title are joined with no separator, and nulls become "null", so a query can
        // match across the join: artist "Foo" and title "Bar" give "foobar", which matches "ob".
        return !TextUtils.isEmpty(q) && ("" + artist + title).toLowerCase().contains(q.toLowerCase());
    }

    public static AudioVK newInstance(JSONObject item) {
        AudioVK audio;
        try {
            audio = new AudioVK();

            if (item.has("album"))
                audio.album = AlbumVK.newInstance(item.getJSONObject("album"));

            audio.access_key = item.optString("access_key", "");
            audio.ownerId = item.getInt("owner_id");
            audio.id = item.getInt("id");

            // When a cached track exists for this id it is returned as it is, and the remaining
            // JSON, including title and url, is not read; the album and access_key read above go
            // away with the discarded object.
            AudioVK file = Application.getFile(audio.getItemId());

            if (file != null) {
                return file;
            }

            audio.title = item.getString("title");
            audio.artist = item.getString("artist");
            audio.duration = item.getInt("duration");

            if (item.has("url")) {
                audio.url = item.optString("url");
                // The URL is cleared only when it is present and either the artist or the title is
                // blocked, which leaves getUri no remote address for that track.
                if (!TextUtils.isEmpty(audio.url) && (BlockArtists.isBlock(audio.artist) || BlockArtists.isBlock(audio.title)))
                    audio.url = "";
            }
            else
                audio.url = "";

            if (item.has("date")) {
                audio.date = item.getLong("date");
            } else {
                // A missing date becomes -1; a track made with the constructor alone keeps date as
                // null.
                audio.date = -1L;
            }
            if (item.has("lyrics_id")) {
                audio.lyrics_id = item.getInt("lyrics_id");
            }
            if (item.has("album_id")) {
                audio.album_id = item.getInt("album_id");
            }
            if (item.has("genre_id")) {
                audio.genre_id = item.getInt("genre_id");
            }
            if (item.has("size")) {
                audio.size = item.getInt("size");
            }
            if (item.has("file")) {
                audio.file = item.getString("file");
            }
        } catch (JSONException e) {
            AppLog.e("AudioVK", "newInstance: "+e);
            audio = null;
        }
        return audio;
    }

    public boolean isFile(){
        return !TextUtils.isEmpty(file);
    }

    public Uri getUri(){
        // A content URI is returned with no permission or existence check.
        if (file!=null&&file.startsWith("content://"))
            return Uri.parse(file);
        // The remote URL is tried only when no file path is set or storage permission is denied;
        // with permission and a path whose file does not exist, the method returns null.
        if (isFile() && ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            File _file = new File(file);
            if (_file.exists()) {
                Log.e("DownloadFolder", String.valueOf(_file));
                return Uri.fromFile(_file);
            }
        } else if (!TextUtils.isEmpty(this.url))
            return Uri.parse(url);
        return null;
    }

    public String getFileName() {
        if (fileName == null) {
            // The result is computed once and cached in fileName, so later changes to artist or
            // title do not change it. The characters below are stripped, then "_" + id + ".mp3" is
            // added. For example, artist "AC/DC" with title "T.N.T." and id 42 gives "ACDC -
            // TNT_42.mp3".
            fileName = Helper.truncate(artist + " - " + title, 30);
            fileName = fileName.replaceAll("\\.", "");
            fileName = fileName.replaceAll("\\*", "");
            fileName = fileName.replaceAll(":", "");
            fileName = fileName.replaceAll("<", "");
            fileName = fileName.replaceAll(">", "");
            fileName = fileName.replaceAll("\\?", "");
            fileName = fileName.replaceAll("\\|", "");
            fileName = fileName.replaceAll("\\+", "");
            fileName = fileName.replaceAll(",", "");
            fileName = fileName.replaceAll(";", "");
            fileName = fileName.replaceAll("=", "");
            fileName = fileName.replaceAll("\\[", "");
            fileName = fileName.replaceAll("]", "");
            fileName = fileName.replaceAll("\"", "");
            fileName = fileName.replaceAll("/", "");

            // If stripping leaves nothing, the owner and id stand in for the name. For example,
            // ownerId 5 and id 42 give "5_42_42.mp3" once the suffix below is added.
            if (TextUtils.isEmpty(fileName))
                fileName = ownerId + "_" + id;

            fileName += "_" + id + ".mp3";
        }
        return fileName;
    }

    @Override
    public String toString() {
        String s = "{}";
        try {
            // Any failure yields "{}" instead of an exception.
            s = toJSONObject().toString();
        } catch (Throwable ignored) {
        }
        return s;
    }

    public JSONObject toJSONObject() throws JSONException {
        JSONObject item = new JSONObject();

        item.put("title", title);
        item.put("artist", artist);
        item.put("id", id);
        item.put("owner_id", ownerId);
        item.put("duration", duration);

        if (!TextUtils.isEmpty(url))
            item.put("url", url);
        if (!TextUtils.isEmpty(file))
            item.put("file", file);
        if (lyrics_id != -1)
            item.put("lyrics_id", lyrics_id);
        if (album_id != -1)
            item.put("album_id", album_id);
        if (genre_id != -1)
            item.put("genre_id", genre_id);
        if (size != -1)
            item.put("size", size);
        if (!TextUtils.isEmpty(access_key))
            item.put("access_key", access_key);

        return item;
    }

    /**
     * A malformed string gives null, the same as a failed parse of a JSON object.
     */
    public static AudioVK newInstance(String item) {
        AudioVK vk = null;
        try {
            vk = newInstance(new JSONObject(item));
        } catch (JSONException ignored) {
        }
        return vk;
    }
}
