/*
 * Models an album read from JSON. Both newInstance overloads return null instead of throwing when
 * the data cannot be read, and toString writes back only id, owner_id and title, so the thumb does
 * not survive a round trip through the string form.
 */
package dev.garsator.music.API;

import android.text.TextUtils;

import org.json.JSONObject;

public class AlbumVK extends VK {
    public String title;
    public VKThumb thumb;

    public AlbumVK() {
        type = TYPE_ALBUM;
    }

    @Override
    public boolean isSearch(String q) {
        // String.valueOf turns a null title into the text "null" instead of throwing, and an empty
        // or null query never matches.
        return !TextUtils.isEmpty(q) && String.valueOf(title).toLowerCase().contains(q.toLowerCase());
    }

    public static AlbumVK newInstance(JSONObject item) {
        AlbumVK vk = null;
        try {
            vk = new AlbumVK();
            vk.id = item.getInt("id");
            vk.ownerId = item.getInt("owner_id");
            vk.title = item.getString("title");
            // The thumb stays null when the key is absent, so callers must check it before use.
            if (item.has("thumb")){
                vk.thumb = new VKThumb(item.optJSONObject("thumb"));
            } else {
                vk.thumb = null;
            }
        } catch (Throwable ignored) {
            vk = null;
        }
        return vk;
    }

    public static AlbumVK newInstance(String item) {
        AlbumVK vk = null;
        try {
            vk = newInstance(new JSONObject(item));
        } catch (Throwable ignored) {
        }
        return vk;
    }

    @Override
    public String toString() {
        JSONObject item = new JSONObject();
        try {
            item.put("id", id);
            item.put("owner_id", ownerId);
            item.put("title", title);
        } catch (Throwable ignored) {
        }
        return item.toString();
    }
}
