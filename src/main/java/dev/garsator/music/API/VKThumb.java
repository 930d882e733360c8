/*
 * Reads a thumbnail's size and image URLs from JSON with opt getters. A missing key gives 200 for
 * a dimension and an empty string for a URL, instead of an exception.
 */
package dev.garsator.music.API;

import org.json.JSONException;
import org.json.JSONObject;

public class VKThumb {

	public int height;
	public int width;
	public String photo_34;
	public String photo_68;
	public String photo_135;
	public String photo_270;
	public String photo_300;
	public String photo_600;


	public VKThumb (JSONObject response) throws JSONException {
        height = response.optInt("height", 200);
        width = response.optInt("width", 200);
        photo_34 = response.optString("photo_34", "");
        photo_68 = response.optString("photo_68", "");
        photo_135 = response.optString("photo_135", "");
        photo_270 = response.optString("photo_270", "");
        photo_300 = response.optString("photo_300", "");
        photo_600 = response.optString("photo_600", "");
	}
}
