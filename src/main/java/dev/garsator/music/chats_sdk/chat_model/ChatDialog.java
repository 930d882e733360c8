/*
 * Parses one chat room from JSON. id, title and the nested message are required and throw
 * JSONException when missing; photo falls back to an empty string.
 */
package dev.garsator.music.chats_sdk.chat_model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chat room from getDialogs, with its last message.
 */
public class ChatDialog {
	public int id;
	public String title;
	public String photo;
	public ChatMessage message;

	public ChatDialog(JSONObject item) throws JSONException {
		id = item.getInt("id");
		title = item.getString("title");
		photo = item.optString("photo", "");
		message = new ChatMessage(item.getJSONObject("message"));
	}
}
