package dev.garsator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import dev.garsator.music.API.AlbumVK;
import dev.garsator.music.API.AudioVK;
import dev.garsator.music.Adapters.AlbumsAdapter;
import dev.garsator.music.Adapters.AudioAdapter;
import dev.garsator.music.Adapters.PagesAdapter;
import dev.garsator.music.Adapters.PostAdapter;
import dev.garsator.music.Fragments.OwnerFragment;
import dev.garsator.music.MusicPlayer.MusicPlayer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The list screens: main drawer sections, albums, owner pages, walls, dialogs, links. */
@RunWith(RobolectricTestRunner.class)
public class ListsTest {
    /** Changes a test made to the shared server's store, undone after it. */
    private final List<Runnable> undo = new ArrayList<>();

    /**
     * Host.reset must run before each test, because the app's singletons and static lists outlive
     * a test.
     */
    @Before
    public void setUp() throws Exception {
        Host.reset();
    }

    @After
    public void tearDown() {
        synchronized (Host.server.store) {
            // Runs in reverse order under the store lock, so later changes are undone before the
            // ones they build on.
            for (int i = undo.size() - 1; i >= 0; i--) undo.get(i).run();
        }
    }

    // Job 6: the drawer header shows the profile; a drawer pick loads that section and is
    // remembered for the next start; scrolling near the end of the feed loads its next page.
    @Test
    public void drawerPickLoadsPagesAndIsRemembered() throws Exception {
        Map<String, Object> track = Host.server.store.audios.get(103).get(0);
        // 110 posts is more than the first page of 100 asserted below, so scrolling has a next
        // page to load. Dates fall with i, so "Пост 0" is the newest.
        for (int i = 0; i < 110; i++) post(103, "Пост " + i, 1600000000 - i, audio(track));
        BaseActivity base = Host.signedIn();
        TextView name = base.findViewById(R.id.mainNavigation).findViewById(R.id.name);
        Host.waitFor(() -> name.getText().toString().equals("Иван Петров"));
        Host.drawer(base, "Новые аудио");
        RecyclerListView list = mainList(base);
        Host.waitFor(() -> list.getAdapter() instanceof PostAdapter && list.getAdapter().getItemCount() == 100);
        assertEquals("Новые аудио", title(base));
        // Position 95 is near the end of the 100 loaded rows, which asks for the next page.
        // feedSize counts every audio post the feed can reach.
        list.scrollToPosition(95);
        int all = feedSize();
        Host.waitFor(() -> list.getAdapter().getItemCount() == all);

        // A second launch in the same process must open the section picked last.
        BaseActivity again = Host.launch();
        RecyclerListView list2 = mainList(again);
        Host.waitFor(() -> list2.getAdapter() instanceof PostAdapter);
        assertEquals("Новые аудио", title(again));
    }

    // Job 7: my audio list shows the account's tracks; a new start reads the cache, a pull to
    // refresh asks the server again.
    @Test
    public void myAudioFromCacheThenNetworkOnRefresh() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.waitFor(() -> list.getAdapter() instanceof AudioAdapter);
        List<String> server = serverTitles(Host.server.store.audios.get(100));
        assertEquals(server, titles(list));
        assertTrue(Host.texts(list).contains("Ночной город"));

        // Added after the first load: the next start must still show the old list, which proves it
        // came from the cache.
        track(100, "Fresh Artist", "Fresh Song", 100);
        BaseActivity again = Host.launch();
        RecyclerListView list2 = mainList(again);
        Host.waitFor(() -> list2.getAdapter() instanceof AudioAdapter);
        assertEquals(server, titles(list2));
        pull(again.findViewById(R.id.mainRefresh));
        Host.waitFor(() -> titles(list2).size() == server.size() + 1);
        // The server returns the new track first.
        assertEquals("Fresh Song", titles(list2).get(0));
        pullWithUnreadable(again, Host.server.store.audios.get(100));
    }

    // Job 8: recommendations are the friends' tracks in a shuffled order, popular the server's list.
    @Test
    public void recommendationsAndPopular() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Рекомендации");
        Host.waitFor(() -> list.getAdapter() instanceof AudioAdapter);
        List<String> friends = new ArrayList<>();
        for (int f = 101; f <= 104; f++)
            for (Map<String, Object> t : Host.server.store.audios.getOrDefault(f, new ArrayList<>())) friends.add((String) t.get("title"));
        List<String> rec = titles(list);
        assertFalse(friends.equals(rec));
        rec.sort(null);
        friends.sort(null);
        assertEquals(friends, rec);

        Host.drawer(base, "Популярное");
        List<String> popular = new ArrayList<>();
        for (int g : Host.server.store.groups.keySet())
            for (Map<String, Object> t : Host.server.store.audios.getOrDefault(-g, new ArrayList<>())) popular.add((String) t.get("title"));
        Host.waitFor(() -> titles(list).equals(popular));
        assertEquals("Популярное", title(base));
        // The unreadable item goes into the first group's list, which the popular list is built
        // from.
        pullWithUnreadable(base, Host.server.store.audios.get(-Host.server.store.groups.keySet().iterator().next()));
    }

    // Job 9: a track in the phone's media store, longer than 20 s and present on disk, is listed
    // and plays from the file.
    @Test
    public void phoneMusicListsAndPlays() throws Exception {
        Host.grantStorage();
        File f = file("long.mp3", 4096);
        // MatrixCursor takes the app's own projection, so these values must follow that column
        // order. Id 7 gives the item id "audio0_7" checked below. 185400 ms is over the 20 s
        // floor.
        media().rows.add(new Object[]{7, "Local Band", "Long Song", f.getPath(), 185400L, "Album", 1700000500L});
        // The local file's URI needs its own MediaInfo for the shadow player to play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(f).toString()), new ShadowMediaPlayer.MediaInfo(185400, 0));
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Музыка на телефоне");
        Host.waitFor(() -> titles(list).size() == 1);
        assertEquals("Long Song", titles(list).get(0));
        tapRow(list, "Long Song");
        Host.waitFor(() -> MusicPlayer.activeAudio != null && MusicPlayer.getInstance().getStatusAudio("audio0_7") == MusicPlayer.STATUS_PLAY);
        assertEquals(f.getPath(), MusicPlayer.activeAudio.file);
    }

    // Job 10: downloaded files (as the downloader registers them) fill Saved with their total size
    // as subtitle; the switch in another list shows only the saved tracks and their size.
    @Test
    public void savedTracksAndSavedOnlySwitch() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.waitFor(() -> list.getAdapter() instanceof AudioAdapter);
        Host.grantStorage();
        // Each save registers a 1.5 MB file. Two files are 2 × 1572864 = 3145728 bytes, shown as
        // "3.0 мб".
        AudioVK a = save(0, "a.mp3"), b = save(1, "b.mp3");
        Host.idle(100);
        Host.drawer(base, "Сохранённые");
        Host.waitFor(() -> titles(list).size() == 2);
        assertTrue(titles(list).containsAll(Arrays.asList(a.title, b.title)));
        String size = String.format("%.1f мб", 3.0);
        assertEquals(size, String.valueOf(((Toolbar) base.findViewById(R.id.mainToolBar)).getSubtitle()));

        Host.drawer(base, "Мои аудиозаписи");
        Host.waitFor(() -> titles(list).size() == Host.server.store.audios.get(100).size());
        Toolbar bar = base.findViewById(R.id.mainToolBar);
        // The switch is the action view of a toolbar menu item, not a plain menu click.
        bar.getMenu().findItem(R.id.action_switch).getActionView().performClick();
        Host.idle(50);
        assertEquals(Arrays.asList(a.title, b.title), titles(list));
        assertEquals(size, String.valueOf(bar.getSubtitle()));
        // Deleted from my audio while only saved tracks show: its row goes.
        List<Map<String, Object>> mine = Host.server.store.audios.get(100);
        Map<String, Object> first = mine.get(0);
        // a is track 0 of account 100, the same map as first. Deleting its row removes first from
        // the server, and undo puts it back only if it is gone.
        undo.add(() -> {
            if (!mine.contains(first)) mine.add(0, first);
        });
        Host.row(list, a.title).performLongClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // The menu's items are matched by their text, so the item's index is looked up.
        shadowOf(menu).clickOnItem(Arrays.asList(shadowOf(menu).getItems()).indexOf("Удалить"));
        Host.waitFor(() -> titles(list).equals(Arrays.asList(b.title)));
    }

    // Job 17: my albums list the server's albums after "Создать альбом"; a tap opens that album's
    // tracks, and scrolling to their end asks once for the next page.
    @Test
    public void albumsAndAlbumTracks() throws Exception {
        Map<String, Object> album = Host.server.store.albums.get(100).get(0);
        // 50 tracks in the album give its track list a later page to reach by scrolling.
        for (int i = 0; i < 50; i++) track(100, "Band", "Song " + i, 100).put("album_id", album.get("id"));
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Мои альбомы");
        Host.waitFor(() -> list.getAdapter() instanceof AlbumsAdapter);
        List<String> albums = new ArrayList<>(Arrays.asList("Создать альбом"));
        for (Map<String, Object> a : Host.server.store.albums.get(100)) albums.add((String) a.get("title"));
        assertEquals(albums, albumTitles(list));

        List<String> inAlbum = new ArrayList<>();
        for (Map<String, Object> t : Host.server.store.audios.get(100))
            if (album.get("id").equals(t.get("album_id"))) inAlbum.add((String) t.get("title"));
        tapRow(list, (String) album.get("title"));
        RecyclerView tracks = top(base).getView().findViewById(R.id.AlbumList);
        Host.waitFor(() -> tracks.getAdapter() instanceof AudioAdapter);
        assertEquals(inAlbum, titles(tracks));
        // The list is scrolled several times before any reply lands, yet it may ask for the next
        // page only once.
        assertEquals(1, laterPages(tracks, NotificationCenter.audiosLoadet));
        base.onBackPressed();
        pullWithUnreadable(base, Host.server.store.albums.get(100));
    }

    // Job 18: "Создать альбом" asks for a name; "Создать" stores the album on the server, adds its
    // row and opens the track picker for it.
    @Test
    public void createAlbum() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Мои альбомы");
        Host.waitFor(() -> list.getAdapter() instanceof AlbumsAdapter);
        tapRow(list, "Создать альбом");
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) name.findViewById(R.id.text)).setText("Road trip");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The undo is registered before the wait, so a failed wait still removes the album.
        undo.add(() -> Host.server.store.albums.get(100).removeIf(a -> "Road trip".equals(a.get("title"))));
        Host.waitFor(() -> albumTitles(list).contains("Road trip"));
        assertTrue(String.valueOf(Host.server.store.albums.get(100)).contains("title=Road trip"));
        // The track picker is a new dialog. It is told apart from the name dialog by reference and
        // by its title.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != name
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()).equals("Добавление музыки в Road trip"));
    }

    // Job 19: a long press on an album lists my tracks not yet in it; ticking one and "Сохранить"
    // moves it into the album on the server.
    @Test
    public void putTracksIntoAlbum() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Мои альбомы");
        Host.waitFor(() -> list.getAdapter() instanceof AlbumsAdapter);
        // outside counts every track not in this album, including tracks in other albums, because
        // the picker lists them all. pickTrack is a track in no album.
        Map<String, Object> album = Host.server.store.albums.get(100).get(1);
        Map<String, Object> pickTrack = null;
        int outside = 0;
        for (Map<String, Object> t : Host.server.store.audios.get(100)) {
            if (album.get("id").equals(t.get("album_id"))) continue;
            outside++;
            if (pickTrack == null && !t.containsKey("album_id")) pickTrack = t;
        }
        Map<String, Object> chosen = pickTrack;
        // Saving sets album_id on the picked track, and the undo removes it.
        undo.add(() -> chosen.remove("album_id"));
        Host.row(list, (String) album.get("title")).performLongClick();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        assertEquals(outside, rows.getAdapter().getCount());
        // Only the ListView's laid-out children are visited, so the chosen track must be among the
        // rows on screen.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View r = rows.getChildAt(i);
            if (Host.texts(r).contains(chosen.get("title"))) r.findViewById(R.id.checkBox).performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> album.get("id").equals(chosen.get("album_id")));
        Host.waitFor(() -> "Сохранено".equals(ShadowToast.getTextOfLatestToast()));
    }

    // Job 21: a friend's page fills its four tabs: wall posts, their tracks, albums and the audio
    // of our conversation; scrolling to the end of the wall or the tracks asks once for the next page.
    @Test
    public void ownerPageTabs() throws Exception {
        // 90 wall posts and 50 extra tracks give both the wall and the track tab a later page.
        for (int i = 0; i < 90; i++) post(101, "Пост " + i, 1500000000 - i, audio(Host.server.store.audios.get(101).get(0)));
        for (int i = 0; i < 50; i++) track(101, "Band", "Song " + i, 100);
        BaseActivity base = Host.signedIn();
        Host.drawer(base, "Друзья");
        RecyclerListView list = mainList(base);
        Host.waitFor(() -> list.getAdapter() instanceof PagesAdapter);
        tapRow(list, "Анна Смирнова");
        Fragment owner = top(base);
        assertTrue(owner instanceof OwnerFragment);
        assertEquals("Анна Смирнова", String.valueOf(((Toolbar) owner.getView().findViewById(R.id.ownerToolBar)).getTitle()));

        RecyclerView wall = tab(owner, 0);
        Host.waitFor(() -> wall.getAdapter() instanceof PostAdapter);
        assertTrue(Host.texts(wall).contains("Моя любимая песня"));
        assertEquals(1, laterPages(wall, NotificationCenter.postLoadet));
        RecyclerView tracks = tab(owner, 1);
        Host.waitFor(() -> tracks.getAdapter() instanceof AudioAdapter);
        assertEquals(serverTitles(Host.server.store.audios.get(101)), titles(tracks));
        // Opened again, the tracks come from the cache and scrolling asks the server once for more.
        base.onBackPressed();
        Host.idle(50);
        tapRow(list, "Анна Смирнова");
        owner = top(base);
        // The page is reopened, so its tracks come from the cache. The scroll below must still ask
        // the server once for more.
        RecyclerView cached = tab(owner, 1);
        Host.waitFor(() -> cached.getAdapter() instanceof AudioAdapter);
        assertEquals(1, laterPages(cached, NotificationCenter.audiosLoadet));
        RecyclerView albums = tab(owner, 2);
        Host.waitFor(() -> albums.getAdapter() instanceof AlbumsAdapter);
        assertEquals(Arrays.asList("Летнее"), albumTitles(albums));
        RecyclerView dialog = tab(owner, 3);
        Host.waitFor(() -> dialog.getAdapter() instanceof AudioAdapter);
        assertEquals(dialogTitles(101), titles(dialog));
    }

    // Job 22: the feed of the fixed music publics shows their posts with audio rows; a row plays,
    // the author opens its page. An own wall post shows its text and photo, which opens on vk.com.
    @Test
    public void wallsAndFeeds() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Новая музыка");
        Host.waitFor(() -> list.getAdapter() instanceof PostAdapter);
        assertTrue(Host.texts(list).contains("Новинки музыки"));
        String first = (String) Host.server.store.audios.get(-108278518).get(0).get("title");
        tapRow(list, first);
        Host.waitFor(() -> MusicPlayer.activeAudio != null && first.equals(MusicPlayer.activeAudio.title)
                && MusicPlayer.getInstance().getStatusAudio(MusicPlayer.activeAudio.getItemId()) == MusicPlayer.STATUS_PLAY);
        Host.click(Host.find(base, "Новинки музыки"));
        assertEquals("Новинки музыки", String.valueOf(((Toolbar) top(base).getView().findViewById(R.id.ownerToolBar)).getTitle()));
        base.onBackPressed();
        Host.idle(50);
        // The row that showed the app club's post opens nothing once a search shows another post in it.
        View top = Host.find(list, v -> v.getParent() == list && list.getChildAdapterPosition(v) == 0);
        list.search("Road Lights", false);
        Host.waitFor(() -> Host.texts(top).contains("Garsator Music"));
        list.search("Синий трамвай", false);
        Host.waitFor(() -> Host.texts(top).contains("Синий трамвай"));
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        top.performClick();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // An empty search brings back the full list.
        list.search("", false);

        // A video before the photo: the photo still opens itself.
        List<Object> att = new ArrayList<>();
        // Video attachments from that wall are placed before the photo, so the photo's index among
        // the attachments is not 0.
        for (Map<String, Object> p : Host.server.store.walls.get(-123681524))
            if (String.valueOf(p.get("attachments")).contains("type=video")) att.addAll((List<?>) p.get("attachments"));
        Map<String, Object> photoPost = Host.server.store.walls.get(102).get(0);
        att.addAll((List<?>) photoPost.get("attachments"));
        post(100, "Фото с концерта", 1800000000, att.toArray());
        // A photo with no 604 size and a track with no title: the post shows with its other track.
        Map<String, Object> small = new LinkedHashMap<>((Map<String, Object>) ((Map<?, ?>) ((List<?>) photoPost.get("attachments")).get(0)).get("photo"));
        small.remove("photo_604");
        Map<String, Object> untitled = new LinkedHashMap<>(Host.server.store.audios.get(100).get(1));
        untitled.remove("title");
        Map<String, Object> other = Host.server.store.audios.get(100).get(2);
        post(100, "Малое фото", 1799999999, Map.of("type", "photo", "photo", small), audio(untitled), audio(other));
        // Tapping the name in the drawer header opens the account's own page.
        Host.click(base.findViewById(R.id.mainNavigation).findViewById(R.id.name));
        RecyclerView wall = tab(top(base), 0);
        Host.waitFor(() -> wall.getAdapter() instanceof PostAdapter);
        View row = Host.row(wall, "Фото с концерта");
        // The photo is the drawee view tagged with an Integer, which sets it apart from avatars.
        View photo = Host.find(row, v -> v instanceof SimpleDraweeView && v.getTag() instanceof Integer);
        photo.performClick();
        Intent open;
        // Skips intents without data. This assumes one with data was started, because the queue
        // gives null once drained.
        do open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); while (open.getData() == null);
        // The photo comes from account 102's post, so the link carries that owner.
        assertTrue(open.getDataString().startsWith("http://vk.com/photo102_"));
        wall.scrollToPosition(1);
        assertTrue(Host.texts(Host.row(wall, "Малое фото")).contains(other.get("title")));
    }

    // Job 23: the friends and groups lists show their names; a group opens its page.
    @Test
    public void friendsAndGroups() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Друзья");
        Host.waitFor(() -> list.getAdapter() instanceof PagesAdapter);
        assertTrue(Host.texts(list).containsAll(Arrays.asList("Анна Смирнова", "Сергей Иванов", "Мария Козлова", "Дмитрий Волков")));
        // A refresh rebinds the rows in place: a new first friend shows in the first row, and with
        // no photo the avatar that row showed goes.
        AvatarView avatar = Host.row(list, "Анна Смирнова").findViewById(R.id.avatar);
        Host.waitFor(() -> Host.image(avatar) != null);
        Map<String, Object> sergey = Host.server.store.users.get(102);
        Object photo = sergey.get("photo_100");
        List<Integer> friends = Host.server.store.friends.get(100);
        synchronized (Host.server.store) {
            // A camera_100 image stands for "no photo". Moving friend 102 to the front makes the
            // first row rebind to a new person.
            sergey.put("photo_100", "https://vk.com/images/camera_100.png");
            friends.add(0, friends.remove(1));
        }
        undo.add(() -> {
            sergey.put("photo_100", photo);
            // Reverses the move above: index 0 goes back to 1.
            friends.add(1, friends.remove(0));
        });
        pull(base.findViewById(R.id.mainRefresh));
        Host.waitFor(() -> Host.texts(list).indexOf("Сергей Иванов") == 0);
        Host.waitFor(() -> Host.image(avatar) == null);
        Host.drawer(base, "Группы");
        Host.waitFor(() -> Host.texts(list).contains("Рок-волна"));
        tapRow(list, "Рок-волна");
        Fragment owner = top(base);
        assertEquals("Рок-волна", String.valueOf(((Toolbar) owner.getView().findViewById(R.id.ownerToolBar)).getTitle()));
        RecyclerView tracks = tab(owner, 1);
        Host.waitFor(() -> tracks.getAdapter() instanceof AudioAdapter);
        assertEquals(serverTitles(Host.server.store.audios.get(-22866546)), titles(tracks));
    }

    // Job 24: "Музыка из диалогов" lists the conversations; a group chat opens with only its
    // Диалог tab, holding the audio sent there.
    @Test
    public void conversationsWithAudio() throws Exception {
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Музыка из диалогов");
        Host.waitFor(() -> list.getAdapter() instanceof PagesAdapter);
        assertTrue(Host.texts(list).containsAll(Arrays.asList("Анна Смирнова", "Сергей Иванов", "Garsator Music: общение", "Музыкальная беседа")));
        tapRow(list, "Музыкальная беседа");
        Fragment owner = top(base);
        assertEquals(Arrays.asList("Диалог"), tabTitles(owner));
        RecyclerView dialog = tab(owner, 0);
        Host.waitFor(() -> dialog.getAdapter() instanceof AudioAdapter);
        assertEquals(dialogTitles(2000000001), titles(dialog));
    }

    // Job 25: a VIEW of https://vk.com/durov resolves the name and opens that profile.
    @Test
    public void vkLinkOpensProfile() throws Exception {
        Host.signedIn();
        BaseActivity base = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/durov")));
        assertEquals("Получаю информацию о ссылке", String.valueOf(shadowOf((android.app.ProgressDialog) ShadowDialog.getLatestDialog()).getMessage()));
        Host.waitFor(() -> top(base) instanceof OwnerFragment);
        assertEquals("Профиль", String.valueOf(((Toolbar) top(base).getView().findViewById(R.id.ownerToolBar)).getTitle()));
        RecyclerView tracks = tab(top(base), 1);
        Host.waitFor(() -> tracks.getAdapter() instanceof AudioAdapter);
        assertEquals(serverTitles(Host.server.store.audios.get(105)), titles(tracks));
    }

    // Rules of the main list: a result for a section already left is dropped; empty sections,
    // conversations and walls show "Список пуст".
    @Test
    public void staleResultsDroppedAndEmptyLists() throws Exception {
        BaseActivity base = Host.launch();
        Host.signIn(base, 104);
        RecyclerListView list = mainList(base);
        Host.waitFor(() -> Host.texts(list).equals(Arrays.asList("Список пуст")));
        Host.drawer(base, "Музыка из диалогов");
        Host.waitFor(() -> Host.texts(list).equals(Arrays.asList("Список пуст")));
        Host.drawer(base, "Друзья");
        Host.waitFor(() -> list.getAdapter() instanceof PagesAdapter);
        ArrayList<AudioVK> late = new ArrayList<>();
        late.add(AudioVK.newInstance(new JSONObject(Host.server.store.audios.get(100).get(0))));
        // A late result for the recommendations list, posted by hand after the section was left.
        // Its args are the list, offset 0, the list id and the complete flag.
        NotificationCenter.getInstance().postNotificationName(NotificationCenter.audiosLoadet, late, 0, R.id.rec_audios, true);
        // The notification is delivered synchronously, so the adapter would already have changed
        // had the result been taken.
        assertTrue(list.getAdapter() instanceof PagesAdapter);

        tapRow(list, "Иван Петров");
        RecyclerView dialog = tab(top(base), 3);
        Host.waitFor(() -> Host.texts(dialog).equals(Arrays.asList("Список пуст")));
        base.onBackPressed();
        Host.idle(50);
        // A post with no audio: the wall still shows "Список пуст".
        post(104, "Просто текст", 1800000000);
        Host.click(base.findViewById(R.id.mainNavigation).findViewById(R.id.name));
        RecyclerView wall = tab(top(base), 0);
        Host.waitFor(() -> Host.texts(wall).equals(Arrays.asList("Список пуст")));
    }

    // APIGet's end-of-list rules: a server list is complete once its pages hold the server's count
    // (50 tracks come in one page of 1000), a cached list below 30.
    @Test
    public void pagingThresholds() throws Exception {
        BaseActivity base = Host.launch();
        Host.signIn(base, 104);
        Host.waitFor(() -> Host.texts(mainList(base)).equals(Arrays.asList("Список пуст")));
        // 29 tracks: complete from both sources. The 30th makes the cached list incomplete,
        // because a cached list counts as complete only below 30. The server list stays complete
        // once its pages hold the server's count, including 50 in one page.
        for (int i = 0; i < 29; i++) track(104, "Band", "Song " + i, 100);
        assertTrue(complete(true));
        assertTrue(complete(false));
        track(104, "Band", "Song 29", 100);
        assertTrue(complete(true));
        assertFalse(complete(false));
        for (int i = 30; i < 49; i++) track(104, "Band", "Song " + i, 100);
        assertTrue(complete(true));
        track(104, "Band", "Song 49", 100);
        assertTrue(complete(true));
    }

    /** Pulls the shown list while the server's list holds an item the app cannot read; the next list still writes its cache. */
    private void pullWithUnreadable(BaseActivity base, List<Map<String, Object>> items) {
        synchronized (Host.server.store) {
            // A null the app cannot parse, added under the store lock because the server thread
            // reads the store.
            items.add(null);
        }
        undo.add(() -> items.remove(null));
        SwipeRefreshLayout refresh = base.findViewById(R.id.mainRefresh);
        pull(refresh);
        // Refreshing must end even with the bad item. The next section loading afterwards shows
        // the app still works.
        Host.waitFor(() -> !refresh.isRefreshing());
        Host.drawer(base, "Друзья");
        Host.waitFor(() -> Host.texts(mainList(base)).contains("Анна Смирнова"));
    }

    /** Loads my audio (from the server when refreshing, else from the cache) and tells whether it came back complete. */
    private static boolean complete(boolean refreshing) {
        Object[] got = new Object[1];
        NotificationCenter.NotificationCenterDelegate d = (id, args) -> {
            // args[2] is the list id and args[3] the complete flag. Other lists' notifications are
            // ignored.
            if ((int) args[2] == R.id.my_audios) got[0] = args[3];
        };
        NotificationCenter.getInstance().addObserver(d, NotificationCenter.audiosLoadet);
        APIGet.getInstance().getMyAudios(0, refreshing);
        Host.waitFor(() -> got[0] != null);
        // Removed, so later loads in the same test do not write into got.
        NotificationCenter.getInstance().removeObserver(d, NotificationCenter.audiosLoadet);
        return (boolean) got[0];
    }

    // Saved and phone lists: without storage permission Saved asks for it and loads nothing, the
    // phone list is empty; files gone from disk, clips of 20 s or less and missing files are left out.
    @Test
    public void savedAndPhoneRules() throws Exception {
        Media media = media();
        File kept = file("kept.mp3", 1000), clip = file("clip.mp3", 1000);
        media.rows.add(new Object[]{1, "Local", "Kept", kept.getPath(), 21000L, "A", 3L});
        // 21000 ms is kept and 20999 ms left out: clips of 20 s or less are dropped. The third row
        // points to a file that does not exist.
        media.rows.add(new Object[]{2, "Local", "Clip", clip.getPath(), 20999L, "A", 2L});
        media.rows.add(new Object[]{3, "Local", "Missing", kept.getParent() + "/none.mp3", 90000L, "A", 1L});
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.waitFor(() -> list.getAdapter() instanceof AudioAdapter);
        Host.drawer(base, "Сохранённые");
        Host.idle(300);
        // The first permission asked for must be write access.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(base).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(list.getAdapter() instanceof AudioAdapter);
        Host.drawer(base, "Музыка на телефоне");
        Host.waitFor(() -> Host.texts(list).equals(Arrays.asList("Список пуст")));

        Host.grantStorage();
        Host.drawer(base, "Музыка на телефоне");
        Host.waitFor(() -> list.getAdapter() instanceof AudioAdapter);
        assertEquals(Arrays.asList("Kept"), titles(list));
        AudioVK a = save(0, "a.mp3");
        AudioVK b = save(1, "b.mp3");
        // b's file is removed after it was registered, so Saved must leave it out on its next
        // load.
        new File(b.file).delete();
        Host.idle(100);
        Host.drawer(base, "Сохранённые");
        Host.waitFor(() -> list.getAdapter() instanceof AudioAdapter);
        assertEquals(Arrays.asList(a.title), titles(list));
    }

    // Album rules: a long press on "Создать альбом" does nothing, an empty name creates nothing, an
    // empty album shows "Список пуст", and with no own tracks the picker says so.
    @Test
    public void albumRules() throws Exception {
        Map<String, Object> empty = new LinkedHashMap<>();
        // An album for account 104, which owns no tracks, so the album is empty.
        empty.put("id", 990001);
        empty.put("owner_id", 104);
        empty.put("title", "Пустой");
        synchronized (Host.server.store) {
            Host.server.store.albums.computeIfAbsent(104, k -> new ArrayList<>()).add(empty);
        }
        undo.add(() -> Host.server.store.albums.get(104).remove(empty));
        BaseActivity base = Host.launch();
        Host.signIn(base, 104);
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Мои альбомы");
        Host.waitFor(() -> albumTitles(list).equals(Arrays.asList("Создать альбом", "Пустой")));

        // false: no long-press listener on this row took the press.
        assertFalse(Host.row(list, "Создать альбом").performLongClick());
        tapRow(list, "Создать альбом");
        // Confirms with the name field left empty. The server's count for 104 must stay at 1.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(300);
        assertEquals(1, Host.server.store.albums.get(104).size());
        assertEquals(2, albumTitles(list).size());

        Host.row(list, "Пустой").performLongClick();
        Host.waitFor(() -> "Нету ваших аудиозаписей".equals(ShadowToast.getTextOfLatestToast()));
        tapRow(list, "Пустой");
        RecyclerView tracks = top(base).getView().findViewById(R.id.AlbumList);
        Host.waitFor(() -> Host.texts(tracks).equals(Arrays.asList("Список пуст")));
    }

    // Dialog list and link rules: a conversation whose peer the server cannot describe is left out;
    // a link that resolves to nothing says "Ссылка не поддерживается" and is passed to another app.
    @Test
    public void unknownPeersAndLinks() throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", 990002);
        m.put("date", 1700200000);
        m.put("from_id", -999);
        m.put("body", "Кто я?");
        m.put("attachments", new ArrayList<>());
        synchronized (Host.server.store) {
            // A peer id that no user or group in the store has, so the server cannot describe it.
            Host.server.store.convs.put("u-999_100", new ArrayList<>(Arrays.asList(m)));
        }
        undo.add(() -> Host.server.store.convs.remove("u-999_100"));
        BaseActivity base = Host.signedIn();
        RecyclerListView list = mainList(base);
        Host.drawer(base, "Музыка из диалогов");
        Host.waitFor(() -> list.getAdapter() instanceof PagesAdapter);
        // Only the four conversations the server can describe are listed.
        assertEquals(4, list.getAdapter().getItemCount());

        BaseActivity link = Host.launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/no_such_page")));
        Host.waitFor(() -> "Ссылка не поддерживается".equals(ShadowToast.getTextOfLatestToast()));
        Intent passed;
        // Skips started intents without data. passed is null if none had data.
        do passed = shadowOf(link).getNextStartedActivity(); while (passed != null && passed.getData() == null);
        assertEquals("https://vk.com/no_such_page", passed.getDataString());
    }

    private static File file(String name, long size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
            // setLength gives the file its size without writing the content.
            r.setLength(size);
        }
        return f;
    }

    /** Registers track n of account 100 as downloaded (1.5 MB), as the downloader does when done. */
    private static AudioVK save(int n, String name) throws Exception {
        AudioVK a = AudioVK.newInstance(new JSONObject(Host.server.store.audios.get(100).get(n)));
        // 1572864 bytes = 1.5 × 1048576.
        File f = file(name, 1572864);
        a.file = f.getPath();
        a.size = f.length();
        APIGet.getInstance().addFile(a);
        return a;
    }

    /** The phone's media store as ContentResolver queries reach it. */
    public static class Media extends Host.Provider {
        final List<Object[]> rows = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            // Only URIs whose path holds "external" get rows. Every row must have as many values
            // as the projection has columns.
            if (uri.getPath().contains("external")) for (Object[] r : rows) c.addRow(r);
            return c;
        }
    }

    private static Media media() {
        // Registered under the "media" authority, the authority of Android's media store, so the
        // app's media queries reach it.
        return Robolectric.setupContentProvider(Media.class, "media");
    }

    /** Adds a track on the server for this test. */
    private Map<String, Object> track(int owner, String artist, String title, int duration) {
        Map<String, Object> t = Host.server.store.addTrack(owner, artist, title, duration);
        undo.add(() -> {
            Host.server.store.audios.get(owner).remove(t);
            // The store's file key is the owner and track id joined by "_".
            Host.server.store.files.remove(owner + "_" + t.get("id"));
        });
        return t;
    }

    /** Adds a post on the owner's wall (by the owner) for this test. */
    private Map<String, Object> post(int owner, String text, int date, Object... att) {
        // A copy of the first post on 101's wall serves as a template. copy_history is removed so
        // the post is not a repost.
        Map<String, Object> p = new LinkedHashMap<>(Host.server.store.walls.getOrDefault(101, new ArrayList<>()).get(0));
        p.remove("copy_history");
        // undo grows with every post, so ids stay distinct within a test.
        p.put("id", 900000 + undo.size());
        p.put("owner_id", owner);
        p.put("from_id", owner);
        p.put("date", date);
        p.put("text", text);
        p.put("attachments", new ArrayList<>(Arrays.asList(att)));
        synchronized (Host.server.store) {
            List<Map<String, Object>> wall = Host.server.store.walls.computeIfAbsent(owner, k -> new ArrayList<>());
            wall.add(p);
            // Keeps each wall newest first after the new post is added.
            wall.sort((x, y) -> (Integer) y.get("date") - (Integer) x.get("date"));
        }
        undo.add(() -> Host.server.store.walls.get(owner).remove(p));
        return p;
    }

    private static Map<String, Object> audio(Map<String, Object> track) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("type", "audio");
        a.put("audio", track);
        return a;
    }

    /** Posts with audio on the walls of account 100's friends and groups: the size of its news feed. */
    private static int feedSize() {
        int n = 0;
        List<Integer> src = new ArrayList<>(Host.server.store.friends.get(100));
        // Groups account 100 is a member of count with negative ids, as the feed uses for walls.
        for (int g : Host.server.store.groups.keySet()) if (Host.server.store.members.get(g).contains(100)) src.add(-g);
        for (int id : src)
            for (Map<String, Object> p : Host.server.store.walls.getOrDefault(id, new ArrayList<>()))
                if (String.valueOf(p.get("attachments")).contains("type=audio")) n++;
        return n;
    }

    /** The fragment shown on top. */
    private static Fragment top(BaseActivity base) {
        List<Fragment> all = base.getSupportFragmentManager().getFragments();
        // The last fragment the manager lists is taken as the one on top.
        return all.get(all.size() - 1);
    }

    /** Taps an owner page's tab and gives that page's list. */
    private static RecyclerView tab(Fragment owner, int index) {
        ViewGroup tabs = owner.getView().findViewById(R.id.ownerTabs);
        tabs.getChildAt(index).performClick();
        ViewPager pager = owner.getView().findViewById(R.id.pager);
        Fragment page = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(index);
        // The page's list exists only once its view is created.
        Host.waitFor(() -> page.getView() != null);
        return page.getView().findViewById(R.id.lList);
    }

    /** Scrolls the list to its end in steps, before any reply lands; how many later pages of this kind then came back. */
    private static int laterPages(RecyclerView list, int kind) {
        int[] n = {0};
        // Counts only replies with an offset above 0, which are later pages.
        NotificationCenter.NotificationCenterDelegate d = (id, args) -> n[0] += (int) args[1] > 0 ? 1 : 0;
        NotificationCenter.getInstance().addObserver(d, kind);
        // At most 2000 steps of 50 px, stopping at the end. Nothing runs the looper meanwhile, so
        // no reply lands during the scroll.
        for (int i = 0; i < 2000 && list.canScrollVertically(1); i++) list.scrollBy(0, 50);
        Host.waitFor(() -> n[0] > 0);
        // Gives a second request time to land, so a duplicate would show up in the count.
        Host.idle(300);
        NotificationCenter.getInstance().removeObserver(d, kind);
        return n[0];
    }

    private static List<String> tabTitles(Fragment owner) {
        return Host.texts(owner.getView().findViewById(R.id.ownerTabs));
    }

    private static List<String> albumTitles(RecyclerView list) {
        List<String> r = new ArrayList<>();
        if (list.getAdapter() instanceof AlbumsAdapter)
            for (Object a : ((AlbumsAdapter) list.getAdapter()).getItems()) r.add(((AlbumVK) a).title);
        return r;
    }

    private static List<String> serverTitles(List<Map<String, Object>> tracks) {
        List<String> r = new ArrayList<>();
        for (Map<String, Object> t : tracks) r.add((String) t.get("title"));
        return r;
    }

    /** Titles of the audio in account 100's conversation with peer, newest first. */
    private static List<String> dialogTitles(int peer) {
        List<String> r = new ArrayList<>();
        for (Map<String, Object> m : Host.server.store.history(100, peer))
            for (Object a : (List<?>) m.get("attachments"))
                if (((Map<?, ?>) a).get("audio") != null) r.add(0, (String) ((Map<?, ?>) ((Map<?, ?>) a).get("audio")).get("title"));
        return r;
    }

    private static RecyclerListView mainList(BaseActivity base) {
        return base.findViewById(R.id.mainList);
    }

    private static String title(BaseActivity base) {
        Toolbar t = base.findViewById(R.id.mainToolBar);
        return String.valueOf(t.getTitle());
    }

    /** Titles of the tracks an audio list holds (ad rows left out). */
    private static List<String> titles(RecyclerView list) {
        List<String> r = new ArrayList<>();
        // Empty for any other adapter, so waits on titles keep polling until the audio adapter is
        // set.
        if (!(list.getAdapter() instanceof AudioAdapter)) return r;
        for (Object a : ((AudioAdapter) list.getAdapter()).getAudios()) r.add(((AudioVK) a).title);
        return r;
    }

    /** Taps the shown row (or the tappable row inside a post) that holds this text. */
    private static void tapRow(RecyclerView list, String text) {
        View row = Host.row(list, text);
        // A post holds tappable rows tagged with an Integer. The one with this text is tapped
        // rather than the whole post.
        View inner = Host.find(row, v -> v != row && v.hasOnClickListeners() && v.getTag() instanceof Integer && Host.texts(v).contains(text));
        (inner != null ? inner : row).performClick();
        Host.idle(50);
    }

    /** A finger pulling the list down from its top. */
    private static void pull(View v) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // All times come from the same uptime base. The finger goes down at y 10 and moves to 400
        // over 150 ms, a drag long enough for the layout to start refreshing.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 400, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, 400, 0));
        Host.idle(50);
    }
}
