package dev.garsator.music;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import dev.garsator.music.API.API;
import dev.garsator.music.API.VKLoginActivity;
import dev.garsator.music.MusicPlayer.MusicPlayer;
import dev.garsator.music.chats_sdk.ChatsAPI;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Plays Android's and the user's part for the tests and the start: the stub server, sign-in, idling. */
public final class Host {
    public static final StubServer server = StubServer.start();

    /** Fresh app singletons, settings pointed at the stub server, its media known to the player. */
    public static void reset() throws Exception {
        for (Class<?> c : new Class<?>[]{API.class, APIGet.class, AppSettings.class, AppTheme.class, MusicPlayer.class, ChatsAPI.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        Field observers = NotificationCenter.class.getDeclaredField("observers");
        observers.setAccessible(true);
        ((Map<?, ?>) observers.get(NotificationCenter.getInstance())).clear();
        API.apiUrl = server.url("/method/");
        ChatsAPI.serviceUrl = server.url("/chat/");
        for (Map.Entry<String, Integer> e : server.mediaDurations().entrySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e.getKey()), new ShadowMediaPlayer.MediaInfo(e.getValue(), 0));
        }
    }

    /** Runs the main looper and lets background threads work until cond holds. */
    public static void waitFor(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    public static BaseActivity launch(Intent intent) {
        BaseActivity a = Robolectric.buildActivity(BaseActivity.class, intent).setup().get();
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
        String page = shadowOf(web).getLastLoadedUrl().replace("https://oauth.vk.com/authorize", server.url("/authorize"));
        HttpURLConnection c = (HttpURLConnection) new URL(page + "&user_id=" + userId).openConnection();
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        c.disconnect();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect);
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

    private static View find(View v, String text) {
        if (!v.isShown()) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Opens the drawer as its toolbar button does and taps the entry with this title. */
    public static void drawer(Activity base, String title) {
        ((android.support.v4.widget.DrawerLayout) base.findViewById(R.id.mainDrawer)).openDrawer(android.view.Gravity.LEFT);
        idle(50);
        click(find(base, title));
    }

    /** The shown row of a list at this adapter position. */
    public static View row(View list, int position) {
        RecyclerListView l = (RecyclerListView) list;
        for (int i = 0; i < l.getChildCount(); i++)
            if (l.getChildAdapterPosition(l.getChildAt(i)) == position) return l.getChildAt(i);
        throw new AssertionError("row " + position + " not shown");
    }

    /** Taps a view, or the nearest parent that handles taps. */
    public static void click(View v) {
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(50);
    }
}
