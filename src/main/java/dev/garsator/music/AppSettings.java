/*
 * Keeps user preferences in the "settings" SharedPreferences file behind a lazily created
 * singleton. Construction caches the rate-dialog flag and mirrors show_cover and
 * default_downloader into static fields. When the built-in downloader is turned off, it also
 * registers a DownloadManager completion receiver. That receiver matches finished download IDs
 * against Helper.downloades, records each downloaded file through APIGet, asks the media scanner
 * to index it and posts update notifications. getFolder and getDefaultFolder pick a download
 * directory by falling back through the saved folder, external storage, the app files directory,
 * the public Music directory and the external cache.
 */
package dev.garsator.music;

import android.Manifest;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import java.io.File;

public class AppSettings {
    private SharedPreferences sharedPreferences;
    /**
     * In-memory copy of the is_opened preference. Once it is true, showRate returns false without
     * counting opens.
     */
    private boolean is_opened;

    public AppSettings() {
        sharedPreferences = Application.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        is_opened = sharedPreferences.getBoolean("is_opened", false);
        // isDefaultDownloader() also refreshes the static mirror, and any failure while
        // registering is ignored.
        try {
            if(!isDefaultDownloader()) {
                isDefaultDownloader = false;
                Application.applicationContext.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            }
        } catch (Throwable ignore){}

        // The static showCover mirrors the preference so callers can read it without an instance.
        // setShowCover keeps the two in sync.
        showCover = showCover();
    }

    public boolean getBoolean(String key, boolean defValue) {
        return sharedPreferences.getBoolean(key, defValue);
    }

    public void setBoolean(String key, boolean value) {
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Counts an app open and returns true at most once: when the stored count reaches a threshold
     * freshly drawn by Helper.rand(3, 5) on each call. For example, if the 4th open draws 3, it
     * returns true and persists is_opened. Every later call then returns false immediately. Any
     * exception yields false.
     */
    public boolean showRate(){
        try {
            if (is_opened) return false;
            int opens = sharedPreferences.getInt("opens_app", 0);
            ++opens;
            sharedPreferences.edit().putInt("opens_app", opens).apply();
            if (opens >= Helper.rand(3, 5) && !is_opened) {
                is_opened = true;
                setBoolean("is_opened", true);
                return true;
            }
        }catch (Throwable e){}
        return false;
    }

    public int getActiveMenu(){
        // Falls back to R.id.my_audios when no menu item has been saved.
        return sharedPreferences.getInt("menu_item", R.id.my_audios);
    }

    public void setActiveMenu(int id){
        // commit writes synchronously, so the menu id is on disk before the call returns.
        sharedPreferences.edit().putInt("menu_item", id).commit();
    }

    public static boolean showCover = false;
    public boolean showCover(){
        return sharedPreferences.getBoolean("show_cover", false);
    }

    public void setShowCover(){
        // Flips the stored flag and then re-reads it into the static mirror.
        sharedPreferences.edit().putBoolean("show_cover", !showCover()).commit();
        showCover = showCover();
    }

    public void setUserApp(int count){
        sharedPreferences.edit().putInt("AppUsers", count).apply();
    }

    public int getUserApp(){
        return sharedPreferences.getInt("AppUsers", 0);
    }

    public boolean isAds(){
        return sharedPreferences.getBoolean("is_ads", false);
    }

    public void showAds(boolean show){
        sharedPreferences.edit().putBoolean("is_ads", show).commit();
    }

    public boolean isClub(){
        return sharedPreferences.getBoolean("is_club", false);
    }

    public void setClub(){
        sharedPreferences.edit().putBoolean("is_club", true).apply();
    }

    public void setFolder(String folder){
        // The folder is saved only while write-storage permission is granted. Without it the call
        // does nothing.
        if(ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        sharedPreferences.edit().putString("folder", folder).commit();
    }
    public boolean isChatHelp(){
        return sharedPreferences.getBoolean("chat_help", true);
    }
    public void setChatHelp(){
        sharedPreferences.edit().putBoolean("chat_help", false).apply();
    }
    public boolean isAdminHelp(){
        return sharedPreferences.getBoolean("admin_help", true);
    }
    public void setAdminHelp(){
        sharedPreferences.edit().putBoolean("admin_help", false).apply();
    }
    public boolean isNewPlayer(){
        return sharedPreferences.getBoolean("new_player", true);
    }
    public void setNewPlayer(){
        // Flips new_player and then calls checkOldPlayer on the MusicPlayer singleton, so the
        // change takes effect immediately.
        sharedPreferences.edit().putBoolean("new_player", !isNewPlayer()).apply();
        MusicPlayer.getInstance().checkOldPlayer();
    }
    public String getNewApp(){
        return sharedPreferences.getString("newApp", "");
    }
    public void setNewApp(String newApp){
        sharedPreferences.edit().putString("newApp", newApp).apply();
    }
    /**
     * Returns the literal "no folder" when permission is missing or storage is not mounted.
     * Otherwise it returns the EXTERNAL_STORAGE environment variable, which can be null.
     */
    public String getSDPath() {
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            return "no folder";
        String sd_folder_path = "no folder";
        Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
        if (isSDPresent) {
            sd_folder_path = System.getenv("EXTERNAL_STORAGE");
        }
        return sd_folder_path;
    }
    /**
     * Returns null without write permission. Otherwise it tries a MusicVk folder under
     * EXTERNAL_STORAGE, or under the external storage directory when that variable is unset,
     * creating the folder if needed and returning it if writable.
     */
    public String getDefaultFolder() {
        String path = null;
            // The permission check sits outside the try so the missing-permission case returns
            // null at once.
            if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) return null;
        try {
            Boolean isSDPresent = Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
            if (isSDPresent) {
                String sd_folder_path;
                try {
                    sd_folder_path = System.getenv("EXTERNAL_STORAGE");
                    if (sd_folder_path == null) {
                        sd_folder_path = Environment.getExternalStorageDirectory().toString();
                    }
                    File file = new File(sd_folder_path);
                    if (file.canWrite()) {
                        File publicFile = new File(file + "/MusicVk");
                        if (!publicFile.exists()) {
                            publicFile.mkdirs();
                        }
                        if (publicFile.canWrite()) {
                            path = String.valueOf(publicFile);
                        }
                    }
                } catch (Throwable e) {
                }
            }
            if (path != null) return path;
            // If SECONDARY_STORAGE is unset, new File(null) throws a NullPointerException. The
            // outer catch then moves on to the files directory.
            String external_sd_path = System.getenv("SECONDARY_STORAGE");
            File external = new File(external_sd_path);
            File sdCard1 = new File(external.getAbsolutePath() + "/MusicVk");
            if (!sdCard1.exists()) {
                sdCard1.mkdirs();
            }
            // the secondary storage folder is prepared but not used as the result
            if (sdCard1.canWrite()) {
                sdCard1.getAbsolutePath();
            }
        } catch (Throwable e) {
        }
        // This block is reached only when no external MusicVk folder was usable, and it returns
        // whenever getFilesDirFixed succeeds. The final return path is therefore reached only
        // after that call throws, and path is null at that point.
        try {
            String filesDir = Helper.getFilesDirFixed().toString();
            File file = new File(filesDir);
            if (!file.canWrite()) file = new File("");
            return String.valueOf(file);
        } catch (Throwable e) {
        }
        return path;
    }

    /**
     * Static mirror of default_downloader. It is false while the completion receiver is registered
     * and reset to true when register or unregister throws.
     */
    public static boolean isDefaultDownloader = true;
    public boolean isShareFriends(){
        return sharedPreferences.getBoolean("share_post", false);
    }
    public void setShareFriends(){
        sharedPreferences.edit().putBoolean("share_post", true).apply();
    }
    public void setGoClub(){
        sharedPreferences.edit().putBoolean("go_club", true).apply();
    }
    public boolean isGoClub(){
        return sharedPreferences.getBoolean("go_club", false);
    }
    public boolean isDefaultDownloader(){
        isDefaultDownloader = sharedPreferences.getBoolean("default_downloader", true);
        return isDefaultDownloader;
    }
    public void setDownloader(){
        // Flips the stored value, then re-reads it to decide whether to register or unregister the
        // completion receiver.
        sharedPreferences.edit().putBoolean("default_downloader", !isDefaultDownloader()).apply();
        try {
            if (!isDefaultDownloader()) {
                isDefaultDownloader = false;
                Application.applicationContext.registerReceiver(onCompleteDownload, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            } else {
                isDefaultDownloader = true;
                Application.applicationContext.unregisterReceiver(onCompleteDownload);
            }
        }catch (Throwable e){
            isDefaultDownloader = true;
        }
    }

    /**
     * Returns null without write permission. Otherwise the saved folder wins when it is non-empty,
     * followed by getDefaultFolder.
     */
    public String getFolder(){
        String path = null;
        if (ContextCompat.checkSelfPermission(Application.applicationContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)return null;
        String folder = sharedPreferences.getString("folder", null);
        if (!TextUtils.isEmpty(folder))
            return folder;
        else {
            folder = getDefaultFolder();
            if (folder == null) {
                android.util.Log.e("DownloadFolder", "null default folder");
                try {
                    // When even the default folder is null, the public Music directory is tried
                    // next.
                    path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
                } catch (Exception e) {
                }
                // If the Music path is null or not writable, the external cache directory is
                // returned when it exists. If it does not exist, the method falls through and
                // returns the unwritable Music path, or null.
                if (path == null || !new File(path).canWrite()) {
                    try {
                        File file = Application.applicationContext.getExternalCacheDir();
                        if (file != null) {
                            path = file.getAbsolutePath();
                            return path;
                        }
                    } catch (Exception e) {
                    }
                }
                android.util.Log.e("DownloadFolder", String.valueOf(path));
            } else {
                android.util.Log.e("DownloadFolder", String.valueOf(folder));
                return folder;
            }
        }

        return path;
    }

    /**
     * volatile, together with the local copy in getInstance, makes double-checked locking publish
     * a fully built instance. Only the first call runs the constructor, which reads preferences
     * and may register the receiver.
     */
    private static volatile AppSettings Instance = null;
    public static AppSettings getInstance() {
        AppSettings localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppSettings.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppSettings();
                }
            }
        }
        return localInstance;
    }


    /**
     * Runs for every completed DownloadManager download while it is registered.
     */
    BroadcastReceiver onCompleteDownload = new BroadcastReceiver() {
        public void onReceive(Context ctxt, Intent intent) {
            AudioVK audioVK = null;
            try {
                // A missing extra gives id 0.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // Removing the entry means each download is handled once. An id not present in
                // Helper.downloades returns at once, with no notification posted.
                audioVK = Helper.downloades.remove(downloadId);
                if(audioVK == null) return;
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                DownloadManager dm = (DownloadManager) Application.applicationContext.getSystemService(Context.DOWNLOAD_SERVICE);
                Cursor c = dm.query(query);
                // Only a DownloadManager row with a successful status is processed further.
                if (c.moveToFirst()) {
                    int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (DownloadManager.STATUS_SUCCESSFUL == status) {
                        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        // The downloaded file is looked up by audioVK.getFileName() in the public
                        // Downloads directory. If no such file exists, nothing is recorded, but
                        // the closing notification below is still posted.
                        File file = new File(path, audioVK.getFileName());
                        if (file.exists()) {
                            audioVK.file = file.getAbsolutePath();
                            audioVK.size = file.length();
                            // Path and size are set on the track before APIGet stores it, so the
                            // stored entry carries both.
                            APIGet.getInstance().addFile(audioVK);
                            NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK.getItemId());
                            try {
                                // Asks the media scanner to index the file, with an empty
                                // completion callback. If scanFile throws, the catch falls back to
                                // an ACTION_MEDIA_SCANNER_SCAN_FILE broadcast for
                                // audioVK.getUri().
                                MediaScannerConnection.scanFile(Application.applicationContext, new String[]{audioVK.file}, null,
                                        new MediaScannerConnection.OnScanCompletedListener() {
                                            @Override
                                            public void onScanCompleted(String path, Uri uri) {
                                            }
                                        });
                            } catch (Throwable e) {
                                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                                mediaScanIntent.setData(audioVK.getUri());
                                Application.applicationContext.sendBroadcast(mediaScanIntent);
                            }
                        }

                    }
                }
                c.close();
            } catch (Throwable e) {
            }
            // audioVK is null here only when an exception happened before the lookup finished, and
            // then a general updateAllList is posted. Otherwise musicPlayerUpdate is posted with
            // the track object itself. On success this follows the earlier post that carried the
            // item id.
            if(audioVK == null) NotificationCenter.getInstance().postNotificationName(NotificationCenter.updateAllList, 0);
            else NotificationCenter.getInstance().postNotificationName(NotificationCenter.musicPlayerUpdate, audioVK);
        }
    };
}
