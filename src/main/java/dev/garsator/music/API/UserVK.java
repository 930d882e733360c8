/*
 * Holds one user parsed from a JSON object and writes it back as JSON in toString, so
 * newInstance(String) can rebuild it from that text. Parsing decides whether a real photo exists:
 * a deactivated account, or a photo URL on vk.com, counts as having none. In that case toString
 * writes a fixed vk.com image URL, which parses back with isPhoto false.
 */
package dev.garsator.music.API;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserVK extends VK {

	public String first_name;
	public String last_name;
	public String photo;
	public boolean isPhoto;
    public boolean deactivated;

	public UserVK() {
		type = TYPE_USER;
		photo = "";
		deactivated = false;
	}

	public boolean isSearch(String query) {
		if(!TextUtils.isEmpty(query)){
			String curQuery = query.toLowerCase();
			// Names are joined with no separator, so Ann and Lee give annlee: the query nnle
			// matches, but ann lee does not.
			String tempSubject = ("" + first_name + last_name).toLowerCase();
			if (tempSubject.contains(curQuery)) return true;
		}
		return false;
	}

	public static UserVK newInstance(JSONObject item) {
		try {
			UserVK user = new UserVK();
			user.id = item.getInt("id");
			user.first_name = item.getString("first_name");
			user.last_name = item.getString("last_name");

            // Deactivation takes priority, and photo keeps the empty string set by the
            // constructor.
            if (item.has("deactivated")){
                user.isPhoto = false;
                user.deactivated = true;
            } else if (item.has("photo_100")) {
                user.photo = item.getString("photo_100");
                if (user.photo.startsWith("http://new.vk.com/") || user.photo.startsWith("https://new.vk.com/") || user.photo.startsWith("http://vk.com/") || user.photo.startsWith("https://vk.com/")) {
                    user.isPhoto = false;
                } else {
                    user.isPhoto = true;
                }
            } else {
                user.isPhoto = false;
            }

            return user;
		} catch (JSONException e) {
			// A missing id or name key yields null, so callers must check the result.
			return null;
		}
	}

	public static UserVK newInstance(String item) {
		try {
			return newInstance(new JSONObject(item));
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public String toString() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("id", id);
			jo.put("first_name", first_name);
			jo.put("last_name", last_name);
            if (deactivated) {
                jo.put("deactivated", 1);
            } else {
                if (isPhoto) {
                    jo.put("photo_100", photo);
                } else {
                    jo.put("photo_100", "http://vk.com/images/camera_100.png");
                }
            }
		} catch (Throwable e) {
		}
		return jo.toString();
	}

}
