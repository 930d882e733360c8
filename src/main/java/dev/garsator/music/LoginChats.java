package dev.garsator.music;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import dev.garsator.music.API.API;
import dev.garsator.music.chats_sdk.ChatsAPI;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Signs in to the chat service with the social-network token of the signed-in user. Returns
 * RESULT_OK (request 8484 in BaseActivity) with "access_token", or on failure without it, so that
 * BaseActivity says the user is not signed in; RESULT_CANCELED only when left before the answer.
 */
public class LoginChats extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.addView(new ProgressBar(this), new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
        // Set first so that leaving before the answer returns RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // auth() blocks on the network, so it runs off the UI thread.
                final String token = auth();
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, token != null ? new Intent().putExtra("access_token", token) : new Intent());
                        finish();
                    }
                });
            }
        }).start();
    }

    /**
     * The chat token for the current API token, or null on any failure.
     */
    private static String auth() {
        HttpURLConnection connection = null;
        try {
            API.Params params = new API.Params("auth");
            params.put("vk_token", API.getInstance().getToken());
            // The method name goes in the query string; the parameters go in the POST body as
            // UTF-8.
            connection = (HttpURLConnection) new URL(ChatsAPI.serviceUrl + "?method=" + params.method).openConnection();
            // Up to 25 s to connect plus 20 s per read before giving up with null.
            connection.setReadTimeout(20000);
            connection.setConnectTimeout(25000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            OutputStream os = connection.getOutputStream();
            os.write(params.toString().getBytes("UTF-8"));
            os.close();
            JSONObject response = new JSONObject(ChatsAPI.streamToString(connection.getInputStream()));
            // A false "done" falls through to null; a missing field throws and also ends in null.
            if (response.getBoolean("done")) {
                return response.getString("access_token");
            }
        } catch (Throwable ignored) {
        } finally {
            // Runs on every path, including failures before any response.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }
}
