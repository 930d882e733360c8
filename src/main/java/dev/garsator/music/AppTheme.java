/*
 * Holds theme settings from the "theme" SharedPreferences file, plus the drawable used as the
 * fragment background, behind a lazily created singleton. bg_type 1 means the system wallpaper, 2
 * means a user-picked image URI, and any other value means plain white. For types 1 and 2, the
 * constructor or a setter starts a worker thread that loads the wallpaper or decodes the image
 * into bgDrawable and updates the static isImageBg flag. Text color and background changes post
 * reInitFragments so listeners rebuild. getIcon tints a fixed set of item icons from these colors.
 */
package dev.garsator.music;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class AppTheme {

    private SharedPreferences sharedPreferences;
    /**
     * Starts as white and is replaced by loader threads. getFragmentBg returns this same object.
     */
    private Drawable bgDrawable;

    public AppTheme() {
        sharedPreferences = Application.applicationContext.getSharedPreferences("theme", Context.MODE_PRIVATE);
        bgDrawable = new ColorDrawable(0xFFFFFFFF);
        int type = getBgType();
        // White is shown until the worker finishes. reinit is false here, so startup loading posts
        // no reInitFragments.
        switch (type){
            case 1:
                loadWallpaper(false);
                break;
            case 2:
                loadBitmap(false);
                break;
        }
    }

    public void setTextColor(int color){
        sharedPreferences.edit().putInt("colorText", color).apply();
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
    }
    public int getTextColor(){
        return sharedPreferences.getInt("colorText", Color.BLACK);
    }


    private Uri getBgUri() {
        return Uri.parse(sharedPreferences.getString("uri_bg", ""));
    }
    /**
     * Saves the URI and switches to type 2. setBgType then resets to white and posts
     * reInitFragments. loadBg is cleared so loadBitmap can start, and a second reInitFragments is
     * posted after 250 ms.
     */
    public void setBgUri(Uri uri){
        isImageBg = true;
        sharedPreferences.edit().putString("uri_bg", String.valueOf(uri)).commit();
        setBgType(2);
        loadBg = false;
        loadBitmap(true);
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
            }
        }, 250);

    }

    /**
     * Type 1 shows a toast, clears loadBg and loads the wallpaper with reinit. Every other type,
     * including 2, resets to white and posts reInitFragments at once.
     */
    public void setBgType(int type){
        sharedPreferences.edit().putInt("bg_type", type).commit();
        if(type == 1) {
            try {
                Toast.makeText(Application.applicationContext, "Загрузка фона...", Toast.LENGTH_SHORT).show();
            }catch (Throwable e){ }
            loadBg = false;
            loadWallpaper(true);
        }
        else {
            isImageBg = false;
            bgDrawable = new ColorDrawable(0xFFFFFFFF);
            NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
        }
    }

    public int getBgType(){
        return sharedPreferences.getInt("bg_type", 0);
    }

    public Drawable getFragmentBg(){
        return bgDrawable;
    }

    public int colorPrimary(){
        // Each of the three colors falls back to its app resource color until its setter stores a
        // value.
        return sharedPreferences.getInt("colorPrimary",
                ContextCompat.getColor(Application.applicationContext, R.color.colorPrimary));
    }

    public int colorPrimaryDark(){
        return sharedPreferences.getInt("colorPrimaryDark",
                ContextCompat.getColor(Application.applicationContext, R.color.colorPrimaryDark));
    }

    public int colorAccent(){
        return sharedPreferences.getInt("colorAccent",
                ContextCompat.getColor(Application.applicationContext, R.color.colorAccent));
    }

    public void setColorAccent(int color){
        sharedPreferences.edit().putInt("colorAccent", color).commit();
    }
    public void setColorPrimaryDark(int color){
        sharedPreferences.edit().putInt("colorPrimaryDark", color).commit();
    }
    public void setColorPrimary(int color){
        sharedPreferences.edit().putInt("colorPrimary", color).commit();
    }

    /**
     * Checked states use the primary color and unchecked states dark grey. The empty state set
     * maps to light grey.
     */
    public ColorStateList colorState(){
        int[][] state = new int[][] {
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{-android.R.attr.state_checked}, // unchecked
                new int[]{}  // default
        };

        int[] color = new int[] {
                colorPrimary(), Color.parseColor("#424242"),  Color.parseColor("#E0E0E0")
        };
        return new ColorStateList(state, color);
    }

    /**
     * Only the five listed drawables are tinted, and only when the black flag is off. They get the
     * text color when an image background is active and that color is not black, and
     * colorPrimaryDark otherwise. Other resources are returned untinted.
     */
    public Drawable getIcon(int res){
        Drawable drawable = ContextCompat.getDrawable(Application.applicationContext, res);
        switch (res) {
            case R.drawable.ic_more_item:
            case R.drawable.ic_action_download:
            case R.drawable.ic_action_done:
            case R.drawable.ic_action_pause:
            case R.drawable.ic_action_play:
                if(!isBlack()) {
                    if(isImageBg && getInstance().getTextColor() != Color.BLACK) {
                        drawable.setColorFilter(getInstance().getTextColor(), PorterDuff.Mode.SRC_ATOP);
                    }
                    else drawable.setColorFilter(colorPrimaryDark(), PorterDuff.Mode.SRC_ATOP);
                }
                break;
        }
        return drawable;
    }

    public boolean isBlack(){
        return sharedPreferences.getBoolean("black", false);
    }
    public static boolean isImageBg = false;
    private static boolean loadBg = false;
    /**
     * loadBg stops a second load from starting, but it is never cleared here, so later loads need
     * the caller to reset it first. bgDrawable is written from a worker thread, which leaves it
     * alone once the background type has been changed meanwhile.
     */
    private void loadBitmap(final boolean reinit){
        if(loadBg) return;
        loadBg = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // try-with-resources closes the stream. A missing or unreadable URI throws into
                // the catch, which restores white.
                try (java.io.InputStream in = Application.applicationContext.getContentResolver().openInputStream(getBgUri())) {
                    Bitmap bm = BitmapFactory.decodeStream(in);
                    // If the type moved away from 2 during decoding, the result is dropped.
                    if (getBgType() != 2) return;
                    // When decoding returns null, the white background stays and image mode is off.
                    if(bm != null) bgDrawable = new BitmapDrawable(bm);
                    // isImageBg follows the decode result whether or not reinit is set.
                    isImageBg = bm != null;
                    if(reinit){
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
                            }
                        });
                    }
                } catch (Throwable e) {
                    isImageBg = false;
                    bgDrawable = new ColorDrawable(0xFFFFFFFF);
                    Log.e("AppTheme", String.valueOf(e));
                }
            }
        }).start();
    }

    private void loadWallpaper(final boolean reinit){
        if(loadBg) return;
        loadBg = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    WallpaperManager myWallpaperManager = WallpaperManager.getInstance(Application.applicationContext);
                    Drawable wallpaper = myWallpaperManager.getDrawable();
                    // A reset to another background while loading keeps that background.
                    if (getBgType() != 1) return;
                    // The wallpaper replaces the background directly.
                    bgDrawable = wallpaper;
                    // A null wallpaper keeps white, leaves isImageBg unchanged and posts nothing.
                    if (bgDrawable == null) bgDrawable = new ColorDrawable(0xFFFFFFFF);
                    else {
                        isImageBg = true;
                        if (reinit) {
                            Helper.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Listeners are told only when a wallpaper was actually loaded
                                    // and reinit was requested.
                                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.reInitFragments, 0);
                                }
                            });
                        }
                    }
                }catch (Throwable e){
                    isImageBg = false;
                    Log.e("AppTheme", String.valueOf(e));
                    bgDrawable = new ColorDrawable(0xFFFFFFFF);
                }


            }
        }).start();
    }

    /**
     * Same double-checked locking as AppSettings. The first call builds the theme and may start a
     * background load.
     */
    private static volatile AppTheme Instance = null;
    public static AppTheme getInstance() {
        AppTheme localInstance = Instance;
        if (localInstance == null) {
            synchronized (AppTheme.class) {
                localInstance = Instance;
                if (localInstance == null) {
                    Instance = localInstance = new AppTheme();
                }
            }
        }
        return localInstance;
    }






}
