/*
 * Wraps the remote API as a lazily created singleton. It keeps the session token, secret and user
 * id in the private "api" preferences and sends every call through get(), which blocks on an
 * OkHttp POST. get() adds the version and token to each call and turns error replies into VKError.
 * For a captcha or a validation page it pauses the worker, asks the user, then repeats the call.
 * It also copies any profiles, groups and chats it sees into the shared maps. The async helpers
 * each start a thread, call get() and hand results or toasts back through Helper.runOnUIThread.
 */
package dev.garsator.music.API;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.widget.Toast;

import dev.garsator.music.APIGet;
import dev.garsator.music.ActivityHelper;
import dev.garsator.music.Application;
import dev.garsator.music.CaptchaActivity;
import dev.garsator.music.Helper;
import dev.garsator.music.NotificationCenter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The VK API client. get() blocks, so it is called from worker threads only; the async helpers
 * below run their own thread and answer on the UI thread.
 */
public class API {
    /**
     * Sent as the User-Agent header of every request built in get().
     */
    public static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Mobile Safari/537.36";
    /**
     * Sent as "v" with each call unless the caller's Params already hold a "v", which wins because
     * the caller's values are copied in after it.
     */
    public static final String VERSION = "5.62";
    // Tests and the start point this at the replacement server.
    public static String apiUrl = "https://api.vk.com/method/";
    // Nothing sets it: when true, downloads are only pretended.
    public static boolean isFakeDownload = false;

    /**
     * Volatile so the double-checked read in getInstance sees a fully built object from any
     * thread.
     */
    private static volatile API Instance = null;

    /**
     * Zero when logged out; sent as owner_id by wall.post and audio.get, and kept as it is when a
     * validation reply carries no user_id.
     */
    public int userId;
    /**
     * Refreshed at the start of every get() and by the connectivity receiver; get() itself only
     * updates it and never reads it.
     */
    public boolean isInternet = true;
    /**
     * Filled by fillOwners from "profiles" arrays, keyed by user id; emptied by logout.
     */
    public ArrayMap<Integer, UserVK> users = new ArrayMap<>();
    // Groups are keyed by abs(id), chats by the chat id without the 2000000000 offset.
    public ArrayMap<Integer, GroupVK> groups = new ArrayMap<>();
    public ArrayMap<Integer, ChatVK> chats = new ArrayMap<>();

    /**
     * Loaded from preferences at construction; while token is null, get() sends no access_token at
     * all.
     */
    private String token, secret;
    /**
     * One client for all calls, so OkHttp can reuse its connections between requests.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * The private "api" preferences file, holding token, secret and user_id; logout wipes all of
     * it.
     */
    private final SharedPreferences preferences;

    public interface OnAPIResult {
        void onResult(Object res);
    }

    /**
     * A method name plus ordered values: the LinkedHashMap keeps insertion order, so the body
     * lists keys as they were put, and putting a key again replaces its value in place.
     */
    public static class Params {
        public String method;
        private final LinkedHashMap<String, Object> values = new LinkedHashMap<>();

        public Params(String method) {
            this.method = method;
        }

        /**
         * Any Object is accepted; toString turns it into text with String.valueOf before encoding.
         */
        public void put(String key, Object value) {
            values.put(key, value);
        }

        /**
         * The form body: k=v pairs joined with "&", values URL-encoded as UTF-8.
         */
        @Override
        public String toString() {
            StringBuilder body = new StringBuilder();
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (body.length() > 0) body.append('&');
                try {
                    // Keys go in unencoded and values encoded, so owner_id=5 and message "a b"
                    // give "owner_id=5&message=a+b".
                    body.append(e.getKey()).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
                } catch (UnsupportedEncodingException ignored) {
                }
            }
            return body.toString();
        }
    }

    /**
     * Runs once, through getInstance; Application.applicationContext must already be set, since
     * preferences and the receiver both come from it.
     */
    private API() {
        preferences = Application.applicationContext.getSharedPreferences("api", Context.MODE_PRIVATE);
        token = preferences.getString("token", null);
        secret = preferences.getString("secret", null);
        userId = preferences.getInt("user_id", 0);
        isInternet = Helper.isNetworkOnline();
        // Keeps isInternet current for the download loop, which waits while it is false.
        Application.applicationContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                isInternet = Helper.isNetworkOnline();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The unlocked read skips the lock once the instance exists; the second read under the lock
     * stops two threads that both saw null from building two clients and two receivers.
     */
    public static API getInstance() {
        API local = Instance;
        if (local == null) {
            synchronized (API.class) {
                local = Instance;
                if (local == null) {
                    Instance = local = new API();
                }
            }
        }
        return local;
    }

    public String getToken() {
        return token;
    }

    /**
     * True only for a non-null, non-empty token.
     */
    public boolean isLogin() {
        return !TextUtils.isEmpty(token);
    }

    /**
     * All three fields change together and are persisted at once, along with the users and groups
     * APIGet saves.
     */
    public void setLogin(String token, int userId, String secret) {
        this.token = token;
        this.userId = userId;
        this.secret = secret;
        saveParams();
    }

    /**
     * Clears memory and the whole preferences file; APIGet is not touched here, which is why
     * taskError logs it out separately.
     */
    public void logout() {
        token = null;
        secret = null;
        userId = 0;
        users.clear();
        groups.clear();
        chats.clear();
        preferences.edit().clear().apply();
    }

    /**
     * apply() writes in the background, so the caller does not wait for the disk.
     */
    public void saveParams() {
        preferences.edit().putString("token", token).putString("secret", secret).putInt("user_id", userId).apply();
        APIGet.getInstance().saveUsers();
        APIGet.getInstance().saveGroups();
    }

    /**
     * POSTs the params (plus access_token and v, which a caller's own "v" overrides) to
     * apiUrl + method and returns the whole reply. A bare array response comes back as
     * {"response":{"items":[...]}}. Captcha and validation errors are answered by the user and
     * the call is retried; any other error, or no network, throws.
     */
    public JSONObject get(Params params) throws VKError {
        isInternet = Helper.isNetworkOnline();
        // A fresh Params, so the caller's object is not stamped with v and access_token; v and the
        // token go in first, then putAll lets the caller's own keys replace them.
        Params p = new Params(params.method);
        p.put("v", VERSION);
        if (token != null) p.put("access_token", token);
        p.values.putAll(params.values);
        try {
            JSONObject json;
            Request request = new Request.Builder().url(apiUrl + params.method).header("User-Agent", USER_AGENT)
                    .post(RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"), p.toString())).build();
            // A dead network shows up here as an IOException, which the outer catch turns into
            // VKError(-1).
            try (Response response = client.newCall(request).execute()) {
                // The whole body is read as text; a body that is not a JSON object throws
                // JSONException and also ends as VKError(-1).
                json = new JSONObject(response.body().string());
            }

            JSONObject error = json.optJSONObject("error");
            if (error != null) {
                // optInt gives 0 and the optString fallbacks give null when a field is absent, so
                // the checks below test for presence.
                VKError vkError = new VKError(error.optInt("error_code"));
                vkError.captcha_sid = error.optString("captcha_sid", null);
                vkError.captcha_img = error.optString("captcha_img", null);
                vkError.redirect_uri = error.optString("redirect_uri", null);
                if (vkError.captcha_sid != null) {
                    String key = captcha(vkError.captcha_img);
                    // An empty answer (or Cancel) gives up instead of asking again.
                    if (key == null) throw vkError;
                    // The answer is written into the caller's params, not p, so the retry rebuilds
                    // the body with captcha_sid and captcha_key added; another captcha reply
                    // repeats this by recursion.
                    params.put("captcha_sid", vkError.captcha_sid);
                    params.put("captcha_key", key);
                    return get(params);
                }
                // Retries only when the page came back with a new token; validation has already
                // stored it, so the retry sends the new access_token.
                if (vkError.redirect_uri != null && validation(vkError.redirect_uri)) return get(params);
                throw vkError;
            }

            Object res = json.opt("response");
            if (res instanceof JSONArray) {
                // Example: {"response":[x]} becomes {"response":{"items":[x]},"items":[x]}, so
                // callers can read response.items for both reply shapes.
                json.put("response", new JSONObject().put("items", res));
                // ChatsAPI.setMeInfo reads users.get's items at the top level.
                json.put("items", res);
            } else if (res instanceof JSONObject) {
                // Only object responses are scanned for the profiles, groups and chats side
                // arrays.
                fillOwners((JSONObject) res);
            }
            return json;
        } catch (IOException | JSONException e) {
            // Network and parse failures share code -1, apart from the server's own error codes.
            throw new VKError(-1);
        }
    }

    /**
     * Copies any profiles/groups/chats arrays of a response into the maps.
     */
    private void fillOwners(JSONObject res) {
        // Each loop skips entries that are not objects or that newInstance rejects; a later entry
        // with the same key replaces an earlier one.
        JSONArray a = res.optJSONArray("profiles");
        for (int i = 0; a != null && i < a.length(); i++) {
            UserVK u = a.optJSONObject(i) == null ? null : UserVK.newInstance(a.optJSONObject(i));
            if (u != null) users.put(u.id, u);
        }
        a = res.optJSONArray("groups");
        for (int i = 0; a != null && i < a.length(); i++) {
            GroupVK g = a.optJSONObject(i) == null ? null : GroupVK.newInstance(a.optJSONObject(i));
            if (g != null) groups.put(Math.abs(g.id), g);
        }
        a = res.optJSONArray("chats");
        for (int i = 0; a != null && i < a.length(); i++) {
            ChatVK c = a.optJSONObject(i) == null ? null : ChatVK.newInstance(a.optJSONObject(i));
            if (c != null) chats.put(c.id, c);
        }
    }

    /**
     * Shows CaptchaActivity and waits on this worker thread for its answer (null when empty).
     */
    private String captcha(String img) {
        // Reset before the activity starts, so a flag left true by an earlier captcha does not end
        // the wait at once.
        CaptchaActivity.isReady = false;
        Application.applicationContext.startActivity(new Intent(Application.applicationContext, CaptchaActivity.class)
                .putExtra("img", img).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Polls every 200 ms with no time limit, so the calling worker stays blocked until
        // CaptchaActivity sets isReady; this must not run on the UI thread.
        while (!CaptchaActivity.isReady) {
            SystemClock.sleep(200);
        }
        return CaptchaActivity.lastKey;
    }

    /**
     * Opens the validation page in VKLoginActivity through the host and waits for the new token.
     * A cancelled page never answers, so the wait is bounded.
     */
    private boolean validation(String url) {
        // The latch hands the reply from the result callback to this waiting worker; the
        // one-element array carries the Intent out of the anonymous class.
        final CountDownLatch latch = new CountDownLatch(1);
        final Intent[] result = new Intent[1];
        ActivityHelper.startActivityForResult(new Intent(Application.applicationContext, VKLoginActivity.class).putExtra("url", url),
                new ActivityHelper.OnResultActivity() {
                    @Override
                    public void onActivityResult(Intent data) {
                        result[0] = data;
                        latch.countDown();
                    }
                });
        try {
            // After five minutes without an answer await simply returns, result[0] is still null
            // and the call reports failure.
            latch.await(5, TimeUnit.MINUTES);
        } catch (InterruptedException ignored) {
        }
        // A reply without access_token counts as not validated; user_id falls back to the current
        // userId.
        if (result[0] == null || !result[0].hasExtra("access_token")) return false;
        setLogin(result[0].getStringExtra("access_token"), result[0].getIntExtra("user_id", userId), result[0].getStringExtra("secret"));
        return true;
    }

    /**
     * After a failed list load: a dead session (code 5) logs out, anything else shows the
     * "ВКонтакте лагает" dialog.
     */
    public void taskError(final VKError e) {
        // May be called from the worker that got the error; everything below runs on the UI
        // thread.
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (e.errorCode == 5) {
                    // APIGet is logged out first and this client second; only then does the LOGOUT
                    // notification go out.
                    APIGet.getInstance().logout();
                    logout();
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.LOGOUT, 0);
                } else {
                    NotificationCenter.getInstance().postNotificationName(NotificationCenter.errorLoad, "");
                }
            }
        });
    }

    /**
     * Fire and forget: any failure, including a cancelled captcha, is swallowed.
     */
    public void postVK() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Params params = new Params("wall.post");
                    params.put("owner_id", userId);
                    params.put("message", "Слушаю музыку ВКонтакте в этом приложении: https://play.google.com/store/apps/details?id="
                            + Application.applicationContext.getPackageName());
                    get(params);
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * Asks for up to 1000 tracks of the current user and skips entries AudioVK rejects. The
     * callback always runs: on a failure partway through it gets whatever was parsed before it,
     * possibly nothing.
     */
    public void getMyAudios(final OnAPIResult onAPIResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<AudioVK> items = new ArrayList<>();
                try {
                    Params params = new Params("audio.get");
                    params.put("owner_id", userId);
                    params.put("count", 1000);
                    JSONArray array = get(params).getJSONObject("response").getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        AudioVK audioVK = AudioVK.newInstance(array.getJSONObject(i));
                        if (audioVK != null) items.add(audioVK);
                    }
                } catch (Throwable ignored) {
                }
                Helper.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        onAPIResult.onResult(items);
                    }
                });
            }
        }).start();
    }

    /**
     * Answers with the new AlbumVK; on failure it only shows a toast.
     */
    public void createAlbum(final String title, final OnAPIResult onAPIResult) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Params params = new Params("audio.addAlbum");
                    params.put("title", title);
                    final AlbumVK albumVK = new AlbumVK();
                    // The id comes from the reply's album_id; the owner is the logged-in user.
                    albumVK.id = get(params).getJSONObject("response").getInt("album_id");
                    albumVK.ownerId = userId;
                    albumVK.title = title;
                    Helper.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            onAPIResult.onResult(albumVK);
                        }
                    });
                } catch (Throwable e) {
                    toast(Application.applicationContext, "Не удалось создать альбом");
                }
            }
        }).start();
    }

    /**
     * audioIds is sent as the single string it is given.
     */
    public void moveToAlbum(final Context context, final String audioIds, final AlbumVK albumVK) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Params params = new Params("audio.moveToAlbum");
                    params.put("album_id", albumVK.id);
                    params.put("audio_ids", audioIds);
                    get(params);
                    // Reached only if get() returned, so any API error or other throw leads to the
                    // failure toast instead.
                    toast(context, "Сохранено");
                } catch (Throwable e) {
                    toast(context, "Не удалось сохранить");
                }
            }
        }).start();
    }

    /**
     * Toasts are shown on the UI thread, so the worker threads above call this rather than Toast
     * directly.
     */
    private static void toast(final Context context, final String text) {
        Helper.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
