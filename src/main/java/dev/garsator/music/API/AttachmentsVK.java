/*
 * Holds parsed attachments in three lists: photos and videos in media, wall posts and replies in
 * other, and audio in music. parse fills them from a JSON array and toJSONArray writes them back,
 * each item wrapped with a type key. Output is grouped by list (media, then music, then other), so
 * the input order across kinds is not kept. isAttach is set only by parse and stays false for
 * instances made with the constructor alone.
 */
package dev.garsator.music.API;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentsVK {
    public ArrayList media = new ArrayList();
    public ArrayList other = new ArrayList();
    public ArrayList<AudioVK> music = new ArrayList<>();
    public boolean isAttach = false;

    public AttachmentsVK() { }

    /**
     * Each item goes to the first key it has, in the order photo, video, audio, wall, wall_reply;
     * items with none of these, and audio that cannot be read, are dropped. Any other bad item
     * throws and stops the whole parse.
     */
    public static AttachmentsVK parse(JSONArray items) throws JSONException {
        AttachmentsVK attachments = new AttachmentsVK();
        JSONObject item;
        attachments.isAttach = true;

        for (int i = 0; i < items.length(); i++) {
            item = items.getJSONObject(i);
            if (item.has("photo"))
                attachments.media.add(PhotoVK.parse(item.getJSONObject("photo")));
            else if (item.has("video"))
                attachments.media.add(VideoVK.parse(item.getJSONObject("video")));
            else if (item.has("audio")) {
                AudioVK audio = AudioVK.newInstance(item.getJSONObject("audio"));
                if (audio != null) attachments.music.add(audio);
            }
            else if (item.has("wall"))
                attachments.other.add(
                        PostVK.parse(item.getJSONObject("wall"))
                );
            else if (item.has("wall_reply")) {
                // Marks the reply object in place, which changes the caller's array too, before
                // parsing it; toJSONArray later reads the parsed post's this_comment flag to write
                // it under wall_reply rather than wall.
                item.getJSONObject("wall_reply").put("this_comment", 1);
                attachments.other.add(
                        PostVK.parse(item.getJSONObject("wall_reply"))
                );
            }
        }
        return attachments;
    }

    public JSONArray toJSONArray() throws JSONException {
        JSONArray items = new JSONArray();
        Object attachItem;
        JSONObject item;
        PostVK postModel;
        // Items are copied by re-parsing their toString output, so a media item whose string form
        // is not valid JSON makes this method throw. Objects that are neither VideoVK nor PhotoVK
        // are skipped.
        for (int i = 0; i < media.size(); i++) {
            attachItem = media.get(i);
            item = new JSONObject();
            if (attachItem instanceof VideoVK) {
                item.put("type", "video");
                item.put("video", new JSONObject(attachItem.toString()));
                items.put(item);
            } else if (attachItem instanceof PhotoVK) {
                item.put("type", "photo");
                item.put("photo", new JSONObject(attachItem.toString()));
                items.put(item);
            }
        }
        for (int i = 0; i < music.size(); i++) {
            attachItem = music.get(i);
            item = new JSONObject();

            item.put("type", "audio");
            // The music list is typed, so this cast always holds; toJSONObject leaves out optional
            // fields that were never set.
            item.put("audio", ((AudioVK) attachItem).toJSONObject());
            items.put(item);
        }
        for (int i = 0; i < other.size(); i++) {
            attachItem = other.get(i);
            item = new JSONObject();
            // Only PostVK items in other are written; anything else in that list is dropped from
            // the output.
            if (attachItem instanceof PostVK) {
                postModel = (PostVK) attachItem;
                if (postModel.this_comment) {
                    item.put("type", "wall_reply");
                    item.put("wall_reply", new JSONObject(postModel.toString()));
                } else {
                    item.put("type", "wall");
                    item.put("wall", new JSONObject(postModel.toString()));
                }
                items.put(item);
            }
        }
        return items;
    }
}
