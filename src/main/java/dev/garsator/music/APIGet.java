/*
 * Keeps a local SQLite cache of audio lists, downloaded files, users, groups, albums and log rows,
 * and fills it from the remote API, the device media store and a cache directory. Many public
 * methods post a Runnable to the audioThread queue and return at once. The task then hands its
 * items back on the UI thread as a NotificationCenter event carrying the items, the offset, a list
 * id and a flag saying whether the whole list is loaded. List loaders first read cached rows when
 * offset is 0 and they are not refreshing. When that read is empty, they call the API, clear that
 * list's rows and write the first page back. Tasks open the writable database from the shared
 * AppStorage helper and close it afterwards. stopIt cancels the last loader that was stored in the
 * runnable field.
 */
package dev.garsator.music;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.GroupVK;
import dev.garsator.music.API.PostVK;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.API.VK;
import dev.garsator.music.API.VKError;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.audioinfo.AudioInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. The public constructor still lets code build
 * more instances, and each of those gets its own queue and its own AppStorage helper.
 */
public class APIGet{

    /**
     * Read once without a lock in getInstance. The volatile keyword makes sure that a thread
     * seeing a non-null value also sees the object fully built.
     */
    private static volatile APIGet Instance = null;
    /**
     * Queue that receives the posted tasks. It is public, so other code can post work that runs in
     * order with the loaders here. The constructor raises its priority to Thread.MAX_PRIORITY.
     */
    public DispatchQueue audioThread = new DispatchQueue("api");

    /**
     * Shared open helper. SQLiteOpenHelper hands out one cached database object and reopens it
     * after close. Because of that, the close call at the end of each task does not stop the next
     * task from calling getWritableDatabase again.
     */
    private AppStorage storage;

    /**
     * Builds the helper from Application.applicationContext, so that context must be set before
     * the first getInstance call. It then queues a task that counts the rows in the logs table.
     * Any exception in that task is swallowed, and AppLog.logsCount keeps its previous value.
     */
    public APIGet(){
        audioThread.setPriority(Thread.MAX_PRIORITY);
        storage = new AppStorage(Application.applicationContext);

        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try{
                    SQLiteDatabase db = storage.getWritableDatabase();
                    Cursor cursor = db.query("logs", null, null, null, null, null, null);
                    // On an empty table moveToFirst is false, so logsCount is left untouched
                    // rather than set to 0. With 12 log rows, getCount gives 12.
                    if (cursor != null && cursor.moveToFirst()) {
                        AppLog.logsCount = cursor.getCount();
                    }
                    if (cursor != null) {
                        cursor.close();
                    }
                    db.close();
                }catch (Throwable e){}
            }
        });
    }

    /**
     * Returns the same database object the queued tasks use and close. The call runs on the
     * caller's thread, not on audioThread.
     */
    public SQLiteDatabase getDB(){
        return storage.getWritableDatabase();
    }

    /**
     * Runs on the caller's thread. It inserts one row into the files table with listId "files",
     * then adds the track to the in-memory set on the UI thread. SQLiteDatabase.insert reports a
     * failure by returning -1 rather than throwing, so Application.addFile is still queued when
     * the row was not stored.
     */
    public void addFile(AudioVK audio){
        try{
            SQLiteDatabase db = storage.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("listId", "files");
            contentValues.put("owner_id", audio.ownerId);
            contentValues.put("id", audio.id);
            contentValues.put("duration", audio.duration);
            contentValues.put("_date", audio.date);
            contentValues.put("lyrics_id", audio.lyrics_id);
            contentValues.put("album_id", audio.album_id);
            contentValues.put("genre_id", audio.genre_id);
            contentValues.put("artist", audio.artist);
            contentValues.put("title", audio.title);
            contentValues.put("url", audio.url);
            contentValues.put("file", audio.file);
            contentValues.put("size", audio.size);
            db.insert("files", null, contentValues);

            // Queued before db.close. The UI update does not wait on the database, and the
            // captured audio is the object the caller passed in.
            Helper.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Application.addFile(audio);
                }
            });
            db.close();
        }catch (Throwable e){}
    }

    /**
     * Builds the saved-audio screen. Entries from DownloadServiceOld.getFiles() come first,
     * followed by stored files that still resolve, sorted with AudioSortDate. The list is posted
     * as audiosLoadet with offset 0, id R.id.save_audios and allList true, so the screen never
     * asks for a second page.
     */
    public void getDownload(){
        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> items = new ArrayList<>();

                items.addAll(DownloadServiceOld.getFiles());

                ArrayList<AudioVK> files = Application.getAudios();
                ArrayList<AudioVK> newFiles = new ArrayList<>();

                // The in-memory list is the first source. The files table is read only when that
                // list is empty, for example before getFiles has filled it.
                if (files.size() == 0)files = getAudios("listId", "files");

                for (AudioVK audioVK: files){
                    if (audioVK.isFile() && isFile(audioVK.file))
                        newFiles.add(audioVK);
                     else if (audioVK.isFile() && audioVK.file.startsWith("content://"))
                        newFiles.add(audioVK);
                }

                // Sorting happens before the saved files are appended, so only they are reordered.
                // The download entries stay at the head in the order DownloadServiceOld returned
                // them.
                Collections.sort(newFiles, new AudioSortDate());
                items.addAll(newFiles);

                postResult(NotificationCenter.audiosLoadet, items, 0, R.id.save_audios, true);
            }
        });
    }

    /**
     * Lists music from the device media store. Only offset 0 returns anything. Any other offset,
     * or a missing READ_EXTERNAL_STORAGE grant, posts an empty list with allList true, which ends
     * paging. Results carry id R.id.phone_music.
     */
    public void getPhone(final int offset){
        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> audios = new ArrayList<>();
                ArrayList<String> ids = new ArrayList<>();

                if (offset != 0 || ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    postResult(NotificationCenter.audiosLoadet, audios, 0, R.id.phone_music, true);
                    return;
                }

                String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATE_ADDED };

                // Two passes over the store: pass 0 reads external storage and pass 1 reads
                // internal storage. A query that throws on one volume is swallowed, and the other
                // pass still runs.
                for (int a = 0; a < 2; a++) {
                    Cursor cursor = null;
                    try {
                        Uri uri;
                        if (a == 0) {
                            uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        } else {
                            uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                        }
                        // The selection keeps only rows flagged is_music, and the sort puts the
                        // newest additions first. That order survives because nothing is sorted
                        // afterwards.
                        cursor = Application.applicationContext.getContentResolver().query(uri, projection, "is_music != 0", null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                AudioVK audio = new AudioVK();
                                audio.id = cursor.getInt(0);
                                audio.artist = cursor.getString(1);
                                audio.title = cursor.getString(2);
                                audio.file = cursor.getString(3);
                                // The media store gives duration in milliseconds, and the app
                                // works in seconds. For example, 185400 ms becomes 185 by integer
                                // division.
                                audio.duration = (int) (cursor.getLong(4) / 1000);
                                // Index 6 is DATE_ADDED, the last column in the projection. The
                                // projection's order fixes every getX index used here.
                                audio.date = cursor.getLong(6);
                                // Phone tracks get owner 0. That keeps their item ids apart from
                                // API tracks and makes getAudio return null for them.
                                audio.ownerId = 0;

                                audio.fromPhone = true;

                                // A track is skipped if its item id was already taken on the other
                                // volume, if it lasts 20 seconds or less (a 20 s clip is dropped,
                                // a 21 s one kept), or if its isFile() flag is false.
                                if (ids.indexOf(audio.getItemId()) != -1 || audio.duration <= 20 || !audio.isFile())continue;
                                if (!isFile(audio.file) && !audio.file.startsWith("content://")) continue;

                                ids.add(audio.getItemId());

                                audios.add(audio);
                            }
                        }
                    } catch (Exception ignore) {

                    }finally {
                        if (cursor != null)cursor.close();
                    }
                }

                postResult(NotificationCenter.audiosLoadet, audios, 0, R.id.phone_music, true);
            }
        });
    }

    /**
     * Toggles a track between the user's library and elsewhere. A track the user owns is removed
     * with audio.delete and its cached rows are deleted. Any other track is added with audio.add
     * and cached under the user. The UI is told through removeAudio or musicPlayerUpdate. If the
     * call or parsing throws, no notification is sent.
     */
    public void add_or_delete(final AudioVK audioVK){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                // The ownerId comparison picks the API method. The same comparison at the branch
                // below picks the matching cache update, so the two must stay in step.
                API.Params params = audioVK.ownerId == API.getInstance().userId ? new API.Params("audio.delete") : new API.Params("audio.add");

                params.put("audio_id", audioVK.id);
                params.put("owner_id", audioVK.ownerId);

                try{
                    JSONObject jsonObject = API.getInstance().get(params);

                    if (audioVK.ownerId != API.getInstance().userId){
                        // audio.add answers with the id of the new copy under the user's account.
                        // For example, adding track 123_456 might return 789, and the row is then
                        // stored as userId with id 789.
                        int id = jsonObject.getInt("response");
                        AudioVK file = audioVK;

                        // When a local file record exists for this item, its fields are stored in
                        // place of the object that was passed in.
                        if (Application.getFile(audioVK.getItemId()) != null)
                            file = Application.getFile(audioVK.getItemId());

                        SQLiteDatabase db = storage.getWritableDatabase();

                        AudioVK audio = Application.getFile(file.getItemId());

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("owner_id", API.getInstance().userId);
                        contentValues.put("id", id);
                        contentValues.put("duration", file.duration);
                        // The stored date is the current Unix time, so under the "_date desc"
                        // order in getAudios the added track is listed first.
                        contentValues.put("_date", Helper.getUnix());
                        contentValues.put("lyrics_id", file.lyrics_id);
                        contentValues.put("album_id", file.album_id);
                        contentValues.put("genre_id", file.genre_id);
                        contentValues.put("artist", file.artist);
                        contentValues.put("title", file.title);
                        contentValues.put("url", file.url);
                        // The file column takes the path of the in-memory file record, or an empty
                        // string when there is none.
                        contentValues.put("file", audio == null ? "" : audio.file);
                        contentValues.put("size", file.size);
                        db.insert("audios", null, contentValues);

                        // The same ContentValues gets listId "files" added and is written a second
                        // time into the files table. That happens only when the track has a local
                        // file that resolves.
                        if (file.isFile() && (audioVK.file.startsWith("content://") || isFile(file.file))) {
                            contentValues.put("listId", "files");
                            db.insert("files", null, contentValues);
                        }

                        db.close();

                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
                            }
                        });
                    }else{
                        SQLiteDatabase db = storage.getWritableDatabase();
                        // Deletes every cached row with this owner and id, whatever list it was
                        // stored under.
                        db.delete("audios", "owner_id = ? AND id = ?", new String[] {String.valueOf(audioVK.ownerId), String.valueOf(audioVK.id)});
                        db.close();

                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.removeAudio, audioVK.getItemId());
                            }
                        });
                    }
                }catch (Throwable e){
                }
            }
        });
    }

    /**
     * Fetches up to 200 audio attachments from the conversation whose peer id is ownerId. The
     * request sends no offset, so every call asks for the same first page. The offset argument is
     * only echoed in the result, which always has allList true.
     */
    public void getMailAudios(final int offset, final boolean refreshing, final int ownerId, final int listId){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> items = new ArrayList<>();

                API.Params params = new API.Params("messages.getHistoryAttachments");

                params.put("count", 200);
                params.put("media_type", "audio");
                params.put("peer_id", ownerId);

                try {
                    JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
                    JSONArray audios = jsonObject.getJSONArray("items");

                    for (int a = 0; a < audios.length(); a++){
                        JSONObject object = audios.getJSONObject(a);

                        // Attachment entries without an "audio" key are skipped. Whatever
                        // AudioVK.newInstance returns is added as is.
                        if (object.has("audio"))items.add(AudioVK.newInstance(object.getJSONObject("audio")));
                    }
                }catch (Throwable e){
                }

                postResult(NotificationCenter.audiosLoadet, items, offset, listId, true);
            }
        });
    }

    /**
     * album_id 0 stands for the whole list. The five-argument form then neither filters by album
     * nor sends album_id to the API.
     */
    public void getOwnerAudios(final int offset, final boolean refreshing, final int ownerId, final int listId){
        getOwnerAudios(offset, refreshing, ownerId, listId, 0);
    }

    /**
     * Loads an owner's tracks, optionally from one album. With offset 0 and not refreshing, cached
     * rows are tried first. When that gives nothing, it requests a page of up to 1000 from
     * audio.get, and at offset 0 it replaces the owner's cached rows. The result goes out as
     * audiosLoadet with the caller's listId.
     */
    public void getOwnerAudios(final int offset, final boolean refreshing, final int ownerId, final int listId, final int album_id){
        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> items = new ArrayList<>();
                boolean allList = false;

                // The cache is read only for a first page that is not a refresh. Any other call
                // goes straight to the network.
                if (offset == 0 && !refreshing)items.addAll(getAudios("owner_id", String.valueOf(ownerId), false, album_id));

                if (items.size() == 0) {
                    try {
                        SQLiteDatabase db = storage.getWritableDatabase();

                        // At offset 0 the old rows are cleared before the refill. Without an album
                        // they are cleared by owner. With an album only that album's rows go, so
                        // the owner's other albums stay cached.
                        if (offset == 0 && album_id == 0) db.execSQL("delete from audios where owner_id = " + ownerId);
                        else if (offset == 0) db.execSQL("delete from audios where owner_id = " + ownerId + " and album_id = " + album_id);

                        try {
                            API.Params params = new API.Params("audio.get");
                            params.put("count", 1000);
                            params.put("offset", offset);
                            params.put("owner_id", ownerId);
                            if (album_id != 0)params.put("album_id", album_id);

                            JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
                            JSONArray audios = jsonObject.getJSONArray("items");

                            if (jsonObject.has("count")) {
                                // The list is done once this page reaches the server's total
                                // count, so a total of 60 is done after the first page of 1000.
                                allList = jsonObject.getInt("count") <= offset + audios.length();
                                Log.e("getList", "count: " + jsonObject.getInt("count"));
                            }else {
                                allList = audios.length() == 0;
                            }

                            // The page's inserts are batched into one transaction, so a thousand
                            // rows commit together instead of one by one.
                            db.beginTransactionNonExclusive();

                            for (int a = 0; a < audios.length(); a++) {
                                AudioVK audioVK = AudioVK.newInstance(audios.getJSONObject(a));

                                if (audioVK == null)continue;

                                // Only the first page is cached. Later pages are returned but not
                                // stored, so a reopened list starts from at most the first 1000
                                // cached rows.
                                if (offset == 0) {

                                    AudioVK audio = Application.getFile(audioVK.getItemId());

                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("owner_id", audioVK.ownerId);
                                    contentValues.put("id", audioVK.id);
                                    contentValues.put("duration", audioVK.duration);
                                    contentValues.put("_date", audioVK.date);
                                    contentValues.put("lyrics_id", audioVK.lyrics_id);
                                    contentValues.put("album_id", audioVK.album_id);
                                    contentValues.put("genre_id", audioVK.genre_id);
                                    contentValues.put("artist", audioVK.artist);
                                    contentValues.put("title", audioVK.title);
                                    contentValues.put("url", audioVK.url);
                                    contentValues.put("file", audio == null ? "" : audio.file);
                                    contentValues.put("size", audioVK.size);

                                    long id = db.insert("audios", null, contentValues);

                                    // insert returns -1 when the row is rejected. errorCode 1
                                    // marks the item so the UI can tell that caching failed.
                                    if (id == -1)audioVK.errorCode = 1;

                                    // errorCode 2 marks a track whose file path is set but no
                                    // longer resolves on disk.
                                    if (!TextUtils.isEmpty(audioVK.file) && !isFile(audioVK.file)) audioVK.errorCode = 2;

                                    items.add(audioVK);
                                }else items.add(audioVK);
                            }

                            // Only the success path marks the transaction successful. A
                            // JSONException after beginTransactionNonExclusive ends it below, before
                            // close, and its rows are rolled back.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                        } catch (VKError vkError) {
                            AppLog.e("APIGet", "getMyAudios: " + vkError);
                            // API errors go to taskError as well as the log. JSON errors are only
                            // logged, and the items gathered so far are still posted.
                            API.getInstance().taskError(vkError);
                        } catch (JSONException e) {
                            AppLog.e("APIGet", "getMyAudios: " + e);
                        }

                        // Ends a transaction left open by an exception, which rolls back that
                        // page's inserts before close.
                        if (db.inTransaction()) db.endTransaction();
                        db.close();
                    }catch (Throwable e){
                    }
                }else {
                    // A cached list counts as complete when it holds fewer than 30 items. For
                    // example, 25 cached rows post allList true, while 30 or more leave it false
                    // so the UI can ask for the next page.
                    if (items.size() < 30)allList = true;
                }

                postResult(NotificationCenter.audiosLoadet, items, offset, listId, allList);
            }
        });
    }

    /**
     * Shortcut for the signed-in user's own list, reported under R.id.my_audios.
     */
    public void getMyAudios(final int offset, final boolean refreshing){
        getOwnerAudios(offset, refreshing, API.getInstance().userId, R.id.my_audios);
    }

    /**
     * Loads a list named by an API method. listId is both the method sent to the API and the key
     * stored in the listId column of the audios table. The caching and allList rules match
     * getOwnerAudios, and results are reported under the separate view id.
     */
    public void getList(final int offset, final boolean refreshing, final String listId, final int id){
        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<Object> items = new ArrayList<>();
                boolean allList = false;

                if (offset == 0 && !refreshing)items.addAll(getAudios("listId", listId));

                if (items.size() == 0) {
                    // At offset 0 the list's rows are cleared through deleteAudios. That call
                    // opens and closes the database itself before this task opens it again.
                    if (offset == 0)deleteAudios("listId", listId);

                    try {
                        SQLiteDatabase db = storage.getWritableDatabase();

                        try {
                            API.Params params = new API.Params(listId);
                            params.put("count", 1000);
                            params.put("offset", offset);

                            // Recommendations are requested with shuffle set to 1. Other lists use
                            // the API's default order.
                            if (listId.equals("audio.getRecommendations"))
                                params.put("shuffle", 1);

                            JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
                            JSONArray audios = jsonObject.getJSONArray("items");

                            if (jsonObject.has("count")) {
                                allList = jsonObject.getInt("count") <= offset + audios.length();
                                Log.e("getList", "count: " + jsonObject.getInt("count"));
                            }else {
                                allList = audios.length() == 0;
                            }

                            db.beginTransactionNonExclusive();

                            for (int a = 0; a < audios.length(); a++) {
                                AudioVK audioVK = AudioVK.newInstance(audios.getJSONObject(a));

                                if (audioVK == null)continue;

                                if (offset == 0) {

                                    AudioVK audio = Application.getFile(audioVK.getItemId());

                                    ContentValues contentValues = new ContentValues();
                                    contentValues.put("listId", listId);
                                    contentValues.put("owner_id", audioVK.ownerId);
                                    contentValues.put("id", audioVK.id);
                                    contentValues.put("duration", audioVK.duration);
                                    contentValues.put("_date", audioVK.date);
                                    contentValues.put("lyrics_id", audioVK.lyrics_id);
                                    contentValues.put("album_id", audioVK.album_id);
                                    contentValues.put("genre_id", audioVK.genre_id);
                                    contentValues.put("artist", audioVK.artist);
                                    contentValues.put("title", audioVK.title);
                                    contentValues.put("url", audioVK.url);
                                    contentValues.put("file", audio == null ? "" : audio.file);
                                    contentValues.put("size", audioVK.size);

                                    long id = db.insert("audios", null, contentValues);

                                    if (id == -1)
                                        audioVK.errorCode = 1;

                                    if (!TextUtils.isEmpty(audioVK.file) && !isFile(audioVK.file))
                                        audioVK.errorCode = 2;

                                    items.add(audioVK);
                                }else items.add(audioVK);
                            }

                            db.setTransactionSuccessful();
                            db.endTransaction();
                        } catch (VKError vkError) {
                            AppLog.e("APIGet", "getList: " + vkError);
                            API.getInstance().taskError(vkError);
                        } catch (JSONException e) {
                            AppLog.e("APIGet", "getList: " + e);
                        }

                        if (db.inTransaction()) db.endTransaction();
                        db.close();
                    }catch (Throwable e){}
                }else {
                    if (items.size() < 30)allList = true;
                }

                postResult(NotificationCenter.audiosLoadet, items, offset, id, allList);
            }
        });
    }

    /**
     * Recommended tracks, cached under the method name and reported as R.id.rec_audios.
     */
    public void getRecommendations(final int offset, final boolean refreshing){
        getList(offset, refreshing, "audio.getRecommendations", R.id.rec_audios);
    }

    /**
     * Popular tracks. Their cache is read back in insertion order, because getAudios switches to
     * positions ordering for this list name.
     */
    public void getPopular(final int offset, final boolean refreshing){
        getList(offset, refreshing, "audio.getPopular", R.id.popular_audios);
    }

    /**
     * Runs on the caller's thread. It scans Helper.getVKCacheDir and builds one track per file,
     * reading title, artist and duration from the file's tags, and registers each track with
     * Application.addFile. Without READ_EXTERNAL_STORAGE, or with an empty directory, it returns
     * an empty list. Any exception stops the scan, and the tracks built so far are returned.
     */
    public ArrayList<AudioVK> getFromVK(){
        ArrayList<AudioVK> audios = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return audios;

        try {
            File dir = Helper.getVKCacheDir();
            File[] files = dir.listFiles();

            if (files.length == 0) return audios;

            for (int a = 0; a < files.length; a++){
                File file = files[a];
                String name = file.getAbsolutePath();

                // Splits the absolute path on "/" and keeps the last segment. For example,
                // "/x/cache/123_456" gives "123_456", which then becomes ownerId 123 and id 456. A
                // name without "_" throws on array[1], and that ends the scan.
                String[] array = name.split("/");

                // cached file names are "<ownerId>_<id>"
                array = array[Math.abs(array.length - 1)].split("_");

                AudioVK audioVK = new AudioVK();
                audioVK.ownerId = Helper.parseInt(array[0]);
                audioVK.id = Helper.parseInt(array[1]);
                audioVK.file = file.getAbsolutePath();
                audioVK.size = new File(audioVK.file).length();

                audioVK.fromPhone = true;

                // lastModified is in milliseconds, while getPhone stores DATE_ADDED from the media
                // store.
                audioVK.date = file.lastModified();
                audioVK.duration = 0;

                audioVK.title = "<unknown>";
                audioVK.artist = "<unknown>";

                // When no tag data is found, the placeholder title and artist and duration 0 set
                // above remain.
                AudioInfo audioInfo = AudioInfo.getAudioInfo(file, "");

                if (audioInfo != null){
                    // The tag duration is divided by 1000 with integer division, for example
                    // 215000 to 215.
                    audioVK.duration = (int) audioInfo.getDuration() / 1000;
                    audioVK.title = audioInfo.getTitle();
                    audioVK.artist = audioInfo.getArtist();
                }

                // Empty tag fields fall back to "<unknown>", so the UI never gets an empty title
                // or artist.
                if (TextUtils.isEmpty(audioVK.title))
                    audioVK.title = "<unknown>";

                if (TextUtils.isEmpty(audioVK.artist))
                    audioVK.artist = "<unknown>";

                // fileName repeats the "<ownerId>_<id>" form the file name was parsed from.
                audioVK.fileName = audioVK.ownerId + "_" + audioVK.id;

                Application.addFile(audioVK);
                audios.add(audioVK);
            }
        }catch (Throwable e){
        }
        return audios;
    }

    /**
     * Synchronous version of the media store scan in getPhone. Unlike getPhone it does not drop
     * ids repeated across the two volumes, it fills in size, and it sorts with AudioSortDate
     * before returning. A missing READ_EXTERNAL_STORAGE grant returns an empty list.
     */
    public ArrayList<AudioVK> getFromPhone(){
        ArrayList<AudioVK> audios = new ArrayList<>();

        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)return audios;

        String[] projection = { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DATE_ADDED };

        for (int a = 0; a < 2; a++) {
            Cursor cursor = null;
            try {
                Uri uri;
                if (a == 0) {
                    uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                }
                cursor = Application.applicationContext.getContentResolver().query(uri, projection, "is_music != 0", null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        AudioVK audio = new AudioVK();
                        audio.id = cursor.getInt(0);
                        audio.artist = cursor.getString(1);
                        audio.title = cursor.getString(2);
                        audio.file = cursor.getString(3);
                        // File.length is 0 for a path that does not exist, so a content URI or a
                        // missing file gets size 0.
                        audio.size = new File(audio.file).length();
                        audio.duration = (int) (cursor.getLong(4) / 1000);
                        audio.date = cursor.getLong(6);
                        audio.ownerId = 0;

                        audio.fromPhone = true;

                        if (audio.duration <= 20 || !audio.isFile())continue;
                        if (!isFile(audio.file) && !audio.file.startsWith("content://")) continue;

                        audios.add(audio);
                    }
                }
            } catch (Throwable ignore) {

            }finally {
                if (cursor != null)cursor.close();
            }
        }

        Collections.sort(audios, new AudioSortDate());

        return audios;
    }

    public boolean isFile(String file){
        if (file.startsWith("content://"))return true;
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)return false;

        return new File(file).exists();
    }

    /**
     * Fills the in-memory file set from the files table, keeping only entries whose file still
     * resolves. It posts no notification.
     */
    public void getFiles(){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                ArrayList<AudioVK> items = getAudios("listId", "files");

                for (AudioVK audioVK: items){
                    if (audioVK.isFile() && isFile(audioVK.file))
                        Application.addFile(audioVK);
                }
            }
        });
    }

    /**
     * Runs the audio.getById request on the caller's thread. Owner 0, used for phone tracks,
     * returns null without a request. The audios value is "owner_id" or "owner_id_access_key", for
     * example "5_10" or "5_10_abc". An empty items array throws a JSONException, which is caught,
     * and the method then returns null.
     */
    public AudioVK getAudio(int ownerId, int id, String access_key){
        AudioVK audio = null;

        if (ownerId == 0)return audio;

        API.Params params = new API.Params("audio.getById");

        if (TextUtils.isEmpty(access_key))
            params.put("audios", ownerId + "_" + id);
        else params.put("audios", ownerId + "_" + id + "_" + access_key);

        try {
            JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
            JSONArray jsonArray = jsonObject.getJSONArray("items");

            audio = AudioVK.newInstance(jsonArray.getJSONObject(0));
        } catch (JSONException e) {
            AppLog.e("APIGet", "getAudio: " + e);
        } catch (VKError vkError) {
            AppLog.e("APIGet", "getAudio: " + vkError);
        }

        return audio;
    }

    /**
     * key is put straight into the SQL as a column name, so it must be a column of the audios
     * table, while value is bound as an argument. delete returns the number of rows removed, zero
     * included, so the result is true whenever no exception occurs.
     */
    public boolean deleteAudios(String key, String value){
        boolean isDelete = false;

        try{
            SQLiteDatabase db = storage.getWritableDatabase();
            long result = db.delete("audios", key + " = ?", new String[] {value});
            db.close();

            if (result != -1)isDelete = true;
        }catch (Throwable e){
            AppLog.e("APIGet", "deleteAudios: " + e);
        }
        return isDelete;
    }

    public void replaceList(String allAudios, String ownerAudios){
        SQLiteDatabase db = storage.getWritableDatabase();
        db.close();
    }

    /**
     * Called on the caller's thread. When the file resolves, it deletes the file, drops the cached
     * entry and queues media store and table cleanup. When it does not resolve, only the files row
     * is removed and a toast reports that the file is already gone. A notification follows in both
     * cases.
     */
    public void deleteFile(final AudioVK audio){

        if (audio.isFile() && isFile(audio.file)){
            File file = new File(audio.file);

            // The cleanup runs only when File.delete succeeds. A failed delete shows an error
            // toast and leaves the rows in place.
            if (file.delete()){
                Application.deleteCache(audio.getItemId());
                audioThread.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The media store cleanup is in three separate try blocks: a scan, the
                            // scan broadcast and a direct row delete. A failure in one does not
                            // skip the others.
                            MediaScannerConnection.scanFile(Application.applicationContext, new String[]{audio.file}, null, null);
                        } catch (Throwable ignore) {

                        }
                        try {
                            Application.applicationContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(audio.file))));
                        } catch (Throwable ignore) {

                        }
                        try {
                            Uri rootUri;
                            // getContentUriForPath picks the internal or external media table from
                            // the path, so the delete by DATA path hits the right one.
                            rootUri = MediaStore.Audio.Media.getContentUriForPath(audio.file);
                            Application.applicationContext.getContentResolver().delete(rootUri, MediaStore.MediaColumns.DATA + "=?", new String[]{audio.file});
                        } catch (Throwable ignore) {

                        }

                        // The first delete matches owner and id, which covers API tracks. The
                        // second matches the path, which covers phone rows, whose owner is 0 and
                        // whose id came from the media store.
                        try {
                            SQLiteDatabase db = storage.getWritableDatabase();
                            db.delete("files", "owner_id = ? AND id = ?", new String[] {String.valueOf(audio.ownerId), String.valueOf(audio.id)});
                            db.close();
                        }catch (Throwable ignore){}

                        try {
                            SQLiteDatabase db = storage.getWritableDatabase();
                            db.delete("files", "file = ?", new String[] {String.valueOf(audio.file)});
                            db.close();
                        }catch (Throwable ignore){}

                        // Queued with a delay of 100 after the cleanup. Together with the call at
                        // the end of the method, a successful delete posts musicPlayerUpdate and
                        // updateAllList twice.
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audio);
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, audio);
                            }
                        }, 100);
                    }
                });
            }else {
                Toast.makeText(Application.applicationContext, "Ошибка удаления", Toast.LENGTH_LONG).show();
            }
        }else{
            // The file is already missing, so only the row keyed by owner and id is removed before
            // the toast.
            try {
                SQLiteDatabase db = storage.getWritableDatabase();
                db.delete("files", "owner_id = ? AND id = ?", new String[] {String.valueOf(audio.ownerId), String.valueOf(audio.id)});
                db.close();
            }catch (Throwable ignore){}
            Toast.makeText(Application.applicationContext, "Файл уже удален", Toast.LENGTH_LONG).show();
        }

        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audio);
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, audio);
            }
        }, 100);
    }

    /**
     * Holds the last loader posted through an assignment to this field. Each new loader replaces
     * it, so stopIt can reach only the most recent one.
     */
    private Runnable runnable = null;

    /**
     * The files table is used exactly when value is "files". Every other value reads the audios
     * table with no album filter.
     */
    private ArrayList<AudioVK> getAudios(String key, String value){
        return getAudios(key, value, value.equals("files"), 0);
    }

    /**
     * Reads cached tracks where key equals value, and also album_id when albumId is non-zero. File
     * rows are ordered by _date ascending. Audio rows are ordered by _date descending, except the
     * popular list, which keeps the positions order. Any error is logged, and the method returns
     * what it read up to that point.
     */
    private ArrayList<AudioVK> getAudios(String key, String value, boolean isFiles, int albumId){
        ArrayList<AudioVK> items = new ArrayList<>();

        try{

            SQLiteDatabase db = storage.getWritableDatabase();

            String orderBy = "_date desc";

            if (value.equals("audio.getPopular"))
                orderBy = "positions";

            Cursor cursor;

            if (albumId == 0) {
                cursor = db.query((isFiles ? "files" : "audios"), new String[]{"owner_id", "id", "duration", "_date", "lyrics_id", "album_id", "genre_id", "artist", "title", "url", "file", "size"}, key + " = ?", new String[]{value}, null, null, isFiles ? "_date" : orderBy);
            }else {
                cursor = db.query((isFiles ? "files" : "audios"), new String[]{"owner_id", "id", "duration", "_date", "lyrics_id", "album_id", "genre_id", "artist", "title", "url", "file", "size"}, key + " = ? AND album_id = ?", new String[]{value, String.valueOf(albumId)}, null, null, isFiles ? "_date" : orderBy);
            }

            if (cursor != null && cursor.moveToFirst()){
                int owner_id = cursor.getColumnIndex("owner_id");
                int id = cursor.getColumnIndex("id");
                int duration = cursor.getColumnIndex("duration");
                int date = cursor.getColumnIndex("_date");
                int lyrics_id = cursor.getColumnIndex("lyrics_id");
                int album_id = cursor.getColumnIndex("album_id");
                int genre_id = cursor.getColumnIndex("genre_id");
                int artist = cursor.getColumnIndex("artist");
                int title = cursor.getColumnIndex("title");
                int url = cursor.getColumnIndex("url");
                int file = cursor.getColumnIndex("file");
                int size = cursor.getColumnIndex("size");

                do {
                    // The branch tests value against "files", not the isFiles flag. File rows are
                    // returned as stored, with no check against the in-memory file set.
                    if (value.equals("files")) {
                        AudioVK audioVK = new AudioVK();
                        audioVK.id = cursor.getInt(id);
                        audioVK.ownerId = cursor.getInt(owner_id);
                        audioVK.duration = cursor.getInt(duration);
                        audioVK.date = cursor.getLong(date);
                        audioVK.lyrics_id = cursor.getInt(lyrics_id);
                        audioVK.album_id = cursor.getInt(album_id);
                        audioVK.genre_id = cursor.getInt(genre_id);
                        audioVK.artist = cursor.getString(artist);
                        audioVK.title = cursor.getString(title);
                        audioVK.url = cursor.getString(url);
                        audioVK.size = cursor.getInt(size);

                        audioVK.file = cursor.getString(file);

                        // errorCode 2 marks a plain path that no longer exists. Content URIs are
                        // not checked.
                        if (!TextUtils.isEmpty(audioVK.file) && !audioVK.file.startsWith("content://") && !isFile(audioVK.file)) audioVK.errorCode = 2;

                        items.add(audioVK);
                    }else{
                        AudioVK audioVK = new AudioVK();
                        audioVK.id = cursor.getInt(id);
                        audioVK.ownerId = cursor.getInt(owner_id);
                        audioVK.duration = cursor.getInt(duration);
                        audioVK.date = cursor.getLong(date);
                        audioVK.lyrics_id = cursor.getInt(lyrics_id);
                        audioVK.album_id = cursor.getInt(album_id);
                        audioVK.genre_id = cursor.getInt(genre_id);
                        audioVK.artist = cursor.getString(artist);
                        audioVK.title = cursor.getString(title);
                        audioVK.url = cursor.getString(url);
                        audioVK.size = cursor.getInt(size);
                        audioVK.file = cursor.getString(file);

                        if (!TextUtils.isEmpty(audioVK.file) && !audioVK.file.startsWith("content://") && !isFile(audioVK.file)) audioVK.errorCode = 2;

                        // For an audio row with a matching in-memory file record, the record is
                        // returned when its file resolves and the row is not a content URI, or
                        // whenever the row is a content URI. Otherwise the stale cache entry is
                        // dropped and the plain row is returned.
                        AudioVK _file = Application.getFile(audioVK.getItemId());

                        if (_file == null){
                            items.add(audioVK);
                        }else {
                            if (_file.isFile() && isFile(_file.file) && !audioVK.file.startsWith("content://"))items.add(_file);
                            else {
                                if (audioVK.file.startsWith("content://"))items.add(_file);
                                else {
                                    Application.deleteCache(audioVK.getItemId());
                                    items.add(audioVK);
                                }
                            }
                        }
                    }

                } while (cursor.moveToNext());
            }

            if (cursor != null && !cursor.isClosed()){
                cursor.close();
            }
            db.close();
        }catch (Throwable e){
            AppLog.e("APIGet", "getAudios: " + e);
        }

        return items;
    }

    /**
     * Wraps the posting of a NotificationCenter event. Listeners receive the payload as result,
     * offset, id and allList, in that order, always on the UI thread.
     */
    private void postResult(final int notificationId, final ArrayList result, final int offset, final int id, final boolean allList){
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(notificationId, result, offset, id, allList);
            }
        });
    }

    /**
     * Double-checked locking. The lock is taken only while Instance is still null, and the second
     * read inside it stops two threads from both building an instance.
     */
    public static APIGet getInstance(){
        APIGet localInstance = Instance;
        if(localInstance == null){
            synchronized (APIGet.class) {
                localInstance = Instance;
                if(localInstance == null){
                    Instance = localInstance = new APIGet();
                }
            }
        }
        return localInstance;
    }

    /**
     * Inserts one users row. user_id is the primary key, so a user already stored makes insert
     * return -1, and the old row stays. saveUsers uses replace for that case.
     */
    public void addUser(final UserVK user){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = storage.getWritableDatabase();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("user_id", user.id);
                    contentValues.put("first_name", user.first_name);
                    contentValues.put("last_name", user.last_name);

                    contentValues.put("deactivated", user.deactivated ? 1 : 0);
                    contentValues.put("isPhoto", user.isPhoto ? 1 : 0);

                    db.insert("users", null, contentValues);

                    db.close();
                }catch (Throwable e){}
            }
        });
    }

    /**
     * Clears users, groups, audios and lists. The files and logs tables are kept, so downloaded
     * tracks and the log survive a sign-out.
     */
    public void logout(){

        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = storage.getWritableDatabase();

                    db.delete("users", null, null);
                    db.delete("groups", null, null);
                    db.delete("audios", null, null);
                    db.delete("lists", null, null);
                }catch (Throwable e){}

                if (db != null && db.isOpen()) {
                    db.close();
                }
            }
        });
    }

    /**
     * Resolves the signed-in user from the in-memory users map, then the users table, then a
     * users.get request. When one of them succeeds, it saves "first last" under "name" in the "i"
     * preferences and posts iGet on the UI thread.
     */
    public void getI(){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                UserVK i = API.getInstance().users.get(API.getInstance().userId);

                if (i == null) {
                    try {
                        SQLiteDatabase db = storage.getWritableDatabase();

                        Cursor cursor = db.query("users", null, "user_id = ?", new String[]{String.valueOf(API.getInstance().userId)}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int user_id = cursor.getColumnIndex("user_id");
                            int first_name = cursor.getColumnIndex("first_name");
                            int last_name = cursor.getColumnIndex("last_name");
                            int deactivated = cursor.getColumnIndex("deactivated");
                            int isPhoto = cursor.getColumnIndex("isPhoto");
                            int photo = cursor.getColumnIndex("photo");

                            // If more than one row matches, the loop keeps the last one.
                            do {
                                i = new UserVK();
                                i.id = cursor.getInt(user_id);
                                i.first_name = cursor.getString(first_name);
                                i.last_name = cursor.getString(last_name);
                                i.deactivated = cursor.getInt(deactivated) == 1;
                                i.isPhoto = cursor.getInt(isPhoto) == 1;
                                i.photo = cursor.getString(photo);
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }

                        // The network is tried only when the table had no matching row. A parsed
                        // user is added to the in-memory map, so the next call takes the first
                        // branch.
                        if (i == null){
                            API.Params params = new API.Params("users.get");
                            params.put("fields", "photo_100");

                            try{
                                JSONArray jsonArray = API.getInstance().get(params).getJSONObject("response").getJSONArray("items");

                                i = UserVK.newInstance(jsonArray.getJSONObject(0));

                                if (i != null) {
                                    API.getInstance().users.put(i.id, i);
                                }
                            }catch (Throwable e){}
                        }
                        db.close();
                    }catch (Throwable e){
                    }
                }

                if (i != null) {
                    Application.applicationContext.getSharedPreferences("i", Context.MODE_PRIVATE).edit()
                            .putString("name", i.first_name + " " + i.last_name).apply();

                    UserVK finalI = i;
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.iGet, finalI);
                        }
                    });
                }
            }
        });
    }

    /**
     * Fetches newsfeed items filtered to audio, 100 per page, and parses each one with
     * PostVK.parse. The result is posted as postLoadet under R.id.new_audios. Any error sets
     * allList true, which stops further paging.
     */
    public void getFeed(final int offset, final boolean update){
        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<PostVK> posts = new ArrayList<>();
                boolean allList = false;
                try{
                    API.Params params = new API.Params("newsfeed.get");
                    params.put("filters", "audio");
                    params.put("fields", "photo_100");
                    params.put("count", 100);
                    params.put("offset", offset);
                    params.put("v", "5.7");

                    JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
                    JSONArray array = jsonObject.getJSONArray("items");

                    Log.e("PostItems", String.valueOf(array.length()));

                    if (jsonObject.has("count")) {
                        // A total below 30 marks the feed as complete. For example, count 12 gives
                        // true and count 100 gives false.
                        allList = jsonObject.getInt("count") < 30;
                    }else {
                        allList = array.length() == 0;
                    }

                    for (int a = 0; a < array.length(); a++){
                        JSONObject p = array.getJSONObject(a);
                        PostVK postVK = PostVK.parse(p);
                        posts.add(postVK);
                    }
                }catch (Throwable e){
                    allList = true;
                    Log.e("PostParse", String.valueOf(e));
                }

                postResult(NotificationCenter.postLoadet, posts, offset, R.id.new_audios, allList);
            }
        });
    }

    /**
     * Writes every group from the in-memory groups map into the groups table. replace overwrites
     * the row with the same group_id.
     */
    public void saveGroups(){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    SQLiteDatabase db = storage.getWritableDatabase();

                    for (GroupVK group : API.getInstance().groups.values()) {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("group_id", group.id);

                        // String.valueOf turns a null photo or title into the text "null" rather
                        // than a SQL NULL.
                        contentValues.put("photo", String.valueOf(group.photo));
                        contentValues.put("name", String.valueOf(group.title));
                        contentValues.put("deactivated", group.deactivated ? 1 : 0);
                        contentValues.put("isPhoto", group.isPhoto ? 1 : 0);

                        db.replace("groups", null, contentValues);
                    }
                    db.close();
                } catch (Throwable e) {
                    Log.e("saveAPI", String.valueOf(e));
                }
            }
        });
    }

    public void saveUsers(){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try {
                    db = storage.getWritableDatabase();

                    ContentValues contentValues = new ContentValues();
                    // One ContentValues object is reused for every user. Each put overwrites the
                    // same six keys, so no value from an earlier user carries over. replace
                    // overwrites any row with the same user_id primary key.
                    for (UserVK user : API.getInstance().users.values()) {
                        contentValues.put("user_id", user.id);
                        contentValues.put("first_name", user.first_name);
                        contentValues.put("last_name", user.last_name);
                        contentValues.put("photo", String.valueOf(user.photo));
                        contentValues.put("deactivated", user.deactivated ? 1 : 0);
                        contentValues.put("isPhoto", user.isPhoto ? 1 : 0);

                        db.replace("users", null, contentValues);
                    }
                    db.close();
                }catch (Throwable e){
                    if (db != null && db.isOpen()) {
                        db.close();
                    }
                }
            }
        });
    }

    /**
     * Loads the users rows tagged with listId into the in-memory users map. It posts no
     * notification, so callers read the map once the queued task has run.
     */
    public void getUsers(final String listId){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try{
                    SQLiteDatabase db = storage.getWritableDatabase();
                    try{
                        Cursor cursor = db.query("users", null, "listId = ?", new String[]{String.valueOf(listId)}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int user_id = cursor.getColumnIndex("user_id");
                            int first_name = cursor.getColumnIndex("first_name");
                            int last_name = cursor.getColumnIndex("last_name");
                            int deactivated = cursor.getColumnIndex("deactivated");
                            int isPhoto = cursor.getColumnIndex("isPhoto");
                            int photo = cursor.getColumnIndex("photo");

                            do {
                                UserVK user = new UserVK();
                                user.id = cursor.getInt(user_id);
                                user.first_name = cursor.getString(first_name);
                                user.last_name = cursor.getString(last_name);
                                user.deactivated = cursor.getInt(deactivated) == 1;
                                user.isPhoto = cursor.getInt(isPhoto) == 1;
                                user.photo = cursor.getString(photo);

                                API.getInstance().users.put(user.id, user);
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }catch (Throwable e){}
                    db.close();
                }catch (Throwable e){}
            }
        });
    }

    /**
     * Same as getUsers for the groups table. Rows are read by listId into the in-memory groups
     * map.
     */
    public void getGroups(final String listId){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                try{
                    SQLiteDatabase db = storage.getWritableDatabase();
                    try{
                        Cursor cursor = db.query("groups", null, "listId = ?", new String[]{String.valueOf(listId)}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int group_id = cursor.getColumnIndex("group_id");
                            int name = cursor.getColumnIndex("name");
                            int deactivated = cursor.getColumnIndex("deactivated");
                            int isPhoto = cursor.getColumnIndex("isPhoto");
                            int photo = cursor.getColumnIndex("photo");

                            do {
                                GroupVK group = new GroupVK();
                                group.id = cursor.getInt(group_id);
                                group.title = cursor.getString(name);
                                group.deactivated = cursor.getInt(deactivated) == 1;
                                group.isPhoto = cursor.getInt(isPhoto) == 1;
                                group.photo = cursor.getString(photo);

                                API.getInstance().groups.put(group.id, group);
                            } while (cursor.moveToNext());
                        }
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }catch (Throwable e){}
                    db.close();
                }catch (Throwable e){}
            }
        });
    }

    /**
     * Runs the execute method with the script from VKExecutes.getDialogs. The response is read as
     * a plain list of peer ids, and each id is resolved through the in-memory chats, users and
     * groups maps. Peers missing from those maps are left out. The result is posted as pagesLoadet
     * under R.id.mail_music with allList true.
     */
    public void getDialogs(final int offset){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                ArrayList<VK> pages = new ArrayList<>();

                API.Params params = new API.Params("execute");
                params.put("code", VKExecutes.getDialogs());
                params.put("wifi", 1);
                params.put("offset", offset);

                try{
                    JSONArray array = API.getInstance().get(params).getJSONObject("response").getJSONArray("items");

                    for (int a = 0; a < array.length(); a++) {
                        int id = array.getInt(a);

                        VK vk = null;

                        // chat peers are offset by 2000000000, groups have negative ids
                        if (id > 2000000000) {
                            // For example, peer 2000000005 becomes chat 5. A peer equal to
                            // 2000000000 falls through to the users branch.
                            id = Math.abs(id - 2000000000);
                            vk = API.getInstance().chats.get(id);
                        }else {
                            // Positive ids are users. Negative ids are groups looked up by
                            // absolute value, so -42 gives groups.get(42).
                            if (id > 0)vk = API.getInstance().users.get(id);
                            else vk = API.getInstance().groups.get(Math.abs(id));
                        }

                        if (vk != null)pages.add(vk);
                    }
                }catch (Throwable e){}

            postResult(NotificationCenter.pagesLoadet, pages, offset, R.id.mail_music, true);
            }
        });
    }

    /**
     * Loads posts for a wall, 100 per page. The owner id 2000000000 switches to a newsfeed request
     * over a fixed source list. Posts are posted as postLoadet under the caller's listId.
     */
    public void getWall(final int ownerId, final int offset, final boolean update, final int listId){
        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                ArrayList<PostVK> items = new ArrayList<>();
                boolean allList = false;

                API.Params params;
                if (ownerId == 2000000000) {
                    params = new API.Params("newsfeed.get");
                    params.put("filters", "audio");
                    params.put("v", "5.7");
                    params.put("source_ids", "-108278518,-123681524,29258893,-22866546,-35983383,-27895931,-30654771,-17964514,-26163284,");
                }else {
                    params = new API.Params("wall.get");
                    params.put("owner_id", ownerId);
                }

                params.put("fields", "photo_100");
                params.put("offset", offset);
                params.put("count", 100);
                params.put("extended", 1);

                try{

                    JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
                    JSONArray array = jsonObject.getJSONArray("items");

                    if (jsonObject.has("count")) {
                        // A total below 90 marks the list as complete. For example, count 85 gives
                        // true and count 120 gives false.
                        allList = jsonObject.getInt("count") < 90;
                    }else {
                        allList = array.length() == 0;
                    }

                    for (int a = 0; a < array.length(); a++){
                        JSONObject p = array.getJSONObject(a);
                        PostVK postVK = PostVK.parse(p);

                        // For this one owner id every post is kept. For all others, only posts
                        // where isMusic() is true are kept.
                        if (ownerId == -123681524){
                            items.add(postVK);
                        }else if (postVK.isMusic()) {
                            items.add(postVK);
                        }
                    }
                }catch (Throwable e){}

                postResult(NotificationCenter.postLoadet, items, offset, listId, allList);
            }
        });
    }

    /**
     * Defaults the reported list id to R.id.my_albums.
     */
    public void getAbums(final int ownerId, final int offset, final boolean update){
        getAbums(ownerId, offset, update, R.id.my_albums);
    }

    /**
     * Loads an owner's albums. Cached entries in the lists table are read first, and when there
     * are none, 100 are requested from audio.getAlbums and the owner's cached entries are
     * replaced. For the signed-in user's first page, an entry with id -5 is placed first. The
     * result is posted as albumsLoadet.
     */
    public void getAbums(final int ownerId, final int offset, final boolean update, final int listId){
        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                ArrayList<VK> items = new ArrayList<>();
                Cursor cursor = null;

                // Cache key per owner: for example, owner 77 uses "audio_album77" in the lists
                // table.
                final String list = "audio_album" + ownerId;
                boolean allList = false;

                if (offset == 0 && !update) {
                    try {
                        db = storage.getWritableDatabase();

                        cursor = db.query("lists", null, "listId = ?", new String[]{list}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int data = cursor.getColumnIndex("data");

                            do {
                                AlbumVK album = AlbumVK.newInstance(cursor.getString(data));
                                if (album != null) items.add(album);
                            } while (cursor.moveToNext());
                        }

                    }catch (Throwable e){
                        Log.e("getPages", String.valueOf(e));
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                if (items.size() == 0) {
                    API.Params params = new API.Params("audio.getAlbums");

                    params.put("owner_id", ownerId);
                    params.put("offset", offset);
                    params.put("count", 100);

                    try {
                        JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
                        JSONArray array = jsonObject.getJSONArray("items");

                        // The database is opened only if the cache step did not already open it.
                        if (db == null)db = storage.getWritableDatabase();

                        if (offset == 0)
                            db.delete("lists", "listId = ?", new String[] {list});

                        if (jsonObject.has("count")) {
                            allList = jsonObject.getInt("count") < 90;
                        }else {
                            allList = array.length() == 0;
                        }

                        db.beginTransactionNonExclusive();
                        for (int a = 0; a < array.length(); a++){
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("listId", list);

                            AlbumVK album = AlbumVK.newInstance(array.getJSONObject(a));

                            if (album == null)continue;

                            items.add(album);

                            contentValues.put("itemId", album.getItemId());
                            // Stores the album's string form. The cache path reads it back with
                            // AlbumVK.newInstance(String), so the two formats must match.
                            contentValues.put("data", String.valueOf(album));
                            db.insert("lists", null, contentValues);
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }catch (Throwable e){
                        Log.e("getPages", String.valueOf(e));
                    }
                }

                // One close covers both the cache and network paths. A transaction left open by an
                // exception is ended first, which rolls it back.
                if (db != null && db.isOpen()) {
                    if (db.inTransaction()) db.endTransaction();
                    db.close();
                }

                Log.e("getPages", String.valueOf(items));

                // Added after loading and not stored, so the entry with id -5 is rebuilt on every
                // first page of the user's own list.
                if (ownerId == API.getInstance().userId && offset == 0){
                    AlbumVK album = new AlbumVK();

                    album.title = "Создать альбом";
                    album.id = -5;
                    album.ownerId = API.getInstance().userId;

                    items.add(0, album);
                }

                postResult(NotificationCenter.albumsLoadet, items, offset, listId, allList);
            }
        });
    }

    /**
     * Loads friends or groups with the same cache-then-network pattern as getAbums, using the
     * cache keys "friends" or "groups". Each parsed item is also put into the in-memory users or
     * groups map. The result is posted as pagesLoadet under R.id.friends or R.id.groups.
     */
    public void getPages(final boolean friends, final int offset, final boolean update){

        audioThread.postRunnable(runnable = new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                ArrayList<VK> items = new ArrayList<>();
                Cursor cursor = null;

                String list = friends ? "friends" : "groups";
                boolean allList = false;

                if (offset == 0 && !update) {
                    try {
                        db = storage.getWritableDatabase();

                        cursor = db.query("lists", null, "listId = ?", new String[]{list}, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            int data = cursor.getColumnIndex("data");

                            do {
                                if (friends) {
                                    UserVK user = UserVK.newInstance(cursor.getString(data));
                                    if (user != null) items.add(user);
                                }else {
                                    GroupVK group = GroupVK.newInstance(cursor.getString(data));
                                    if (group != null) items.add(group);
                                }
                            } while (cursor.moveToNext());
                        }

                    }catch (Throwable e){
                        Log.e("getPages", String.valueOf(e));
                    }

                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }

                if (items.size() == 0) {
                    API.Params params;

                    // Friends are ordered by "hints". Groups use extended so full objects come
                    // back rather than bare ids.
                    if (friends) {
                        params = new API.Params("friends.get");
                        params.put("order", "hints");
                    } else {
                        params = new API.Params("groups.get");
                        params.put("extended", 1);
                    }

                    params.put("fields", "photo_100");
                    params.put("offset", offset);

                    try {
                        JSONObject jsonObject = API.getInstance().get(params).getJSONObject("response");
                        JSONArray array = jsonObject.getJSONArray("items");

                        if (db == null)db = storage.getWritableDatabase();

                        if (offset == 0)
                            db.delete("lists", "listId = ?", new String[] {list});

                        if (jsonObject.has("count")) {
                            allList = jsonObject.getInt("count") < 90;
                        }else {
                            allList = array.length() == 0;
                        }

                        db.beginTransactionNonExclusive();
                        for (int a = 0; a < array.length(); a++){
                            ContentValues contentValues = new ContentValues();
                            contentValues.put("listId", list);

                            if (friends) {
                                UserVK user = UserVK.newInstance(array.getJSONObject(a));

                                if (user == null)continue;

                                items.add(user);

                                // The item id is prefixed by type, for example "user15" or
                                // "group15", so friend and group rows with the same number stay
                                // distinct.
                                contentValues.put("itemId", "user" + user.id);
                                contentValues.put("data", String.valueOf(user));
                                db.insert("lists", null, contentValues);

                                API.getInstance().users.put(user.id, user);
                            }else {
                                GroupVK group = GroupVK.newInstance(array.getJSONObject(a));

                                if (group == null)continue;

                                items.add(group);

                                contentValues.put("itemId", "group" + group.id);
                                contentValues.put("data", String.valueOf(group));
                                db.insert("lists", null, contentValues);

                                API.getInstance().groups.put(group.id, group);
                            }
                        }
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }catch (Throwable e){
                        Log.e("getPages", String.valueOf(e));
                    }
                }

                if (db != null && db.isOpen()) {
                    if (db.inTransaction()) db.endTransaction();
                    db.close();
                }

                Log.e("getPages", String.valueOf(items));

                postResult(NotificationCenter.pagesLoadet, items, offset, friends ? R.id.friends : R.id.groups, allList);
            }
        });
    }

    /**
     * Appends one row to the logs table. positions is autoincrement and no value is given for it,
     * so replace behaves like a plain insert. logsCount is incremented even when the write returns
     * -1, because replace reports failure that way rather than throwing.
     */
    public void addLog(final String className, final String log){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try{
                    db = storage.getWritableDatabase();

                    ContentValues contentValues = new ContentValues();
                    contentValues.put("className", className);
                    contentValues.put("data", log);
                    db.replace("logs", null, contentValues);

                    AppLog.logsCount++;

                    db.close();
                }catch (Throwable e){}

                // Covers the path where an exception skipped the close inside the try.
                if (db != null && db.isOpen())db.close();
            }
        });
    }

    /**
     * Reads every log row and groups its data by className into lists under "DownloadService",
     * "MusicPlayer" and "APIError". Rows with other class names are not added to the map. The
     * callback always runs on the UI thread, and it gets an empty map when the table is empty or
     * the read fails.
     */
    public void getLogs(final API.OnAPIResult onAPIResult){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                ArrayMap<String, ArrayList<String>> logs = new ArrayMap<>();
                SQLiteDatabase db = null;
                try{
                    db = storage.getWritableDatabase();

                    Cursor cursor = db.query("logs", null, null, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()){
                        ArrayList<String> dowload = new ArrayList<>();
                        ArrayList<String> musicPlayer = new ArrayList<>();
                        ArrayList<String> vkError = new ArrayList<>();
                        ArrayList<String> audioList = new ArrayList<>();

                        int className = cursor.getColumnIndex("className");
                        int data = cursor.getColumnIndex("data");

                        do{
                            String _className = cursor.getString(className);
                            // String.valueOf turns a null data value into the text "null". A null
                            // className, by contrast, throws on equals, and the catch then leaves
                            // the map empty.
                            String _data = String.valueOf(cursor.getString(data));

                            if (_className.equals("DownloadService"))dowload.add(_data);
                            else if (_className.equals("MusicPlayer"))musicPlayer.add(_data);
                            else if (_className.equals("APIError"))vkError.add(_data);
                            else if (_className.equals(AudioAdapter.LOG))audioList.add(_data);

                        }while (cursor.moveToNext());

                        logs.put("DownloadService", dowload);
                        logs.put("MusicPlayer", musicPlayer);
                        logs.put("APIError", vkError);
                    }
                    if (cursor != null)cursor.close();

                }catch (Throwable e){}

                if (db != null && db.isOpen())db.close();

                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onAPIResult.onResult(logs);
                    }
                });
            }
        });
    }

    /**
     * The pair "all" with count -1 wipes the table and zeroes the counter. Otherwise every row
     * with that className is removed and count is subtracted. For example, 10 minus 4 gives 6, and
     * 3 minus 5 gives 2 because of Math.abs. reInitFragments is posted only when the SQL succeeds.
     */
    public void deleteLogs(final String className, final int count){
        audioThread.postRunnable(new Runnable() {
            @Override
            public void run() {
                SQLiteDatabase db = null;
                try{
                    db = storage.getWritableDatabase();

                    if (className.equals("all") && count == -1){
                        db.execSQL("delete from logs");
                        AppLog.logsCount = 0;
                    }else{
                        db.execSQL("delete from logs where className = ?", new Object[]{className});
                        AppLog.logsCount = Math.abs(AppLog.logsCount - count);
                    }

                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
                        }
                    });
                }catch (Throwable e){}

                if (db != null && db.isOpen())db.close();
            }
        });
    }

    /**
     * Cancels the last stored loader through the queue. The field is not cleared, so a second call
     * targets the same task again.
     */
    public void stopIt(){
        if (runnable != null) {
            Log.e("getList", "stopIt");
            audioThread.cancelRunnable(runnable);
        }
    }

    /**
     * Schema version 2 of the "AppStorage" database. audios and files share one column layout, so
     * the same ContentValues can be written into either table.
     */
    class AppStorage extends SQLiteOpenHelper {

        public AppStorage(Context context){
            super(context, "AppStorage", null, 2);
        }

        /**
         * Creates all six tables on a fresh install. Each table has a positions or id integer
         * primary key with autoincrement, and the audio and list readers rely on that key for
         * insertion order.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            try {
                sqLiteDatabase.execSQL("create table users (user_id integer primary key autoincrement, photo text, first_name text, last_name text, deactivated integer, isPhoto integer, listId text);");
                sqLiteDatabase.execSQL("create table groups (group_id integer primary key autoincrement, photo text, name text, deactivated integer, isPhoto integer, listId text);");
                sqLiteDatabase.execSQL("create table audios (positions integer primary key autoincrement, owner_id integer, id integer, duration integer, lyrics_id integer, album_id integer, genre_id integer, _date integer, artist text, title text, url text, file text, listId text, size integer);");
                sqLiteDatabase.execSQL("create table files (positions integer primary key autoincrement, owner_id integer, id integer, duration integer, lyrics_id integer, album_id integer, genre_id integer, _date integer, artist text, title text, url text, file text, listId text, size integer);");
                sqLiteDatabase.execSQL("create table lists (positions integer primary key autoincrement, itemId text, data blob, listId text);");
                sqLiteDatabase.execSQL("create table logs (positions integer primary key autoincrement, className text, data blob);");
            }catch (Throwable e){}
        }

        /**
         * A version 1 database gets the logs table and a rebuilt lists table, which discards the
         * cached list rows. No other old version triggers any change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            Log.e("SQL", "onUpgrade(oldVersion: " + oldVersion + ", newVersion: " + newVersion + ")");

            if (oldVersion == 1){
                try {
                    sqLiteDatabase.execSQL("create table logs (positions integer primary key autoincrement, className text, data blob);");

                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS lists");
                    sqLiteDatabase.execSQL("create table lists (positions integer primary key autoincrement, itemId text, data blob, listId text);");
                }catch (Throwable e){}
            }
        }
    }
}
