/*
 * Sends a photo message to the chat service. send checks the local file, builds the sendMessage
 * query, and on a background thread posts the file as a multipart body through upload; the reply's
 * "item" object becomes a ChatMessage. The callback's onStart runs on the caller's thread before
 * the thread starts. The result reaches onFinish on the UI thread, with null standing for every
 * failure, from a missing file to a network or parse error.
 */
package dev.garsator.music.chats_sdk;

import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.util.Log;

import dev.garsator.music.Helper;
import dev.garsator.music.chats_sdk.chat_model.ChatMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ChatUploadPhoto {
	/**
	 * Parameters whose value is zero or false are left out of the query; the access token is read
	 * from ChatsAPI when the thread runs.
	 */
	public static void send(final String path, final String text, final int chatId, final boolean anon, final int textSize, final int timeDelete, final OnSendPhoto onSendPhoto) {
        onSendPhoto.onStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null here means a path, plain or "file:", that does not exist.
                    final String file = checkFile(path);
                    if (file == null) {
                        Helper.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                onSendPhoto.onFinish(null);
                            }
                        });
                        return;
                    }

                    // Example: chatId 7, text "hi" and anon true, with zero size and zero delete,
                    // give "...?method=sendMessage&access_token=<token>&id=7&text=hi&anon=1".
                    String server = ChatsAPI.serviceUrl + "?method=sendMessage&access_token=" + ChatsAPI.instance().accessToken + "&id=" + chatId;
                    if(!TextUtils.isEmpty(text)) {
                    	// The text is URL-encoded as UTF-8 so that spaces and non-Latin letters
                    	// survive the query string.
                    	server += "&text=" + URLEncoder.encode(text, "utf-8");
                    }
                    if(textSize != 0) {
                    	server += "&size=" + textSize;
                    }
                    if(anon) {
                    	server += "&anon=1";
                    }
                    if(timeDelete != 0) {
                    	server += "&delete=" + timeDelete;
                    }
                    
                    // The entity is built from the file with the flag true, and the callback is
                    // passed along; upload returns null on any failure.
                    final String response = upload(server, new ChatMultipartEntity(new File(file), true), onSendPhoto);
                    Log.e("UploadResult", String.valueOf(response));
                    if(response == null) {
                    	Helper.runOnUIThread(new Runnable() {
                        	@Override
                        	public void run() {
                        		onSendPhoto.onFinish(null);
                        	}
                    	});
                    	return;
                    }

                    try {
	                    // A reply that is not JSON, or that has no "item" object, lands in the
	                    // catch below and reports null.
	                    final ChatMessage result = new ChatMessage((new JSONObject(response)).getJSONObject("item"));
	                    Helper.runOnUIThread(new Runnable() {
	                        @Override
	                        public void run() {
	                            onSendPhoto.onFinish(result);
	                        }
	                    });
                    } catch (Throwable e) {
                    	 Log.e("UploadResult", String.valueOf(e));
                    	 Helper.runOnUIThread(new Runnable() {
         	                @Override
         	                public void run() {
         	                    onSendPhoto.onFinish(null);
         	                }
         	            });
                    }
                } catch (Throwable e) {
                	// Catches anything thrown earlier, including a NullPointerException from a
                	// null path in checkFile, and still reports null to onFinish.
                	Log.e("UploadResult", String.valueOf(e));
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onSendPhoto.onFinish(null);
                        }
                    });
                }
            }
        }).start();
    }
	/**
	 * Posts the entity to server and returns the whole reply body decoded as UTF-8. If any step
	 * throws, it disconnects the connection and returns null.
	 */
	public static String upload(String server, ChatMultipartEntity entity, OnSendPhoto onSendPhoto) {
        HttpURLConnection connection = null;
        try {
        	URL url = new URL(server);
        	connection = (HttpURLConnection) url.openConnection();
        	connection.setReadTimeout(20000);
        	connection.setConnectTimeout(25000);
        	connection.setRequestMethod("POST");
        	connection.setUseCaches(false);
        	connection.setDoInput(true);
        	connection.setDoOutput(true);
        	connection.setRequestProperty("Connection", "Keep-Alive");
        	// Both the length and the content type come from the entity, so the body it writes
        	// below must match what it reports.
        	connection.addRequestProperty("Content-length", entity.getContentLength() + "");
        	
        	Pair<String, String> headerContentType = entity.getContentType();
	        connection.addRequestProperty(headerContentType.first, headerContentType.second);
	        
	        OutputStream os = connection.getOutputStream();
	        // The callback is handed to the entity's writer together with the stream.
	        entity.writeTo(os, onSendPhoto);
	        os.close();
	        connection.connect();
	        
	        InputStream is = connection.getInputStream();
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        byte[] buffer = new byte[1024];
	        int bytesRead;
	        // Collects the whole body in 1024-byte chunks before decoding, so a multibyte
	        // character split across two chunks is decoded whole.
	        while ((bytesRead = is.read(buffer)) != -1) {
	            baos.write(buffer, 0, bytesRead);
	        }
	        is.close();
	        baos.flush();
	        
	        byte[] data = baos.toByteArray();
	        String s = new String(data, "UTF-8");
	        baos.close();
	        
	        return s;
        } catch (Throwable e) {
        	if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
	
	public static String checkFile(String filePatch) {
        if (filePatch.startsWith("file:")) {
            filePatch = filePatch.replace("file://", "");
            filePatch = filePatch.replace("file:/", "");
            File file = new File(filePatch);
            if (!file.exists()) {
                return null;
            }
        } else {
            File file = new File(filePatch);
            if (!file.exists()) {
                return null;
            }
        }
        return filePatch;
    }
	
	/**
	 * send calls onStart synchronously; onFinish receives the message, or null on failure, on the
	 * UI thread.
	 */
	public interface OnSendPhoto {
        void onStart();
        void onProgress(int progress);
        void onFinish(ChatMessage message);
    }
}
