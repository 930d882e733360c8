/*
 * Models a wall post or comment. parse resolves the owner against the user and group caches held
 * by API.getInstance(), reads the like, repost and comment counters, parses attachments and
 * reposted originals (copy_history, recursively), and merges separate audio, photos and videos
 * lists into the attachments. toString writes the post back as JSON with the keys parse reads,
 * embedding each copy's own serialization. isSearch and isMusic query the parsed result.
 */
package dev.garsator.music.API;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostVK extends VK {
    public String post_type;
    public Long date;
    public Long from_id;

    public UserVK userVK;
    public GroupVK groupVK;
    public Long signer_id = 0L;
    public Long reply_owner_id = 0L;
    public Long reply_post_id = 0L;
    public boolean can_pin;
    public boolean is_pinned;
    public boolean this_comment;

    public int like_count;
    public boolean user_likes;
    public boolean can_like;
    public int repost_count;
    public boolean user_reposted;
    public int comment_count;
    public boolean can_post;

    public String text;
    public String post_source;

    public AttachmentsVK attachments;
    public ArrayList<PostVK> copy_history = new ArrayList<>();
    public boolean friends_only;

    public PostVK() {
        type = TYPE_POST;
    }

    @Override
    public boolean isSearch(String search) {
        // An empty or null query returns false rather than matching everything. Only the text,
        // music and VideoVK media are searched; photos and copy_history are not.
        if (!TextUtils.isEmpty(search)) {
            search = search.toLowerCase();
            // text must be non-null; parse stores "" when the key is missing.
            String bodyLC = this.text.toLowerCase();
            if (bodyLC.contains(search)) {
                return true;
            } else {
                if (this.attachments != null) {
                    if (this.attachments.music != null && this.attachments.music.size() != 0) {
                        for (AudioVK a: this.attachments.music) {
                            if (a.isSearch(search)) return true;
                        }
                    }
                    if (this.attachments.media != null && this.attachments.media.size() != 0) {
                        for (Object att: this.attachments.media) {
                            if (att instanceof VideoVK) {
                                VideoVK a = (VideoVK) att;
                                if (a.isSearch(search)) return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recurses into copy_history, so a post counts as music if it or any reposted original at any
     * depth carries music.
     */
    public boolean isMusic() {
        if (this.attachments == null || this.attachments.music == null || this.attachments.music.size() == 0) {
            if (this.copy_history.size() != 0) {
                for (PostVK a: this.copy_history) {
                    if (a.isMusic()) return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    public static PostVK parse(JSONObject item) throws JSONException {
        PostVK post = new PostVK();
        // Defaults to "comment" when absent, letting comments share this parser.
        post.post_type = item.has("post_type") ? item.getString("post_type") : "comment";
        // post_id takes precedence over id.
        post.id = item.getInt((item.has("post_id") ? "post_id" : "id"));
        post.date = item.getLong("date");
        // Owner key precedence is source_id, then owner_id, then to_id. from_id also prefers
        // source_id, so items carrying source_id get the same value in both fields.
        post.ownerId = item.getInt(item.has("source_id") ? "source_id" : item.has("owner_id") ? "owner_id" : "to_id");
        post.from_id = item.getLong(item.has("source_id") ? "source_id" : "from_id");
        post.this_comment = item.has("this_comment");
        if (item.has("signer_id")) post.signer_id = item.getLong("signer_id");
        if (item.has("reply_post_id")) post.reply_post_id = item.getLong("reply_post_id");
        if (item.has("reply_owner_id")) post.reply_owner_id = item.getLong("reply_owner_id");
        // Positive owners are looked up as users. Zero and negative owners are looked up as groups
        // by absolute value, so -42 uses group key 42. Only the matching field is set; the other
        // stays null.
        if (post.ownerId > 0) {
            if (API.getInstance().users.containsKey(post.ownerId)) {
                post.userVK = API.getInstance().users.get(post.ownerId);
            } else {
                post.userVK = null;
            }
        } else {
            if (API.getInstance().groups.containsKey(Math.abs(post.ownerId))) {
                post.groupVK = API.getInstance().groups.get(Math.abs(post.ownerId));
            } else {
                post.groupVK = null;
            }
        }
        // Counters are read only when all three objects are present. Otherwise defaults apply,
        // with can_like true.
        if (item.has("likes") && item.has("reposts") && item.has("comments")) {
            JSONObject c = item.getJSONObject("likes");
            post.like_count = c.getInt("count");
            post.user_likes = c.getInt("user_likes") == 1;
            post.can_like = c.getInt("can_like") == 1;
            c = item.getJSONObject("reposts");
            post.repost_count = c.getInt("count");
            post.user_reposted = c.getInt("user_reposted") == 1;
            c = item.getJSONObject("comments");
            post.comment_count = c.getInt("count");
            post.can_post = c.getInt("can_post") == 1;
        } else {
            post.like_count = 0;
            post.user_likes = false;
            post.can_like = true;
            post.repost_count = 0;
            post.user_reposted = false;
            post.comment_count = 0;
            post.can_post = false;
        }
        if (item.has("can_pin")) {
            post.can_pin = item.getInt("can_pin") == 1;
        } else {
            post.can_pin = false;
        }
        if (item.has("is_pinned")) {
            post.is_pinned = item.getInt("is_pinned") == 1;
        } else {
            post.is_pinned = false;
        }
        if (item.has("friends_only")) {
            post.friends_only = item.getInt("friends_only") == 1;
        } else {
            post.friends_only = false;
        }
        post.text = item.has("text") ? item.getString("text") : "";
        post.post_source = item.has("post_source") ? item.getString("post_source") : "comment";
        // attachments stays null unless attachments, audio, photos or videos appear. The later
        // blocks create it lazily.
        if (item.has("attachments")) {
            JSONArray attachments = item.getJSONArray("attachments");
            post.attachments = AttachmentsVK.parse(attachments);
        } else {
            post.attachments = null;
        }
        if (item.has("copy_history")) {
            JSONArray copy_history = item.getJSONArray("copy_history");
            for (int i = 0; i < copy_history.length(); i++) {
                JSONObject p = copy_history.getJSONObject(i);
                // A failure in any copy propagates and aborts the whole parse.
                post.copy_history.add(PostVK.parse(p));
            }
        }
        // AUDIO
        if (item.has("audio")) {
            JSONArray audios = item.getJSONObject("audio").getJSONArray("items");

            // Each audio item is parsed separately. Items that throw JSONException or yield null
            // are skipped without stopping the loop. Photos and videos below follow the same rule.
            if (post.attachments == null) post.attachments = new AttachmentsVK();
            for (int i = 0; i < audios.length(); i++) {
                try {
                    AudioVK audio = AudioVK.newInstance(audios.getJSONObject(i));
                    if (audio != null) post.attachments.music.add(audio);
                } catch (JSONException ignored) { }
            }
        }

        // PHOTOS
        if (item.has("photos")) {
            JSONArray photos = item.getJSONObject("photos").getJSONArray("items");
            if (post.attachments == null) post.attachments = new AttachmentsVK();
            for (int i = 0; i < photos.length(); i++) {
                try {
                    post.attachments.media.add(PhotoVK.parse(photos.getJSONObject(i)));
                } catch (JSONException ignored) { }
            }
        }
        // VIDEOS
        if (item.has("videos")) {
            JSONArray videos = item.getJSONObject("videos").getJSONArray("items");
            if (post.attachments == null) post.attachments = new AttachmentsVK();
            for (int i = 0; i < videos.length(); i++) {
                try {
                    post.attachments.media.add(VideoVK.parse(videos.getJSONObject(i)));
                } catch (JSONException ignored) { }
            }
        }
        return post;
    }

    @Override
    public String toString() {
        JSONObject item = new JSONObject();
        try {
            item.put("post_type", this.post_type);
            item.put("id", this.id);
            item.put("date", this.date);
            item.put("owner_id", this.ownerId);
            item.put("from_id", this.from_id);
            item.put("this_comment", this.this_comment);
            // Zero ids and false flags are left out, matching the defaults parse assigns when keys
            // are missing.
            if (this.signer_id != 0) item.put("signer_id", this.signer_id);
            if (this.reply_post_id != 0) item.put("reply_post_id", this.reply_post_id);
            if (this.reply_owner_id != 0) item.put("reply_owner_id", this.reply_owner_id);
            if (this.can_pin) item.put("can_pin", 1);
            if (this.is_pinned) item.put("is_pinned", 1);
            if (this.friends_only) item.put("friends_only", 1);

            item.put("text", this.text);
            item.put("post_source", this.post_source);

            if (this.attachments != null) item.put("attachments", this.attachments.toJSONArray());
            if (this.copy_history.size() != 0) {
                JSONArray copies = new JSONArray();
                // Each copy's JSON string is reparsed into a JSONObject so it nests as an object
                // rather than a quoted string.
                for (int i = 0; i < copy_history.size(); i++) copies.put(new JSONObject(copy_history.get(i).toString()));
                item.put("copy_history", copies);
            }

            // All three counter objects are always written with every key parse reads, so a
            // re-parsed post keeps its counts.
            JSONObject countable = new JSONObject();
            countable.put("count", like_count);
            countable.put("user_likes", user_likes ? 1 : 0);
            countable.put("can_like", can_like ? 1 : 0);
            item.put("likes", countable);

            countable = new JSONObject();
            countable.put("count", repost_count);
            countable.put("user_reposted", user_reposted ? 1 : 0);
            item.put("reposts", countable);

            countable = new JSONObject();
            countable.put("count", comment_count);
            countable.put("can_post", can_post ? 1 : 0);
            item.put("comments", countable);

        } catch (JSONException ignored) {

        }

        // On a JSONException the object filled so far is serialized.
        return item.toString();
    }
}
