/*
 * Android UI tests, run under Robolectric against the stub server's store, for the long-press
 * track menu and what it leads to: removing and adding tracks, lyrics, sharing to a conversation,
 * toolbar and shared-text search, the play queue, blocked artists and the friend-count ad panel.
 * Each test starts from Host.reset() and a signed-in activity, drives views through Host helpers,
 * and then checks toasts, dialogs, shown rows, MusicPlayer state or the server store. setUp
 * snapshots the store's audios, conversations and app friends, and tearDown writes that snapshot
 * back. The store is static and shared, so one test's additions and deletions would otherwise
 * reach the others. The adapter and queue rules are also checked directly on AudioAdapter
 * instances.
 */
package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toolbar;

import dev.garsator.music.API.AudioVK;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.PostAdapter;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import com.google.android.gms.ads.NativeExpressAdView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.Store;

/** The track menu and what hangs on it: my audios, lyrics, share, search, the play queue, blocked tracks, ads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class MenuTest {
    /**
     * One store object for the whole run; every read or write of it here happens inside
     * synchronized (store), so code that locks the same object cannot change it halfway through a
     * copy.
     */
    private static final Store store = Host.server.store;
    /**
     * Snapshot lists keyed by owner id. Only the lists are copied, so the track maps inside them
     * are the same objects the store holds.
     */
    private final Map<Integer, List<Map<String, Object>>> audios = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> convs = new HashMap<>();
    private final Map<Integer, List<Integer>> appFriends = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Runs before the snapshot is taken, so tearDown restores the state as it stood after the
        // reset.
        Host.reset();
        synchronized (store) {
            // Each list is copied, so a later add or remove on the store's list leaves the
            // snapshot untouched.
            store.audios.forEach((k, v) -> audios.put(k, new ArrayList<>(v)));
            store.convs.forEach((k, v) -> convs.put(k, new ArrayList<>(v)));
            store.appFriends.forEach((k, v) -> appFriends.put(k, new ArrayList<>(v)));
        }
    }

    /** The store is shared by every test of the run: put back what these tests changed. */
    @After
    public void tearDown() {
        synchronized (store) {
            // Cleared before putAll so that keys a test created disappear, not just the keys that
            // existed before it.
            store.audios.clear();
            store.audios.putAll(audios);
            store.convs.clear();
            store.convs.putAll(convs);
            store.appFriends.clear();
            store.appFriends.putAll(appFriends);
        }
    }

    // Job 11: "Удалить" on an own track (below the ad row) and "Добавить" on a friend's, with toasts;
    // the server stores both.
    @Test
    public void addAndRemoveMyAudios() throws Exception {
        BaseActivity base = Host.signedIn();
        // The id is read before the delete, because afterwards the store no longer holds the
        // track.
        int id = (Integer) Host.track(100, "Static Dreams").get("id");
        menu(Host.row(base, "Static Dreams"), "Удалить");
        assertEquals("Удалено", ShadowToast.getTextOfLatestToast());
        // Waits for both sides: the server store must have dropped the track and the list must
        // have dropped its row.
        Host.waitFor(() -> track(100, id) == null && Host.find(list(base), "Static Dreams") == null);
        // The own list holds 12 tracks (the queue reaches 12 in playQueue), so one delete leaves
        // 11 titled rows; titles() skips the ad row.
        assertEquals(11, titles(base).size());

        Host.drawer(base, "Рекомендации");
        menu(Host.row(base, "Cafe Morning"), "Добавить");
        assertEquals("Добавлено", ShadowToast.getTextOfLatestToast());
        // An added track is expected at the head of user 100's list in the store.
        Host.waitFor(() -> "Cafe Morning".equals(mine(0).get("title")));
        Host.drawer(base, "Мои аудиозаписи");
        Host.row(base, "Cafe Morning");
    }

    // Job 12: a long press opens the track menu (6 items with lyrics); a track without url gets "Аудиозапись изъята".
    @Test
    public void trackMenu() throws Exception {
        // The returned track map loses its url, which is the case that must give the "Аудиозапись
        // изъята" dialog instead of a menu.
        store.addTrack(100, "Тихий голос", "Без ссылки", 100).remove("url");
        BaseActivity base = Host.signedIn();
        Host.row(base, "Ночной город").performLongClick();
        Host.idle(50);
        // Six items, and the search item quotes the row's artist.
        assertEquals(Arrays.asList("Удалить", "Скачать", "Поделиться", "Искать \"Северный ветер\"", "Добавить в плей лист", "Текст песни"),
                Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        Host.row(base, "Без ссылки").performLongClick();
        Host.idle(50);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Аудиозапись изъята", shadowOf(d).getTitle().toString());
        // A dialog with only a title has no list view, so no menu items can be picked.
        assertNull(d.getListView());
    }

    // Job 13: "Текст песни" opens the lyrics screen with the server's text.
    @Test
    public void readLyrics() throws Exception {
        BaseActivity base = Host.signedIn();
        menu(Host.row(base, "Ночной город"), "Текст песни");
        // The expected text is the store's lyrics entry under that key, compared verbatim with the
        // shown texts.
        String text = store.lyrics.get(7001);
        Host.waitFor(() -> Host.texts(base).contains(text));
        assertTrue(Host.texts(base).contains("Текст песни"));
    }

    // Job 14: "Поделиться" right after sign-in → the picker lists the conversation peers → a tap sends the track as a message.
    @Test
    public void shareTrack() throws Exception {
        BaseActivity base = Host.signedIn();
        int id = (Integer) Host.track(100, "Ночной город").get("id");
        // The message count before sharing marks where the new message will sit, at index before
        // in the history.
        int before = store.history(100, 101).size();
        menu(Host.row(base, "Ночной город"), "Поделиться");
        AlertDialog d = sharePicker();
        Host.waitFor(() -> Host.find(d.getWindow().getDecorView(), "Анна Смирнова") != null);
        Host.click(Host.find(d.getWindow().getDecorView(), "Анна Смирнова"));
        Host.waitFor(() -> store.history(100, 101).size() > before);
        Map<?, ?> sent = store.history(100, 101).get(before);
        assertEquals(100, sent.get("from_id"));
        // The first attachment's audio must carry the shared track's id.
        Map<?, ?> audio = (Map<?, ?>) ((Map<?, ?>) ((List<?>) sent.get("attachments")).get(0)).get("audio");
        assertEquals(id, audio.get("id"));
        // The picker must close once the message is sent.
        assertFalse(d.isShowing());
    }

    // Job 15: the toolbar search filters rows as typed (artist+title, any case); empty or close restores; saved view refuses.
    @Test
    public void searchFiltersList() throws Exception {
        BaseActivity base = Host.signedIn();
        // Waits until the list is filled, so filtering acts on loaded rows.
        Host.row(base, "Ночной город");
        SearchView search = (SearchView) toolbar(base).getMenu().findItem(R.id.action_search).getActionView();
        // The search button is a framework view, so its id is looked up by name in the "android"
        // package.
        View button = search.findViewById(base.getResources().getIdentifier("search_button", "id", "android"));
        Host.click(button);
        EditText field = (EditText) Host.find(search, EditText.class::isInstance);
        field.setText("aurora");
        Host.idle(50);
        assertEquals(Arrays.asList("Silver Lines"), titles(base));
        // Deleted while filtered: that track leaves the shown and the full list, and only it.
        menu(Host.row(base, "Silver Lines"), "Удалить");
        Host.waitFor(() -> titles(base).isEmpty());
        // Case does not matter: upper-case "HARBOR" still finds two rows.
        field.setText("HARBOR");
        Host.idle(50);
        assertEquals(Arrays.asList("Harbor Lights", "Afterglow"), titles(base));
        field.setText("");
        Host.idle(50);
        // Twelve tracks less the one deleted while filtered gives 11 rows with the empty query.
        assertEquals(11, titles(base).size());
        assertTrue(titles(base).contains("Ночной город") && !titles(base).contains("Silver Lines"));
        field.setText("луна");
        Host.idle(50);
        assertEquals(Arrays.asList("Пристань"), titles(base));
        // The first ImageButton in the toolbar closes the search, and the full list must come back
        // at once.
        Host.click(Host.find(toolbar(base), ImageButton.class::isInstance));
        assertEquals(11, titles(base).size());

        // The toolbar switch changes to the saved view, where a search tap only gives the "Поиск
        // недоступен" toast.
        Host.find(toolbar(base), Switch.class::isInstance).performClick();
        Host.click(button);
        assertEquals("Поиск недоступен", ShadowToast.getTextOfLatestToast());

        Host.drawer(base, "Новые аудио");
        // The new-audio feed uses PostAdapter; the wait needs more than one item, so the feed has
        // loaded before the filter is tried.
        Host.waitFor(() -> list(base).getAdapter() instanceof PostAdapter && list(base).getAdapter().getItemCount() > 1);
        int posts = list(base).getAdapter().getItemCount();
        Host.click(button);
        field.setText("vinyl");
        Host.idle(50);
        // The filter works on posts too: "vinyl" leaves exactly one post.
        assertEquals(1, list(base).getAdapter().getItemCount());
        assertTrue(Host.texts(list(base)).contains("Vinyl Crackle"));
        field.setText("");
        Host.idle(50);
        assertEquals(posts, list(base).getAdapter().getItemCount());
    }

    // Job 16: shared Shazam text → a dialog with the cleaned text → "Поиск" searches on main.
    @Test
    public void searchFromSharedText() throws Exception {
        Host.signedIn();
        // The shared text holds the Shazam phrase, the title, "от", the artist and a link.
        BaseActivity base = Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "С помощью Shazam я только что нашел Silver Lines от Aurora Lane https://www.shazam.com/track/42"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Поиск музыки", shadowOf(d).getTitle().toString());
        EditText field = d.findViewById(R.id.text);
        // Only the title and artist are left, joined by a space; trim allows for whitespace left
        // where the link was.
        assertEquals("Silver Lines Aurora Lane", field.getText().toString().trim());
        // Waits for the main list before confirming, so the search runs on loaded rows.
        Host.row(base, "Ночной город");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        SearchView search = (SearchView) toolbar(base).getMenu().findItem(R.id.action_search).getActionView();
        // The dialog's text becomes the toolbar search query as typed.
        assertEquals(field.getText().toString(), search.getQuery().toString());
        // No shown row matches the whole query.
        assertEquals(0, titles(base).size());
    }

    // Job 20: the queue: add next / at end from the menu, view, remove, drag to reorder in move mode; playback follows.
    @Test
    public void playQueue() throws Exception {
        BaseActivity base = Host.signedIn();
        // Tapping an own track starts playback with all 12 own tracks as the queue.
        Host.click(Host.row(base, "Ночной город"));
        Host.waitFor(() -> MusicPlayer.activeAudio != null && MusicPlayer.audios.size() == 12);
        Host.drawer(base, "Рекомендации");
        menu(Host.row(base, "Cafe Morning"), "Добавить в плей лист");
        // "На следующую позицию" puts the track right after the playing one, so Cafe Morning
        // becomes second.
        choose("На следующую позицию");
        menu(Host.row(base, "Launch Day"), "Добавить в плей лист");
        choose("В конец плейлиста");
        assertEquals("Добавлено в конец плейлиста", ShadowToast.getTextOfLatestToast());

        Host.drawer(base, "Плейлист");
        Host.row(base, "Launch Day");
        // The track that was second, Silver Lines, is pushed to third.
        assertEquals(Arrays.asList("Ночной город", "Cafe Morning", "Silver Lines"), titles(base).subList(0, 3));
        // 12 tracks plus 2 added make 14 rows, so the track added at the end is at index 13.
        assertEquals("Launch Day", titles(base).get(13));
        menu(Host.row(base, "Cafe Morning"), "Удалить из плейлиста");
        // Removing from the queue leaves 13 tracks.
        assertEquals(13, queue().size());
        assertFalse(queue().contains("Cafe Morning"));
        Host.waitFor(() -> Host.find(list(base), "Cafe Morning") == null);
        // Playback moves to the track that took the removed one's place.
        Host.waitFor(() -> "Silver Lines".equals(MusicPlayer.activeAudio.title));

        // Move mode must be on before a drag can reorder rows.
        toolbar(base).getMenu().performIdentifierAction(R.id.action_move, 0);
        Host.idle(50);
        // Static Dreams is dragged up onto Silver Lines' place, so Silver Lines shifts down by
        // one.
        drag(list(base), Host.row(base, "Static Dreams"), Host.row(base, "Silver Lines"));
        assertEquals(Arrays.asList("Ночной город", "Static Dreams", "Silver Lines"), queue().subList(0, 3));
        assertEquals(13, queue().size());
        // The player is opened first because music_prev belongs to it.
        Host.click(base.findViewById(R.id.player));
        // Silver Lines was active at index 2, and Static Dreams now sits at index 1, so "previous"
        // plays it.
        Host.click(base.findViewById(R.id.music_prev));
        Host.waitFor(() -> "Static Dreams".equals(MusicPlayer.activeAudio.title));

        base.onBackPressed();
        // Back leaves the playlist screen; its pager must be gone.
        Host.waitFor(() -> base.findViewById(R.id.pager) == null);
        Host.drawer(base, "Рекомендации");
        Host.row(base, "Cafe Morning").performLongClick();
        Host.idle(50);
        // Outside the playlist screen the menu offers adding to the queue again.
        assertTrue(Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()).contains("Добавить в плей лист"));
    }

    // Job 43: a blocked artist's row is dimmed and unplayable; a tap says "Аудиозапись изъята"; a second error waits.
    @Test
    public void blockedTrack() throws Exception {
        // A track by a blocked artist, added to user 100's own list.
        store.addTrack(100, "Филипп Киркоров", "Зайка моя", 200);
        BaseActivity base = Host.signedIn();
        View blocked = Host.row(base, "Зайка моя");
        // A blocked row is drawn at alpha 0.2.
        assertEquals(0.2f, blocked.getAlpha(), 0.001f);
        Host.click(blocked);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Аудиозапись изъята", shadowOf(d).getTitle().toString());
        // A second tap while the dialog still shows must not open another dialog.
        int shown = ShadowDialog.getShownDialogs().size();
        Host.click(Host.row(base, "Зайка моя"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Nothing was played.
        assertNull(MusicPlayer.activeAudio);
        // Once the dialog is closed, the next tap must open a new dialog that is showing.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.click(Host.row(base, "Зайка моя"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != d && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    // Job 40: "Отключить рекламу" counts the friends in the app: fewer than 3 → sorry, ≥3 → no banner, ≥5 → no ads.
    @Test
    public void removeAds() throws Exception {
        BaseActivity base = Host.signedIn();
        Host.row(base, "Ночной город");
        // The banner container is empty and the native ad row is hidden, so no ads show.
        assertEquals(0, ((ViewGroup) base.findViewById(R.id.adView)).getChildCount());
        assertFalse(Host.find(list(base), NativeExpressAdView.class::isInstance).isShown());

        AlertDialog d = checkFriends(base);
        // With the store's default friends the count is too low, so the message starts with "К
        // сожелению".
        assertTrue(shadowOf(d).getMessage().toString().startsWith("К сожелению"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Four ids under user 100 give the banner-only offer.
        store.appFriends.put(100, new ArrayList<>(Arrays.asList(100, 101, 102, 103)));
        d = checkFriends(base);
        assertEquals("Убрать баннер", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        // The panel is opened again to check its contents after removing the banner.
        base.hideAds();
        Host.idle(100);
        assertTrue(Host.texts(base).contains("Проверить друзей"));
        // The button stays, but the line offering to remove the bottom ads for 3 friends is gone.
        assertFalse(Host.texts(base).contains("3 друга: уберём рекламу снизу"));

        // Six ids reach the step where all ads are removed.
        store.appFriends.put(100, new ArrayList<>(Arrays.asList(100, 101, 102, 103, 104, 105)));
        d = checkFriends(base);
        assertTrue(shadowOf(d).getMessage().toString().startsWith("Ура!"));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(100);
        base.hideAds();
        Host.idle(100);
        assertEquals("Реклама убрана", ShadowToast.getTextOfLatestToast());
        // With all ads removed, the button to check friends is gone too.
        assertFalse(Host.texts(base).contains("Проверить друзей"));
    }

    // Rules of the search filter: artist+title in any case, no match → false and no rows, the ad row only unfiltered.
    @Test
    public void searchRules() throws Exception {
        AudioAdapter a = new AudioAdapter();
        a.addItems(new ArrayList<>(Arrays.asList(audio(1, "Aurora Lane", "Silver Lines"), audio(2, "Echo Valley", "Blue Hour"),
                audio(3, "Neon Harbor", "Afterglow"), audio(4, "Stone Garden", "Quiet Roads"), audio(5, "Луна и море", "Пристань"))));
        // Five tracks plus one ad row make 6 items.
        assertEquals(6, a.getItemCount());
        // A match inside a word, in any case: "LUE HO" finds "Blue Hour".
        assertTrue(a.search("LUE HO"));
        assertEquals(1, a.getItemCount());
        assertTrue(a.search("пРиСтАнь"));
        assertEquals("Пристань", ((AudioVK) a.getItemByPosition(0)).title);
        // No match returns false and leaves no rows, not even the ad row.
        assertFalse(a.search("queen"));
        assertEquals(0, a.getItemCount());
        assertTrue(a.search(""));
        assertEquals(6, a.getItemCount());
        // An empty query restores all rows, with the ad row back at position 3.
        assertEquals("ads", a.getItemByPosition(3));
    }

    // Rules of the queue: moves are refused with 2 tracks or fewer; a move keeps the playing track active;
    // a row outside the queue moves nothing.
    @Test
    public void queueRules() throws Exception {
        // Helper tracks used only by this test.
        AudioVK a = audio(1, "A", "a"), b = audio(2, "B", "b"), c = audio(3, "C", "c");
        MusicPlayer.audios = new ArrayList<>(Arrays.asList(a, b));
        MusicPlayer.activeAudio = a;
        AudioAdapter two = new AudioAdapter();
        two.addItems(new ArrayList<>(MusicPlayer.audios));
        // With two tracks the move is refused and the queue stays as it was.
        assertFalse(two.onItemMove(1, 0, true));
        assertEquals(Arrays.asList(a, b), MusicPlayer.audios);

        MusicPlayer.audios = new ArrayList<>(Arrays.asList(a, b, c));
        AudioAdapter three = new AudioAdapter();
        three.addItems(new ArrayList<>(MusicPlayer.audios));
        // Moving position 2 to 0 turns a,b,c into c,a,b.
        assertTrue(three.onItemMove(2, 0, true));
        assertEquals(Arrays.asList(c, a, b), MusicPlayer.audios);
        // The playing track a stays active, and its index follows it from 0 to 1.
        assertEquals(1, MusicPlayer.getInstance().activeIndex);
        // The adapter's own rows move the same way as the queue.
        assertSame(c, three.getItemByPosition(0));

        // A drop onto a row that has left the queue keeps the queue whole.
        AudioAdapter stale = new AudioAdapter();
        stale.addItems(new ArrayList<>(Arrays.asList(audio(4, "D", "d"), a, b)));
        // Position 1 holds a, a queue track, but the drop row d is not in the queue, so the queue
        // must stay c,a,b.
        stale.onItemMove(1, 0, true);
        assertEquals(Arrays.asList(c, a, b), MusicPlayer.audios);
    }

    // Error paths: a phone track offers only the playlist item; shared text that is only a link opens no dialog;
    // a failed friends request counts 0 friends; a failed peers request still opens the share picker.
    @Test
    public void errorPaths() throws Exception {
        BaseActivity base = Host.signedIn();
        AudioVK phone = audio(7, "Local", "File");
        phone.fromPhone = true;
        // A track from the phone gets a menu with only the playlist item.
        base.onAudioMenu(phone);
        assertEquals(Arrays.asList("Добавить в плей лист"), Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        int shown = ShadowDialog.getShownDialogs().size();
        // Text that is only a link leaves nothing to search, so no dialog is added.
        Host.launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://www.shazam.com/track/42"));
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        // Every API call now goes to a path the server does not serve, so the requests fail.
        dev.garsator.music.API.API.apiUrl = Host.server.url("/gone/");
        AlertDialog d = checkFriends(base);
        // A failed friends request counts as 0 friends and gives the sorry message.
        assertTrue(shadowOf(d).getMessage().toString().startsWith("К сожелению"));
        ShareItem.newInstance(base, phone);
        // The share picker must still open, though its peers request failed.
        sharePicker();
    }

    // ---- helpers ----

    private static AlertDialog checkFriends(BaseActivity base) {
        // Called first so the panel with the "Проверить друзей" button is shown; the dialog is
        // then awaited by its title, which starts with "У вас".
        base.hideAds();
        Host.idle(100);
        Host.click(Host.find(base, "Проверить друзей"));
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).startsWith("У вас"));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The share picker, once it shows. */
    private static AlertDialog sharePicker() {
        return Host.await(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing title into "null", so no title test throws and the
            // wait simply goes on.
            return "Поделиться".equals(String.valueOf(shadowOf(d).getTitle())) ? d : null;
        });
    }

    /**
     * A minimal track owned by user 100, with a fixed duration and a local url, so it counts as
     * playable.
     */
    private static AudioVK audio(int id, String artist, String title) throws Exception {
        return AudioVK.newInstance(new JSONObject().put("id", id).put("owner_id", 100).put("artist", artist).put("title", title)
                .put("duration", 60).put("url", "http://127.0.0.1/x.mp3"));
    }

    /**
     * Reads under the store lock, like every other store access here.
     */
    private static Map<String, Object> track(int owner, int id) {
        synchronized (store) {
            return store.track(owner, id);
        }
    }

    /**
     * The i-th track in user 100's list on the server.
     */
    private static Map<String, Object> mine(int i) {
        synchronized (store) {
            return store.audios.get(100).get(i);
        }
    }

    /**
     * Queue titles in playback order.
     */
    private static List<String> queue() {
        List<String> r = new ArrayList<>();
        for (AudioVK a : MusicPlayer.audios) r.add(a.title);
        return r;
    }

    private static RecyclerListView list(BaseActivity b) {
        return b.findViewById(R.id.mainList);
    }

    private static Toolbar toolbar(BaseActivity b) {
        return b.findViewById(R.id.mainToolBar);
    }

    /** Titles of the shown track rows, top to bottom. */
    private static List<String> titles(BaseActivity b) {
        List<String> r = new ArrayList<>();
        RecyclerListView l = list(b);
        List<View> rows = new ArrayList<>();
        // Only rows that are shown and have height count, so hidden or collapsed children are left
        // out.
        for (int i = 0; i < l.getChildCount(); i++) if (l.getChildAt(i).isShown() && l.getChildAt(i).getHeight() > 0) rows.add(l.getChildAt(i));
        // Sorted by top, so the order is what the screen shows and not the order of the child
        // views.
        rows.sort((x, y) -> x.getTop() - y.getTop());
        for (View v : rows) {
            TextView t = v.findViewById(R.id.title);
            // Rows without a title view, such as the ad row, are skipped.
            if (t != null) r.add(t.getText().toString());
        }
        return r;
    }

    /** Long-presses a row and picks an item of its menu. */
    private static void menu(View row, String item) {
        row.performLongClick();
        Host.idle(50);
        choose(item);
    }

    /**
     * Fails with the dialog's items in the message when the item is missing; then waits 100 ms for
     * the click's work.
     */
    private static void choose(String item) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        int i = Arrays.asList(shadowOf(d).getItems()).indexOf(item);
        assertTrue(item + " not in " + Arrays.toString(shadowOf(d).getItems()), i >= 0);
        shadowOf(d).clickOnItem(i);
        Host.idle(100);
    }

    /** A long press on one row, then the finger moves it onto another row's place and lifts. */
    private static void drag(RecyclerListView l, View from, View to) {
        // The same down time is used for every event of the gesture.
        long t = SystemClock.uptimeMillis();
        float x = from.getWidth() / 2f, y = from.getTop() + from.getHeight() / 2f, end = to.getTop() + to.getHeight() / 2f;
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The wait is longer than the long-press timeout, so the press turns into a drag before
        // any move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        // Moves up in 8-pixel steps, clamped to the target centre; for example y 500 and end 476
        // give moves to 492, 484 and 476. It only moves upward: a target below the start sends no
        // moves.
        for (float cy = y; cy > end; cy = Math.max(end, cy - 8)) {
            l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, cy - 8 < end ? end : cy - 8, 0));
            // Each step is processed before the next, so the drag handler sees every position.
            shadowOf(Looper.getMainLooper()).idle();
            if (cy - 8 < end) break;
        }
        // The finger lifts at the target centre, which ends the drag.
        l.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, end, 0));
        Host.idle(50);
    }
}
