/*
 * Holds one video built by parse from a JSON object. toString writes every key parse requires, so
 * its output can be parsed again; player is not written and comes back null. getUri picks the
 * thumbnail, preferring the local file in thumbFile and falling back to the thumb URL, and
 * getThumbURL returns that for the ThumbAttachment side. setViewSize stores the size a layout
 * assigns, which getWidth, getHeight, breakAfter and floating then return.
 */
package dev.garsator.music.API;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import dev.garsator.music.ThumbAttachment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoVK extends VK implements ThumbAttachment {

	public int date;
	public int views;
	public int comments;
	public int duration;
	public String thumb;
	public String title;
	public String description;
	public String player;
	public String access_key = null;
	public String thumbFile = null;
	public int thumbHeight;
	public int thumbWidth;
	public boolean live;
    public boolean processing;
    public boolean select;
	private int displayW;
	private int displayH;
	private boolean breakAfter;
	private boolean floating;
	public int adding_date;

	/**
	 * A missing title, description, id, owner_id, date, views, comments or duration key throws
	 * JSONException out of parse.
	 */
	public static VideoVK parse(JSONObject response) throws JSONException {
			VideoVK video = new VideoVK();
            video.select = false;
			video.player = response.has("player") ? response.getString("player") : null;
			video.title = response.getString("title");
			video.description = response.getString("description");
			if (response.has("access_key")) {
				video.access_key = response.getString("access_key");
			}
			video.id = response.getInt("id");
			video.ownerId = response.getInt("owner_id");
			video.date = response.getInt("date");
			video.views = response.getInt("views");
			video.comments = response.getInt("comments");
			video.duration = response.getInt("duration");
			// A stored thumb is used as it is. Otherwise the largest of photo_130, photo_320 and
			// photo_640 wins with its matching size, so only photo_130 and photo_320 give the 320
			// URL at 320x240.
			if (response.has("thumb")) {
				video.thumb = response.getString("thumb");
			} else {
				video.thumb = response.has("photo_130") ? response.getString("photo_130") : "http://vk.com/images/camera_100.png";
				video.thumbWidth = 130;
				video.thumbHeight = 98;
				if (response.has("photo_320")) {
					video.thumb = response.getString("photo_320");
					video.thumbWidth = 320;
					video.thumbHeight = 240;
				}
				if (response.has("photo_640")) {
					video.thumb = response.getString("photo_640");
					video.thumbWidth = 640;
					video.thumbHeight = 480;
				}
			}
			if (response.has("thumb_file")) {
				video.thumbFile = response.getString("thumb_file");
			}
			// Explicit sizes, as toString writes them, override the sizes chosen above.
			if (response.has("thumb_width")) {
				video.thumbWidth = response.getInt("thumb_width");
			}
			if (response.has("thumb_height")) {
				video.thumbHeight = response.getInt("thumb_height");
			}

		return video;
	}

	public Uri getUri() {
		Uri result;
		if (thumbFile == null) {
            Log.e("getUri", String.valueOf(thumb));
			result = Uri.parse(thumb);
		} else {
			File out = new File(thumbFile);
			if (out.exists()) {
                Log.e("getUri", String.valueOf(out));
				result = Uri.fromFile(out);
			} else {
				// A vanished file is forgotten, so the recursive call takes the null branch and
				// parses thumb; later toString output then omits thumb_file.
				thumbFile = null;
				result = getUri();
			}
		}
		return result;
	}

	@Override
	public String getItemId() {
		return ownerId + "_" + id;
	}

	@Override
	public boolean isSearch(String query) {
		if(!TextUtils.isEmpty(query)){
			String curQuery = query.toLowerCase();
			// String.valueOf keeps a null title from throwing.
			String tempSubject = String.valueOf(title).toLowerCase();
			if (tempSubject.contains(curQuery)) return true;
		}
		return false;
	}

	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			if (thumbFile != null)
				jo.put("thumb_file", thumbFile);
			jo.put("thumb_width", thumbWidth);
			jo.put("thumb_height", thumbHeight);
			jo.put("thumb", thumb);
			jo.put("date", date);
			jo.put("views", views);
			jo.put("comments", comments);
			jo.put("duration", duration);
			jo.put("title", title);
			jo.put("description", description);
			if (access_key != null)
				jo.put("access_key", access_key);
			jo.put("id", id);
			jo.put("owner_id", ownerId);
		} catch (JSONException e) {
		}
		return jo.toString();
	}

    @Override
    public float getRatio() {
        // Fixed at 16:9 whatever thumbWidth and thumbHeight hold.
        return 16f/9f;
    }

    @Override
    public Object getThis(){
        return this;
    }

    @Override
    public int getWidth(char size) {
        return 6400;
    }

    @Override
    public android.net.Uri getThumbURL() {
        return getUri();
    }

    @Override
    public void setViewSize(float width, float height, boolean breakAfter, boolean floating) {
        // Math.round rounds halves up, so 120.5 by 67.5 is stored as 121 by 68.
        displayW = Math.round(width);
        displayH = Math.round(height);
        this.breakAfter = breakAfter;
        this.floating = floating;
    }

    @Override
    public int getWidth() {
        return displayW;
    }

    @Override
    public int getHeight() {
        return displayH;
    }

    @Override
    public boolean breakAfter() {
        return breakAfter;
    }

    @Override
    public boolean floating() {
        return floating;
    }
}
