package dev.garsator.music.chats_sdk.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One message of the chat service. from_id 2 is an anonymous sender; snap 2 a deleted message,
 * shown with its views count; out is relative to the token's user.
 */
public class ChatMessage {
	public int id;
	public int from_id;
	public From from;
	public String message;
	public int text_size;
	public boolean out;
	public boolean isPhoto;
	public String photoThumb;
	public int photo_width;
	public int photo_height;
	public int snap;
	public int views;

	/**
	 * id, from_id and from are required. Every other field falls back to 0, false or "".
	 */
	public ChatMessage(JSONObject item) throws JSONException {
		id = item.getInt("id");
		from_id = item.getInt("from_id");
		// The from object is required even for an anonymous sender.
		from = new From(item.getJSONObject("from"));
		message = item.optString("message", "");
		// An absent text_size is 0, which UI.createText takes as its default of 16dp.
		text_size = item.optInt("text_size");
		out = item.optBoolean("out");
		isPhoto = item.optBoolean("isPhoto");
		photoThumb = item.optString("photoThumb", "");
		photo_width = item.optInt("photo_width");
		photo_height = item.optInt("photo_height");
		snap = item.optInt("snap");
		views = item.optInt("views");
	}

	/** The sender as the chat service names it (id 2 for anonymous). */
	public static class From {
		public int id;
		public String name;
		public String photo;

		public From(JSONObject item) throws JSONException {
			id = item.getInt("id");
			name = item.getString("name");
			photo = item.optString("photo", "");
		}
	}
}
