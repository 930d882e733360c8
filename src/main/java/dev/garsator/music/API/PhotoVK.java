/*
 * Parses a photo JSON object into sized image URLs or local file paths, kept both in per-width
 * fields and in a map keyed by a one-letter size type. It then picks which image to show once a
 * layout size is known. setViewSize must run before getWidth, getHeight and getThumbURL give
 * useful results, because they read the display size it stores. toString writes flat
 * photo_N/file_N keys plus every field parse requires, so its output can be read back by parse.
 */
package dev.garsator.music.API;

import android.net.Uri;
import android.support.v4.util.ArrayMap;
import android.util.Log;

import dev.garsator.music.Helper;
import dev.garsator.music.ThumbAttachment;

import java.io.File;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoVK implements ThumbAttachment {


    public int id;
    public int owner_id;
    public int album_id;
    public int user_id;
    public int date;
    public int width;
    public int height;
    public String text;
    public String item;

    public String photo_75 = null;
    public String photo_130 = null;
    public String photo_604 = null;
    public String photo_807 = null;
    public String photo_1280 = null;
    public String photo_2560 = null;

    public String file_75 = null;
    public String file_130 = null;
    public String file_604 = null;
    public String file_807 = null;
    public String file_1280 = null;
    public String file_2560 = null;

    public String thumbFile = null;
    public String bigFile = null;

    public boolean isPhone = false;

    /**
     * Keyed by the server's type letter when parsed from "sizes", or by the fixed letters s, m, x,
     * y, z and w when parsed from flat keys.
     */
    public ArrayMap<String, Image> images = new ArrayMap<>();

    // DISPLAY SETTINGS
    public static final int WIDTH = 1;
    public static final int HEIGHT = 2;
    /**
     * Width-to-height ratio reported to layout through getRatio.
     */
    public float ratio;
    public String small;

    /**
     * Zero until setViewSize stores the rounded layout size.
     */
    public int displayW;
    public int displayH;

    public String thumbType;

    public boolean breakAfter;
    public boolean floating;

    /**
     * Becomes true once setViewSize has run.
     */
    public boolean hasSize;


    public static PhotoVK parse(JSONObject item) throws JSONException {
        PhotoVK photo = new PhotoVK();
        photo.item = item.toString();
        photo.id = item.getInt("id");
        photo.owner_id = item.getInt("owner_id");
        photo.album_id = item.getInt("album_id");
        // Falls back to owner_id when the item has no user_id.
        photo.user_id = item.getInt(item.has("user_id") ? "user_id" : "owner_id");
        photo.date = item.getInt("date");
        // Missing dimensions default to 100, so a photo without either gets a ratio of 1.
        photo.width = item.has("width") ? item.getInt("width") : 100;
        photo.height = item.has("height") ? item.getInt("height") : 100;
        photo.text = item.getString("text");
        if (item.has("sizes")) {
            JSONArray sizes = item.getJSONArray("sizes");
            for (int i = 0; i < sizes.length(); i++) {
                JSONObject size = sizes.getJSONObject(i);
                Log.e("PhotoSizes", String.valueOf(size));
                String type = size.getString("type");
                photo.images.put(type, new Image(type.charAt(0), size.getString("src"), size.getInt("width"), size.getInt("height")));
                // Each size goes into the smallest width bucket that holds it. For example, a
                // 510-pixel-wide size lands in photo_604. A later size in the same bucket
                // overwrites the earlier one, and sizes wider than 2560 reach only the images map.
                if (size.getInt("width") <= 75) {
                    photo.photo_75 = size.getString("src");
                } else if (size.getInt("width") <= 130) {
                    photo.photo_130 = size.getString("src");
                } else if (size.getInt("width") <= 604) {
                    photo.photo_604 = size.getString("src");
                } else if (size.getInt("width") <= 807) {
                    photo.photo_807 = size.getString("src");
                } else if (size.getInt("width") <= 1280) {
                    photo.photo_1280 = size.getString("src");
                } else if (size.getInt("width") <= 2560) {
                    photo.photo_2560 = size.getString("src");
                }
            }
        } else {
            // For each width a local file_N wins over a remote photo_N, and only one of the two
            // fields is set. Heights come from Helper.resize applied to the photo's own width and
            // height.
            if (item.has("file_75")) {
                photo.file_75 = item.getString("file_75");
                photo.images.put("s", new Image('s', photo.file_75, 75, Helper.resize(photo.width, photo.height, 75)));
            } else if (item.has("photo_75")) {
                photo.photo_75 = item.getString("photo_75");
                photo.images.put("s", new Image('s', photo.photo_75, 75, Helper.resize(photo.width, photo.height, 75)));
            }
            if (item.has("file_130")) {
                photo.file_130 = item.getString("file_130");
                photo.images.put("m", new Image('m', photo.file_130, 130, Helper.resize(photo.width, photo.height, 130)));
            } else if (item.has("photo_130")) {
                photo.photo_130 = item.getString("photo_130");
                photo.images.put("m", new Image('m', photo.photo_130, 130, Helper.resize(photo.width, photo.height, 130)));
            }
            if (item.has("file_604")) {
                photo.file_604 = item.getString("file_604");
                photo.images.put("x", new Image('x', photo.file_604, 604, Helper.resize(photo.width, photo.height, 604)));
            } else if (item.has("photo_604")) {
                photo.photo_604 = item.getString("photo_604");
                photo.images.put("x", new Image('x', photo.photo_604, 604, Helper.resize(photo.width, photo.height, 604)));
            }
            if (item.has("file_807")) {
                photo.file_807 = item.getString("file_807");
                photo.images.put("y", new Image('y', photo.file_807, 807, Helper.resize(photo.width, photo.height, 807)));
            } else if (item.has("photo_807")) {
                photo.photo_807 = item.getString("photo_807");
                photo.images.put("y", new Image('y', photo.photo_807, 807, Helper.resize(photo.width, photo.height, 807)));
            }
            if (item.has("file_1280")) {
                photo.file_1280 = item.getString("file_1280");
                photo.images.put("z", new Image('z', photo.file_1280, 1280, Helper.resize(photo.width, photo.height, 1280)));
            } else if (item.has("photo_1280")) {
                photo.photo_1280 = item.getString("photo_1280");
                photo.images.put("z", new Image('z', photo.photo_1280, 1280, Helper.resize(photo.width, photo.height, 1280)));
            }
            if (item.has("file_2560")) {
                photo.file_2560 = item.getString("file_2560");
                photo.images.put("w", new Image('w', photo.file_2560, 2560, Helper.resize(photo.width, photo.height, 2560)));
            } else if (item.has("photo_2560")) {
                photo.photo_2560 = item.getString("photo_2560");
                photo.images.put("w", new Image('w', photo.photo_2560, 2560, Helper.resize(photo.width, photo.height, 2560)));
            }
        }
        // The ratio comes from the "x" image, or from the photo's own size when it has none.
        Image i = photo.images.get("x");
        // Example: an "x" image of 604x453 gives a ratio of about 1.333.
        photo.ratio = i == null ? (float)photo.width/photo.height : (float)i.width/i.height;
        return photo;
    }

    public Uri getUri() {
        return null;
    }

    @Override
    public Uri getThumbURL() {
        // Placeholder returned when no suitable size exists.
        Uri thumbURL = Uri.parse("http://vk.com/images/x_null.gif");
        Log.e("PhotoGetThumbURL", getWidth() + "\n\r" + toString());
        // Tiers by display width: up to 130 uses the 75 image, up to 200 uses 130, otherwise 604
        // falling back to 130. Each tier prefers the local file. A tier with no image falls
        // through; for example, width 100 with only photo_130 set passes the first test's null
        // check and takes the 130 tier. Before setViewSize the width is 0, so the smallest tier is
        // tried.
        if (getWidth() <= 130 && (photo_75 != null || file_75 != null)) {
            if (file_75 == null) {
                thumbURL = Uri.parse(photo_75);
            } else {
                thumbURL = Uri.fromFile(new File(file_75));
            }
        } else if (getWidth() <= 200 && (photo_130 != null || file_130 != null)) {
            if (file_130 == null) {
                thumbURL = Uri.parse(photo_130);
            } else {
                thumbURL = Uri.fromFile(new File(file_130));
            }
        } else {
            if (photo_604 != null || file_604 != null) {
                if (file_604 == null) {
                    thumbURL = Uri.parse(photo_604);
                } else {
                    thumbURL = Uri.fromFile(new File(file_604));
                }
            } else if (photo_130 != null || file_130 != null) {
                if (file_130 == null) {
                    thumbURL = Uri.parse(photo_130);
                } else {
                    thumbURL = Uri.fromFile(new File(file_130));
                }
            }
        }
        Log.e("PhotoGetThumbURL", String.valueOf(thumbURL));
        return thumbURL;
    }

    public Uri getViewUri() {
        // Local 807 and 604 files come first, then remote 1280, 807 and 604 URLs. The 75, 130 and
        // 2560 images are never used here.
        if (file_807 != null) {
            return Uri.fromFile(new File(file_807));
        } else if (file_604 != null) {
            return Uri.fromFile(new File(file_604));
        } else if (photo_1280 != null) {
            return Uri.parse(photo_1280);
        } else if (photo_807 != null) {
            return Uri.parse(photo_807);
        } else if (photo_604 != null) {
            return Uri.parse(photo_604);
        }
        return Uri.parse("http://vk.com/images/x_null.gif");
    }

    @Override
    public String toString() {
        JSONObject item = new JSONObject();
        try {
            // The extra "sql" key is written for every photo. parse never reads it.
            item.put("sql", 1);
            item.put("id", id);
            item.put("owner_id", owner_id);
            item.put("album_id", album_id);
            item.put("user_id", user_id);
            item.put("date", date);
            item.put("width", width);
            item.put("height", height);
            if (photo_75 != null) item.put("photo_75", photo_75);
            if (photo_130 != null) item.put("photo_130", photo_130);
            if (photo_604 != null) item.put("photo_604", photo_604);
            if (photo_807 != null) item.put("photo_807", photo_807);
            if (photo_1280 != null) item.put("photo_1280", photo_1280);
            if (photo_2560 != null) item.put("photo_2560", photo_2560);
            if (file_75 != null) item.put("file_75", file_75);
            if (file_130 != null) item.put("file_130", file_130);
            if (file_604 != null) item.put("file_604", file_604);
            if (file_807 != null) item.put("file_807", file_807);
            if (file_1280 != null) item.put("file_1280", file_1280);
            if (file_2560 != null) item.put("file_2560", file_2560);
            item.put("text", text);
        } catch (JSONException e) {
            // On a JSONException the object filled so far is still returned.
            Log.e("PhotoModelLog", String.valueOf(e));
        }
        return item.toString();
    }

    public String getItemId() {
        // Example: owner -5 and id 12 give "photo-5_12".
        return "photo" + owner_id + "_" + id;
    }

    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public Object getThis() {
        return this;
    }

    @Override
    public float getRatio() {
        return ratio;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }

    public static class Image implements Serializable {
        public char type;
        public String url;
        public int width;
        public int height;

        public Image(char type, String url, int width, int height) {
            this.type = type;
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    @Override
    public int getWidth(char sz) {
        // The size letter must be a key in images, otherwise the lookup yields null and reading
        // width throws.
        return images.get(sz + "").width;
    }

    @Override
    public void setViewSize(float displayW, float displayH, boolean breakAfter, boolean floating) {
        // Rounds both sizes before storing them, and the thumb type is chosen from the rounded
        // values.
        this.displayW = Math.round(displayW);
        this.displayH = Math.round(displayH);
        thumbType = getThumbType(this.displayW, this.displayH, images);
        this.breakAfter = breakAfter;
        this.floating = floating;
        hasSize = true;
    }

    private String getThumbType(int displayW, int displayH, ArrayMap<String, Image> photos) {
        // Picks by the larger display side. Up to 75 gives "s", under 130 gives "m" (exactly 130
        // goes on), then the first of o, p, q, r that exists and covers both sides, else "x".
        // Example: 300x200 with an "o" image of 320x240 gives "o".
        int size = Math.max(displayW, displayH);
        if (size <= 75) {
            return "s";
        } else if (size < 130) {
            return "m";
        } else if (photos.containsKey("o") && photos.get("o").width >= displayW && photos.get("o").height >= displayH) {
            return "o";
        } else if (photos.containsKey("p") && photos.get("p").width >= displayW && photos.get("p").height >= displayH) {
            return "p";
        } else if (photos.containsKey("q") && photos.get("q").width >= displayW && photos.get("q").height >= displayH) {
            return "q";
        } else if (photos.containsKey("r") && photos.get("r").width >= displayW && photos.get("r").height >= displayH) {
            return "r";
        } else {
            return "x";
        }
    }
}
