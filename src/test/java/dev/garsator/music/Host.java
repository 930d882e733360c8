package dev.garsator.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import dev.garsator.music.API.API;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.API.VKLoginActivity;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.chats_sdk.ChatsAPI;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import stubserver.StubServer;

/** Plays Android's and the user's part for the tests and the start: the stub server, sign-in, idling. */
public final class Host {
    /**
     * One server for the whole test JVM: every test reads and changes the same store, so a test
     * must undo what it adds to it.
     */
    public static final StubServer server = StubServer.start();

    /**
     * Fresh app singletons and static state as a new process has them, settings pointed at the stub
     * server, its media known to the player.
     */
    public static void reset() throws Exception {
        // Application.onCreate ran before this, scanning saved files with the previous test's
        // APIGet: let that scan land, then start from this test's empty file list
        APIGet old = (APIGet) field(APIGet.class, "Instance").get(null);
        // Only static fields typed as their own class are cleared, so the next getInstance builds
        // a fresh object.
        for (Class<?> c : new Class<?>[]{API.class, APIGet.class, AppSettings.class, AppTheme.class, MusicPlayer.class, ChatsAPI.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // A runnable posted behind the scan on the same thread runs only after the scan, so the
        // count down means the scan is done.
        if (old != null) {
            CountDownLatch scanned = new CountDownLatch(1);
            old.audioThread.postRunnable(scanned::countDown);
            scanned.await();
        }
        // Results the scan posted to the main thread run now, before the lists below are replaced.
        shadowOf(Looper.getMainLooper()).idle();
        field(Application.class, "files").set(null, new ArrayMap<String, AudioVK>());
        Application.fileSizes = 0;
        for (String f : new String[]{"files", "indexs"}) field(DownloadServiceOld.class, f).set(null, new ArrayList<>());
        for (String f : new String[]{"isStop", "isDownloads"}) field(DownloadServiceOld.class, f).set(null, false);
        field(DownloadServiceOld.class, "activeFile").set(null, null);
        field(DownloadServiceOld.class, "adsCount").set(null, 0);
        DownloadServiceOld.progress = 0;
        Helper.downloades.clear();
        MusicPlayer.activeAudio = null;
        MusicPlayer.audios = new ArrayList<>();
        field(MusicPlayer.class, "indexs").set(null, new ArrayList<String>());
        field(BaseActivity.class, "showErrorVK").set(null, false);
        ((Map<?, ?>) field(NotificationCenter.class, "observers").get(NotificationCenter.getInstance())).clear();
        API.apiUrl = server.url("/method/");
        ChatsAPI.serviceUrl = server.url("/chat/");
        // The shadow player needs a MediaInfo for every source it is given, so each served media
        // URL gets its duration here.
        for (Map.Entry<String, Integer> e : server.mediaDurations().entrySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e.getKey()), new ShadowMediaPlayer.MediaInfo(e.getValue(), 0));
        }
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Runs the main looper with its clock moving on (delayed posts run) and lets background threads work until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        // Wall-clock limit of 15 s. Each pass moves the looper's clock 20 ms and then sleeps 20 ms
        // so background threads make progress.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // The check comes after idling, so results posted to the main thread are seen. It also
            // comes before the timeout assert, so a condition met on the last pass still passes.
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Waits as waitFor until found gives a value, and returns it. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Supplier<T> found) {
        // A one-slot array, because the lambda cannot assign a local. It keeps the value that made
        // the wait end, and found is not called again.
        Object[] r = new Object[1];
        waitFor(() -> (r[0] = found.get()) != null);
        return (T) r[0];
    }

    /**
     * Waits at least ms of real time while the looper keeps running.
     */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    public static BaseActivity launch(Intent intent) {
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
        // Lets the first loads the activity started get going.
        idle(100);
        return a;
    }

    public static BaseActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Signs in from the login screen as the given account: the login button, VKLoginActivity and the stub's sign-in page. */
    public static void signIn(BaseActivity base, int userId) throws Exception {
        click(find(base, "Войти через ВКонтакте"));
        ShadowActivity.IntentForResult started = shadowOf(base).getNextStartedActivityForResult();
        Activity login = Robolectric.buildActivity(VKLoginActivity.class, started.intent).setup().get();
        WebView web = login.findViewById(R.id.copyUrl);
        // Only the host part is swapped and the query is kept, so the request below reaches the
        // stub's sign-in page.
        String page = shadowOf(web).getLastLoadedUrl().replace("https://oauth.vk.com/authorize", server.url("/authorize"));
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&user_id=" + userId).openConnection();
        // The redirect is not followed: its Location is the address the WebView would navigate to,
        // and it is handed to the WebView client below.
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
        // The login activity was built on its own, so its result is passed back to the base
        // activity by hand.
        shadowOf(base).receiveResult(started.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        idle(100);
    }

    /** Launches the app and signs in as account 100, then waits for the main list. */
    public static BaseActivity signedIn() throws Exception {
        BaseActivity base = launch();
        signIn(base, 100);
        return base;
    }

    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        // Hidden views and their whole subtrees are skipped, so the list matches what is on
        // screen. Empty texts are left out.
        if (!v.isShown()) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The shown view whose text is exactly this text. */
    public static View find(Activity a, String text) {
        View v = find(a.getWindow().getDecorView(), text);
        assertTrue("no view with text " + text + " in " + texts(a), v != null);
        return v;
    }

    /** The shown view under v whose text is exactly this text, or null. */
    public static View find(View v, String text) {
        return find(v, x -> x instanceof TextView && x.isShown() && text.equals(((TextView) x).getText().toString()));
    }

    /** The first view of v's tree (v first) that p accepts, or null. */
    public static View find(View v, Predicate<View> p) {
        // Depth-first, parents before children, so an outer match wins over one inside it.
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    /** Opens the drawer with the main toolbar's navigation button and taps the entry with this title. */
    public static void drawer(Activity base, String title) {
        Toolbar bar = base.findViewById(R.id.mainToolBar);
        // The navigation button has no id. It is matched by holding the toolbar's navigation icon.
        click(find(bar, v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() == bar.getNavigationIcon()));
        View item = find(base.findViewById(R.id.mainNavigation), title);
        assertTrue("no drawer item " + title, item != null);
        click(item);
        idle(200);
    }

    /** The shown row (a child of a list under root) that holds this text, once there. */
    public static View row(View root, String text) {
        // A row is a direct child of a RecyclerListView. The search repeats until the row is bound
        // or the 15 s limit passes.
        return await(() -> find(root, v -> v.getParent() instanceof RecyclerListView && texts(v).contains(text)));
    }

    public static View row(Activity a, String text) {
        return row(a.getWindow().getDecorView(), text);
    }

    /** Gives the app both storage permissions. */
    public static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** The owner's track with this title in the server's store. */
    public static Map<String, Object> track(int owner, String title) {
        // The store is locked while it is read. An owner with no tracks fails with an
        // AssertionError.
        synchronized (server.store) {
            for (Map<String, Object> t : server.store.audios.get(owner)) if (title.equals(t.get("title"))) return t;
        }
        throw new AssertionError("no track " + title);
    }

    /** The body served at url. */
    public static byte[] bytes(String url) {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The image a drawee view shows over its placeholder, once loaded. */
    public static Object image(AvatarView v) {
        try {
            Field f = v.getHierarchy().getClass().getDeclaredField("image");
            f.setAccessible(true);
            // Null until the image has loaded.
            return f.get(v.getHierarchy());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Taps a view, or the nearest parent that handles taps. */
    public static void click(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        // If no view up to the root has a listener, the root itself gets the click.
        v.performClick();
        idle(50);
    }

    /** A content provider that holds nothing: tests override what their provider answers. */
    public abstract static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
