/*
 * Models a chat read from JSON with an id, a title and an optional photo_100 value. newInstance
 * returns null if id or title is missing, and toString writes the same keys back, adding photo_100
 * only when one was read. isSearch always returns false, so no query ever matches a chat.
 */
package dev.garsator.music.API;

import org.json.JSONObject;

public class ChatVK extends VK {
    public String title;
    public String photo;
    public boolean isPhoto = false;

    public ChatVK() {
        type = TYPE_CHAT;
    }

    @Override
    public boolean isSearch(String q) {
        return false;
    }

    public static ChatVK newInstance(JSONObject item) {
        ChatVK vk = null;
        try {
            vk = new ChatVK();
            vk.id = item.getInt("id");
            vk.title = item.getString("title");
            if (item.has("photo_100")) {
                vk.isPhoto = true;
                vk.photo = item.getString("photo_100");
            }
        } catch (Throwable ignored) {
            vk = null;
        }
        return vk;
    }

    @Override
    public String toString() {
        JSONObject item = new JSONObject();
        try {
            item.put("title", title);
            item.put("id", id);
            if (isPhoto)
                item.put("photo_100", photo);
        } catch (Throwable ignored) {
        }
        return item.toString();
    }
}
