/*
 * Models a group read from JSON with its id, name, a deactivated flag and an optional photo.
 * newInstance sets isPhoto to false for deactivated groups, for a missing photo_100, and for photo
 * addresses on vk.com. toString writes a fixed image address whenever isPhoto is false, so a round
 * trip through the string form keeps isPhoto false. Both newInstance overloads return null when
 * parsing fails.
 */
package dev.garsator.music.API;

import android.text.TextUtils;

import org.json.JSONObject;

public class GroupVK extends VK {
    public String title;
    public String photo;
    public boolean isPhoto;
    public boolean deactivated;

    public GroupVK() {
        isPhoto = false;
        type = TYPE_GROUP;
    }

    @Override
    public boolean isSearch(String q) {
        return !TextUtils.isEmpty(q) && String.valueOf(title).toLowerCase().contains(q.toLowerCase());
    }

    public static GroupVK newInstance(JSONObject g) {
        GroupVK vk = null;
        try {
            vk = new GroupVK();
            vk.id = g.getInt("id");
            vk.title = g.getString("name");

            // Only the presence of the key counts, whatever its value.
            vk.deactivated = g.has("deactivated");
            if (vk.deactivated) {
                vk.isPhoto = false;
            } else if (g.has("photo_100")) {
                vk.photo = g.getString("photo_100");
                // Addresses starting with vk.com, over http or https, give isPhoto false, but the
                // value is still kept in photo.
                if (vk.photo.startsWith("http://vk.com/")
                        || vk.photo.startsWith("https://vk.com/"))
                    vk.isPhoto = false;
                else
                    vk.isPhoto = true;
            } else {
                vk.isPhoto = false;
            }

        } catch (Throwable ignored) {
            vk = null;
        }
        return vk;
    }

    public static GroupVK newInstance(String item) {
        GroupVK vk = null;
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
            item.put("name", title);
            // Deactivated groups get no photo_100 key. The flag is written as 1, and newInstance
            // restores it because it checks only that the key exists.
            if (deactivated) {
                item.put("deactivated", 1);
            } else {
                if (isPhoto) {
                    item.put("photo_100", photo);
                } else {
                    item.put("photo_100", "http://vk.com/images/camera_100.png");
                }
            }
        } catch (Throwable ignored) {
        }
        return item.toString();
    }
}
