/*
 * Client for the chat service. Each request is POSTed to serviceUrl with the method name in the
 * query and the parameters plus the access token in the body, and the JSON reply is checked for a
 * "done" flag. One shared instance holds the token, which is loaded from and saved to the
 * "chats_api" preferences. send retries failed calls; it pauses on error code 1, and on code 2 it
 * clears the login and opens BaseActivity. sendMessage, list and setMeInfo wrap send and turn
 * failures into null, an empty array or false.
 */
package dev.garsator.music.chats_sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import dev.garsator.music.API.API;
import dev.garsator.music.API.API.Params;
import dev.garsator.music.API.UserVK;
import dev.garsator.music.Application;
import dev.garsator.music.BaseActivity;
import dev.garsator.music.Helper;
import dev.garsator.music.chats_sdk.chat_model.ChatMessage;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatsAPI {
	/** The chat service address; the tests and the start point it at the replacement server. */
	public static String serviceUrl = "https://chathub.example/v1/";
	/**
	 * Declared volatile so that the double-checked lock in instance() publishes a fully built
	 * object.
	 */
	private static volatile ChatsAPI Instance = null;
	/**
	 * A null or empty token means logged out; send then skips the network entirely.
	 */
	public String accessToken;

	public ChatsAPI() {
		accessToken = Application.applicationContext.getSharedPreferences("chats_api", Context.MODE_PRIVATE).getString("token", null);
		// An empty saved token is normalised to null.
		if(TextUtils.isEmpty(accessToken)) {
			accessToken = null;
		}
	}

	/**
	 * Returns null if the call fails or the reply has no "item" object; a zero size, a zero delete
	 * time and anon false are left out of the request.
	 */
	public ChatMessage sendMessage(String text, int chatId, boolean anon, int textSize, int timeDelete) {
		ChatMessage mChatMessage = null;
		
		try {
			Params params = new Params("sendMessage");
			params.put("id", chatId);
			params.put("text", text);
			if(textSize != 0) {
				params.put("size", textSize);
			}
			if(anon) {
				params.put("anon", 1);
			}
			if(timeDelete != 0) {
				params.put("delete", timeDelete);
			}
			
			JSONObject item = send(params).getJSONObject("item");
			mChatMessage = new ChatMessage(item);
		} catch (Throwable e) {
			Log.e("ErrorParse", String.valueOf(e));
		}
		return mChatMessage;
	}

	/**
	 * Double-checked locking: the second read inside the lock stops two threads from both
	 * constructing an instance.
	 */
	public static ChatsAPI instance() {
		ChatsAPI localInstance = Instance;
		if (localInstance == null) {
			synchronized (ChatsAPI.class) {
				localInstance = Instance;
				if (localInstance == null) {
					Instance = localInstance = new ChatsAPI();
				}
			}
		}
		return localInstance;
	}

	public boolean isLogin() {
		return !TextUtils.isEmpty(accessToken);
	}

	/**
	 * Saves asynchronously with apply() and updates the field at once; an empty token logs the
	 * user out.
	 */
	public void setLogin(String token) {
		Application.applicationContext.getSharedPreferences("chats_api", Context.MODE_PRIVATE).edit().putString("token", token).apply();
		accessToken = token;
	}

	public JSONObject send(Params params) {
		return send(params, 0);
	}

	/**
	 * Uses the cached profile for the current user id, or fetches it with users.get. When neither
	 * yields a user, or the user has no photo, fixed defaults are sent instead. Returns true only
	 * when the reply's "saved" value is 1; any error gives false.
	 */
	public boolean setMeInfo() {
		try {
			UserVK user = null;
			if (API.getInstance().users.containsKey(API.getInstance().userId))
				user = API.getInstance().users.get(API.getInstance().userId);
			else {
				Params uParams = new Params("users.get");
				uParams.put("fields", "photo_50,photo_100,sex,verified,has_photo,online,last_seen");
				try {
					JSONArray uArray = API.getInstance().get(uParams).getJSONArray("items");
					user = UserVK.newInstance(uArray.getJSONObject(0));
				} catch (Throwable ignore) {
				}
			}

			Params params = new Params("setLogin");
			if (user == null) {
				params.put("photo", "http://vk.com/images/camera_b.png");
				params.put("name", "vk.com/" + API.getInstance().userId);
			} else {
				if (TextUtils.isEmpty(user.photo)) {
					params.put("photo", "http://vk.com/images/camera_b.png");
				} else {
					params.put("photo", user.photo);
				}
				params.put("name", user.first_name + " " + user.last_name);
			}

			JSONObject result = instance().send(params);
			return result.getInt("saved") == 1;
		} catch (Throwable e) {
		}
		return false;
	}

	/**
	 * count is the retry depth. Starting at count 0, a failing call is tried again at depths 1 to
	 * 5, six attempts in all, each retry after a one-second pause. After the last failure it
	 * returns that attempt's parsed reply, or an empty object if that reply did not parse.
	 */
	public JSONObject send(Params params, int count) {
		JSONObject response = new JSONObject();
		if (!TextUtils.isEmpty(accessToken)) {
			// The token is put into params, and the retries reuse the same params.
			params.put("access_token", accessToken);
			try {
				// A null body from sendRequest makes the JSONObject constructor throw, which
				// counts as a failed attempt.
				String responseString = sendRequest(params.method, params.toString());
				response = new JSONObject(responseString);
				if (response.has("error_code")) {
					switch (response.getInt("error_code")) {
						case 1:
							try {
								// Error code 1 waits ten seconds, then still fails the "done"
								// check below and is retried.
								Thread.sleep(10000);
							} catch (Throwable ignord) {
							}
							break;
						case 2:
							// Code 2 clears the token, so the retry that follows finds it empty
							// and returns an empty object without making a request.
							setLogin("");
							Helper.runOnUIThread(new Runnable() {
								@Override
								public void run() {
									try {
										// FLAG_ACTIVITY_NEW_TASK is needed because the activity is
										// started from the application context.
										Application.applicationContext.startActivity(new Intent(Application.applicationContext, BaseActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
									} catch (Throwable ignored) {
									}
								}
							});
							break;
					}
				}
				// Any reply without a true "done", error replies included, is treated as a
				// failure.
				if (!response.has("done") || !response.getBoolean("done"))
					throw new Exception("");
			} catch (Throwable e) {
				try {
					Thread.sleep(1000);
				} catch (Throwable ignored) {
				}
				if (count + 1 <= 5)
					response = send(params, count + 1);
			}
		}
		return response;
	}

	/**
	 * Returns the "items" array, or an empty array when the call failed or "items" is missing or
	 * not an array.
	 */
	public JSONArray list(Params params) {
		JSONObject response = send(params, 0);
		try {
			if (response.has("items") && response.get("items") instanceof JSONArray) {
				return response.getJSONArray("items");
			}
		} catch (Throwable ignored) {
		}
		return new JSONArray();
	}

	public static String streamToString(InputStream is) throws IOException {
		// Decodes with the platform default charset; the stream is closed even if reading throws.
		InputStreamReader r = new InputStreamReader(is);
		StringWriter sw = new StringWriter();

		char[] buffer = new char[1024];
		try {
			int n;
			while ((n = r.read(buffer)) != -1) {
				sw.write(buffer, 0, n);
			}
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sw.toString();
	}

	/**
	 * Returns the reply text, or null on any failure, after disconnecting.
	 */
	private String sendRequest(String method, String post) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(serviceUrl + "?method=" + method);
			connection = (HttpURLConnection) url.openConnection();
			connection.setReadTimeout(20000);
			connection.setConnectTimeout(25000);
			connection.setRequestMethod("POST");
			connection.setUseCaches(false);
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setRequestProperty("Connection", "Keep-Alive");
	        
	        OutputStream os = connection.getOutputStream();
	        os.write(post.getBytes("UTF-8"));
	        os.close();
	        connection.connect();
	        
			InputStream is = new BufferedInputStream(connection.getInputStream(), 8192);
			String enc = connection.getHeaderField("Content-Encoding");
			// Gzip-encoded replies are unwrapped before decoding.
			if (enc != null && enc.equalsIgnoreCase("gzip")) {
				is = new GZIPInputStream(is);
			}

			return streamToString(is);
		} catch (Throwable e) {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return null;
	}
}
